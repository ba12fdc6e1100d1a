/*
 * A NestedScrollView that reports to one ScrollViewListener both vertical scroll changes and how
 * far the user drags while already at the top. onTouchEvent keeps the previous touch Y in oldY,
 * and each move at the top reports the distance since the last move. Lifting or cancelling reports
 * a final zero with isEnd true and sets oldY to -1, so the first move of the next gesture reports
 * nothing.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class ObservableScrollView extends NestedScrollView {

    private float oldY = 0;

    private boolean actionFlag;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface ScrollViewListener {
        void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void overScrolledOnTop(float distanceY, boolean isEnd);
    }

    /**
     * スクロール検知リスナー
     */
    private ScrollViewListener scrollViewListener = null;

    /**
     * Last forwarded vertical offset, so scroll calls that leave t unchanged are not forwarded.
     */
    private int lastt = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (scrollViewListener != null) {
                // The oldY > 0 check skips the first move after a reset, when oldY is -1, or 0 at
                // the start. The distance is old minus new Y, so dragging down gives a negative
                // value; for example, moving from 300 to 320 gives -20.
                if (oldY > 0 && isOnTop()) {
                    // 最上部で引っ張った距離を通知
                    float distance = oldY - event.getY();
                    scrollViewListener.overScrolledOnTop(distance, false);
                }
            }
            // Updated on every move, even with no listener or when not at the top.
            oldY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (scrollViewListener != null) {
                scrollViewListener.overScrolledOnTop(0, true);
            }
            oldY = -1;
        }
        return super.onTouchEvent(event);
    }

    /**
     * @param scrollViewListener リスナーをセット。
     */
    public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * @return {@link #actionFlag}
     */
    public boolean isActionFlag() {
        return actionFlag;
    }

    /**
     * @param actionFlag the {@link #actionFlag} to set
     */
    public void setActionFlag(boolean actionFlag) {
        this.actionFlag = actionFlag;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null && lastt != t) {
            // Negative old or new offsets are neither forwarded nor stored in lastt.
            if (t >= 0 && oldt >= 0) {
                lastt = t;
                scrollViewListener.onScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    /**
     * リストが一番上スクロールの場合true
     */
    public boolean isOnTop() {
        return getScrollY() <= 0;
    }

    public boolean isOnBottom() {
        View view = getChildAt(0);
        if (view == null) {
            return false;
        }

        // The bottom is reached when the scroll offset plus the view height meets the child's
        // height. For example, with an 800-high view and a 2000-high child, this is true from
        // offset 1200.
        if (getScrollY() + getHeight() >= view.getHeight()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cleared at each intercepted touch, so it reads true only if setActionFlag set it after
        // that.
        actionFlag = false;
        return super.onInterceptTouchEvent(ev);
    }
}
