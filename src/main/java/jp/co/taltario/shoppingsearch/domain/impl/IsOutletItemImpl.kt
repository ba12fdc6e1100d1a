/*
 * Reports an item as an outlet item when its division list contains the code "04".
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsOutletItem

class IsOutletItemImpl(
    private val saDivList: List<String>
) : IsOutletItem {
    override fun execute(): Boolean = saDivList.contains("04")
}
