/*
 * Process-wide bitmap cache keyed by URL and shared through static methods, so images fetched by
 * one screen are reused by others until they are evicted or cleared.
 */
package jp.co.taltario.shoppingsearch.model;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * URLをキーにした画像のメモリキャッシュ
 */
public class ImageCache {

    /**
     * Sized in kilobytes to an eighth of the heap; the least recently used images are dropped
     * first.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are in kilobytes to match the capacity. For example, a 400x300
                    // ARGB_8888 bitmap is 480000 bytes and counts as 468; a bitmap under 1 KB
                    // counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };

    /**
     * キャッシュした画像を返します。無い場合はnull
     */
    public static Bitmap getImage(String url) {
        return cache.get(url);
    }

    public static void setImage(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    /**
     * キャッシュをすべて解放します。
     */
    public static void clearCache() {
        cache.evictAll();
    }
}
