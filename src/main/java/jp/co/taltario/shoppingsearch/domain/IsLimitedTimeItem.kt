/*
 * Declares one no-argument check for a limited-time item.
 */
package jp.co.taltario.shoppingsearch.domain

interface IsLimitedTimeItem {
    fun execute(): Boolean
}
