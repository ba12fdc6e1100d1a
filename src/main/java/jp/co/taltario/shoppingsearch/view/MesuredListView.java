/*
 * A ListView that, when its height is not fixed, sizes itself to the summed heights of its leading
 * rows plus dividers, so the whole list can show inside a scrolling parent.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MesuredListView extends ListView {

    /**
     * 高さ計算に含める最大行数
     */
    private static final int MAX_SIZE = 99;

    public MesuredListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int yMax = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        if (mode != MeasureSpec.EXACTLY) {
            ListAdapter adapter = getAdapter();
            if (adapter == null || adapter.isEmpty()) {
                // 高さを0に
                yMax = 0;
            } else {
                // サブビューの高さの合計を算出
                int i = 0;
                // At most MAX_SIZE (99) rows are measured, and rows past that add no height. Each
                // row view is newly obtained from the adapter with no view to reuse.
                for (; i < adapter.getCount() && i < MAX_SIZE; i++) {
                    View view = adapter.getView(i, null, this);
                    if (view instanceof ViewGroup) {
                        ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        view.setLayoutParams(lp);
                    }
                    view.measure(widthMeasureSpec, heightMeasureSpec);
                    yMax += view.getMeasuredHeight();
                }
                // After the loop, i equals the number of rows measured, so one divider height is
                // added per row. For example, 3 rows of 100 with a divider of 2 give 306.
                yMax = yMax + (getDividerHeight()	* i);
            }

            // Under AT_MOST the summed height is used only when it fits, and otherwise the spec's
            // maximum is kept. Under UNSPECIFIED the sum is always used.
            if (mode != MeasureSpec.AT_MOST || yMax <= size) {
                size = yMax;
            }
        } else {
            // 指定された高さをそのまま使う
            size = getMeasuredHeight();
        }

        // 設定高度
        setMeasuredDimension(getMeasuredWidth(), size);
    }
}
