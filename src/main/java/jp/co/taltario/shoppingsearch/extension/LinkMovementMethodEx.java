/*
 * Routes taps on links in a TextView to app code. On finger-up it maps the touch point to a
 * character offset, finds the URLSpans there, and passes the first span's URL, parsed to a Uri, to
 * the listener.
 */
package jp.co.taltario.shoppingsearch.extension;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクのタップを通知するLinkMovementMethod
 * A tapped URLSpan is handed to the listener instead of opening a browser; without a listener
 * the default LinkMovementMethod handling runs.
 */
public class LinkMovementMethodEx extends LinkMovementMethod {

    public interface OnUrlClickListener {
        void onUrlClick(TextView view, Uri uri);
    }

    private OnUrlClickListener listener;

    public void setListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Down and move events always take the default path, so only the completed tap is
        // intercepted.
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // タップ位置の文字にあるリンクを探す
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            // Touch coordinates are relative to the view, so subtracting the padding and adding
            // the scroll gives layout coordinates. For example, a tap at y=40 with top padding 10
            // and scroll 100 becomes layout y=130.
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            // An empty range at the offset returns every URLSpan covering that character; when
            // spans overlap, only the first is used.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
