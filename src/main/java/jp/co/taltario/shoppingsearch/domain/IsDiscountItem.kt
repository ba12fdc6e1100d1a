/*
 * Declares one no-argument check of whether an item is discounted.
 */
package jp.co.taltario.shoppingsearch.domain

interface IsDiscountItem {
    fun execute(): Boolean
}
