/*
 * Decides size exchangeability in two stages. First the category must appear in a fixed list of
 * codes. Then the item must be non-returnable but not an outlet item, using the two injected
 * checks.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsNonReturnableItem
import jp.co.taltario.shoppingsearch.domain.IsOutletItem
import jp.co.taltario.shoppingsearch.domain.IsSizeExchangeableItem

class IsSizeExchangeableItemImpl(
    private val categoryId: String,
    private val isNonReturnableItem: IsNonReturnableItem,
    private val isOutletItem: IsOutletItem
) : IsSizeExchangeableItem {
    override fun execute(): Boolean {

        // サイズ交換可能なカテゴリにあるかチェック
        if (!arrayListOf("LH08",
                        "LH09",
                        "LH10",
                        "LY01",
                        "LY02",
                        "LY03",
                        "LZ01",
                        "LZ02",
                        "LZ03",
                        "LG03",
                        "LG04",
                        "LT01",
                        "LT02",
                        "LT03")
                        .contains(categoryId)) {
            // Categories outside the list stop here, before either injected check runs.
            return false
        }
        // When the non-returnable check uses IsNonReturnableItemImpl with the same outlet data,
        // this is true only for items whose returnable flag is false and that are not outlets.
        return isNonReturnableItem.execute() && !isOutletItem.execute()
    }
}
