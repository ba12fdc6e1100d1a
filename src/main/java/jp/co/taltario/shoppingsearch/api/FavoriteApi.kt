/*
 * Wraps the favorites endpoints of the app's API service in callback methods. Each public method
 * launches a coroutine on the main dispatcher, and a suspend twin does the blocking call and JSON
 * conversion on the IO dispatcher. The listener is then called back on the main thread. Transport
 * and conversion failures come back as null and become failed callbacks. The favorite item codes
 * are cached in companion state, shared by every instance and caller: requestFavoriteCodes
 * refreshes them at most every 30 seconds, and addFavorite and removeFavorite patch them in place.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import android.util.Log
import java.io.IOException
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import retrofit2.HttpException

/**
 * A separately constructed instance has its own scope but still reads and writes the same
 * companion cache as sharedInstance.
 */
class FavoriteApi {
    companion object {
        @JvmStatic
        val sharedInstance: FavoriteApi = FavoriteApi()

        /**
         * Replaced whole on each successful fetch and changed one code at a time by successful add
         * and remove calls; this class writes it only from the main dispatcher.
         */
        var favoriteCodes: ArrayList<String> = arrayListOf()

        /**
         * Epoch millis of the last successful code fetch. Zero means no fetch has succeeded, which
         * forces the next requestFavoriteCodes to hit the network and suppresses the attribute
         * upload in addFavorite.
         */
        var lastRequestTime: Long = 0
    }

    interface GetFavoriteCodesCallbackListener {
        fun success(favoriteCodes: List<String>)
        fun failed()
    }

    interface GetFavoritesCallbackListener {
        fun success(favorites: GetFavoritesResponse)
        fun failed()
    }

    interface AddFavoriteCallbackListener {
        fun success()
        fun failed(errorMessage: String)
    }

    interface RemoveFavoriteCallbackListener {
        fun success()
        fun failed(errorMessage: String)
    }

    /**
     * Holds every launched request so that cancel can stop them together; listener callbacks run
     * on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * 30 seconds in milliseconds, compared against the time elapsed since lastRequestTime.
     */
    private val REQUEST_DISTANCE_TIME_MILLIS = 30 * 1000

    /**
     * Example: with lastRequestTime at 100000 and now at 125000, the gap of 25000 is under 30000,
     * so the cached list is returned; at 131000 the gap is 31000 and a fetch runs. With
     * lastRequestTime still 0, the gap is the whole clock value, so the first call always fetches.
     */
    fun requestFavoriteCodes(listener: GetFavoriteCodesCallbackListener) {
        scope.launch {
            val currentTime = System.currentTimeMillis()
            // Reuse the cached codes while the last request is recent enough
            if (currentTime - lastRequestTime < REQUEST_DISTANCE_TIME_MILLIS) {
                // The listener receives the cached list object itself, so later add or remove
                // calls change what it holds.
                listener.success(favoriteCodes)
                return@launch
            }
            val response = requestFavoriteCodes()
            if (response != null) {
                // The time is taken after the response arrives, so the window starts when the data
                // came back.
                lastRequestTime = System.currentTimeMillis()
                // Copied so that add and remove can mutate the cache without touching
                // response.data, which goes to the listener.
                favoriteCodes = ArrayList(response.data)
                listener.success(response.data)
            } else {
                // On failure the cache and lastRequestTime stay unchanged, so the next call
                // fetches again.
                listener.failed()
            }
        }
    }

    private suspend fun requestFavoriteCodes(): GetFavoriteCodesResponse? = withContext(Dispatchers.IO) {
        try {
            val api = ShoppingSearchApplication.getApp().getApiService().requestFavoriteCodes()
            // A missing body becomes an empty string before conversion; the result is used only if
            // the HTTP status is also successful.
            val alternativeData = JsonAlternativeDataConverter.convertJsonDataGetFavoriteCodes(api.body()?.string() ?: "")
            if (api.isSuccessful && alternativeData != null) {
                return@withContext alternativeData
            } else {
                return@withContext null
            }
        } catch (e: IOException) {
            return@withContext null
        } catch (e: HttpException) {
            return@withContext null
        }
    }

