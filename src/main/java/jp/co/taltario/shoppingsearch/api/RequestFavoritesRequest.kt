/*
 * Fetches the details of the user's favorite items with a GET and decodes them into a
 * GetFavoritesResponse. execute() blocks the calling thread on the shared
 * TaltarioServerHttpClient. Network exceptions, a non-2xx status, a missing body and undecodable
 * JSON all return null.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.FavoriteApi.GetFavoritesResponse
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response

/**
 * お気に入り商品の個別情報を取得する
 * @return GetFavoritesResponse お気に入り商品の取得結果
 */
internal fun requestFavoritesRequest(): GetFavoritesResponse? {
    // With no method set, the builder defaults to GET, and the whole query is in the URL.
    val request = Request.Builder()
                         .url("https://www.shop.example/member/api/favorite-item?op=getItem")
                         .build()

    var response: Response? = null
    var favoritesResponse: GetFavoritesResponse? = null

    try {
        response = TaltarioServerHttpClient.instance.newCall(request).execute()
    } catch (e: UnknownHostException) {
        // The Crashlytics call is guarded, so a failure while reporting cannot escape this
        // function.
        try {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (ex: Throwable) {
            // Do nothing.
        }
        return null
    } catch (e: SSLPeerUnverifiedException) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (ex: Throwable) {
            // Do nothing.
        }
        return null
    } catch (e: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (ex: Throwable) {
            // Do nothing.
        }
        return null
    }

    if (response == null) {
        return null
    }

    // For a non-2xx status, the request's string form is logged and the status message is recorded
    // as an Error.
    if (!response.isSuccessful) {
        FirebaseCrashlytics.getInstance()
                           .log("E/GetFavorites: HTTP Request Headers: $request")

        FirebaseCrashlytics.getInstance()
                           .recordException(Error(response.message))

        return null
    }

    // If the body is null, or reading or decoding it throws, favoritesResponse stays null.
    response.body?.let {
        try {
            val json = nonstrictJson
            favoritesResponse = json.decodeFromString(GetFavoritesResponse.serializer(), it.string())
        } catch (e: Exception) {
            favoritesResponse = null
        }
    }

    return favoritesResponse
}
