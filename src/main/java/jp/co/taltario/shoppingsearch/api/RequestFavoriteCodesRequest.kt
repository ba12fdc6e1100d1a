/*
 * Fetches the item codes of the user's favorites and decodes them into a GetFavoriteCodesResponse.
 * The request blocks the calling thread on the shared TaltarioServerHttpClient. As in the add and
 * remove requests, exceptions go to Crashlytics and every failure returns null.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.FavoriteApi.GetFavoriteCodesResponse
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response

/**
 * お気に入り登録しているItemCode一覧を取得する
 * @return GetFavoriteCodesResponse お気に入り済みのItemCode一覧
 */
internal fun requestFavoriteCodesRequest(): GetFavoriteCodesResponse? {
    // No method is set, so the builder sends a GET with no body.
    val request = Request.Builder()
                         .url("https://www.shop.example/member/api/favorite-item?op=getItemCodeList&fdv=01")
                         .build()

    var response: Response? = null
    var favoriteCodesResponse: GetFavoriteCodesResponse? = null

    try {
        response = TaltarioServerHttpClient.instance.newCall(request).execute()
    } catch (e: UnknownHostException) {
        // The Crashlytics call is wrapped so that an error while reporting is swallowed and null
        // is still returned.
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
    // as an Error before returning null.
    if (!response.isSuccessful) {
        FirebaseCrashlytics.getInstance()
                           .log("E/GetFavoriteCodes: HTTP Request Headers: $request")

        FirebaseCrashlytics.getInstance()
                           .recordException(Error(response.message))

        return null
    }

    // A missing body, or an exception while reading or decoding it, results in null.
    response.body?.let {
        try {
            val json = nonstrictJson
            favoriteCodesResponse = json.decodeFromString(GetFavoriteCodesResponse.serializer(), it.string())
        } catch (e: Exception) {
            favoriteCodesResponse = null
        }
    }

    return favoriteCodesResponse
}
