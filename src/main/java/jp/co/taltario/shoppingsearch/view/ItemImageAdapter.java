/*
 * Supplies a ViewPager with one page per ItemImageInfo, each showing a large product image, a
 * caption and, unless the item has a multiaxial pattern, a stock summary for that image's sizes. A
 * cached bitmap is used when present; otherwise a GetImageTask fetches it on the thread-pool
 * executor, and its callback caches and shows the bitmap or falls back to a no-image drawable. The
 * tap listener is attached only after a bitmap is shown, so a page whose load fails gets no tap
 * handling. Pages are added to the container in instantiateItem and removed in destroyItem, with
 * the page view itself used as the key object.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.util.ImageUtil;

/**
 * 商品画像表示用のページャーアダプター
 */
public class ItemImageAdapter extends PagerAdapter {

    /** レイアウトインフレーター */
    private LayoutInflater inflater;

    /** 画像情報リスト */
    private List<ItemImageInfo> list;

    /** 画像IDごとのカラーサイズリスト */
    private Map<String, List<ColorSize>> colorSizeListMap;

    /** 多軸パターン保持フラグ */
    private boolean hasMultiaxialPattern = false;

    /** 画像タップ時イベント */
    private View.OnClickListener imageOnClickListener;

    /**
     * コンストラクタ
     * 
     * @param context Activityのコンテキスト
     * @param list ItemImageInfoのリスト
     * @param colorSizeListMap 画像IDごとのカラーサイズリスト
     * @param hasMultiaxialPattern 多軸パターン保持フラグ
     * @param imageOnClickListener 画像タップ時イベント
     */
    public ItemImageAdapter(Context context, List<ItemImageInfo> list, Map<String, List<ColorSize>> colorSizeListMap,
            boolean hasMultiaxialPattern, View.OnClickListener imageOnClickListener) {
        super();
        this.list = list;
        this.colorSizeListMap = colorSizeListMap;
        this.hasMultiaxialPattern = hasMultiaxialPattern;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageOnClickListener = imageOnClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // ==============================================
        // レイアウト設定
        // ==============================================
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_detail_image, null);

        // ==============================================
        // 画像ビュー設定
        // ==============================================
        final ItemImageInfo itemInfo = list.get(position);

        final ImageView imageView = (ImageView) layout.findViewById(R.id.item_image);
        imageView.setImageBitmap(null);

        // 商品画像を、列幅に応じてリサイズ
        ImageUtil.fitImageToColumnWidth(imageView.getContext(), imageView, 1, 0, 0, ImageUtil.getItemImageHeightScale());

        // The full URL serves as both the cache key and the view's tag, so cache lookups and
        // downloads use the same string.
        final String urlPath = "https://www.catalog-shop.example" + itemInfo.getLargeImagePath();

        imageView.setVisibility(View.VISIBLE);
        imageView.setTag(urlPath);

        // ==============================================
        // キャッシュを取得
        // ==============================================
        Bitmap bmp = ImageCache.getImage(urlPath);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);

            if (imageOnClickListener != null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wrapper passes the ImageView to the listener, which is the same
                        // object as the clicked view here.
                        imageOnClickListener.onClick(imageView);
                    }
                });
            }
        }

        else {

            // 非同期処理で画像を設置する
            new GetImageTask(urlPath, imageView, 180000, new GetImageTask.GetImageTaskCallback() {

                @Override
                public void callback(Bitmap bmp) {

                    if (bmp != null) {
                        // 画像をキャッシュ
                        ImageCache.setImage(urlPath, bmp);

                        imageView.setImageBitmap(bmp);

                        if (imageOnClickListener != null) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imageOnClickListener.onClick(imageView);
                                }
                            });
                        }

                    }
                    else {
                        // 取得できない場合はnoimage画像を設定する
                        imageView.setImageResource(R.drawable.taltario_noimage);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // ==============================================
        // 画像の説明文
        // ==============================================
        final TextView comment = (TextView) layout.findViewById(R.id.item_description);
        // The caption prefers the colour name, then a non-empty comment, and otherwise hides the
        // view. getComment must not be null whenever getDcoNm is null.
        if (itemInfo.getDcoNm() != null) {
            comment.setText(itemInfo.getDcoNm());
            comment.setVisibility(View.VISIBLE);
        }
        else if (!itemInfo.getComment().isEmpty()) {
            comment.setText(itemInfo.getComment());
            comment.setVisibility(View.VISIBLE);
        }
        else {
            comment.setText(null);
            comment.setVisibility(View.GONE);
        }
        // 在庫表示は多軸パターンでない場合のみ
        TextView stockView = (TextView) layout.findViewById(R.id.item_stock);
        if (!hasMultiaxialPattern) {
            // Example: size S in stock, M limited and L sold out give "S=○ M=△ L=✕ " with a
            // trailing space. Sold out is checked before limited stock.
            final StringBuilder stockTextStr = new StringBuilder();
            // A key that is missing or maps to null leaves the text empty.
            if (colorSizeListMap.containsKey(itemInfo.getId())) {
                List<ColorSize> colorSizeItemList = colorSizeListMap.get(itemInfo.getId());
                if (colorSizeItemList != null) {
                    for (ColorSize color : colorSizeItemList) {
                        stockTextStr.append(color.getSizeName());
                        stockTextStr.append("=");
                        // 在庫があるかどうかの判断
                        if (color.isSoldOut()) {
                            stockTextStr.append("✕");
                        }
                        // 在庫わずか
                        else if (color.isLimitedStockFlg()) {
                            stockTextStr.append("△");
                        }
                        else {
                            stockTextStr.append("○");
                        }
                        stockTextStr.append(" ");
                    }
                }
            }
            // An empty summary hides the view, covering a missing, null or empty size list.
            if (stockTextStr.toString().isEmpty()) {
                stockView.setVisibility(android.view.View.GONE);
            }
            else {
                stockView.setText(stockTextStr.toString());
                stockView.setVisibility(android.view.View.VISIBLE);
            }
        }
        else {
            stockView.setVisibility(android.view.View.GONE);
        }

        // The page must be added here because isViewFromObject matches the returned layout against
        // the container's children.
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, since instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * The click wrappers read this field each time a tap happens, so a replacement reaches pages
     * already built. Pages built while the field was null got no wrapper.
     */
    public void setImageOnClickListener(View.OnClickListener imageOnClickListener) {
        this.imageOnClickListener = imageOnClickListener;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }
}
