/*
 * Draws an ImageSpan's drawable centred on the text's vertical middle instead of sitting on the
 * baseline. It shifts the canvas so the drawable's centre meets the midpoint between ascent and
 * descent.
 */
package jp.co.taltario.shoppingsearch.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 画像を文字の高さの中央に揃えて描画するImageSpan
 * The drawable's bounds must already be set by the caller.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The middle of the text is half way between ascent and descent, measured from the
        // baseline y.
        int transY = y + (fontMetrics.ascent + fontMetrics.descent) / 2 - drawable.getBounds().height() / 2;

        // save and restore keep the translation from moving anything drawn after this span.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
