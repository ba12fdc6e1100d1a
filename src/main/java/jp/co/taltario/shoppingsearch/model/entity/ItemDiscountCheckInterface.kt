/*
 * Read-only view of an item's sale divisions and its discount rate range.
 */
package jp.co.taltario.shoppingsearch.model.entity

interface ItemDiscountCheckInterface {
    /** セール区分 */
    val salesDivList: List<String>?

    /** 割引率（上限） */
    val discountRateHigh: Int

    /** 割引率（下限） */
    val discountRateLow: Int
}
