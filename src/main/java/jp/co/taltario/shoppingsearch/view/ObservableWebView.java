/*
 * A WebView that passes every scroll change to one callback. From raw touch moves it also reports
 * whether the finger is scrolling the page down or up, comparing each move with the previous event
 * of the same gesture.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * スクロールとタッチでのスクロール方向を通知するWebView
 */
public class ObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScrollChanged(WebView view, int l, int t, int oldl, int oldt);

        void onTouchToScrollDown(WebView view);

        void onTouchToScrollUp(WebView view);
    }

    private OnScrollChangedCallback onScrollChangedCallback;

    /**
     * Y of the last touch event in the current gesture; -1 when no gesture is going on.
     */
    private float oldY = -1;

    public ObservableWebView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            // Called for every scroll, whether from touch, flinging or page script, after the
            // WebView has updated.
            onScrollChangedCallback.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture starts here, so the first move compares against the down position.
            oldY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving up scrolls the page down, and a finger moving down scrolls it up.
            if (onScrollChangedCallback != null && oldY >= 0) {
                // With oldY at 300, a move to 280 reports down and a move to 320 reports up. An
                // equal Y reports nothing.
                if (event.getY() < oldY) {
                    onScrollChangedCallback.onTouchToScrollDown(this);
                } else if (event.getY() > oldY) {
                    onScrollChangedCallback.onTouchToScrollUp(this);
                }
            }
            // Updated on every move, so each report compares two consecutive events, not the start
            // of the gesture.
            oldY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // After -1, moves are ignored until the next down. Other pointer actions match no
            // branch and leave oldY as it is.
            oldY = -1;
        }
        // Every event is always passed on, so the WebView still scrolls and handles taps itself.
        return super.onTouchEvent(event);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }
}
