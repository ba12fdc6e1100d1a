/*
 * A ListView that measures tall enough for all its rows and writes that height into its own layout
 * params, so it can sit inside a scrolling parent without scrolling on its own.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * スクロールビューの中に配置されたListViewのサイズ調整用クラス。<br>
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高さ制限を解除
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE / 4,
                MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE / 4 is 536,870,911, which fits MeasureSpec's 30-bit size field. Under
        // AT_MOST, ListView then sums the heights of its rows up to that limit.
        super.onMeasure(widthMeasureSpec, expandSpec);
        // 親のViewGroup.LayoutParamsを書き換えるのがポイント
        ViewGroup.LayoutParams params = getLayoutParams();
        // super.onMeasure()で決められた高さをセット
        params.height = getMeasuredHeight();
    }

}
