/*
 * A ListView that opens by fading to alpha 1 and closes by fading to 0 and then turning invisible,
 * either over 200 ms or at once. Both methods first cancel the running fade, so a reverse call
 * starts from the current alpha. A cancelled close never runs its end action, so opening during a
 * close does not leave the list invisible.
 */
package jp.co.taltario.shoppingsearch.view.timesale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * タイムセールの並び替え・カテゴリ絞り込み用のドロップダウンリスト
 * Callers read the alpha as the state: 0 is closed and 1 is open, anything between is animating.
 */
public class TimeSaleFilterListView extends ListView {

    private static final long ANIMATION_DURATION = 200;

    public TimeSaleFilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openList(boolean animate) {
        animate().cancel();
        // The list is made visible before the fade so that the fade in can be seen.
        setVisibility(View.VISIBLE);
        if (animate) {
            animate().alpha(1f).setDuration(ANIMATION_DURATION);
        } else {
            setAlpha(1f);
        }
    }

    /**
     * The closed list is made invisible as well, so it no longer takes taps.
     */
    public void closeList(boolean animate) {
        animate().cancel();
        if (animate) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
        } else {
            setAlpha(0f);
            setVisibility(View.INVISIBLE);
        }
    }
}
