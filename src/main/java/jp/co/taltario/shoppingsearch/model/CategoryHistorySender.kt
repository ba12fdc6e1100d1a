/*
 * Builds a JSON record of a category view from an item's breadcrumb and shop data, and posts such
 * records in the background. createParamData pads the breadcrumb to root, shop, large category and
 * an optional small category. It turns each entry into a levelled breadcrumb object, appends the
 * item itself, and wraps the context fields and user identity under Data with a fixed
 * PartitionKey. The device id, login state and visitor id are read from application-wide state at
 * call time. addCategoryHistory sends an already prepared string, and its callback only logs a
 * missing or empty response.
 */
package jp.co.taltario.shoppingsearch.model

import android.os.AsyncTask
import android.util.Log

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.model.entity.AbstractCategory
import jp.co.taltario.shoppingsearch.model.entity.Category
import jp.co.taltario.shoppingsearch.model.entity.CategoryHistory
import jp.co.taltario.shoppingsearch.model.entity.ItemDetail
import jp.co.taltario.shoppingsearch.model.entity.Shop
import jp.co.taltario.shoppingsearch.model.entity.ShopInfoWeb
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem
import jp.co.taltario.shoppingsearch.model.task.PostCategoryHistoryTask

import org.json.JSONArray
import org.json.JSONObject

/**
 * CategoryHistorySender
 * カテゴリ履歴を送信するクラス
 */
class CategoryHistorySender {

