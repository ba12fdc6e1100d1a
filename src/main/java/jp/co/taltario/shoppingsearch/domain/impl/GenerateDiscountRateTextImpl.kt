/*
 * Chooses the discount label for an item: empty text, the fixed label セール価格 (sale price), or a
 * percent-off text built from the low and high rates. The decision reads the sales division list,
 * the display tag keys and the discount source date string, and for DC02-tagged items also checks
 * the shared price note map for the item's twelve-character code.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.api.PriceNoteApi
import jp.co.taltario.shoppingsearch.domain.GenerateDiscountRateText

class GenerateDiscountRateTextImpl(
    private val itemCode: String,
    private val discountLow: Int,
    private val discountHigh: Int,
    private val saDivList: List<String>,
    private val dispTagKeyList: List<String>,
    private val discountSourceDateString: String?
) : GenerateDiscountRateText {

    /**
     * Single-rate form passes the same value as low and high, so any percent text it produces has
     * no 最大 prefix.
     */
    constructor(
        itemCode: String,
        discount: Int,
        saDivList: List<String>,
        dispTagKeyList: List<String>,
        discountSourceDateString: String?
    ) : this(itemCode, discount, discount, saDivList, dispTagKeyList, discountSourceDateString)

    override fun execute(): String {
        // Codes starting with NNN keep indexes 3 to 14, others 0 to 11; the code needs at least 15
        // or 12 characters respectively, or substring throws.
        val itemCode12 =
            if (itemCode.startsWith("NNN")) {
                itemCode.substring(3..14)
            } else {
                itemCode.substring(0..11)
            }
        val isLimitedTimeItem = dispTagKeyList.contains("DC01")
        val isDiscountedItem = dispTagKeyList.contains("DC02")

        // An empty sales division list, or one whose only entry is 02, gives no label; this runs
        // before the DC01 check, so it wins over it.
        if (saDivList.isEmpty() || (saDivList.size == 1 && saDivList[0] == "02")) {
            return ""
        }

        if (isLimitedTimeItem) {
            return "セール価格"
        }

        // For example low 10 and high 30 continue; high 0, or low 40 with high 30, give empty
        // text.
        if (discountHigh <= 0 || discountLow > discountHigh) {
            return ""
        }

        return if (isDiscountedItem) {
            if (PriceNoteApi.sharedInstance.priceNoteMap.containsKey(itemCode12)) {
                generateDiscountRateText(discountLow, discountHigh)
            } else {
                "セール価格"
            }
        } else {
            // Without DC02, a null date string or a non-empty one gives the percent text; only an
            // empty string falls back to the sale-price label.
            if (discountSourceDateString == null || discountSourceDateString.isNotEmpty()) {
                generateDiscountRateText(discountLow, discountHigh)
            } else {
                "セール価格"
            }
        }
    }

    /**
     * For example 20 and 20 give 20%OFF, while 10 and 30 give 最大30%OFF.
     */
    private fun generateDiscountRateText(discountLow: Int, discountHigh: Int) =
        if (discountLow == discountHigh) "${discountHigh}%OFF" else "最大${discountHigh}%OFF"

}
