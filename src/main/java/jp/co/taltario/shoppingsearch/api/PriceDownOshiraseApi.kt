/*
 * Client for the price-down notice endpoints: it posts favorite items to create notices, fetches
 * notice counts and fetches the notice list. Each call has a callback form launched on the Main
 * scope and a suspend form that moves to the IO dispatcher. Both lead to a private blocking
 * builder and then to requestOshirase, which runs the shared HTTP client and decodes the JSON with
 * nonstrictJson into the Parcelable response classes below. Any failure becomes null, and the
 * callback forms report null as failed(). shouldPostCreateApi limits create requests to one per
 * hour, using a stored timestamp.
 */
package jp.co.taltario.shoppingsearch.api

import android.content.Context
import android.os.Parcelable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import jp.co.taltario.shoppingsearch.model.PreferencesHelper
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class PriceDownOshiraseApi {
    /**
     * Bound to Main, so listener callbacks run on the main thread. Only its children are ever
     * cancelled, so the scope stays usable after cancel().
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * One favorite item as sent in the create request's favorites array. Only the name, SKU and
     * URL are required; every price may be null.
     */
    data class PostFavorite(
        val itemName: String,
        val skuCode: String,
        val atRegSalesPriceL: String?,
        val atRegSalesPriceH: String?,
        val minSalesPriceWithoutTax: String?,
        val maxSalesPriceWithoutTax: String?,
        val atRegSalesPriceInTaxL: String?,
        val atRegSalesPriceInTaxH: String?,
        val maxSalesPrice: String?,
        val minSalesPrice: String?,
        val detailUrl: String,
    ) {
        // Null or empty prices are written as "", so every key is always present; for example,
        // minSalesPrice = null gives "minSalesPrice":"". The HashMap means key order in the output
        // is not fixed.
        fun convertToJson(): String {
            val postData: HashMap<String, Any> = hashMapOf(
                "itemName" to itemName,
                "skuCode" to skuCode,
                "atRegSalesPriceL" to if (atRegSalesPriceL.isNullOrEmpty()) "" else atRegSalesPriceL!!,
                "atRegSalesPriceH" to if (atRegSalesPriceH.isNullOrEmpty()) "" else atRegSalesPriceH!!,
                "minSalesPriceWithoutTax" to if (minSalesPriceWithoutTax.isNullOrEmpty()) "" else minSalesPriceWithoutTax!!,
                "maxSalesPriceWithoutTax" to if (maxSalesPriceWithoutTax.isNullOrEmpty()) "" else maxSalesPriceWithoutTax!!,
                "atRegSalesPriceInTaxL" to if (atRegSalesPriceInTaxL.isNullOrEmpty()) "" else atRegSalesPriceInTaxL!!,
                "atRegSalesPriceInTaxH" to if (atRegSalesPriceInTaxH.isNullOrEmpty()) "" else atRegSalesPriceInTaxH!!,
                "minSalesPrice" to if (minSalesPrice.isNullOrEmpty()) "" else minSalesPrice!!,
                "maxSalesPrice" to if (maxSalesPrice.isNullOrEmpty()) "" else maxSalesPrice!!,
                "detailUrl" to detailUrl,
            )

            return JSONObject(postData as Map<*, *>).toString()
        }
    }

    /**
     * failed() carries no detail, because every network, HTTP or parse error reaches it only as a
     * null result.
     */
    interface CreatePriceDownOshiraseCallbackListener {
        fun success(response: CreatePriceDownOshiraseResponse)
        fun failed()
    }

    fun requestToCreateOshirase(
        deviceId: String,
        userId: String,
        isLogin: Boolean,
        favoriteItems: List<PostFavorite>,
        listener: CreatePriceDownOshiraseCallbackListener
    ) {
        // If cancel() runs before the IO work returns, the job is cancelled and neither success()
        // nor failed() is called.
        scope.launch {
            val response = requestToCreateOshirase(deviceId, userId, isLogin, favoriteItems)
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }

        }
    }

    /**
     * Suspend form of create; returns null on any failure rather than throwing.
     */
    suspend fun requestToCreateOshirase(
        deviceId: String,
        userId: String,
        isLogin: Boolean,
        favoriteItems: List<PostFavorite>
    ): PriceDownOshiraseApi.CreatePriceDownOshiraseResponse? {
        // The IO switch is needed because requestOshirase blocks the calling thread inside
        // execute().
        return withContext(Dispatchers.IO) {
            requestToCreateOshirase3(isLogin, favoriteItems, deviceId, userId)
        }
    }

    interface GetPriceDownOshiraseCountCallbackListener {
        fun success(response: GetPriceDownOshiraseCountResponse)
        fun failed()
    }

    /**
     * Callback form of the count fetch; follows the same Main-scope and cancellation behaviour as
     * requestToCreateOshirase.
     */
    fun getPriceDownOshiraseCount(
        deviceId: String,
        userId: String,
        isLogin: Boolean,
        listener: GetPriceDownOshiraseCountCallbackListener
    ) {
        scope.launch {
            val response = getPriceDownOshiraseCount(deviceId, userId, isLogin)
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }
        }
    }

    /**
     * Suspend form of the count fetch; null on any failure.
     */
    suspend fun getPriceDownOshiraseCount(
        deviceId: String,
        userId: String,
        isLogin: Boolean
    ): GetPriceDownOshiraseCountResponse? {
        return withContext(Dispatchers.IO) {
            getPriceDownOshiraseCount3(isLogin, deviceId, userId)
        }
    }

    interface GetPriceDownOshiraseCallbackListener {
        fun success(response: GetPriceDownOshiraseResponse)

        fun failed()
    }

    /**
     * Callback form of the list fetch; the listener runs on the main thread.
     */
    fun getPriceDownOshirase(
        deviceId: String,
        userId: String,
        isLogin: Boolean,
        listener: GetPriceDownOshiraseCallbackListener
    ) {
        scope.launch {
            val response = getPriceDownOshirase(deviceId, userId, isLogin)
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }
        }
    }

    /**
     * Suspend form of the list fetch; its blocking work runs on IO.
     */
    suspend fun getPriceDownOshirase(
        deviceId: String,
        userId: String,
        isLogin: Boolean
    ): GetPriceDownOshiraseResponse? {
        return withContext(Dispatchers.IO) {
            getPriceDownOshirase3(isLogin, deviceId, userId)
        }
    }

    /**
     * Cancels every job launched by the callback forms on this instance. A blocking HTTP call
     * already in progress is not interrupted; its result is simply not delivered.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    private fun requestToCreateOshirase3(
        isLogin: Boolean,
        favoriteItems: List<PostFavorite>,
        deviceId: String,
        userId: String
    ): CreatePriceDownOshiraseResponse? {
        // The favorites text is built by joining the items and is then parsed back by JSONArray,
        // so it is nested as an array and not as a string. An empty list gives [].
        val json = JSONObject()
            .put("device_id", deviceId)
            .put("user_id", userId)
            .put("login_flg", if (isLogin) "1" else "0")
            // Each item is rendered by convertToJson; the array keeps their order.
            .put("favorites", JSONArray(favoriteItems.joinToString(",", "[", "]") { it.convertToJson() }))
            .toString()
        // POST with a JSON body. The count and list requests below use the builder's default GET
        // method.
        val request = Request.Builder()
            .url("https://www.shop.example/api/v1/price-down-oshirase/create")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return requestOshirase(request, CreatePriceDownOshiraseResponse.serializer())
    }

    private fun getPriceDownOshiraseCount3(isLogin: Boolean, deviceId: String, userId: String): GetPriceDownOshiraseCountResponse? {
        // The count endpoint takes the same three query parameters as the list endpoint.
        val request = Request.Builder().url(oshiraseUrl("count", isLogin, deviceId, userId)).build()
        return requestOshirase(request, GetPriceDownOshiraseCountResponse.serializer())
    }

    private fun getPriceDownOshirase3(isLogin: Boolean, deviceId: String, userId: String): GetPriceDownOshiraseResponse? {
        // Same as the count request, with the list path and response type.
        val request = Request.Builder().url(oshiraseUrl("list", isLogin, deviceId, userId)).build()
        return requestOshirase(request, GetPriceDownOshiraseResponse.serializer())
    }

    /**
     * e.g. https://www.shop.example/api/v1/price-down-oshirase/count?device_id=…&user_id=…&login_flg=1
     */
    private fun oshiraseUrl(path: String, isLogin: Boolean, deviceId: String, userId: String): HttpUrl {
        // addQueryParameter percent-encodes each value, so IDs that contain & or spaces cannot
        // break the query string.
        return "https://www.shop.example/api/v1/price-down-oshirase/$path".toHttpUrl().newBuilder()
            .addQueryParameter("device_id", deviceId)
            .addQueryParameter("user_id", userId)
            .addQueryParameter("login_flg", if (isLogin) "1" else "0")
            .build()
    }

    /**
     * Blocks until the reply arrives; a network error, a non-2xx status or an unparsable body gives
     * null.
     */
    private fun <T> requestOshirase(request: Request, deserializer: DeserializationStrategy<T>): T? {
        // Catches Throwable, so IOExceptions and runtime errors alike end as null. The Crashlytics
        // call is wrapped in runCatching so a reporting failure cannot escape from here.
        val response = try {
            TaltarioServerHttpClient.instance.newCall(request).execute()
        } catch (e: Throwable) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return null
        }
        // Non-2xx statuses log the request and record the status message before returning null.
        if (!response.isSuccessful) {
            FirebaseCrashlytics.getInstance().log("E/PriceDownOshiraseApi: HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return null
        }
        // A missing body gives null. string() reads the whole body; an IOException from it or any
        // decode error is caught and also gives null.
        return response.body?.run {
            try {
                nonstrictJson.decodeFromString(deserializer, string())
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        @JvmStatic
        val sharedInstance = PriceDownOshiraseApi()

        @JvmStatic
        fun shouldPostCreateApi(context: Context): Boolean {
            val lastRequestPriceDownOshiraseDate = PreferencesHelper.getFloat(context, "price_down_oshirase_last_request_date")
            // now is a Long, and subtracting the Float gives a Float elapsed time in milliseconds.
            val now = Date().time
            val elapsedTime = now - lastRequestPriceDownOshiraseDate
            val oneHour = 60 * 60 * 1000
            // The hour is 3,600,000 ms. For example, a stored time 30 minutes ago gives an elapsed
            // time of 1,800,000, which returns false; 61 minutes ago gives 3,660,000, which
            // returns true.
            if (elapsedTime < oneHour) {
                return false
            }
            return true
        }
    }

    /**
     * status is -999 when the body has no status key.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class CreatePriceDownOshiraseResponse(
        val status: Int = -999
    ): Parcelable

    /**
     * detail falls back to all-zero counts when absent.
     */
    @Parcelize
    @Serializable
    data class GetPriceDownOshiraseCountResponse(
        val status: Int = -999,
        val detail: PriceDownOshiraseCountDetail = PriceDownOshiraseCountDetail()
    ): Parcelable

    /**
     * Maps the server's snake_case count keys; each count defaults to 0.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class PriceDownOshiraseCountDetail(
        @SerialName("total_count")
        val totalCount: Int = 0,
        @SerialName("read_count")
        val readCount: Int = 0,
        @SerialName("unread_count")
        val unreadCount: Int = 0,
    ): Parcelable

    /**
     * Response for the list call: a status plus a detail that holds the counts and the notices.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class GetPriceDownOshiraseResponse(
        val status: Int = -999,
        val detail: GetPriceDownOshiraseDetail = GetPriceDownOshiraseDetail()
    ): Parcelable

    /**
     * The notices come from the "noticies" key; if it is absent, the list is empty and mutable.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class GetPriceDownOshiraseDetail(
        @SerialName("total_count")
        val totalCount: Int = 0,
        @SerialName("read_count")
        val readCount: Int = 0,
        @SerialName("unread_count")
        val unreadCount: Int = 0,
        @SerialName("noticies")
        val oshiraseList: MutableList<GetPriceDownOshirase> = mutableListOf()
    ): Parcelable

    /**
     * One notice; read_flg is decoded as a JSON boolean and defaults to false.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class GetPriceDownOshirase(
        @SerialName("notice_kbn")
        val category: String = "",
        @SerialName("disp_no")
        val dispNo: String = "",
        @SerialName("read_flg")
        val readFlg: Boolean = false,
        val context: GetPriceDownOshiraseContext = GetPriceDownOshiraseContext()
    ): Parcelable

    /**
     * Display data for one notice. Prices and rates arrive as strings and default to "", so
     * callers should check for empty values before showing them.
     */
    @Parcelize
    @kotlinx.serialization.Serializable
    data class GetPriceDownOshiraseContext(
        @SerialName("disp_name")
        val text: String = "",
        @SerialName("item_no")
        val itemNo: String = "",
        @SerialName("pic_url")
        val thumbnail: String = "",
        @SerialName("link_url")
        val link: String = "",
        @SerialName("price_disp_past_min")
        val pastPriceMin: String = "",
        @SerialName("price_disp_past_max")
        val pastPriceMax: String = "",
        @SerialName("price_disp_down_min")
        val downPriceMin: String = "",
        @SerialName("price_disp_down_max")
        val downPriceMax: String = "",
        @SerialName("down_rate_min")
        val downRateMin: String = "",
        @SerialName("down_rate_max")
        val downRateMax: String = ""
    ): Parcelable
}
