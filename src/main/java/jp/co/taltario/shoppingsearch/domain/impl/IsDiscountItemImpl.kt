/*
 * Decides whether an item counts as discounted from its division codes, display tag keys and high
 * discount amount.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsDiscountItem

class IsDiscountItemImpl(
    private val discountHigh: Int,
    private val saDivList: List<String>,
    private val dispTagKeyList: List<String>
) : IsDiscountItem {
    override fun execute(): Boolean {
        // A list holding only "02" overrides both the tag and the amount.
        if (saDivList.size == 1 && saDivList[0] == "02") return false
        return if (dispTagKeyList.contains("DC01")) true else discountHigh > 0
    }
}
