/*
 * Declares one no-argument operation that returns a price text.
 */
package jp.co.taltario.shoppingsearch.domain

interface GeneratePriceText {
    fun execute(): String
}
