/*
 * Supplies ViewPager pages that each show one item image in a zoomable PhotoView, one page per
 * entry of the list passed to the constructor. instantiateItem builds an absolute URL from the
 * item's large image path. It shows a bitmap from ImageCache at once when one is stored, and
 * otherwise starts a GetImageTask whose callback caches and shows the result or falls back to a
 * no-image drawable. Each page is keyed by its own root view, which destroyItem removes from the
 * container.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;

/**
 * アイテム画像閲覧用のアダプタークラス
 */
public class ItemImageViewerAdapter extends PagerAdapter {

    /**
     * インフレータ
     */
    private LayoutInflater inflater;

    /**
     * アイテム画像一覧
     */
    private List<ItemImageInfo> list;

    /**
     * The list is kept by reference, so getCount reflects later changes to the same list object.
     */
    public ItemImageViewerAdapter(Context context, List<ItemImageInfo> list) {
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.scalable_image_view, null);

        ItemImageInfo item = list.get(position);
        final PhotoView imageView = (PhotoView) layout.findViewById(R.id.photo_view);
        // Cleared first so the page shows nothing until a cached or loaded bitmap is set.
        imageView.setImageBitmap(null);
        final String url = "https://www.store.example" +item.replaceLargeImagePathToXLarge(item.getLargeImagePath());
        imageView.setTag(url);

        Bitmap bitmap = ImageCache.getImage(url);
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
        }else {
            // On a cache miss, the task runs on AsyncTask's shared thread pool, so several pages
            // can load at once instead of queuing on the serial executor. Only non-null bitmaps
            // are cached, so a failed load is tried again the next time this page is built.
            GetImageTask task = new GetImageTask(url, imageView, 180000,
                    bmp -> {
                        if (bmp != null) {
                            ImageCache.setImage(url, bmp);
                            imageView.setImageBitmap(bmp);
                        } else {
                            imageView.setImageResource(R.drawable.taltario_noimage);
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View)object );
     }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root layout as its key, so an identity comparison
        // matches a view to its page.
        return (view == object);
    }

}
