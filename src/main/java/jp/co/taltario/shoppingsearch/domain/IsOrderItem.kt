/*
 * Declares one no-argument check for an order item.
 */
package jp.co.taltario.shoppingsearch.domain

interface IsOrderItem {
    fun execute(): Boolean
}
