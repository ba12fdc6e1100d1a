/*
 * Fetches a banner description (hidden flag, image, link) from a fixed endpoint and hands it to
 * callers either as a suspend result or through a listener callback. The suspend request() runs
 * the HTTP call on the IO dispatcher through CoinServerHttpClient and decodes the body with
 * nonstrictJson into ObiBannerResponse. It returns null on a thrown transport error, a non-success
 * status or a read or decode failure, and records transport and status errors to Crashlytics. The
 * listener variant launches that call in a Main-dispatcher scope owned by the shared instance, and
 * cancel() stops those launches.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import jp.co.taltario.shoppingsearch.api.client.CoinServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response

class ObiBannerApi {
    @Serializable
    data class ObiBannerResponse(
        @SerialName("obi")
        val obiBanner: ObiBanner = ObiBanner()
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only the nested banner is written, and Creator reads it back through
            // ObiBanner.CREATOR, so both sides depend on ObiBanner's field order.
            obiBanner.writeToParcel(parcel, 0)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<ObiBannerResponse> {
            override fun createFromParcel(parcel: Parcel) =
                ObiBannerResponse(ObiBanner.CREATOR.createFromParcel(parcel))

            override fun newArray(size: Int): Array<ObiBannerResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Serializable
    data class ObiBanner(
        val hidden: Boolean = true,
        val image: String = "",
        val link: String = ""
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The order hidden, image, link must match createFromParcel, with the boolean stored
            // as 1 or 0.
            parcel.writeInt(if (hidden) 1 else 0)
            parcel.writeString(image)
            parcel.writeString(link)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<ObiBanner> {
            override fun createFromParcel(parcel: Parcel): ObiBanner = ObiBanner(
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<ObiBanner?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmStatic
        val sharedInstance: ObiBannerApi = ObiBannerApi()
    }

    /**
     * Because the dispatcher is Main, listener callbacks run on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    fun request(listener: CallbackListener) {
        scope.launch {
            val response = request()
            // A null result from request() becomes failed(), and a decoded response goes to
            // success().
            response?.let { listener.success(it) } ?: listener.failed()
        }
    }

    suspend fun request(): ObiBannerResponse? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://api.example/NSS/Common/ObiBanner/v2/ObiBanner.php")
            .build()

        val response: Response
        try {
            response = CoinServerHttpClient.instance.newCall(request).execute()
        } catch (e: UnknownHostException) {
            // A failure while reporting must not escape the request
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (reportError: Throwable) {
            }
            return@withContext null
        } catch (e: Throwable) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (reportError: Throwable) {
            }
            return@withContext null
        }
        if (response == null) {
            return@withContext null
        } else if (!response.isSuccessful) {
            // For a non-success status, the request and the HTTP status message are sent to
            // Crashlytics before returning null.
            FirebaseCrashlytics.getInstance().log("E/" + "ObiBannerApi" + ": HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return@withContext null
        } else {
            var searchResponse: ObiBannerResponse? = null
            try {
                // Reading the body or decoding can throw; the catch below leaves searchResponse
                // null, so callers see a failure.
                val responseString = response?.body?.string()
                searchResponse = nonstrictJson.decodeFromString(ObiBannerResponse.serializer(), responseString!!)
            } catch (e: Exception) {
            }
            return@withContext searchResponse
        }
    }

    fun cancel() {
        // Only the launched children are cancelled, so the scope stays active and later
        // request(listener) calls still run.
        scope.coroutineContext.cancelChildren()
    }

    interface CallbackListener {
        fun success(response: ObiBannerResponse)
        fun failed()
    }
}
