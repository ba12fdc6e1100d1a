/*
 * Sends a personalized search-sort request to a remote server and decodes the reply into an
 * ItemSearchApi.ItemSearchResponse. The suspend request builds a JSON body from the visitor id,
 * the URL-encoded params and the cookie string. It runs the blocking HTTP call on the IO
 * dispatcher and returns null on any network error, non-successful response or decode failure. The
 * callback overload launches that suspend call in one Main-dispatcher scope shared by the
 * singleton, which cancel later clears.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.api.client.PersonalizeSearchServerHttpClient
import jp.co.taltario.shoppingsearch.model.PreferencesHelper
import jp.co.taltario.shoppingsearch.util.HttpUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody

class PersonalizeSearchApi {
    companion object {
        @JvmStatic
        val sharedInstance = PersonalizeSearchApi()
    }

    /**
     * Because of the Main dispatcher, listener callbacks run on the main thread. Only this scope's
     * children are ever cancelled, so it stays usable after cancel.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun request(
        params: Map<String, String> = mapOf(),
        listener: ItemSearchApi.CallbackListener
    ) {
        // A null result from the suspend overload becomes failed(), so the listener never sees the
        // exception or HTTP status.
        scope.launch {
            val res = request(params)
            if (res != null) {
                listener.success(res)
            } else {
                listener.failed()
            }
        }
    }

    suspend fun request(params: Map<String, String> = mapOf()): ItemSearchApi.ItemSearchResponse? {
        return withContext(Dispatchers.IO) {
            // Logged-out users, and logged-in users with no stored value, send an empty userid.
            val userId = if (ShoppingSearchApplication.getApp().globalData.isLogin) {
                PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_ga") ?: ""
            } else ""

            // Each value is URL-encoded, which turns quotes and backslashes into percent escapes.
            // For example, "q" to "a b" gives "q=a+b", and two entries are joined with "&".
            val searchParams = params.map { "${it.key}=${URLEncoder.encode(it.value, "utf-8")}" }.joinToString("&")

            // Double quotes become single quotes here, before jsonEscape runs on the result.
            val cookieParam = HttpUtil.getAllCookiesString().replace("\"", "'")

            // Escapes a value for use inside a JSON string literal
            fun jsonEscape(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")

            val JSON = "application/json; charset=utf-8".toMediaType()
            val postData = """
            {
                "userid": "${jsonEscape(userId)}",
                "search_param": "$searchParams",
                "cookie_param": "${jsonEscape(cookieParam)}",
                "sort_flg": "1"
            }
        """.trimIndent()

            val request = Request.Builder()
                .url("https://personalize-search.example/v1/search-sort")
                .addHeader("X-APP-MODE", "ap")
                .addHeader("X-Efs-Device-Div", "20")
                .post(RequestBody.create(JSON, postData))
                .build()
            // Each exception type is reported to Crashlytics, a failure while reporting is
            // ignored, and the call yields null.
            val response = try {
                PersonalizeSearchServerHttpClient.instance.newCall(request).execute()
            } catch(e: UnknownHostException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: Throwable) {
                    // Do nothing
                }
                return@withContext null
            } catch(e: SSLPeerUnverifiedException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: Throwable) {
                    // Do nothing
                }
                return@withContext null
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: Throwable) {
                    // Do nothing
                }
                return@withContext null
            }
            response?.let {
                if (it.isSuccessful) {
                    it.body?.let {
                        // A body that does not decode as ItemSearchResponse yields null instead of
                        // throwing.
                        return@withContext try {
                            nonstrictJson.decodeFromString(
                                ItemSearchApi.ItemSearchResponse.serializer(),
                                it.string()
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                } else {
                    // For a non-successful status, the request's description goes to the log and
                    // the status message is recorded as an error.
                    FirebaseCrashlytics.getInstance()
                        .log("E/PersonalizeSearchApi: HTTP Request Headers: ${request}")
                    FirebaseCrashlytics.getInstance().recordException(Error(it.message))
                }
            }
            // This is reached after a non-successful status or when a successful response has no
            // body.
            return@withContext null
        }
    }

    /**
     * Cancels coroutines launched by the callback overload, so their listeners are not called
     * afterwards.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }
}
