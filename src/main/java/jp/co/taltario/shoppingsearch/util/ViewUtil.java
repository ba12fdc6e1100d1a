/*
 * Sets the text, then trims it after layout to a maximum number of lines with "...". A one-shot
 * global layout listener does the trimming and removes itself through the version-aware removal
 * helper.
 */
package jp.co.taltario.shoppingsearch.util;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class ViewUtil {

    public static void truncateMultiLineText(final TextView textView, String text, final int maxLine) {
        textView.setText(text);
        ViewTreeObserver observer = textView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keeps the text up to the end of line maxLine and drops its last two characters
                // to make room for "..." (a line end of 40 keeps 38 characters).
                if (textView.getLineCount() > maxLine) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLine - 1);
                    String alignedText = textView.getText().subSequence(0, lineEndIndex - 2) + "...";
                    textView.setText(alignedText);
                }
                // The listener is removed whether or not the text was cut, so the check runs only
                // once even though setText lays the view out again.
                ViewUtil.removeGlobalOnLayoutListener(textView.getViewTreeObserver(), this);
            }
        });
    }

    public static void removeGlobalOnLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (observer == null) {
            return;
        }
        // removeOnGlobalLayoutListener exists only from API 16; older versions use the older
        // method name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }
}
