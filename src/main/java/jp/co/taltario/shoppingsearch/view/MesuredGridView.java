/*
 * A GridView that measures to the full height of its rows and writes that height into its own
 * layout params, so it can sit inside a scrolling parent without scrolling on its own.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * スクロールビューの中に配置されたGridViewのサイズ調整用クラス。
 */
public class MesuredGridView extends GridView {

    public MesuredGridView(Context context) {
        super(context);
    }

    public MesuredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MesuredGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高さ制限を解除
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                MeasureSpec.AT_MOST);
        // The height spec becomes AT_MOST with Integer.MAX_VALUE >> 7, which is 16,777,215 pixels.
        // That value fits MeasureSpec's 30-bit size field, so the grid measures as tall as its
        // rows need.
        super.onMeasure(widthMeasureSpec, expandSpec);
        // 親のViewGroup.LayoutParamsを書き換えるのがポイント
        ViewGroup.LayoutParams params = getLayoutParams();
        // super.onMeasure()で決められた高さをセット
        params.height = getMeasuredHeight();
    }

}