    fun addFavorite(itemCode: String, listener: AddFavoriteCallbackListener) {
        scope.launch {
            val response = addFavorite(itemCode)

            if (response != null) {
                // Success is decided by the statusCode text in the parsed body, not by the HTTP
                // status; the default "999" keeps a body without that field from counting as
                // success.
                if (response.statusCode == "200") {
                    favoriteCodes.add(itemCode)
                    // The code list is uploaded only after a full list has been fetched once, so
                    // the upload holds the server's list plus this addition rather than only the
                    // codes added in this session.
                    if (lastRequestTime > 0) {
                        LpSetUserAttributeAPI.sharedInstance.sendFavorites(ShoppingSearchApplication.getApp().getGlobalData().user.visitorId, favoriteCodes, AddFavoriteAttributeListener())
                    }
                    listener.success()
                }
                else {
                    // Uses the first server-supplied error message if there is one, otherwise a
                    // fixed message.
                    if (response.error.isNotEmpty()) {
                        listener.failed(response.error.first().errorMessage)
                    }
                    else {
                        listener.failed("お気に入り登録に失敗しました。")
                    }
                }
            }
            else {
                // Null covers transport errors, caught exceptions and unreadable bodies, which all
                // get the same fixed message.
                listener.failed("通信時にエラーが発生しました。")
            }
        }
    }

    /**
     * On a non-2xx response the error body is parsed and returned instead, so its statusCode and
     * error list reach addFavorite's checks; the result is null if that body cannot be converted.
     */
    private suspend fun addFavorite(itemCode: String): FavoriteResponse? = withContext(Dispatchers.IO) {
        try {
            val api = ShoppingSearchApplication.getApp().getApiService().addFavorite(itemCode)
            Log.d("debug_tag", api.toString())
            // The success body is converted before the status check; on failure this result is
            // discarded.
            val alternativeData = JsonAlternativeDataConverter.convertJsonDataFavoriteResponse(api.body()?.string() ?: "")
            if (!api.isSuccessful) {
                val errorData = JsonAlternativeDataConverter.convertJsonDataFavoriteResponse(api.errorBody()?.string() ?: "")
                return@withContext errorData
            }
            if (alternativeData != null) {
                return@withContext alternativeData
            } else {
                return@withContext null
            }
        } catch (e: IOException) {
            Log.d("debug_tag", e.message ?: "IOException error")
            return@withContext null
        } catch (e: HttpException) {
            Log.d("debug_tag", e.message ?: "HttpException error")
            return@withContext null
        }
    }

    fun removeFavorite(itemCode: String, listener: RemoveFavoriteCallbackListener) {
        scope.launch {
            val response = removeFavorite(itemCode)
            if (response != null) {
                // Success here drops the code from favoriteCodes, so a later
                // requestFavoriteCodes within 30 seconds does not return the removed code from
                // the cache.
                if (response.statusCode == "200") {
                    favoriteCodes.remove(itemCode)
                    listener.success()
                }
                else {
                    if (response.error.isNotEmpty()) {
                        listener.failed(response.error.first().errorMessage)
                    }
                    else {
                        listener.failed("お気に入り解除に失敗しました。")
                    }
                }
            }
            else {
                listener.failed("通信時にエラーが発生しました。")
            }
        }
    }

    /**
     * Follows the same flow as the private addFavorite. Being internal, it can be awaited from
     * elsewhere in the module, but a direct call skips the cache update and callback done by the
     * public removeFavorite.
     */
    internal suspend fun removeFavorite(itemCode: String): FavoriteResponse? = withContext(Dispatchers.IO) {
        try {
            val api = ShoppingSearchApplication.getApp().getApiService().removeFavorite(itemCode)
            Log.d("debug_tag", api.toString())
            val alternativeData = JsonAlternativeDataConverter.convertJsonDataFavoriteResponse(api.body()?.string() ?: "")
            if (!api.isSuccessful) {
                val errorData = JsonAlternativeDataConverter.convertJsonDataFavoriteResponse(api.errorBody()?.string() ?: "")
                return@withContext errorData
            }
            if (alternativeData != null) {
                return@withContext alternativeData
            } else {
                return@withContext null
            }
        } catch (e: IOException) {
            Log.d("debug_tag", e.message ?: "IOException error")
            return@withContext null
        } catch (e: HttpException) {
            Log.d("debug_tag", e.message ?: "HttpException error")
            return@withContext null
        }
    }

