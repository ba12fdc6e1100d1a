/*
 * A favourite icon that stays registered on the default EventBus while attached to a window. Each
 * FavoriteChangedEvent whose item's store item code equals this view's itemCode switches the icon
 * on or off through the event's own FavoriteHelper. Views whose itemCode was never set ignore
 * every event.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import jp.co.taltario.shoppingsearch.model.event.FavoriteChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FavoriteEventIconImageView extends AppCompatImageView {
    private String itemCode;

    public FavoriteEventIconImageView(Context context) {
        super(context);
    }

    public FavoriteEventIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoriteEventIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registering the same subscriber twice makes EventBus throw, and a view can be attached
        // again after detaching.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering on detach stops the bus from keeping a reference to views that are no
        // longer shown.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // A null itemCode matches nothing, so setItemCode must be called when the icon is bound to
        // an item.
        if (itemCode != null && itemCode.equals(event.getItem().getStoreItemCode())) {
            if (event.isAdd()) {
                event.getFavoriteHelper().setFavoriteIconOnImage(this, event.getItem());
            } else {
                event.getFavoriteHelper().setFavoriteIconOffImage(this, event.getItem());
            }
        }
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }
}
