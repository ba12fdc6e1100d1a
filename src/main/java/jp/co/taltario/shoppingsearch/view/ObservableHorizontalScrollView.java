/*
 * A HorizontalScrollView that reports scrolling to one ScrollViewListener, including when the
 * content reaches or leaves its start or end. onScrollChanged forwards each change of the
 * horizontal offset. It then compares the old and new offsets with the child's width, shifted by
 * scrollEndMargin, to fire at most one edge callback per change. actionFlag is cleared at each
 * intercepted touch and set only through setActionFlag.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 水平スクロールバー付きスクロールビューを表し、
 * スクロールを検出できるように拡張したクラス。
 */

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface ScrollViewListener {
        void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void onScrollToEnd(ObservableHorizontalScrollView view);

        void onScrollToStart(ObservableHorizontalScrollView view);

        void onScrollFromStart(ObservableHorizontalScrollView view);

        void onScrollFromEnd(ObservableHorizontalScrollView view);
    }

    /**
     * スクロール検知リスナー
     */
    private ScrollViewListener scrollViewListener = null;

    /**
     * スクロール終点とみなす為のマージン。
     */
    private int scrollEndMargin = 0;

    /**
     * 前回のt値の退避。
     */
    private int lastt = 0;

    /**
     * アクションフラグ
     */
    private boolean actionFlag;

    /**
     * @param scrollViewListener リスナーをセット。
     */
    public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // lastt keeps the last forwarded horizontal offset, so calls that leave l unchanged are
        // not forwarded and trigger no edge checks.
        if (scrollViewListener != null && lastt != l) {
            lastt = l;
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);

            // 端のチェック
            View view =	getChildAt(0);
            if (scrollViewListener == null) {
                return;
            }

            // Without a child there is no content width to compare, so no edge callback fires.
            if (view == null) {
                return;
            }

            // The end is reached when l plus the view's width meets the child's width plus
            // scrollEndMargin. For example, with a 400-wide view, a 1000-wide child and margin 0,
            // l = 600 is the end, and onScrollToEnd fires only if oldl was below 600. The branches
            // are tried in order, so only the first match fires.
            if (l + getWidth() >= view.getWidth() + scrollEndMargin) {
                // スクロール終点にきた
                if (oldl + getWidth() < view.getWidth() + scrollEndMargin) {
                    // 直前までは終点じゃなかった
                    this.scrollViewListener.onScrollToEnd(this);
                }
            } else if (l < oldl && oldl + getWidth() >= view.getWidth() - scrollEndMargin) {
                // 終点から離れた
                this.scrollViewListener.onScrollFromEnd(this);
            } else if (l <= 0) {
                // スクロール開始点に来た
                if (oldl > 0) {
                    // 直前までは開始点じゃなかった。
                    this.scrollViewListener.onScrollToStart(this);
                }
            } else if (l > oldl && oldl == 0) {
                // 開始点から離れた
                this.scrollViewListener.onScrollFromStart(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cleared at the start of each intercepted touch, so it reads true only if setActionFlag
        // set it after that.
        actionFlag = false;
        return super.onInterceptTouchEvent(ev);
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

    /**
     * @param scrollEndMargin スクロール終点とみなす為のマージン。
     */
    public void setScrollEndMargin(int scrollEndMargin) {
        // Shifts the end thresholds. Reaching the end needs l plus the view width to be at least
        // the child's width plus this margin, while leaving the end is checked against the child's
        // width minus it.
        this.scrollEndMargin = scrollEndMargin;
    }


}
