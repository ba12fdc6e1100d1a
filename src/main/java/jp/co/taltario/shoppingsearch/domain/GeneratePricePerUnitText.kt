/*
 * Declares one no-argument operation that returns price-per-unit text.
 */
package jp.co.taltario.shoppingsearch.domain

interface GeneratePricePerUnitText {
    fun execute(): String
}
