/*
 * Handles both directions of the viewing history. parseWatchHistory turns a fetched reply into
 * WatchHistoryItems. It returns null for maintenance or any JSON error, so callers can tell "no
 * history" (an empty list) from "unavailable". addWatchHistory builds the registration body from
 * the device ID, the login state and the matching user ID. It then posts the body on the shared
 * thread pool without reporting the outcome to any caller.
 */
package jp.co.taltario.shoppingsearch.model

import android.os.AsyncTask
import android.util.Log

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem
import jp.co.taltario.shoppingsearch.model.task.PostCategoryHistoryTask

import org.json.JSONException
import org.json.JSONObject

/**
 * WatchHistoryApiHelper
 * 閲覧履歴APIの取得結果の解析と登録を行う
 */
object WatchHistoryApiHelper {

    /**
     * 閲覧履歴の最大取得件数
     */
    val MAX_HISTORY_COUNT: Int = WatchHistoryItem.MAX_HISTORY_COUNT

    /**
     * 閲覧履歴取得APIのJSONを解析する
     *
     * The response has the form
     * {"overview":{"service_status":1},"items":[{"item_no":"...","category_id":"..."}]}, newest
     * first. category_id may be absent; the recommendation fetches it from the item detail then.
     *
     * @param json JSONPを除いたJSON文字列
     * @return 閲覧履歴（メンテナンス中・解析失敗の場合はnull）
     */
    fun parseWatchHistory(json: String): List<WatchHistoryItem>? {
        try {
            // Text that is not a JSON object throws JSONException, which the catch turns into
            // null.
            val root = JSONObject(json)
            // The same service_status as the delete and share responses: anything but 1 is
            // maintenance.
            if (root.getJSONObject("overview").getInt("service_status") != 1) {
                Log.w("NSSApp", "WatchHistoryApiHelper - parseWatchHistory: 閲覧履歴メンテナンス中")
                return null
            }

            // A missing items array, or a missing item_no in any entry, also throws, so one bad
            // entry discards the whole list rather than returning part of it.
            val items = root.getJSONArray("items")
            val list = ArrayList<WatchHistoryItem>()
            for (i in 0 until items.length()) {
                val itemObj = items.getJSONObject(i)
                val item = WatchHistoryItem()
                item.itemCode = itemObj.getString("item_no")
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case leaves categoryId unset.
                if (!itemObj.isNull("category_id")) {
                    item.categoryId = itemObj.getString("category_id")
                }
                list.add(item)
            }
            // An empty items array returns an empty list, not null.
            return list
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 閲覧履歴を登録する
     *
     * The body has the same envelope as the category history:
     * {"Data":{"pageType":"DETAIL","registType":"WATCH_HISTORY","tanmatsuId","userId","loginState",
     * "context":{"item_no","category_id"}},"PartitionKey":"watch history"}.
     *
     * @param item 閲覧した商品
     */
    fun addWatchHistory(item: WatchHistoryItem) {
        // tanmatsuIdを取得
        val tanmatsuId = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid")

        // ログイン状態を取得
        val isLogin = ShoppingSearchApplication.getApp().globalData.isLogin

        // userIdを取得
        val userId = if (isLogin) {
            // Logged-in users are identified by their visitor ID and guests by the ID kept in
            // preferences; loginState below records which one was used.
            ShoppingSearchApplication.getApp().globalData.user.visitorId
        } else {
            PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest")
        }

        val contextObj = JSONObject()
        contextObj.put("item_no", item.itemCode)
        // JSONObject.put with a null value removes the key, so an item without a category is sent
        // without category_id.
        contextObj.put("category_id", item.categoryId)

        val dataObj = JSONObject()
        dataObj.put("pageType", "DETAIL")
        dataObj.put("registType", "WATCH_HISTORY")
        dataObj.put("tanmatsuId", tanmatsuId)
        dataObj.put("userId", userId)
        // loginState is sent as the string "1" or "0", not as a boolean.
        dataObj.put("loginState", if (isLogin) "1" else "0")
        dataObj.put("context", contextObj)

        val dataWrapObj = JSONObject()
        dataWrapObj.put("Data", dataObj)
        dataWrapObj.put("PartitionKey", "watch history")

        // The body travels as the task's single string parameter.
        PostCategoryHistoryTask(
            Urls.WATCH_HISTORY_ADD_URL,
            180000,
            object : PostCategoryHistoryTask.PostCategoryHistoryTaskCallback {
                override fun callback(result: String?) {
                    // A failed post is only logged; the history shows what the server has.
                    if (result == null || result.isEmpty()) {
                        Log.e("NSSApp", "WatchHistoryApiHelper - callback: 閲覧履歴登録失敗")
                    }
                }

                override fun onCancel() {
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataWrapObj.toString())
    }
}
