/*
 * Fetches a JSON price-note table over HTTP and keeps its string-to-string map on a shared
 * instance. The callback form of request launches on a main-thread scope and awaits the suspending
 * form, which runs the network call and the decoding on the IO dispatcher. On success the map is
 * stored in priceNoteMap before success() is called; any failure yields null and failed(). Network
 * errors and unsuccessful status codes are reported to Crashlytics. PriceNoteResponse can be both
 * decoded from JSON and passed in a Parcel.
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

class PriceNoteApi {
    /**
     * The main dispatcher means listener callbacks and writes to priceNoteMap happen on the main
     * thread.
     */
    private val scope =  CoroutineScope(Dispatchers.Main)

    /**
     * Empty until a request succeeds; each success replaces the whole map, and a failure keeps the
     * previous one.
     */
    var priceNoteMap: Map<String, String> = mapOf()

    interface CallbackListener {
        fun success()
        fun failed()
    }

    companion object {
        @JvmStatic
        val sharedInstance = PriceNoteApi()
    }

    fun request(listener: CallbackListener) {
        scope.launch {
            // Null stands for a network error, an HTTP failure, a missing body or a parse failure
            // alike.
            request()?.let {
                priceNoteMap = it.priceNoteMap
                listener.success()
            } ?: kotlin.run {
                listener.failed()
            }
        }
    }

    /**
     * Returns null instead of throwing on each failure path, so callers can't tell the causes
     * apart.
     */
    suspend fun request(): PriceNoteResponse? {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url("https://app.store.example/Common/PriceNote.json").build()

            val response: Response?
            try {
                response = CoinServerHttpClient.instance.newCall(request).execute()
            } catch (e: UnknownHostException) {
                // The reporting call is guarded so that an error inside Crashlytics still ends in
                // null instead of escaping the coroutine.
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (ignore: Throwable) {}
                return@withContext null
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (ignore: Throwable) {}
                return@withContext null
            }
            if (response == null) return@withContext null

            if (!response.isSuccessful) {
                // Logs the request before recording the status message as an Error, so the report
                // shows which call failed.
                FirebaseCrashlytics.getInstance().log("E/PriceNoteApi: HTTP Request Headers: " + request)
                FirebaseCrashlytics.getInstance().recordException(Error(response.message))
                return@withContext null
            }

            val body = response.body
            val data: PriceNoteResponse? = if (body != null) {
                try {
                    // nonstrictJson ignores keys the class does not declare. Any parse error
                    // gives null, which reaches the listener as failed().
                    nonstrictJson.decodeFromString(PriceNoteResponse.serializer(), body.string())
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

            return@withContext data
        }
    }

    @Serializable
    data class PriceNoteResponse(
            @SerialName("price_note")
            val priceNoteMap: Map<String, String> = mapOf()
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count goes first so createFromParcel knows how many key/value pairs follow, in
            // map iteration order.
            parcel.writeInt(priceNoteMap.size)
            priceNoteMap.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PriceNoteResponse> = object : Parcelable.Creator<PriceNoteResponse> {
                override fun createFromParcel(source: Parcel): PriceNoteResponse {
                    var size = source.readInt()
                    // LinkedHashMap keeps entries in the order they were written.
                    val map: MutableMap<String?, String?> = LinkedHashMap(size)
                    // For example, a size of 2 reads four strings: key, value, key, value.
                    while (size != 0) {
                        val obj = Pair(source.readString(), source.readString())
                        map[obj.first] = obj.second
                        size--
                    }
                    // Entries are read without null checks, as they were written
                    @Suppress("UNCHECKED_CAST")
                    return PriceNoteResponse(map as Map<String, String>)
                }

                override fun newArray(size: Int): Array<PriceNoteResponse?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    fun cancel() {
        // Only the children are cancelled, so the scope stays active and request(listener) can be
        // called again afterwards.
        scope.coroutineContext.cancelChildren()
    }
}
