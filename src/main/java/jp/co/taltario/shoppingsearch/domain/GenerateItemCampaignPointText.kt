/*
 * Declares one no-argument operation that returns campaign point rebate text.
 */
package jp.co.taltario.shoppingsearch.domain

interface GenerateItemCampaignPointText {
    fun execute(): String
}
