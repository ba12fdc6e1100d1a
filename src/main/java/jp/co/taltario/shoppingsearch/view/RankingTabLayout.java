/*
 * Extends TabLayout so that, after the user lifts a finger, it polls the horizontal scroll offset
 * every 200 ms until two consecutive reads match. It then selects the tab lying across the middle
 * of the screen. The screen width is read once at construction and halved to find that middle.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.material.tabs.TabLayout;

/**
 * スクロール停止時に中央のタブを選択する TabLayout の拡張クラス。
 */
public class RankingTabLayout extends TabLayout {

    /** ユーザの操作を捉える為にスクロール位置を知る必要がある */
    private int initialPosition;

    /**
     * Interval in milliseconds, used both for the first check after touch-up and for each repeat.
     */
    private int delay = 200;

    /** タブの中央位置を特定する為に必要 */
    private int displayWidth;

    /**
     * An equal offset on two reads means scrolling has stopped; otherwise the new offset is stored
     * and the check is rescheduled.
     */
    private Runnable scrollerTask = new Runnable() {
        public void run() {
            int newPosition = getScrollX();
            if(initialPosition - newPosition == 0){

                // スクロールが止まったら中央のタブを選択
                int initialPosition = getCenterPosition();
                // -1 means no tab matched, so nothing is selected.
                if(initialPosition > -1){
                    getTabAt(initialPosition).select();
                }
            } else {
                initialPosition = getScrollX();
                postDelayed(scrollerTask, delay);
            }
        }
    };

    public RankingTabLayout(Context context) {
        super(context);
        init(context);
    }

    public RankingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RankingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 画面の横幅
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Full display width, not the view's width, so the centre used is the screen centre.
        displayWidth = metrics.widthPixels;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_UP starts polling, and each finger-up posts its own runnable.
        if(e.getAction() == MotionEvent.ACTION_UP){
            postDelayed(scrollerTask, delay);
        }

        return super.onTouchEvent(e);
    }

    /**
     * Scans from the last tab to the first using each tab's custom view, so every tab needs one.
     * It returns the first tab whose span contains the centre, else the first tab ending left of
     * it. For example, with the centre at 540, tabs at 600–800 and 300–500 give the latter. If the
     * scan reaches the first tab and it starts right of the centre, it returns 0.
     */
    private int getCenterPosition(){
        int result = -1;
        int[] loc = new int[2];
        int centerX = displayWidth/2;

        for(int i = getTabCount() - 1; i >= 0; i--){
            View view = getTabAt(i).getCustomView();
            view.getLocationOnScreen(loc);

            int a1 = loc[0];
            int a2 = a1 + view.getWidth();

            if(a1 <= centerX && a2 >= centerX){
                result = i;
                break;
            }
            if(i == 0 && a1 >= centerX){
                result = 0;
            }else if(a2 > 0 && a2 <= centerX){
                result = i;
                break;
            }
        }

        return result;
    }
}
