package jp.co.taltario.shoppingsearch.domain

/**
 * Declares one no-argument check for a size-exchangeable item.
 */
interface IsSizeExchangeableItem {
    fun execute(): Boolean
}
