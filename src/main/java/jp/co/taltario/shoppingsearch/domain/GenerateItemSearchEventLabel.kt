/*
 * Declares one no-argument operation that returns a search event label.
 */
package jp.co.taltario.shoppingsearch.domain

interface GenerateItemSearchEventLabel {
    fun execute(): String
}
