/*
 * Sends a user's favorite or cart item codes to the Leanplum setUserAttributes endpoint and
 * reports whether a parseable reply came back. Each public entry point comes in two forms: a
 * callback form that launches on a main-thread scope, and a suspend form that does the work on the
 * IO dispatcher. The suspend form builds two quoted-string arrays from the codes, posts a JSON
 * body and treats any failure as null. The nested Parcelable response types let a parsed reply be
 * written to and read from a Parcel.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.LeanplumServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Leanplumのユーザー属性(お気に入り・カート)を送信する<br>
 * [CallbackListener]で結果を受け取る
 */
class LpSetUserAttributeAPI {

    /**
     * Receives the outcome of the callback forms. success gets a parsed reply, and failed is
     * called whenever the suspend form returned null.
     */
    interface CallbackListener {
        fun success(response: LeanplumResponse)

        fun failed()
    }

    /**
     * Because the scope uses the Main dispatcher, listener methods run on the main thread. The
     * network work itself moves to IO inside the suspend functions.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {
        // A single shared instance, so cancel() on it stops pending callbacks for every caller
        // that used it.
        @JvmStatic
        val sharedInstance = LpSetUserAttributeAPI()
    }

    /**
     * Runs the suspend form and turns a null result into failed(). A non-null reply goes to
     * success() even if its ResponseContent entries carry success = false.
     */
    fun sendFavorites(userId: String, favoriteItemCodes: List<String>?, listener: CallbackListener) {
        scope.launch {
            val response = sendFavorites(userId, favoriteItemCodes)
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }
        }
    }

    /**
     * Every failure path returns null rather than throwing: network errors, non-2xx status and an
     * unparseable body. A null or empty code list still sends empty arrays and a total of 0.
     */
    suspend fun sendFavorites(userId: String, favoriteItemCodes: List<String>?): LeanplumResponse? {
        return withContext(Dispatchers.IO) {
            val items = mutableListOf<String>()
            val skus = mutableListOf<String>()
            // For each code, the whole code may go into skus and a 12-character slice of it goes
            // into items. Every code must therefore have at least 15 characters for the slice
            // range below.
            for (code in favoriteItemCodes ?: listOf()) {
                // Only codes of 21 or more characters count as SKU codes. They are added whole and
                // without de-duplication.
                if (code.length >= 21) {
                    skus.add("\"$code\"")
                }
                // The range 3..14 is inclusive, so it takes indices 3 through 14, which is 12
                // characters. If two codes share those characters, items gets only one entry,
                // while skus may hold both.
                code.substring(3..14).let {
                    if (!items.contains("\"$it\"")) {
                        items.add("\"$it\"")
                    }
                }
            }

            // Entries already carry their quotes, so this yields a JSON array such as ["a","b"],
            // or [] when the list is empty.
            val itemArray = items.joinToString(",", "[", "]")
            val skuArray = skus.joinToString(",", "[", "]")
            // The count is the size of the input list, so duplicates and codes that added nothing
            // new to items are still counted.
            val totalCount = (favoriteItemCodes ?: listOf()).size

            val JSON = "application/json; charset=utf-8".toMediaType()
            val json = """
                    {
                        "appId": "YOUR_LEANPLUM_APP_ID",
                        "clientKey": "YOUR_LEANPLUM_CLIENT_KEY",
                        "apiVersion": "1.0.6",
                        "createDisposition": "CreateNever",
                        "userId": "$userId",
                        "userAttributes": {
                            "favorite_item_code_list": $itemArray,
                            "favorite_sku_code_list": $skuArray,
                            "favorite_total_count": $totalCount
                        },
                        "devMode": false
                    }
                """.trimIndent()
            // The body is posted as UTF-8 JSON to the setUserAttributes action, with the
            // attributes nested under userAttributes.
            val request = Request.Builder()
                .url("https://api.leanplum.com/api?action=setUserAttributes")
                .post(RequestBody.create(JSON, json))
                .build()

            val call: Response?
            try {
                // execute() blocks, which is why this runs inside withContext(Dispatchers.IO).
                call = LeanplumServerHttpClient.instance.newCall(request).execute()
            } catch (e: UnknownHostException) {
                try {
                    // The Crashlytics call has its own try so that a failure while reporting
                    // cannot escape and stop the null return. The same pattern repeats in the next
                    // two branches.
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            } catch (e: SSLPeerUnverifiedException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            }

            if (call == null) {
                return@withContext null
            }

            // A reply outside the 2xx range is logged together with the request, recorded as an
            // Error that carries the HTTP status message, and then treated as a failure.
            if (!call.isSuccessful) {
                FirebaseCrashlytics.getInstance().log("E/LpSetUserAttributeAPI: HTTP Request Headers: $request")
                FirebaseCrashlytics.getInstance().recordException(Error(call.message))
                return@withContext null
            }

            var response: LeanplumResponse? = null

            // A null body or a parse exception leaves response null. The callback form then
            // reports failed() even though the HTTP status was successful.
            call.body?.run {
                try {
                    response = nonstrictJson.decodeFromString(LeanplumResponse.serializer(), string())
                } catch (e: Exception) {
                }
            }

            return@withContext response
        }
    }

    /**
     * Same flow as sendFavorites, except that the reported total comes from the caller instead of
     * the list size.
     */
    fun sendCartItems(userId: String, cartItemCodes: List<String>?, amount: Int, listener: CallbackListener) {
        scope.launch {
            val response = sendCartItems(userId, cartItemCodes, amount)
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }
        }
    }

    /**
     * Uses the same item and SKU extraction and the same error handling as sendFavorites, but
     * writes to the cart_* attribute keys.
     */
    suspend fun sendCartItems(userId: String, cartItemCodes: List<String>?, amount: Int): LeanplumResponse? {
        return withContext(Dispatchers.IO) {
            val items = mutableListOf<String>()
            val skus = mutableListOf<String>()

            for (code in cartItemCodes ?: listOf()) {
                if (code.length >= 21) {
                    skus.add("\"$code\"")
                }
                code.substring(3..14).let {
                    if (!items.contains("\"$it\"")) {
                        items.add("\"$it\"")
                    }
                }
            }

            val itemArray = items.joinToString(",", "[", "]")
            val skuArray = skus.joinToString(",", "[", "]")

            val JSON = "application/json; charset=utf-8".toMediaType()
            // cart_total_count is the amount argument as given, so it need not match the number of
            // codes in cartItemCodes.
            val json = """
                    {
                        "appId": "YOUR_LEANPLUM_APP_ID",
                        "clientKey": "YOUR_LEANPLUM_CLIENT_KEY",
                        "apiVersion": "1.0.6",
                        "createDisposition": "CreateNever",
                        "userId": "$userId",
                        "userAttributes": {
                            "cart_item_code_list": $itemArray,
                            "cart_sku_code_list": $skuArray,
                            "cart_total_count": $amount
                        },
                        "devMode": false
                    }
                """.trimIndent()
            val request = Request.Builder()
                .url("https://api.leanplum.com/api?action=setUserAttributes")
                .post(RequestBody.create(JSON, json))
                .build()

            val call: Response?
            try {
                call = LeanplumServerHttpClient.instance.newCall(request).execute()
            } catch (e: UnknownHostException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            } catch (e: SSLPeerUnverifiedException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (t: Throwable) {

                }
                return@withContext null
            }

            if (call == null) {
                return@withContext null
            }

            if (!call.isSuccessful) {
                FirebaseCrashlytics.getInstance().log("E/LpSetUserAttributeAPI: HTTP Request Headers: $request")
                FirebaseCrashlytics.getInstance().recordException(Error(call.message))
                return@withContext null
            }

            var response: LeanplumResponse? = null

            call.body?.run {
                try {
                    response = nonstrictJson.decodeFromString(LeanplumResponse.serializer(), string())
                } catch (e: Exception) {
                }
            }

            return@withContext response
        }
    }

    /**
     * Cancels the coroutines launched by the callback forms, while the scope itself stays usable
     * for later calls. A cancelled launch calls neither success nor failed.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * The parsed reply, whose response list defaults to empty when the field is absent from the
     * JSON.
     */
    @Serializable
    data class LeanplumResponse(
        val response: List<ResponseContent> = mutableListOf()
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the list size first and then each element in order. createFromParcel below relies
         * on that layout.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(response.size)
            response.forEach {
                it.writeToParcel(parcel, 0)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LeanplumResponse> {
                override fun createFromParcel(parcel: Parcel): LeanplumResponse {
                    var listSize = parcel.readInt()
                    val list = mutableListOf<ResponseContent>()
                    // Reads exactly as many elements as the stored count, so the element order
                    // matches writeToParcel. A count of 0 gives an empty list.
                    while (listSize != 0) {
                        list.add(ResponseContent.CREATOR.createFromParcel(parcel))
                        listSize--
                    }
                    return LeanplumResponse(list)
                }

                override fun newArray(size: Int): Array<LeanplumResponse?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Describes one entry of the reply. When the JSON omits fields, success defaults to false and
     * error to null.
     */
    @Serializable
    data class ResponseContent(
        val success: Boolean = false,
        val error: ContentError? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes success as 1 or 0, then a 1/0 flag for whether an error follows, then the error
         * itself only when the flag is 1.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (success) 1 else 0)
            if (error != null) {
                parcel.writeInt(1)
                error.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ResponseContent> {
                // Reads the fields in the same order they were written. The error is read only
                // when the presence flag was non-zero; otherwise nothing more is consumed for this
                // entry.
                override fun createFromParcel(parcel: Parcel): ResponseContent {
                    val success = parcel.readInt() != 0
                    val hasError = parcel.readInt() != 0
                    return ResponseContent(
                        success,
                        if (hasError) ContentError.CREATOR.createFromParcel(parcel) else null
                    )
                }

                override fun newArray(size: Int): Array<ResponseContent?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Carries the error text from the reply, or an empty string when the JSON omits it.
     */
    @Serializable
    data class ContentError(
        val message: String = ""
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * message is non-null in Kotlin, so the string written here is never null, and the !! on
         * read depends on that.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(message)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ContentError> {
                override fun createFromParcel(parcel: Parcel): ContentError {
                    return ContentError(
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<ContentError?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

}
