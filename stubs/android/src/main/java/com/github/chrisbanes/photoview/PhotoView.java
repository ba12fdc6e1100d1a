// A stand-in for com.github.chrisbanes.photoview.PhotoView, because no registry serves it.
// The app only inflates it from XML and uses ImageView's own members; it shows the image without zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Only this constructor exists here; the library has more.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
