/*
 * Binds a favourite icon to a list item and keeps it in step with the server. A setter picks the
 * on or off drawable, shows the icon, and installs a tap handler that calls FavoriteApi to add or
 * remove the item's code. On success, the item's status is updated and the icon is redrawn in the
 * opposite state, so the next tap reverses it; a toast is shown, a FavoriteChangedEvent is posted
 * and the optional callback is told. On failure, only the server's message is toasted and the
 * callback told, leaving the icon and the item unchanged.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.ItemInterface;
import jp.co.taltario.shoppingsearch.model.event.FavoriteChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 一覧のお気に入りアイコンの表示と、タップ時のお気に入り登録・解除
 */
public class FavoriteHelper {

    /**
     * お気に入り登録後のコールバック
     */
    public interface OnFavoriteAddedCallback {
        /**
         * @param result  登録できたか
         * @param message 表示したメッセージ
         * @param view    タップされたアイコン
         * @param code    商品コード(NNN付き)
         */
        void onFavoriteAdded(boolean result, String message, View view, String code);
    }

    /**
     * お気に入り解除後のコールバック
     */
    public interface OnFavoriteRemovedCallback {
        /**
         * @param result  解除できたか
         * @param message 表示したメッセージ
         * @param view    タップされたアイコン
         * @param code    商品コード(NNN付き)
         */
        void onFavoriteRemoved(boolean result, String message, View view, String code);
    }

    /** お気に入り未登録のアイコン */
    private int offImageResId;
    /** お気に入り登録済みのアイコン */
    private int onImageResId;

    /**
     * Optional listeners, either of which may be null. Each is read only when a reply arrives, so
     * one set after a tap still receives that tap's result.
     */
    private OnFavoriteAddedCallback onFavoriteAddedCallback;
    private OnFavoriteRemovedCallback onFavoriteRemovedCallback;

    /**
     * Uses the standard off and on drawables of the list icons.
     */
    public FavoriteHelper() {
        this(R.drawable.favorite_no_items, R.drawable.favorite_on);
    }

    /**
     * @param offImageResId お気に入り未登録のアイコン
     * @param onImageResId  お気に入り登録済みのアイコン
     */
    public FavoriteHelper(int offImageResId, int onImageResId) {
        this.offImageResId = offImageResId;
        this.onImageResId = onImageResId;
    }

    public void setOnFavoriteAddedCallback(OnFavoriteAddedCallback onFavoriteAddedCallback) {
        this.onFavoriteAddedCallback = onFavoriteAddedCallback;
    }

    public void setOnFavoriteRemovedCallback(OnFavoriteRemovedCallback onFavoriteRemovedCallback) {
        this.onFavoriteRemovedCallback = onFavoriteRemovedCallback;
    }

