/*
 * Holds one entry of a browsing history and can be serialized. Its fields are copied from a search
 * result item, an item detail or another history entry. Getters turn the stored fields into an
 * absolute image URL, a non-null category id, a store code and a three-state favorite flag. The
 * two delete methods send a GET request carrying the encoded device and visitor IDs and a 1/0
 * login flag, run it through GetJsonTask on the thread-pool executor, and parse the reply's
 * "overview" object. On success they notify the grid adapter's callback, and on a failed result
 * they show a toast.
 */
package jp.co.taltario.shoppingsearch.model.entity

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.model.Urls
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask
import jp.co.taltario.shoppingsearch.util.ItemUtil
import jp.co.taltario.shoppingsearch.util.StringUtil
import jp.co.taltario.shoppingsearch.view.WatchHistoryGridAdapter
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class WatchHistoryItem : Serializable, ItemInterface {
    var itemCode: String? = null
    var itemImagePath: String? = null
    var itemUrl: String? = null
    var categoryId: String? = null
    var sellingPriceLow: Int = 0
    var sellingPriceHigh: Int = 0
    var sellingDisplayPrice: String? = null
    var whenSellingPriceInTaxLow: Int = 0
    var whenSellingPriceInTaxHigh: Int = 0
    /**
     * Three states: -1 means not yet known, 0 means not a favorite and 1 means a favorite. Every
     * constructor resets it to -1, and only setFavoriteStatus moves it to 0 or 1.
     */
    private var favoriteStatus: Int = -1

    constructor() {
        favoriteStatus = -1
    }

    constructor(item: Item) {
        favoriteStatus = -1
        // For an SKU code the entry keeps the strict item code and no image. Its link comes from
        // the ITEM_URL template with the placeholder replaced, so the `as String` cast throws if
        // strictItemCode is null.
        if (ItemUtil.isSkuCode(item.itemCode)) {
            // SKUコードの場合は画像を持たず、厳密な商品コードから商品詳細ページURLを組み立てる
            itemCode = item.strictItemCode
            itemImagePath = null
            this.itemUrl = ITEM_URL.replace("ITEM_CODE", itemCode as String)
        } else {
            itemCode = item.getItemCode()
            itemImagePath = item.getItemImagePath()
            this.itemUrl = item.itemUrl
        }
        categoryId = item.itemCategoryId
        sellingPriceLow = item.sellingPriceLow
        sellingPriceHigh = item.sellingPriceHigh
        sellingDisplayPrice = item.getSellingPriceLabel()
        whenSellingPriceInTaxLow = item.sellingPriceLowIncludingTax
        whenSellingPriceInTaxHigh = item.sellingPriceHighIncludingTax
    }

    constructor(item: ItemDetail) {
        favoriteStatus = -1
        this.itemCode = item.getItemCode()
        this.itemImagePath = item.getItemImagePath()
        // An item detail always gets its link from the template rather than from the detail
        // itself, so a null item code makes this cast throw.
        this.itemUrl = ITEM_URL.replace("ITEM_CODE", this.itemCode as String)
        categoryId = item.getCategoryId()
        sellingPriceLow = item.sellingPriceLow
        sellingPriceHigh = item.sellingPriceHigh
        sellingDisplayPrice = item.getSellingPriceLabel()
        whenSellingPriceInTaxLow = item.sellingPriceLowIncludingTax
        whenSellingPriceInTaxHigh = item.sellingPriceHighIncludingTax
    }

    constructor(item: WatchHistoryItem) {
        favoriteStatus = -1
        this.itemCode = item.itemCode
        this.itemImagePath = item.itemImagePath
        this.itemUrl = item.itemUrl
        sellingPriceLow = item.sellingPriceLow
        sellingPriceHigh = item.sellingPriceHigh
        // The display label is rebuilt from the copied low and high prices instead of being
        // copied. The category goes through getItemCategoryId, so a null source category becomes
        // "" in the copy.
        this.sellingDisplayPrice = Item.createSellingPriceLabel(sellingPriceLow, sellingPriceHigh)
        categoryId = item.getItemCategoryId()
        whenSellingPriceInTaxLow = item.whenSellingPriceInTaxLow
        whenSellingPriceInTaxHigh = item.whenSellingPriceInTaxHigh
    }

    override fun getItemCategoryId(): String {
        return if (categoryId == null) "" else categoryId as String
    }

    fun isFavorite(): Boolean {
        return favoriteStatus == 1
    }

    fun getItemImageUrl(): String? {
        if (itemImagePath == null) {
            return null
        }
        // Absolute paths are returned as they are. A relative path such as "img/a.jpg" is appended
        // directly to Urls.getBaseUrl() with no separator added, so the base must supply any
        // slash.
        return if (itemImagePath!!.startsWith("http://") || itemImagePath!!.startsWith("https://")) {
            itemImagePath
        } else (Urls.getBaseUrl()
                + itemImagePath)
    }

    /**
     * 削除候補の商品とこの商品を比較します。
     * @param item 削除候補の商品
     * @return 削除候補の商品とこの商品が同一かを返します。
     */
    fun isSame(item: WatchHistoryItem): Boolean {
        // A null code never matches, so two entries without codes are not treated as the same.
        return itemCode != null && itemCode == item.itemCode
    }

    override fun getStoreItemCode(): String {
        // The `!!` throws if this entry has no item code.
        return "NNN" + itemCode!!
    }

    fun hasFavoriteStatus(): Boolean {
        // True once setFavoriteStatus has been called, whatever value was set.
        return favoriteStatus > -1
    }

    override fun setFavoriteStatus(favorite: Boolean) {
        if (favorite) {
            this.favoriteStatus = 1
        } else {
            this.favoriteStatus = 0
        }
    }

    /**
     * 閲覧履歴の削除ボタンタップ時の処理
     * @param context Activity#this
     * @param duid 端末識別ID
     * @param visitorId 来訪者ID
     * @param item 商品情報
     * @param callback コールバック
     */
    fun deleteWatchHistory(
        context: Context,
        duid: String,
        visitorId: String,
        loginFlag: Boolean,
        item: WatchHistoryItem,
        callback: WatchHistoryGridAdapter.OnItemRemovedCallback
    ) {
        // The device and visitor IDs are URL-encoded, but this entry's own itemCode is inserted as
        // it is. The login flag is sent as 1 or 0.
        val url: String = String.format(
            "https://browsing.shop.example/delete?tan=%1\$s&user=%2\$s&loginflg=%3\$d&item_no=%4\$s",
            StringUtil.encodeUrl(duid),
            StringUtil.encodeUrl(visitorId),
            if (loginFlag) 1 else 0,
            this.itemCode
        )

        Log.d("NSSApp", "WatchHistoryItem - deleteWatchHistory: url=$url")

        val getJsonTask = GetJsonTask(url, 180000, object : GetJsonTask.GetJsonTaskCallback {
            override fun callback(json: String?) {
                // A null reply only logs a warning: the callback is not called and no toast is
                // shown.
                if (json == null) {
                    Log.w("NSSApp", "WatchHistoryItem - callback: 閲覧履歴削除失敗")
                    return
                }
                try {
                    val overviewJson = JSONObject(json).getJSONObject("overview")
                    val serviceStatus: Int = overviewJson.getInt("service_status")
                    // Any service status other than 1 ends the handling after a console print,
                    // with no callback and no toast.
                    if (serviceStatus != 1) {
                        System.out.println("閲覧履歴削除メンテナンス中")
                        return
                    }

                    val registrationResult: Int = overviewJson.getInt("registration_result")
                    // The request deletes this entry's code, but the callback receives the item
                    // argument, so callers should pass this same entry.
                    if (registrationResult == 1) {
                        // 削除成功
                        callback.onItemRemoved(item)
                    } else {
                        // 削除失敗
                        Toast.makeText(
                            context, context.getString(
                                R.string.msg_watch_history_delete_failed
                            ), Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: JSONException) {
                    // A reply missing "overview", "service_status" or "registration_result" ends
                    // up here and is only printed.
                    e.printStackTrace()
                }
            }

            override fun onCancel() {}
        })
        // executeOnExecutor with the thread pool lets this request run alongside other AsyncTasks
        // instead of queuing on the serial default executor.
        getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    companion object {
        private const val serialVersionUID: Long = 520067210378220047L

        /**
         * Readable from anywhere but settable only inside this class.
         */
        var MAX_HISTORY_COUNT: Int = 50
            private set

        /**
         * 商品詳細ページURL
         */
        private const val ITEM_URL: String = "https://www.shop.example/item/ITEM_CODE"

        /**
         * Linear scan that returns the first entry whose code equals itemCode. It returns null for
         * a null code or when nothing matches.
         */
        fun findItemByCode(list: List<WatchHistoryItem>, itemCode: String?): WatchHistoryItem? {
            if (itemCode == null) {
                return null
            }

            for (item in list) {
                if (itemCode == item.itemCode) {
                    return item
                }
            }

            return null
        }

        /**
         * 閲覧履歴全削除ボタンをタップした時の処理
         * @param context Activity#this
         * @param duid 端末識別ID
         * @param visitorId 来訪者ID
         * @param callback コールバック
         */
        fun deleteAllWatchHistory(
            context: Context,
            duid: String,
            visitorId: String,
            loginFlag: Boolean,
            callback: WatchHistoryGridAdapter.OnItemRemovedCallback
        ) {
            // Same parameters as the single delete but without an item number, so the request
            // clears the whole history.
            val url = String.format(
                "https://browsing.shop.example/alldelete?tan=%1\$s&user=%2\$s&loginflg=%3\$d",
                StringUtil.encodeUrl(duid),
                StringUtil.encodeUrl(visitorId),
                if (loginFlag) 1 else 0
            )
            Log.d("NSSApp", "WatchHistoryItem - deleteAllWatchHistory: url=$url")

            val getJsonTask = GetJsonTask(url, 180000, object : GetJsonTask.GetJsonTaskCallback {
                override fun callback(json: String?) {
                    // As with the single delete, a null reply only logs a warning and the callback
                    // is not called.
                    if (json == null) {
                        Log.w("NSSApp", "WatchHistoryItem - deleteAllWatchHistory callback: 閲覧履歴全削除失敗")
                        return
                    }
                    try {
                        val overviewJson = JSONObject(json).getJSONObject("overview")
                        val serviceStatus = overviewJson.getInt("service_status")
                        // A maintenance status ends the handling silently, with no toast.
                        if (serviceStatus != 1) {
                            System.out.println("閲覧履歴削除メンテナンス中")
                            return
                        }

                        val registrationResult = overviewJson.getInt("registration_result")
                        // Only a registration result of 1 calls onAllItemsRemoved; any other value
                        // shows the delete-failed toast.
                        if (registrationResult == 1) {
                            // 削除成功
                            callback.onAllItemsRemoved()
                        } else {
                            // 削除失敗
                            Toast.makeText(
                                context,
                                context.getString(R.string.msg_watch_history_delete_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {}
            })
            // Returns at once; the outcome is reported only through the callback or the toast.
            getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
