/*
 * Wraps the two cart requests in background tasks on the shared thread pool and reports back
 * through small callback interfaces. loadCartAmount fetches the cart and hands the parsed totals,
 * or null, to its caller. addToCart posts one unit of a SKU and treats any status but "200" as
 * failure. On success it sends an add-to-cart tracking event before telling the caller.
 */
package jp.co.taltario.shoppingsearch.model;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.api.ProbanceTrackingApi;
import jp.co.taltario.shoppingsearch.model.entity.Cart;
import jp.co.taltario.shoppingsearch.model.parser.CartParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.PostCartTask;

/**
 * カートの取得・追加
 */
public class CartHelper {

    /**
     * カート情報取得のコールバック
     */
    public interface GetCartInfoCallback {
        /**
         * @param cart カート情報。取得できなかった場合はnull
         */
        void callback(@Nullable Cart cart);
    }

    /**
     * カート追加のコールバック
     */
    public interface AddCartCallback {
        void success();

        void failed();
    }

    /**
     * カート内の商品数・金額を取得します。
     * A cancelled request (no network) calls nothing back; FrontApiGetTask has already shown the
     * network toast.
     */
    public static void loadCartAmount(final GetCartInfoCallback callback) {
        new FrontApiGetTask(Urls.CART_GET_URL, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                // A null body means the request failed and becomes a null cart; otherwise
                // CartParser reads the totals from the body.
                callback.callback(result == null ? null : CartParser.parseTotalAmount(result));
            }

            @Override
            public void onCancel() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 商品をカートに1点追加します。
     * The category is not part of the cart request; it goes with the Probance "cart" tracking
     * sent after a successful add, as the item detail screen does for "item_view".
     *
     * @param storeItemCode  商品管理コード(SKU)
     * @param itemCategoryId 商品のカテゴリID
     * @param callback       コールバック
     */
    public static void addToCart(final String storeItemCode, final String itemCategoryId, final AddCartCallback callback) {
        new PostCartTask(Urls.CART_ADD_URL, 180000, new PostCartTask.PostCartTaskCallback() {
            @Override
            public void onCancel() {
                // Unlike a cancelled load, a cancelled add is reported to the caller as a failure.
                callback.failed();
            }

            @Override
            public void callback(String postResult) {
                // Only the exact string "200" from PostCartTask.parse counts as success. The
                // literal is compared first, so a null parse result is also a failure.
                if (!"200".equals(PostCartTask.parse(postResult))) {
                    callback.failed();
                    return;
                }
                // Tracking goes out before success is reported, and its own outcome is ignored, so
                // a tracking failure never turns a successful add into a failure.
                sendAddCartTracking(storeItemCode, itemCategoryId);
                callback.success();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storeItemCode, "1");
    }

    /**
     * Tracking is skipped for users without a customer ID.
     */
    private static void sendAddCartTracking(String storeItemCode, String itemCategoryId) {
        String customerId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getCustomerId();
        // Both null and empty IDs skip tracking; by this point the cart add itself has already
        // succeeded.
        if (customerId == null || customerId.isEmpty()) {
            return;
        }
        ArrayList<ProbanceTrackingApi.ProbanceTrackingItem> items = new ArrayList<>();
        // A single ADD_CART event stamped with the current time, carrying the SKU and the
        // category.
        items.add(new ProbanceTrackingApi.ProbanceTrackingItemBuilder(
                ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.ADD_CART,
                customerId,
                new Date())
                .setItemCode(storeItemCode)
                .setItemCategoryId(itemCategoryId)
                .build());
        // Both outcomes are ignored; the request is sent and forgotten.
        ProbanceTrackingApi.getSharedInstance().request(items, new ProbanceTrackingApi.CallbackListener() {
            @Override
            public void success() {
            }

            @Override
            public void failed() {
            }
        });
    }
}
