/*
 * Declares one no-argument check for an outlet item.
 */
package jp.co.taltario.shoppingsearch.domain

interface IsOutletItem {
    fun execute(): Boolean
}
