/*
 * Declares one no-argument operation that returns an item price note.
 */
package jp.co.taltario.shoppingsearch.domain

interface GenerateItemPriceNoteText {
    fun execute(): String
}
