/*
 * Marks an item non-returnable when its returnable flag is false or when the outlet check reports
 * an outlet item.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsNonReturnableItem
import jp.co.taltario.shoppingsearch.domain.IsOutletItem

class IsNonReturnableItemImpl(
    private val isReturnable: Boolean,
    private val isOutletItem: IsOutletItem
) : IsNonReturnableItem {
    override fun execute(): Boolean = !isReturnable || isOutletItem.execute()
}