    /**
     * Fetches the full favorite entries on every call, with no cache or time window.
     */
    fun requestFavorites(listener: GetFavoritesCallbackListener) {
        scope.launch {
            val response = requestFavorites()
            if (response != null) {
                listener.success(response)
            } else {
                listener.failed()
            }
        }
    }

    private suspend fun requestFavorites(): GetFavoritesResponse? = withContext(Dispatchers.IO) {
        try {
            val api = ShoppingSearchApplication.getApp().getApiService().requestFavorites()
            val alternativeData = JsonAlternativeDataConverter.convertJsonDataGetFavorites(api.body()?.string() ?: "")
            if (api.isSuccessful && alternativeData != null) {
                return@withContext alternativeData
            } else {
                return@withContext null
            }
        } catch (e: IOException) {
            return@withContext null
        } catch (e: HttpException) {
            return@withContext null
        }
    }

    /**
     * cancelChildren stops running requests but leaves the scope usable for later calls. A
     * cancelled request calls neither success nor failed. On sharedInstance this cancels every
     * caller's requests.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Parsed from both success and error bodies; an absent error list defaults to empty, which
     * leads to the fixed-message path.
     */
    @Parcelize
    @Serializable
    data class FavoriteResponse(
        val statusCode: String = "999",
        val error: List<FavoriteResponseError> = emptyList()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class FavoriteResponseError(
        val errorMessage: String = ""
    ) : Parcelable

    /**
     * requestFavorites never checks statusCode; it looks only at the HTTP status and the
     * conversion result.
     */
    @Parcelize
    @Serializable
    data class GetFavoritesResponse(
        val statusCode: String = "999",
        val data: FavoriteData = FavoriteData()
    ) : Parcelable

    /**
     * allNum, start and end arrive with the page of entries in list; nothing in this class reads
     * them.
     */
    @Parcelize
    @Serializable
    data class FavoriteData(
        val list: List<Favorite> = emptyList(),
        val allNum: Int = 0,
        val start: Int = 0,
        val end: Int = 0
    ) : Parcelable

    /**
     * The tax-inclusive prices default to null while the others default to "0", so a missing
     * tax-inclusive price can be told apart from zero.
     */
    @Parcelize
    @Serializable
    data class Favorite(
        val itemName: String = "",
        val skuCode: String? = "",
        val imgUrl: String? = "",
        val detailUrl: String? = "",
        // SKU
        val atRegSalesPriceL: String? = "0",             // 最低通常売価
        val atRegSalesPriceH: String? = "0",             // 最高通常売価
        // unSKU
        val minSalesPriceWithoutTax: String? = "0",      // 最低参考価格（税抜）
        val maxSalesPriceWithoutTax: String? = "0",      // 最高参考価格（税抜）
        // SKU
        val atRegSalesPriceInTaxL: String? = null,       // 最低通常売価（税込み）
        val atRegSalesPriceInTaxH: String? = null,       // 最高通常売価（税込み）
        // unSKU
        val maxSalesPrice: String? = null,               // 最高希望小売価格（税込み）
        val minSalesPrice: String? = null                // 最低参考価格（税込み）
    ) : Parcelable

    /**
     * data becomes the favoriteCodes cache; statusCode is not checked when deciding success.
     */
    @Parcelize
    @Serializable
    data class GetFavoriteCodesResponse(
        val statusCode: String = "999",
        val data: List<String> = emptyList()
    ) : Parcelable
}
