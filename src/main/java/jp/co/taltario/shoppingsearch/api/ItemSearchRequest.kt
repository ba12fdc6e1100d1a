/*
 * Runs an item search with the given query parameters and decodes the JSON body into an
 * ItemSearchResponse. It builds the query string, adds fixed app headers and makes a blocking call
 * on the caller's dispatcher. It returns null after any thrown error or non-success status, both
 * recorded to Crashlytics, and also after a missing body or a decoding failure.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * 商品検索のリクエストを実行します。
 */
internal class ItemSearchRequest(private val params: Map<String, String>) {
    suspend fun execute(): ItemSearchApi.ItemSearchResponse? {
        // Pairs are joined in map iteration order without URL encoding, so {q=bag, page=2} gives
        // "?q=bag&page=2". An empty map adds nothing, which leaves the URL ending in "json".
        val urlParams = params.map { "${it.key}=${it.value}" }.joinToString("&")
            .let { if (it.isNotEmpty()) "?$it" else it }

        // Both headers are sent with every search, whatever the parameters.
        val request = Request.Builder()
            .url("https://www.shop.example/api/v1/item/search/json$urlParams")
            .addHeader("X-APP-MODE", "ap")
            .addHeader("X-Efs-Device-Div", "20")
            .build()
        val response = try {
            TaltarioServerHttpClient.instance.newCall(request).execute()
        } catch (e: UnknownHostException) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return null
        } catch (e: SSLPeerUnverifiedException) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return null
        } catch (e: Throwable) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return null
        }
        if (response == null) {
            return null
        }
        if (!response.isSuccessful) {
            FirebaseCrashlytics.getInstance().log("E/ItemSearchApi: HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return null
        }
        return response.body
            ?.run {
                try {
                    // Bodies that fail to decode give null, the same result as a network failure.
                    nonstrictJson.decodeFromString(ItemSearchApi.ItemSearchResponse.serializer(), string())
                } catch (e: Exception) {
                    null
                }
            }
            ?.run { this }
    }
}