    /**
     * お気に入り一覧に商品が含まれるかを返します。
     * A favourite may be held per SKU, so an item matches any favourite code that starts with
     * its code. For example, "NNN123" matches a stored "NNN123-01".
     *
     * @param storeItemCode 商品コード(NNN付き)
     * @param favoriteCodes お気に入りの商品コード一覧
     */
    public static boolean containsCode(String storeItemCode, List<String> favoriteCodes) {
        // An empty list returns false, and the loop stops at the first favourite code that begins
        // with the item code.
        for (String favoriteCode : favoriteCodes) {
            if (favoriteCode.startsWith(storeItemCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 登録済みアイコンを表示し、タップでお気に入りを解除するようにします。
     */
    public void setFavoriteIconOnImage(ImageView imageView, ItemInterface item) {
        setFavoriteIcon(imageView, item, true, true);
    }

    /**
     * 未登録アイコンを表示し、タップでお気に入りに登録するようにします。
     */
    public void setFavoriteIconOffImage(ImageView imageView, ItemInterface item) {
        setFavoriteIcon(imageView, item, false, true);
    }

    /**
     * setFavoriteIconOnImageと同じですが、アイコンを背景に設定します。
     */
    public void setFavoriteIconOnView(View view, ColorSize colorSize) {
        setFavoriteIcon(view, colorSize, true, false);
    }

    /**
     * setFavoriteIconOffImageと同じですが、アイコンを背景に設定します。
     */
    public void setFavoriteIconOffView(View view, ColorSize colorSize) {
        setFavoriteIcon(view, colorSize, false, false);
    }

    /**
     * The icon is made visible, since the lists hide it until the favourite state is known.
     * Each call replaces the click listener, so a recycled row never keeps the previous item.
     */
    private void setFavoriteIcon(final View view, final ItemInterface item, final boolean favorite, final boolean image) {
        // favorite chooses both the drawable and the request a tap sends: the on icon removes and
        // the off icon adds.
        int resId = favorite ? onImageResId : offImageResId;
        // image separates ImageView targets, whose source is set, from plain views, whose
        // background carries the icon. The cast relies on image being true only for ImageViews.
        if (image) {
            ((ImageView) view).setImageResource(resId);
        } else {
            view.setBackgroundResource(resId);
        }
        view.setVisibility(View.VISIBLE);
        // The listener captures this call's state, so the action follows the icon currently shown
        // rather than the item's stored status.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favorite) {
                    removeFavorite(view, item, image);
                } else {
                    addFavorite(view, item, image);
                }
            }
        });
    }

    private void addFavorite(final View view, final ItemInterface item, final boolean image) {
        // Captured once, so both outcomes report the code that was sent.
        final String code = item.getStoreItemCode();
        FavoriteApi.getSharedInstance().addFavorite(code, new FavoriteApi.AddFavoriteCallbackListener() {
            @Override
            public void success() {
                // The status is set before redrawing so that the item, the icon and the event
                // agree. Redrawing with true swaps the listener to removal.
                item.setFavoriteStatus(true);
                setFavoriteIcon(view, item, true, image);
                Context context = view.getContext();
                String message = context.getString(R.string.msg_favorite_add_succeeded);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Other icons of the same item (FavoriteEventIconImageView) follow through the event.
                EventBus.getDefault().post(new FavoriteChangedEvent(item, FavoriteHelper.this, true));
                // The callback receives the same message the toast showed.
                if (onFavoriteAddedCallback != null) {
                    onFavoriteAddedCallback.onFavoriteAdded(true, message, view, code);
                }
            }

            @Override
            public void failed(String errorMessage) {
                // On failure, the API's message is shown as is and nothing else changes, so the
                // icon keeps offering the same action for a retry.
                Toast.makeText(view.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                if (onFavoriteAddedCallback != null) {
                    onFavoriteAddedCallback.onFavoriteAdded(false, errorMessage, view, code);
                }
            }
        });
    }

    private void removeFavorite(final View view, final ItemInterface item, final boolean image) {
        final String code = item.getStoreItemCode();
        // Mirrors addFavorite for removal: the item's status, the icon and the event all flip to
        // the not-favourite state.
        FavoriteApi.getSharedInstance().removeFavorite(code, new FavoriteApi.RemoveFavoriteCallbackListener() {
            @Override
            public void success() {
                item.setFavoriteStatus(false);
                setFavoriteIcon(view, item, false, image);
                Context context = view.getContext();
                String message = context.getString(R.string.msg_favorite_delete_succeeded);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // false tells the event's listeners that the item has left the favourites.
                EventBus.getDefault().post(new FavoriteChangedEvent(item, FavoriteHelper.this, false));
                if (onFavoriteRemovedCallback != null) {
                    onFavoriteRemovedCallback.onFavoriteRemoved(true, message, view, code);
                }
            }

            @Override
            public void failed(String errorMessage) {
                // As with adding, a failure leaves the icon and the item's status untouched.
                Toast.makeText(view.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                if (onFavoriteRemovedCallback != null) {
                    onFavoriteRemovedCallback.onFavoriteRemoved(false, errorMessage, view, code);
                }
            }
        });
    }
}
