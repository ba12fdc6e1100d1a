/*
 * Builds an event label of the form prefix_endpoint?query from a search condition. The query comes
 * from the condition's map, each value URL-encoded as UTF-8, joined with ampersands. Which
 * endpoint is used depends on the A/B test variant flags read from the application, and on the
 * condition's sort key and keyword.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import java.net.URLEncoder

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.domain.GenerateItemSearchEventLabel
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition

class GenerateItemSearchEventLabelImpl(
    private val prefix: String,
    private val searchCondition: SearchCondition
) : GenerateItemSearchEventLabel {

    override fun execute(): String {
        // Under variant 15B or 15C this sets limit on the passed condition object itself, so the
        // change stays after execute returns and is included in the map built next.
        if (ShoppingSearchApplication.getApp().isLpABTestVar15B) {
            searchCondition.limit = 200
        } else if (ShoppingSearchApplication.getApp().isLpABTestVar15C) {
            searchCondition.limit = 200
        }

        val requestParams = mutableListOf<String>()
        for ((k, v) in searchCondition.convertToMap()) {
            // Only values are encoded, and URLEncoder turns spaces into plus signs; keys go in as
            // they are.
            val encoded = URLEncoder.encode(v, "utf-8")
            requestParams.add("$k=$encoded")
        }
        val queryString = requestParams.joinToString("&")
        val endpoint = if (needPersonalizeSearch()) {
            "search-sort.example/v1/search-sort"
        } else {
            "shop.example/api/v1/item/search/json"
        }
        // An empty condition map gives just prefix_endpoint with no question mark.
        return if (queryString.isEmpty()) {
            "${prefix}_${endpoint}"
        } else {
            "${prefix}_${endpoint}?$queryString"
        }
    }

    /**
     * A/Bテストの区分と並び順・キーワードからパーソナライズ検索の対象かを判定する
     */
    private fun needPersonalizeSearch(): Boolean {
        var isPersonalizeSearch = false
        // Under 15C a sort key of RCMD or an empty one is enough, whatever the keyword.
        if (ShoppingSearchApplication.getApp().isLpABTestVar15C) {
            if (searchCondition.sortKey == "RCMD") {
                isPersonalizeSearch = true
            } else if (searchCondition.sortKey.isEmpty()) {
                isPersonalizeSearch = true
            }
        }
        if (ShoppingSearchApplication.getApp().isLpABTestVar15B) {
            // Under 15B an empty or RCMD sort key also needs a non-empty keyword; other sort keys
            // leave the earlier result unchanged, so this block can only turn the flag on.
            if (searchCondition.sortKey != "RCMD" && searchCondition.sortKey.isNotEmpty()) {
            } else if (!searchCondition.keyword.isNullOrEmpty()) {
                isPersonalizeSearch = true
            }
        }
        return isPersonalizeSearch
    }

}
