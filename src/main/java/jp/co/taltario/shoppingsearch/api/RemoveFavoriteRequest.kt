/*
 * Sends a form-encoded POST that removes one item from the favorites and decodes the reply into a
 * FavoriteResponse. execute() blocks the calling thread on the shared TaltarioServerHttpClient.
 * Thrown exceptions, a non-2xx status, a missing body and bad JSON all return the same null.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.FavoriteApi.FavoriteResponse
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 商品のお気に入りを削除する
 * @param itemCode お気に入りに削除したい商品のItemCode
 * @return FavoriteResponse お気に入り削除の結果
 */
internal fun removeFavoriteRequest(itemCode: String): FavoriteResponse? {
    val mediaType = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    // The code is sent under the field name fids, not the fid used when adding a favorite.
    val body = RequestBody.create(mediaType, "fids=$itemCode")
    val request = Request.Builder()
                         .url("https://www.shop.example/member/api/favorite-item?op=disfavorite")
                         .post(body)
                         .build()

    var response: Response? = null
    var favoriteResponse: FavoriteResponse? = null

    try {
        response = TaltarioServerHttpClient.instance.newCall(request).execute()
    } catch (e: UnknownHostException) {
        // Crashlytics is guarded separately, so a failure while reporting cannot replace the null
        // result.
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
    // as an Error, and no body is read.
    if (!response.isSuccessful) {
        FirebaseCrashlytics.getInstance()
                           .log("E/RemoveFavorite: HTTP Request Headers: $request")

        FirebaseCrashlytics.getInstance()
                           .recordException(Error(response.message))

        return null
    }

    // A null body, or an exception while reading or decoding it, leaves favoriteResponse null.
    response.body?.let {
        try {
            val json = nonstrictJson
            favoriteResponse = json.decodeFromString(FavoriteResponse.serializer(), it.string())
        } catch (e: Exception) {
            favoriteResponse = null
        }
    }

    return favoriteResponse
}
