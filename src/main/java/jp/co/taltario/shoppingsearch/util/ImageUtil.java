/*
 * Sizes bitmaps and ImageViews for item images. Two helpers rescale a bitmap so its width matches
 * a target width, keeping the aspect ratio. The column helpers read the display width, split it
 * into equal columns after the gaps and side margins, and write the width and height into an
 * ImageView's layout params. fitImageToMaxSize uses the bitmap's pixel size and the screen density
 * to pick layout-param dimensions that fit a box without changing the aspect ratio. No state is
 * kept between calls.
 */
package jp.co.taltario.shoppingsearch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class ImageUtil {

    /**
     * Height-to-width ratio for item images, meant as the heightScale argument of the column
     * helpers: a 100 px wide column gives a 120 px tall image.
     */
    public static float getItemImageHeightScale() {
        return 1.2f;
    }

    public static Bitmap fitBitmapToImageViewWidth(Bitmap bitmap, ImageView imageView) {
        float scale = (float)imageView.getWidth() / (float)bitmap.getWidth();
        // A ratio of exactly 1, or a non-positive one such as from a view with width 0, returns
        // the input bitmap unchanged. Otherwise a new filtered bitmap is created and the input is
        // not modified.
        if (scale == 1.0f || scale <= 0) {
            // 拡縮不要
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Same rule as fitBitmapToImageViewWidth, but the caller supplies the width, so it does not
     * depend on the view's measured size.
     */
    public static Bitmap fitBitmapToWidth(Bitmap bitmap, int viewWidth) {
        float scale = (float)viewWidth / (float)bitmap.getWidth();
        if (scale == 1.0f || scale <= 0) {
            // 拡縮不要
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The width written to the layout params is returned, which matches the width parameter of
     * fitBitmapToWidth.
     */
    public static int fitImageToColumnWidth(Context context, ImageView imageView, int columnCnt, int horizontalSpace, int horizontalMargin, float heightScale) {
        int[] size = getSizeOfFitingImageToColumnWidth(context, columnCnt, horizontalSpace, horizontalMargin, heightScale);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = size[0];
        params.height = size[1];
        imageView.setLayoutParams(params);
        return params.width;
    }

    /**
     * @return [width, height]
     */
    public static int[] getSizeOfFitingImageToColumnWidth(Context context, int columnCnt, int horizontalSpace, int horizontalMargin, float heightScale) {
        int displayWidth = getDisplayWidth(context);
        int horizontalSpaceSum = horizontalSpace * (columnCnt - 1);
        // Example: a 1080 px display, 2 columns, a space of 20 and a margin of 30 give (1080 - (20
        // + 60)) / 2 = 500 px wide. With heightScale 1.2 the height is 600. Integer division drops
        // any remainder.
        int columnWidth = (displayWidth - (horizontalSpaceSum + horizontalMargin * 2)) / columnCnt;
        return new int[] { columnWidth, (int)(columnWidth * heightScale) };
    }

    public static void fitImageToMaxSize(Bitmap bitmap, ImageView imageView, int maxWidth, int maxHeight) {
        float density = imageView.getResources().getDisplayMetrics().density;
        float heightRatio = (float)maxHeight / (float)bitmap.getHeight();
        int maxHeightRatioResizeWidth = (int)(heightRatio * (float)bitmap.getWidth());

        int resizedWidth = 0;
        int resizedHeight = 0;
        // A bitmap that fits both limits once scaled by density is shown at that size. Otherwise
        // it is scaled, without density, to whichever limit is tighter. Example: a 200x100 bitmap,
        // density 2, limits 300x300: 400 > 300, heightRatio 3 gives width 600 > 300, so widthRatio
        // 1.5 gives 300x150.
        if (((float)bitmap.getWidth() * density <= maxWidth) && ((float)bitmap.getHeight() * density <= maxHeight)) {
            resizedWidth = (int) ((float) bitmap.getWidth() * density);
            resizedHeight = (int) ((float) bitmap.getHeight() * density);
        } else {
            if (maxHeightRatioResizeWidth <= maxWidth) {
                // 高さを最大に合わせるほうが幅が小さい場合、高さを最大に合わせる
                resizedWidth = (int) ((float) bitmap.getWidth() * heightRatio);
                resizedHeight = maxHeight;
            } else {
                // 幅を最大に合わせる
                float widthRatio = (float) maxWidth / (float) bitmap.getWidth();
                resizedWidth = maxWidth;
                resizedHeight = (int) ((float) bitmap.getHeight() * widthRatio);
            }
        }

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = resizedWidth;
        params.height = resizedHeight;
        imageView.setLayoutParams(params);
    }
}
