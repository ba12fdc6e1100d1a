/*
 * Declares one no-argument operation that builds and returns a SearchResult.
 */
package jp.co.taltario.shoppingsearch.domain

import jp.co.taltario.shoppingsearch.model.entity.SearchResult

interface ConvertToSearchResult {
    fun execute(): SearchResult
}
