/*
 * Treats an item as limited-time only when it is discounted and its division list is exactly the
 * single code "03".
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsDiscountItem
import jp.co.taltario.shoppingsearch.domain.IsLimitedTimeItem

class IsLimitedTimeItemImpl(
    private val isDiscountItem: IsDiscountItem,
    private val saDivList: List<String>
) : IsLimitedTimeItem {
    override fun execute(): Boolean = isDiscountItem.execute() &&
            saDivList.contains("03") &&
            saDivList.size == 1
}
