/*
 * Fetches one item's details by code and decodes the JSON body into an ItemDetailResponse. The
 * blocking call is made without switching dispatcher, so it runs on the caller's thread. Thrown
 * errors and non-success statuses are recorded to Crashlytics, and those, a missing body or
 * undecodable JSON all yield null.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * 商品詳細情報取得のリクエストを実行します。
 */
internal class ItemDetailRequest(private val itemCode: String) {
    suspend fun execute(): ItemDetailApi.ItemDetailResponse? {
        // replace drops every occurrence, not only the prefix: "NNN123" becomes "123", and
        // "NNN1NNN2" becomes "12".
        val code = if (itemCode.startsWith("NNN")) {
            itemCode.replace("NNN", "")
        } else itemCode
        // The code goes into the path as is, without URL encoding.
        val request = Request.Builder().url("https://www.shop.example/api/v1/item/detail/$code/json").build()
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
            FirebaseCrashlytics.getInstance().log("E/ItemDetailApi: HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return null
        }
        return response.body?.run {
            try {
                // Decoding errors give null, so callers cannot tell them apart from network
                // failures.
                nonstrictJson.decodeFromString(ItemDetailApi.ItemDetailResponse.serializer(), string())
            } catch (e: Exception) {
                null
            }
        }
    }
}
