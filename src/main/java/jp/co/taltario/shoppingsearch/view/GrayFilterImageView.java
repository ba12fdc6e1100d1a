package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image View to set gray filter on.
 *
 */
public class GrayFilterImageView extends AppCompatImageView {

	public GrayFilterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public GrayFilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrayFilterImageView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Darkens the image while a finger is down and removes the tint once the touch ends.
		switch(event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// MotionEvent.ACTION_DOWN =  Finger press on view
				this.setColorFilter(0x44000000, PorterDuff.Mode.DARKEN);
				break;

			// UP and MOVE fall through to CANCEL on purpose, so any move also clears the tint.
			case MotionEvent.ACTION_UP:
				//MotionEvent.ACTION_UP =  Finger lift from view

			case MotionEvent.ACTION_MOVE:
				// MotionEvent.ACTION_MOVE =  Finger move on view

			case MotionEvent.ACTION_CANCEL:
				// MotionEvent.ACTION_CANCEL	=  Touch end
				this.clearColorFilter();
				break;
		}

		// The event is still passed on, so clicks and long clicks keep working.
		return super.onTouchEvent(event);
	}

}
