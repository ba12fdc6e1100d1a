/*
 * Declares one no-argument operation that returns a discount rate label.
 */
package jp.co.taltario.shoppingsearch.domain

interface GenerateDiscountRateText {
    fun execute(): String
}
