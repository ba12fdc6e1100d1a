/*
 * Draws indicator bars under the three title views of a PagerTabStrip. The center title gets a
 * bold face and a bar in currentTabLineColor. The left and right titles get bars in tabLineColor,
 * but only when their text is non-empty. Bar height and padding are dp constants converted to
 * pixels once in the constructor. Colors, margins and text padding come from setters, are used as
 * raw pixel or ARGB values, and default to 0.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * Category用ViewPagerTabStrip
 */
public class CustomPagerTabStrip extends PagerTabStrip {

    private Paint linePaint = new Paint();
    /**
     * Every bar's alpha comes from this field: onDraw discards the alpha byte of the set color and
     * puts this value in its place.
     */
    private int mTabAlpha = 255;

    private int tabLineBottomMargin; // タブの下に引くインジゲータの間隔
    private int tabLineColor;
    private int currentTabLineColor; // 選択された時のタブライン
    private int currentTabLineHorizontalMargin; // 選択された時の左右に引くインジゲータの間隔

    private int textViewHorizontalPadding = 0; // 左右のタブの文言の左右間隔

    private int tabLineHeight;

    private int mTabPadding;

    private static final int TAB_PADDING = 16;
    private static final int INDICATOR_HEIGHT = 2; // タブの下に引くインジゲータの高さ

    /**
     * コンストラクタ
     * @param context View Context
     */
    public CustomPagerTabStrip(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     * @param context View Context
     * @param attrs XMLに指定された属性
     */
    public CustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: at density 2.625, 2 dp gives
        // 5.75 → 5 px and 16 dp gives 42.5 → 42 px.
        tabLineHeight = (int) ((INDICATOR_HEIGHT * density) + 0.5F);
        mTabPadding = (int) ((TAB_PADDING * density) + 0.5F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Here `bottom` is the bar's upper edge and `top` its lower edge. drawRect receives them
        // in that order, so each bar is tabLineHeight tall and ends tabLineBottomMargin above the
        // strip's bottom.
        int top = this.getHeight() - getTabLineBottomMargin();
        int bottom = this.getHeight() - getTabLineBottomMargin() - tabLineHeight;

        // 中央のタブにインジゲータを引く
        TextView centerView = (TextView) getChildAt(1);
        int left = centerView.getLeft() - mTabPadding;
        int right = centerView.getRight() + mTabPadding;
        // Example: currentTabLineColor 0x003366 with alpha 255 gives 0xFF003366; the default color
        // 0 is drawn as opaque black.
        linePaint.setColor((mTabAlpha << 24) | (getCurrentTabLineColor() & 0xFFFFFF));
        canvas.drawRect(left, bottom, right, top, linePaint);
        centerView.setTypeface(Typeface.DEFAULT_BOLD);
        centerView.setPadding(textViewHorizontalPadding, 0, textViewHorizontalPadding, 0);

        // 左のタブにインジゲータを引く
        TextView leftView = (TextView) getChildAt(0);
        // An empty title means there is no page on that side, so no bar is drawn there; the
        // padding is still applied.
        if (leftView.getText() != null && leftView.getText().length() > 0) {
            left = leftView.getLeft() - mTabPadding;
            // The left bar stops currentTabLineHorizontalMargin pixels before the start of the
            // center bar, leaving a gap; the right bar mirrors this.
            right = (int) centerView.getLeft() - mTabPadding - getCurrentTabLineHorizontalMargin();
            linePaint.setColor((mTabAlpha << 24) | (getTabLineColor() & 0xFFFFFF));
            canvas.drawRect(left, bottom, right, top, linePaint);
        }
        leftView.setPadding(textViewHorizontalPadding, 0,textViewHorizontalPadding,0);

        // 右のタブにインジゲータを引く
        TextView rightView = (TextView) getChildAt(2);
        if (rightView.getText() != null && rightView.getText().length() > 0) {
            left = (int) (centerView.getRight() + mTabPadding + getCurrentTabLineHorizontalMargin());
            right = rightView.getRight() + mTabPadding;
            linePaint.setColor((mTabAlpha << 24) | (getTabLineColor() & 0xFFFFFF));
            canvas.drawRect(left, bottom, right, top, linePaint);
        }

        // 選択外
        rightView.setPadding(textViewHorizontalPadding, 0, textViewHorizontalPadding, 0);
    }

    public void setTabLineColor(int color) {
        this.tabLineColor = color;
    }

    public void setTabLineColorResource(int resId) {
        // Resolves a color resource to an ARGB value, whose alpha onDraw later replaces.
        setTabLineColor(getContext().getResources().getColor(resId));
    }

    public int getTabLineColor() {
        return this.tabLineColor;
    }

    public void setCurrentTabLineColor(int color) {
        this.currentTabLineColor = color;
    }

    public void setCurrentTabLineColorResource(int resId) {
        setCurrentTabLineColor(getContext().getResources().getColor(resId));
    }

    public int getCurrentTabLineColor() {
        return this.currentTabLineColor;
    }

    public void setCurrentTabLineHorizontalMargin(int currentTabLineHorizontalMargin) {
        this.currentTabLineHorizontalMargin = currentTabLineHorizontalMargin;
    }

    public int getCurrentTabLineHorizontalMargin() {
        return this.currentTabLineHorizontalMargin;
    }

    /**
     * Taken in pixels with no density conversion, as are the horizontal margin and text padding.
     */
    public void setTabLineBottomMargin(int tabIndicatorBottomMargin) {
        this.tabLineBottomMargin = tabIndicatorBottomMargin;
    }

    public int getTabLineBottomMargin() {
        return this.tabLineBottomMargin;
    }

    public int getTextViewHorizontalPadding() {
        return textViewHorizontalPadding;
    }

    public void setTextViewHorizontalPadding(int textViewHorizontalPadding) {
        this.textViewHorizontalPadding = textViewHorizontalPadding;
    }
}
