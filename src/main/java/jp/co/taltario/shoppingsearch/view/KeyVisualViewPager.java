/*
 * A ViewPager whose swiping can be switched off and whose touch events are also reported to an
 * optional listener. onInterceptTouchEvent and onTouchEvent both pass each event to the listener
 * first, even while paging is disabled. They defer to ViewPager only when isPagingEnable is true.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * キービジュアル伝令用のViewPager
 */
public class KeyVisualViewPager extends ViewPager {

    public interface OnInterceptTouchEventListener {
        void onInterceptTouch(MotionEvent event);
    }

    /**
     * タッチイベント発生時のリスナーインターフェース
     */
    private OnInterceptTouchEventListener onInterceptTouchEventListener;

    /** スクロール可能かどうかのフラグ */
    private boolean isPagingEnable = true;
    public KeyVisualViewPager(Context context) {
        super(context);
    }

    public KeyVisualViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (onInterceptTouchEventListener != null) {
            onInterceptTouchEventListener.onInterceptTouch(event);
        }
        // Because of the short-circuit, ViewPager never sees the event while paging is off, so it
        // neither takes touches from its children nor starts a drag.
        return isPagingEnable && super.onInterceptTouchEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onInterceptTouchEventListener != null) {
            onInterceptTouchEventListener.onInterceptTouch(event);
        }
        // Returning false while paging is disabled leaves the event unconsumed, so it goes back up
        // to the parent views.
        return isPagingEnable && super.onTouchEvent(event);
    }


    public OnInterceptTouchEventListener getOnInterceptTouchEventListener() {
        return onInterceptTouchEventListener;
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener = onInterceptTouchEventListener;
    }

    public void setPagingEnable(boolean enable) {
        this.isPagingEnable = enable;
    }
}
