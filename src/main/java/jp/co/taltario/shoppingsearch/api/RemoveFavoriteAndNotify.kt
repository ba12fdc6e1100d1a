/*
 * Removes one favorite through FavoriteApi and reports to the callback exactly once, either
 * success or a failure message. On status "200" it prunes the shared favoriteCodes cache. When
 * lastRequestTime is positive, it also pushes the pruned list with the visitor id through
 * LpSetUserAttributeAPI before calling success.
 */
package jp.co.taltario.shoppingsearch.api

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication

internal suspend fun removeFavoriteAndNotify(
    api: FavoriteApi,
    itemCode: String,
    callback: FavoriteApi.RemoveFavoriteCallbackListener
) {
    val response = api.removeFavorite(itemCode)
    if (response == null) {
        callback.failed("通信時にエラーが発生しました。")
        return
    }

    if (response.statusCode == "200") {
        // This is a prefix match: itemCode "A1" also drops "A1-02".
        FavoriteApi.favoriteCodes.removeAll { code ->
            code.startsWith(itemCode)
        }
        val lastRequestTime = FavoriteApi.lastRequestTime
        if (lastRequestTime > 0) {
            LpSetUserAttributeAPI.sharedInstance.sendFavorites(
                ShoppingSearchApplication.getApp().globalData.user.visitorId,
                FavoriteApi.favoriteCodes,
                AddFavoriteAttributeListener()
            )
        }
        callback.success()
    } else {
        if (response.error.isNotEmpty()) {
            callback.failed(response.error.first().errorMessage)
        } else {
            callback.failed("お気に入り削除に失敗しました。")
        }
    }
}
