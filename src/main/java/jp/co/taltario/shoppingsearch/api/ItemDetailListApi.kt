/*
 * Fetches details for a list of item codes from an HTTP endpoint and decodes the JSON reply into
 * parcelable data classes. The callback form launches the suspend form in a shared main-thread
 * scope. The suspend form runs the call on the IO dispatcher and returns null on any network
 * exception, non-success status, missing body or decode error. Network exceptions and failed
 * statuses are reported to Crashlytics. cancel() stops every callback request still pending in
 * that shared scope.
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

class ItemDetailListApi {

    companion object {
        @JvmStatic
        val sharedInstance = ItemDetailListApi()
    }

    /**
     * Main dispatcher means listener methods run on the main thread; only children are ever
     * cancelled, so the scope stays usable after cancel().
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun request(items: List<String> = emptyList(), listener: CallbackListener) {
        scope.launch {
            val response = request(items)
            // Every failure path yields null, so failed() receives no reason.
            if (response != null) listener.success(response) else listener.failed()
        }
    }

    suspend fun request(items: List<String> = emptyList()): ItemDetailListResponse? = withContext(Dispatchers.IO) {
        // Codes are joined with commas, for example ["a","b"] becomes "a,b"; all codes are sent
        // even beyond 200, only the limit parameter is capped.
        val bics = items.joinToString(",")
        // The requested limit is capped at 200
        val limit = if (items.size <= 200) items.size else 200
        val request = Request.Builder().url("https://www.shop.example/api/v1/item/detail-list/json?bics=${bics}&ptn=p2&limit=${limit}").build()
        val response: Response? = try {
            TaltarioServerHttpClient.instance.newCall(request).execute()
        } catch (e: UnknownHostException) {
            // runCatching keeps a failure in crash reporting from escaping the IO block.
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        } catch (e: SSLPeerUnverifiedException) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        } catch (e: Throwable) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        }

        if (response == null) {
            return@withContext null
        }

        // A non-2xx status logs the request, records the status message, then returns null.
        if (!response.isSuccessful) {
            FirebaseCrashlytics.getInstance().log("E/ItemDetailListApi: HTTP Request Headers: ${request}")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return@withContext null
        }

        try {
            // A null body skips the let and falls through to null; decode exceptions also return
            // null but are not reported.
            response.body?.let { return@withContext nonstrictJson.decodeFromString(ItemDetailListResponse.serializer(), it.string()) }
            null
        } catch (e: Exception) {
            null
        }
    }

    fun cancel() = scope.coroutineContext.cancelChildren()

    /**
     * Defaults on every property let kotlinx.serialization decode replies that omit fields.
     */
    @Parcelize
    @Serializable
    data class ItemDetailListResponse(
        val itemListInfoXML: ItemListInfoXML = ItemListInfoXML()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class ItemListInfoXML(
        val rcd: Int = -999,
        val count: Int = 0,
        val checkedIndex: Int = 0,
        val itL: MutableList<ItemDetailWrapper> = arrayListOf()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class ItemDetailWrapper(
        val itD: ItemDetail = ItemDetail()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class ItemDetail(
        val itSt: Int = -999,
        val itCd: String = "",
        val item: Item = Item()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class Item(
        val itCd: String = "",
        val sFlg: Boolean = false
    ) : Parcelable

    interface CallbackListener {
        fun success(response: ItemDetailListResponse)
        fun failed()
    }
}
