/*
 * Shows a cart icon with a count badge that is inflated into this layout by the constructor. The
 * badge text lives in one static field shared by every instance. While a view is attached,
 * EventBus delivers CartBadgeChangeEvent to it, which stores the text and calls refresh. refresh
 * then shows or hides the count TextView. shake plays a shake animation and, unless the ringer is
 * silent, vibrates for 500 ms.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CartIconView extends ConstraintLayout {

    /**
     * Static, so text received by any attached instance is what every instance, including ones
     * built later, shows on its next refresh; it starts empty, so the badge starts hidden.
     */
    private static String badgeText = "";

    public CartIconView(Context context) {
        this(context, null);
    }

    public CartIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_cart_icon, this, true);

        // Must follow inflation because refresh looks up cart_count inside the inflated layout.
        refresh();
    }

    /**
     * 左右に振動します。
     * @param context コンテキスト
     */
    public void shake(Context context) {
        if (context == null) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.cart_shake);
        startAnimation(anim);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only silent mode skips vibration; normal and vibrate ringer modes both vibrate, and the
        // animation runs in every mode.
        if (AudioManager.RINGER_MODE_SILENT != am.getRingerMode()) {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (null != vib) {
                vib.vibrate(500);
            }
        }
    }

    @Subscribe
    public void onCartBadgeChangeEvent(CartBadgeChangeEvent ev) {
        // A null badge is stored as an empty string, which refresh treats as no badge.
        badgeText = ev.getBadge() == null ? "" : ev.getBadge();
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isRegistered check stops a repeated attach from registering twice; events posted
        // while the view is detached do not reach it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void refresh() {
        TextView cartCount = findViewById(R.id.cart_count);
        if (badgeText != null && 0 < badgeText.length()) {
            cartCount.setText(badgeText);
            cartCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            cartCount.setVisibility(View.INVISIBLE);
        }
    }
}
