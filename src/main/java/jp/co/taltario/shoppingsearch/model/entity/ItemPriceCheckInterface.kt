/*
 * Adds to the discount view the price range bounds, each given both before tax and including tax.
 */
package jp.co.taltario.shoppingsearch.model.entity

interface ItemPriceCheckInterface : ItemDiscountCheckInterface {
    /** 価格（上限値）を返します */
    val sellingPriceHigh: Int

    /** 価格（上限値）を返します（税込み） */
    val sellingPriceHighIncludingTax: Int

    /** 価格（下限値） */
    val sellingPriceLow: Int

    /** 価格（下限値）を返します（税込み） */
    val sellingPriceLowIncludingTax: Int
}
