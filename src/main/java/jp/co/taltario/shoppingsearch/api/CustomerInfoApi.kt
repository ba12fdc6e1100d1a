/*
 * Fetches customer information from a fixed HTTPS endpoint through a shared OkHttp client and
 * decodes the JSON body into nested serializable, parcelable data classes. The listener entry
 * point launches on a Main-dispatcher scope, runs the blocking request on the IO dispatcher, then
 * reports success with the decoded response or failure when the result is null. Network exceptions
 * and non-2xx responses are recorded to Crashlytics, while body decoding errors are dropped.
 * cancel stops in-flight requests on the same scope.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient

import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.Request
import okhttp3.Response

class CustomerInfoApi {
    companion object {
        /**
         * Every caller of sharedInstance shares one scope, so cancel on it drops requests started
         * by any of them.
         */
        @JvmStatic
        val sharedInstance = CustomerInfoApi()
    }

    /**
     * Fields missing from the JSON keep these defaults: rcd becomes 999, mi becomes null and ai
     * becomes an empty AccessInfo.
     */
    @Parcelize
    @Serializable
    data class CustomerInfoResponse(
        val rcd: Int = 999,
        val mi: MemberInfo? = null,
        val ai: AccessInfo = AccessInfo()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class MemberInfo(
        val nickname: String = "",
        val customerId: String = "",
        val customerIdTransformed: String = "",
        val customerStatus: String = "",
        val birthday: String = "",
        val sexDiv: String = "",
        val balancePoint: Int = 0,
        val expirePoint: Int = 0,
        val customerRankId: String = "",
        val customerRankName: String = "",
        val privateRankId: String = "",
        val targetingId: String = "",
        val cardId: String = "",
        val cardIssueRealStoreId: String = "",
        val cardStatus: String = "",
        val deviceDiv: String = "",
        val userAgent: String = "",
        val trackingId: String = "",
        val visitorId: String = "",
        val ecOrderCount: Int = 0
    ) : Parcelable

    @Parcelize
    @Serializable
    data class AccessInfo(
        val actk: String = "",
        val currentDeviceDiv: String = "",
        val viewType: String = "",
        val visitorId: String = ""
    ) : Parcelable

    /**
     * Both methods run on the main thread because the request coroutine is launched on
     * Dispatchers.Main.
     */
    interface GetCustomerInfoCallbackListener {
        fun success(response: CustomerInfoResponse)

        fun failed()
    }

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Exactly one listener method fires per call, unless cancel runs first; the
     * CancellationException then ends the coroutine before either is called.
     */
    fun requestCustomerInfo(listener: GetCustomerInfoCallbackListener) {
        scope.launch {
            val response = requestCustomerInfo()
            response?.let {
                listener.success(response)
            } ?: run {
                listener.failed()
            }
        }
    }

    /**
     * Returns null on any exception, non-2xx status, missing body or undecodable body, so callers
     * cannot tell these cases apart.
     */
    internal suspend fun requestCustomerInfo(): CustomerInfoResponse? =
        withContext(Dispatchers.IO) {
            val request: Request = Request.Builder()
                .url("https://shop.example/api/v1/member/customerInfo/full/json")
                .build()
            val response: Response? = try {
                // execute blocks until the response arrives, which is why this runs inside
                // withContext(Dispatchers.IO).
                TaltarioServerHttpClient.instance.newCall(request).execute()
            } catch (e: UnknownHostException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (ignored: Throwable) {
                }

                return@withContext null
            } catch (e: SSLPeerUnverifiedException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (ignored: Throwable) {
                }
                return@withContext null
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (ignored: Throwable) {
                }
                return@withContext null
            }

            if (response == null) return@withContext null

            // isSuccessful is true only for codes 200 to 299, so a 404 logs the request and
            // records an Error carrying the status message.
            if (!response.isSuccessful) {
                FirebaseCrashlytics.getInstance()
                    .log("E/RequestCustomerInfo: HTTP Request Headers: $request")
                FirebaseCrashlytics.getInstance().recordException(Error(response.message))
                return@withContext null
            }

            var customerInfoResponse: CustomerInfoResponse? = null
            // A null body or a decoding exception leaves customerInfoResponse null, which the
            // caller treats as failure.
            response.body?.let { body ->
                try {
                    body.string().let {
                        customerInfoResponse =
                            nonstrictJson.decodeFromString(CustomerInfoResponse.serializer(), it)
                    }
                } catch (ignored: Exception) {
                }
            }
            return@withContext customerInfoResponse
        }

    fun cancel() {
        // Only child coroutines are cancelled, so the scope's own Job stays active and later
        // requestCustomerInfo calls still launch.
        scope.coroutineContext.cancelChildren()
    }
}
