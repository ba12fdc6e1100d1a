/*
 * Checks whether a numeric division code lies between 60 and 63 inclusive.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.IsOrderItem

class IsOrderItemImpl(
    private val saMeDiv: String
) : IsOrderItem {
    override fun execute(): Boolean {
        // Input that cannot be parsed becomes 0, so it yields false.
        val value = try {
            saMeDiv.toInt()
        } catch (e: Exception) {
            0
        }
        return 60 <= value && 63 >= value
    }
}
