/*
 * Fetches promotional content from a fixed endpoint, decodes it into four lists and tags each item
 * with the list it came from. The suspend request() does the network and decode work on the IO
 * dispatcher and returns null on a thrown call error, a non-2xx status, an absent body or a decode
 * failure. The callback request() runs it in a Main-dispatcher scope and maps null to failed().
 * cancel() stops coroutines started through that scope.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.CoinServerHttpClient
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

class KeyVisualApi {

    companion object {
        @JvmStatic
        val sharedInstance = KeyVisualApi()
    }

    /**
     * Main dispatcher means listener callbacks run on the main thread, while the suspend request()
     * moves its own work to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @Serializable
    enum class ContentType {
        KEYVISUAL, BANNER, PICKUP, LIMITED, UNKNOWN
    }

    /**
     * contentType is not set by the server in practice, because request() overwrites it after
     * decoding. Time fields are yyyy-MM-dd HH:mm:ss strings that default to the epoch when absent.
     */
    @Parcelize
    @Serializable
    data class KeyVisualContent(
            var contentType: ContentType = ContentType.UNKNOWN,
            val comment: String = "",
            val type: String = "0",
            @SerialName("img_file_path") val imgFilePath: String = "",
            @SerialName("link_url") val linkUrl: String = "",
            @SerialName("login_check_url") val loginCheckUrl: String = "",
            //yyyy-MM-dd HH:mm:ss形式
            @SerialName("display_starttime") val displayStartTime: String = "1970-01-01 00:00:00",
            @SerialName("display_endtime") val displayEndTime: String = "1970-01-01 00:00:00",
            @SerialName("target_starttime") val targetStartTime: String = "1970-01-01 00:00:00",
            @SerialName("target_endtime") val targetEndTime: String = "1970-01-01 00:00:00",
            @SerialName("lot_first_probability") val lotFirstProbability: String = "",
            @SerialName("lot_second_probability") val lotSecondProbability: String = ""
    ) : Parcelable

    /**
     * Each JSON key defaults to an empty list, so a response missing, say, "pickup" still decodes
     * with pickupList empty.
     */
    @Parcelize
    @Serializable
    data class KeyVisualResponse(
            @SerialName("keyvisual") val keyVisualList: List<KeyVisualContent> = ArrayList(),
            @SerialName("banner") val bannerList: List<KeyVisualContent> = ArrayList(),
            @SerialName("pickup") val pickupList: List<KeyVisualContent> = ArrayList(),
            @SerialName("limited") val limitedList: List<KeyVisualContent> = ArrayList()
    ) : Parcelable

    interface CallbackListener {
        fun success(response: KeyVisualResponse)
        fun failed()
    }

    /**
     * Exactly one of success() or failed() is called per launch, unless cancel() stops the
     * coroutine first, in which case neither is called.
     */
    fun request(listener: CallbackListener) {
        scope.launch {
            val response = request()
            response?.let { x ->
                listener.success(x)
            } ?: run {
                listener.failed()
            }
        }
    }

    suspend fun request(): KeyVisualResponse? = withContext(Dispatchers.IO) {
        val requestUrl = "https://api.shopping.example/common/keyvisual/v3/KeyVisual.php"
        val okHttpClient = CoinServerHttpClient.instance
        val request = Request.Builder().url(requestUrl).build()
        // All three catch branches record the exception and return null. Each Crashlytics call is
        // wrapped in runCatching so that a reporting error cannot escape in place of the null
        // result.
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: UnknownHostException) {
            runCatching {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return@withContext null
        } catch (e: SSLPeerUnverifiedException) {
            runCatching {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return@withContext null
        } catch (e: Throwable) {
            runCatching {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return@withContext null
        }

        response?.run {
            // isSuccessful covers 2xx codes only. The request and the response message are logged,
            // then null is returned.
            if (!isSuccessful) {
                FirebaseCrashlytics.getInstance().log("E/KeyVisualApi: HTTP Request Headers: $request")
                FirebaseCrashlytics.getInstance().recordException(Error(message))
                return@withContext null
            }

            // An absent body gives null, and a body that fails to decode also gives null without
            // being recorded.
            val responseModel: KeyVisualResponse? = body?.let {
                try {
                    nonstrictJson.decodeFromString(KeyVisualResponse.serializer(), it.string())
                } catch (e: Exception) {
                    null
                }
            }
            // The tag comes from the list and not from the JSON. For example, an item under
            // "banner" becomes BANNER even if its payload named another type.
            responseModel?.let { x ->
                x.keyVisualList.forEach { y ->
                    y.contentType = ContentType.KEYVISUAL
                }
                x.bannerList.forEach { y ->
                    y.contentType = ContentType.BANNER
                }
                x.pickupList.forEach { y ->
                    y.contentType = ContentType.PICKUP
                }
                x.limitedList.forEach { y ->
                    y.contentType = ContentType.LIMITED
                }
                x
            }
        }
    }

    fun cancel() {
        // cancelChildren leaves the scope itself active, so request(listener) still works after
        // cancel().
        scope.coroutineContext.cancelChildren()
    }
}
