/*
 * Decodes each favourite API reply into its FavoriteApi response class through the shared lenient
 * parser, so fields the classes do not declare are skipped. The three methods differ only in the
 * serializer they pass. Because the catch covers every Exception, callers cannot tell a malformed
 * body from a reply that lacks a required field, and must treat null as failure.
 */
package jp.co.taltario.shoppingsearch.api

/**
 * Turns the favourite API bodies into FavoriteApi's classes. A body that does not parse, the empty
 * string included, gives null.
 */
object JsonAlternativeDataConverter {

    fun convertJsonDataGetFavoriteCodes(json: String): FavoriteApi.GetFavoriteCodesResponse? {
        return try {
            nonstrictJson.decodeFromString(FavoriteApi.GetFavoriteCodesResponse.serializer(), json)
        } catch (e: Exception) {
            null
        }
    }

    fun convertJsonDataFavoriteResponse(json: String): FavoriteApi.FavoriteResponse? {
        return try {
            nonstrictJson.decodeFromString(FavoriteApi.FavoriteResponse.serializer(), json)
        } catch (e: Exception) {
            null
        }
    }

    fun convertJsonDataGetFavorites(json: String): FavoriteApi.GetFavoritesResponse? {
        return try {
            nonstrictJson.decodeFromString(FavoriteApi.GetFavoritesResponse.serializer(), json)
        } catch (e: Exception) {
            null
        }
    }
}