    /**
     * カテゴリ履歴を登録する
     *
     * @param param カテゴリ履歴のパラメータ
     */
    fun addCategoryHistory(param: String) {
        // Runs the post on the shared thread pool rather than AsyncTask's serial default executor,
        // so it does not queue behind other tasks; the call returns at once and the outcome only
        // reaches the callback.
        PostCategoryHistoryTask(
            "https://history.example/streams/history_stream/record",
            180000,
            object : PostCategoryHistoryTask.PostCategoryHistoryTaskCallback {
                override fun callback(result: String?) {
                    // A null or empty response counts as failure and is only logged; nothing is
                    // retried and the caller is not told.
                    if (result == null || result.isEmpty()) {
                        // エラー処理：カテゴリ履歴登録に失敗
                        Log.e("NSSApp", "CategoryHistorySender - callback: カテゴリ履歴登録失敗")
                        return
                    }
                    // カテゴリ履歴登録に成功
                }

                // Cancellation is ignored without logging.
                override fun onCancel() {
                    // Do nothing
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param)
    }

    /**
     * カテゴリ閲覧APIに渡すjsonを作成する
     *
     * @param shopInfoWebMap ショップIDをキーとするShopInfoWeb
     * @return jsonのString（ショップ情報が見つからない場合は空文字）
     */
    fun createParamData(watchHistoryItem: WatchHistoryItem, categoryHistory: CategoryHistory?, itemDetail: ItemDetail, shopInfoWebMap: Map<String, ShopInfoWeb>): String {
        // APIに必要な情報
        var shopName: String? = "" // ショップ名
        var shopUrl: String? = "" // ショップURL
        // Set while the level-3 entry is written and reused for the level-4 URL, so the large
        // category must precede the small one in the list.
        var parentCategoryId = "" // 大カテゴリID

        // tanmatsuIdを取得
        val tanmatsuId = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid")

        // ログイン状態を取得
        val isLogin = ShoppingSearchApplication.getApp().globalData.isLogin

        // userIdを取得
        val userId = if (isLogin) {
            // Logged-in users are identified by their visitor id, guests by the stored guest
            // visitor id.
            ShoppingSearchApplication.getApp().globalData.user.visitorId
        } else {
            PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest")
        }

        // パンくずリスト
        var isSale = false
        // Pads the breadcrumb in the order root, shop, categories. An empty history becomes [root,
        // shop from itemDetail, parent category, category]; a two-entry history gains both
        // categories; a three-entry history is left as is, so it has no small category.
        val list = (categoryHistory?.breadcrumbList?.toMutableList() ?: mutableListOf()).let { list ->
            // セールのルートを除去
            if (list.size > 1 && list[1].id == "SHSaleRoot") {
                // Dropping the sale root moves the shop to index 1; isSale later forces the area
                // id to spsale.
                list.removeAt(1)
                isSale = true
            }
            // ルートショップ
            if (list.size == 0) {
                list.add(Shop.createRootShop())
            }
            // ショップ
            if (list.size <= 1) {
                list.add(Shop().apply {
                    id = itemDetail.shopId
                })
            }
            // 大カテゴリ・小カテゴリ
            if (list.size <= 2) {
                list.add(Category().apply {
                    id = itemDetail.parentCategoryId
                    name = itemDetail.parentCategoryName
                })
                list.add(Category().apply {
                    id = itemDetail.categoryId
                    name = itemDetail.categoryName
                })
            }
            list
        }

        // 大カテゴリID（先頭2文字）
        val bigCategoryId = list[2].id.substring(0, 2)
        // 小カテゴリID
        val smallCategoryId: String? = if (list.size > 3) list[3].id else null
        // categoryId making
        val categoryId = smallCategoryId ?: bigCategoryId

        // shopAndCategory
        val shopAndCategory = list[1].id.replace("SH", "CAT") + categoryId
        // shopId
        val shopId = list[1].id.replace("SH", "CAT")
        // breadcrumbのlevel数字
        var level = 1
        // 大カテゴリ名
        val largeCategoryName = list[2].name
        // 小カテゴリ名
        val smallCategoryName = if (list.size > 3) list[3].name else ""

        // Levels count from 1 by list position: root 1, shop 2, large category 3, small category
        // 4. Category URLs extend the shop URL captured at level 2.
        val bcArray = JSONArray()
        for (item in list) {
            val bcObj = JSONObject()
            // カテゴリか
            if (item.isCategory) { // カテゴリ
                bcObj.put("display", item.name)
                if (level == 3) {
                    // 大カテゴリ
                    bcObj.put("url", shopUrl + "category/" + item.id + "/")
                    parentCategoryId = item.id
                } else if (level == 4) {
                    // 小カテゴリ
                    bcObj.put("url", shopUrl + "category/" + parentCategoryId + "/" + item.id + "/")
                }
                bcObj.put("shop", "")
                bcObj.put("category", item.id)
            } else if (item.id == "SHRoot") { // ルートショップ
                bcObj.put("display", "ファッション通販 サンプル TOP")
                bcObj.put("url", "/")
                bcObj.put("shop", "")
                bcObj.put("category", "")
            } else { // ショップ
                // An unknown shop aborts the whole build with an empty string rather than a
                // partial record.
                if (!shopInfoWebMap.containsKey(item.id)) {
                    // shopIdが存在しない場合は空文字を返す
                    Log.e("NSSApp", "PostCategoryHistoryTask - createParamData: ショップがIDが存在しない id=:" + item.id)
                    return ""
                }
                shopName = shopInfoWebMap[item.id]!!.name
                shopUrl = shopInfoWebMap[item.id]!!.path
                bcObj.put("display", shopName)
                bcObj.put("url", shopUrl)
                bcObj.put("shop", item.id.replace("SH", "CAT"))
                bcObj.put("category", "")
            }
            bcObj.put("level", level)
            bcArray.put(bcObj)
            level++
        }
        // 商品情報を追加
        val bcObj = JSONObject()

        bcObj.put("display", itemDetail.itemName)
        bcObj.put("url", "/item/" + itemDetail.itemCode)
        bcObj.put("shop", "")
        bcObj.put("category", "")
        // The item entry takes the next level after the breadcrumb, e.g. 5 after four entries.
        bcObj.put("level", (bcArray.length() + 1))
        bcArray.put(bcObj)

        // getParamAreaId
        val getParamAreaId = if (isSale) "spsale" else
            shopInfoWebMap[list[1].id]!!.areaId

        // jsonオブジェクト
        val contextObj = JSONObject()
        // With list ids [SHRoot, SH12, 0105, 010507], shop_and_category is CAT12010507, shop_id is
        // CAT12, category_id_dai is 01 and get_param_cat_id is 010507; without a small category,
        // get_param_cat_id falls back to 01.
        contextObj.put("shop_and_category", shopAndCategory)
        contextObj.put("shop_id", shopId)
        contextObj.put("shop_name", shopName)
        contextObj.put("category_name", if (smallCategoryName.isEmpty()) largeCategoryName else smallCategoryName)
        if (smallCategoryId.isNullOrEmpty()) {
            // Without a small category the path ends at the large category, e.g. shopUrl +
            // category/01/.
            contextObj.put("url", shopUrl + "category/" + bigCategoryId + "/")
        } else {
            contextObj.put("url", shopUrl + "category/" + bigCategoryId + "/" + smallCategoryId + "/")
        }
        contextObj.put("category_id_dai", bigCategoryId)
        contextObj.put("category_id_sho", smallCategoryId ?: "")
        // The area id is spsale for sale breadcrumbs and otherwise the shop's area id from
        // shopInfoWebMap; sale_flg is true whenever that value equals spsale.
        contextObj.put("get_param_areaid", getParamAreaId)
        contextObj.put("get_param_cat_id", categoryId)
        contextObj.put("sale_flg", getParamAreaId == "spsale")
        contextObj.put("del_flg", false)
        contextObj.put("typeofStreamData", "0")
        contextObj.put("breadcrumb", bcArray)

        val dataObj = JSONObject()
        dataObj.put("pageType", "DETAIL")
        dataObj.put("registType", "CATE_HISTORY")
        dataObj.put("tanmatsuId", tanmatsuId)
        dataObj.put("userId", userId)
        dataObj.put("loginState", if (isLogin) "1" else "0")
        dataObj.put("context", contextObj)

        val dataWrapObj = JSONObject()
        dataWrapObj.put("Data", dataObj)
        dataWrapObj.put("PartitionKey", "category view history")

        // Result shape: {Data: {pageType, registType, tanmatsuId, userId, loginState, context},
        // PartitionKey}.
        return dataWrapObj.toString()
    }
}
