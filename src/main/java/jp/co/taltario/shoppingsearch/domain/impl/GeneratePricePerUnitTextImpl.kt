/*
 * Builds a per-item price label by splitting the tax-exclusive and tax-inclusive minimum prices
 * across the unit count.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.GeneratePricePerUnitText

class GeneratePricePerUnitTextImpl(
    private val minPriceWithoutTax: Int,
    private val minPrice: Int,
    private val unitCount: Int
) : GeneratePricePerUnitText {
    override fun execute(): String {
        // A count of one or less gives an empty string, so zero never reaches the division.
        if (unitCount <= 1) return ""
        // Rounds up, so 1000 over 3 units gives 334.
        val unitMinPriceWithoutTax =
            (Math.ceil(minPriceWithoutTax.toDouble() / unitCount)).toInt()
        val unitMinPrice = (Math.ceil(minPrice.toDouble() / unitCount)).toInt()
        return "１点あたり" +
                "¥" + String.format("%,d", unitMinPriceWithoutTax) +
                "(税込¥" + String.format("%,d", unitMinPrice) + ")〜"
    }
}
