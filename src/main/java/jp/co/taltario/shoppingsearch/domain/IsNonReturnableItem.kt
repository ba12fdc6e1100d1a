/*
 * Declares one no-argument check for a non-returnable item.
 */
package jp.co.taltario.shoppingsearch.domain

interface IsNonReturnableItem {
    fun execute(): Boolean
}
