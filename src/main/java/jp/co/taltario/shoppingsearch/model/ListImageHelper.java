/*
 * Shows images in FadeInImageView rows, taking them from ImageCache when present and otherwise
 * downloading them with GetImageTask. Each view records the url it was last asked for and its
 * running task. That lets a new request for a different url cancel the old download, and lets a
 * repeat request for the same url do nothing. All four public overloads call the private loadImage
 * and differ only in the animation flag passed to show.
 */
package jp.co.taltario.shoppingsearch.model;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.view.FadeInImageView;

public class ListImageHelper {

    public static void loadImage(String url, FadeInImageView imageView) {
        loadImage(url, imageView, false, null);
    }

    public static void loadImage(String url, FadeInImageView imageView, String duplicateUrl) {
        loadImage(url, imageView, false, duplicateUrl);
    }

    public static void loadImageWithoutAnimation(String url, FadeInImageView imageView) {
        loadImage(url, imageView, true, null);
    }

    public static void loadImageWithoutAnimation(String url, FadeInImageView imageView, String duplicateUrl) {
        loadImage(url, imageView, true, duplicateUrl);
    }

    private static void loadImage(final String url, final FadeInImageView imageView, final boolean withoutAnimation, String duplicateUrl) {

        // The view already shows a drawable for this url, so there is nothing to do.
        if (imageView.getDrawable() != null && url.equals(imageView.getUrl())) {
            return;
        }

        Bitmap bitmap = ImageCache.getImage(url);
        GetImageTask task = imageView.getTask();
        // Cache hit: any running download is cancelled and cleared, so it cannot later overwrite
        // this image.
        if (bitmap != null) {

            if (task != null && !task.isCancelled()) {
                task.cancel(false);
            }
            imageView.setTask(null);

            imageView.setUrl(url);
            imageView.setTag(url);

            showImage(imageView, bitmap, withoutAnimation);
        } else {
            if (task != null) {
                // A download for this same url is already running, so a second one is not started.
                if (url.equals(imageView.getUrl())) {
                    return;
                } else {
                    if (!task.isCancelled()) {
                        task.cancel(false);
                    }
                }
            }
            imageView.setUrl(url);
            imageView.setTag(url);

            // Clears the old picture so that a reused row shows nothing until the new image
            // arrives.
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);

            task = new GetImageTask(url, imageView, 180000, new GetImageTask.GetImageTaskCallback() {
                @Override
                public void callback(Bitmap result) {

                    // The task reference is cleared when the download finishes, so a later call
                    // for this url can start again.
                    imageView.setTask(null);

                    // A successful download is cached under its url. A null result shows the
                    // no-image drawable instead.
                    if (result != null) {
                        ImageCache.setImage(url, result);

                        showImage(imageView, result, withoutAnimation);

                    } else {
                        // 画像なし
                        imageView.setImageResource(R.drawable.taltario_noimage);
                    }
                }
            });

            // The view stores its task so the next call can find it and cancel it.
            imageView.setTask(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Sets the bitmap and then calls show, which animates unless withoutAnimation is true.
     */
    private static void showImage(FadeInImageView imageView, Bitmap bitmap, boolean withoutAnimation) {
        imageView.setImageBitmap(bitmap);
        imageView.show(withoutAnimation);
    }
}
