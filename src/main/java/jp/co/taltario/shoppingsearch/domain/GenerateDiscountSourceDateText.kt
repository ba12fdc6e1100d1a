/*
 * Declares one no-argument operation that returns a discount source date label.
 */
package jp.co.taltario.shoppingsearch.domain

interface GenerateDiscountSourceDateText {
    fun execute(): String
}
