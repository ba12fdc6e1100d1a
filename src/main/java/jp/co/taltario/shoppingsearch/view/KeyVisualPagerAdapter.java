/*
 * Feeds a ViewPager with key visual banners and reports three times as many pages as there are
 * visuals, so the visuals repeat in three rounds and the pager can start in the middle one.
 * instantiateItem maps a pager position back to a list index with a modulo and sizes the image
 * through ImageUtil. It then loads the image path with Glide and forwards taps to the registered
 * OnKeyVisualClickListener. getFirstPosition gives a starting position in the second round.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.KeyVisual;
import jp.co.taltario.shoppingsearch.util.ImageUtil;

/**
 * ピックアップ商品・特別陳列用のアダプタークラス
 */
public class KeyVisualPagerAdapter extends PagerAdapter {

    /**
     * リスナーインターフェース
     */
    public interface OnKeyVisualClickListener {
        void onKeyVisualClick(KeyVisual keyVisual);
    }

    /**
     * インフレータ
     */
    private LayoutInflater inflater;

    /**
     * 表示するビジュアルデータ一覧
     */
    private List<KeyVisual> list;

    /**
     * ビジュアルクリック時のリスナー
     */
    private OnKeyVisualClickListener onKeyVisualClickListener;

    public KeyVisualPagerAdapter(Context context, List<KeyVisual> list) {
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.keyvisual_ptn_02b, null);

        // Pager positions run from 0 to three times the list size minus one. For example, with 4
        // visuals, position 9 maps to 9 % 4 = 1.
        int _position = getDataPosition(position);
        final KeyVisual keyVisual = list.get(_position);

        ImageView imageView = (ImageView) layout.findViewById(R.id.keyvisual_image);
        imageView.setImageBitmap(null);
        ImageUtil.fitImageToColumnWidth(imageView.getContext(), imageView, 1, 0, 0, 0.41466665f);

        String visual = keyVisual.getImgFilePath();
        imageView.setVisibility(View.VISIBLE);

        imageView.setTag(visual);

        Glide.with(container.getContext()).load(visual).into(imageView);

        container.addView(layout);

        // The listener field is read when the click happens, so a listener set after the page was
        // built still receives the tap.
        imageView.setOnClickListener(v -> {
            if (onKeyVisualClickListener != null) {
                onKeyVisualClickListener.onKeyVisualClick(keyVisual);
            }
        });

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View)object );
    }

    @Override
    public int getCount() {
        return list.size() * 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    public void setOnKeyVisualClickListener(OnKeyVisualClickListener listener) {
        this.onKeyVisualClickListener = listener;
    }

    public int getDataCount(){
        return list.size();
    }

    public int getDataPosition(int position){
        return position % getDataCount();
    }

    public int getFirstPosition(int dataCount){
        // The result lies in the second round. For example, with 4 visuals, getFirstPosition(1)
        // returns 5, and getDataPosition(5) maps that back to index 1.
        return getDataCount() + dataCount;
    }
}
