/*
 * Sends a form-encoded POST that marks one item as a favorite and decodes the reply into a
 * FavoriteResponse. execute() blocks the calling thread on the shared TaltarioServerHttpClient.
 * Thrown exceptions, a non-2xx status, a missing body and unparseable JSON all return null, so
 * callers cannot tell these failures apart.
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
 * 商品のお気に入りを追加する
 * @param itemCode お気に入りに追加したい商品のItemCode
 * @return FavoriteResponse お気に入り追加の結果
 */
internal fun addFavoriteRequest(itemCode: String): FavoriteResponse? {
    val mediaType = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    // The item code is sent as the only field of the body, named fid.
    val body = RequestBody.create(mediaType, "fid=$itemCode")
    val request = Request.Builder()
                         .url("https://www.shop.example/member/api/favorite-item?op=favorite")
                         .post(body)
                         .build()

    var response: Response? = null
    var favoriteResponse: FavoriteResponse? = null

    try {
        response = TaltarioServerHttpClient.instance.newCall(request).execute()
    } catch (e: UnknownHostException) {
        // Reporting has its own try block, so a failure inside Crashlytics cannot escape, and the
        // function still returns null.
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
    // as an Error before the function returns null.
    if (!response.isSuccessful) {
        FirebaseCrashlytics.getInstance()
                           .log("E/AddFavorite: HTTP Request Headers: $request")

        FirebaseCrashlytics.getInstance()
                           .recordException(Error(response.message))

        return null
    }

    // A null body skips parsing and a decoding exception resets the result, so both cases return
    // null.
    response.body?.let {
        try {
            val json = nonstrictJson
            favoriteResponse =
                json.decodeFromString(FavoriteResponse.serializer(), it.string())
        } catch (e: Exception) {
            favoriteResponse = null
        }
    }

    return favoriteResponse
}
