/*
 * Returns the shared PriceNoteApi note for a discounted item tagged DC02, looked up by the item's
 * twelve-character code, and empty text in every other case.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.api.PriceNoteApi
import jp.co.taltario.shoppingsearch.domain.GenerateItemPriceNoteText
import jp.co.taltario.shoppingsearch.domain.IsDiscountItem

class GenerateItemPriceNoteTextImpl(
    private val itemCode: String,
    private val isDiscountItem: IsDiscountItem,
    private val dispTagKeyList: List<String>
) : GenerateItemPriceNoteText {

    override fun execute(): String {
        if (!isDiscountItem.execute()) {
            // 割引品以外は値下げの表記を出さない
            return ""
        }

        // Same trimming as in GenerateDiscountRateTextImpl, so both look up the same map key;
        // short codes make substring throw.
        val itemCode12 =
            if (itemCode.startsWith("NNN")) {
                itemCode.substring(3..14)
            } else {
                itemCode.substring(0..11)
            }

        // A code without a map entry also yields empty text.
        return if (dispTagKeyList.contains("DC02")) {
            PriceNoteApi.sharedInstance.priceNoteMap[itemCode12]
                ?: ""
        } else {
            ""
        }
    }

}
