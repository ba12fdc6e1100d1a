package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.api.ItemSearchApi
import jp.co.taltario.shoppingsearch.domain.ConvertToSearchResult
import jp.co.taltario.shoppingsearch.model.entity.Item
import jp.co.taltario.shoppingsearch.model.entity.SearchResult

/**
 * Create SearchResult from ItemSearchResponse.
 */
class ConvertToSearchResultFromItemSearchResponse(
    private val response: ItemSearchApi.ItemSearchResponse
) : ConvertToSearchResult {

    /**
     * Copies paging fields, then maps every entry of itL in order, so itemList keeps the response
     * order.
     */
    override fun execute(): SearchResult {
        val searchResult = SearchResult().apply {
            pageNo = response.itemSearchInfoXML.itemSearchInfo.pNo
            maxPageNo = response.itemSearchInfoXML.itemSearchInfo.maxPNo
            totalHit = response.itemSearchInfoXML.itemSearchInfo.hit
            startNo = response.itemSearchInfoXML.itemSearchInfo.sNo
            endNo = response.itemSearchInfoXML.itemSearchInfo.eNo
        }

        val itemList = mutableListOf<Item>()
        for (wrapItem in response.itemSearchInfoXML.itemSearchInfo.itL) {
            val itemResult = wrapItem.item

            val item = Item().apply {
                itemCode = itemResult.itCd
                displayBrandId = itemResult.dBrId
                displayBrandName = itemResult.dBrNm
                displayBrandKanaName = itemResult.dBrKn
                displayBrandLogoImagePath = itemResult.dBrLg
                basePriceLow = itemResult.rpwl
                basePriceHigh = itemResult.rpwh
                sellingPriceLow = itemResult.spwl
                sellingPriceHigh = itemResult.spwh
                basePriceLowIncludingTax = itemResult.bpl
                basePriceHighIncludingTax = itemResult.bph
                sellingPriceLowIncludingTax = itemResult.spl
                sellingPriceHighIncludingTax = itemResult.sph
                discountRateLow = itemResult.dcl
                discountRateHigh = itemResult.dch
                // A missing or non-numeric sr2 becomes 0 instead of throwing, so one bad item does
                // not fail the whole result.
                unitCount = kotlin.runCatching { itemResult.sr2?.toInt() ?: 0 }.getOrDefault(0)
                salesDivList = itemResult.salesDivList
                itemName = itemResult.itNm
                itemImagePath = itemResult.img
                itemUrl = itemResult.itUrl
                itemCategoryId = itemResult.cId
                // The template turns a null revc into the text "null", not an empty string.
                reviewCount = "${itemResult.revc}"
                evaluation = "${itemResult.revs}"
                newFlag = itemResult.nFlg
                reserveFlag = itemResult.reFlg
                dSiNmMin = itemResult.dSiNmMin
                dSiNmMax = itemResult.dSiNmMax
                dCoCnt = itemResult.dCoCnt
                exCoList = itemResult.exCoList.map { exColor ->
                    exColor.color.run {
                        Item.ExColor(id = id, nm = nm)
                    }
                }
                // associateBy keeps the last tag when ids repeat, so an earlier name for the same
                // id is lost.
                dispTagMap = itemResult.dispTagList.associateBy(
                    keySelector = { it.tag.id },
                    valueTransform = { it.tag.nm }
                )
            }
            itemList.add(item)
        }
        searchResult.itemList = itemList

        return searchResult
    }

}
