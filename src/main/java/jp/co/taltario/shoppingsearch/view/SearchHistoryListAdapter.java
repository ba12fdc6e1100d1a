/*
 * Shows saved search conditions as list rows, one per SearchCondition, with only the non-empty
 * parts of each condition visible. Rows reuse convertView through a ViewHolder kept in the view's
 * tag. In edit mode the arrow icon transitions to its remove state and becomes clickable. A click
 * collapses the row with an animation, then, after the animation's duration, removes the entry
 * from the in-memory list and from stored history at the same index and notifies the optional
 * callback. A processing flag blocks further removals until the pending one has finished.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SearchHistoryHelper;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

/**
 * 検索履歴一覧表示用のアダプタ
 */
public class SearchHistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /** 一覧データ */
    private List<SearchCondition> list;

    /** 編集モードフラグ */
    private boolean editMode;

    /** イベント処理中フラグ */
    private boolean processingFlag;

    /** 項目削除完了時の処理 */
    private OnItemRemovedCallback onItemRemovedCallback;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param list 一覧データ
     */
    public SearchHistoryListAdapter(Context context, List<SearchCondition> list) {
        // The list is kept by reference, so addList and removals also change the caller's list.
        inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.editMode = false;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // View lookups run once per inflated row; recycled rows skip this block.
        if (convertView == null) {
            // Passing the parent with false gives the row proper layout parameters without
            // attaching it.
            convertView = inflater.inflate(R.layout.list_row_search_history, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.breadcrumbTextView = (TextView)convertView.findViewById(R.id.search_history_row_breadcrumb);
            holder.keywordTextView = (TextView)convertView.findViewById(R.id.search_history_row_keyword_text);
            holder.keywordArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_keyword_area);
            holder.categoryTextView = (TextView)convertView.findViewById(R.id.search_history_row_category_text);
            holder.categoryArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_category_area);
            holder.sizeTextView = (TextView)convertView.findViewById(R.id.search_history_row_size_text);
            holder.sizeArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_size_area);
            holder.colorTextView = (TextView)convertView.findViewById(R.id.search_history_row_color_text);
            holder.colorArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_color_area);
            holder.brandTextView = (TextView)convertView.findViewById(R.id.search_history_row_brand_text);
            holder.brandArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_brand_area);
            holder.priceTextView = (TextView)convertView.findViewById(R.id.search_history_row_price_text);
            holder.priceArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_price_area);
            holder.discountTextView = (TextView)convertView.findViewById(R.id.search_history_row_discount_text);
            holder.discountArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_discount_area);
            holder.sortTextView = (TextView)convertView.findViewById(R.id.search_history_row_sort_text);
            holder.sortArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_sort_area);
            holder.otherTextView = (TextView)convertView.findViewById(R.id.search_history_row_other_text);
            holder.otherArea = (LinearLayout)convertView.findViewById(R.id.search_history_row_other_area);
            holder.removeIcon = (ImageView)convertView.findViewById(R.id.list_icon);
            holder.arrowIcon = (ImageView)convertView.findViewById(R.id.list_arrow);
            convertView.setTag(holder);
        }

        // Valid for every row because each row passes through the block above exactly once.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        SearchCondition condition = (SearchCondition)getItem(position);

        // パンくず
        String breadcrumbPath = condition.getBreadcrumbPath();
        // The breadcrumb uses INVISIBLE, so it keeps its space in the row, while the other
        // sections collapse with GONE.
        if (breadcrumbPath != null && breadcrumbPath.length() > 0) {
            holder.breadcrumbTextView.setText(breadcrumbPath);
            holder.breadcrumbTextView.setVisibility(View.VISIBLE);
        } else {
            holder.breadcrumbTextView.setVisibility(View.INVISIBLE);
        }

        // キーワード
        String keyword = condition.getKeyword();
        // Each section follows the same rule: null or empty hides the area, otherwise the text is
        // set and the area shown. Both branches must set visibility because recycled rows keep the
        // previous row's state.
        if (keyword != null && keyword.length() > 0) {
            holder.keywordTextView.setText(keyword);
            holder.keywordArea.setVisibility(View.VISIBLE);
        } else {
            holder.keywordArea.setVisibility(View.GONE);
        }

        // カテゴリ
        String categoryName = condition.getCategoryDisplayTitle();
        if (categoryName != null && categoryName.length() > 0) {
            holder.categoryTextView.setText(categoryName);
            holder.categoryArea.setVisibility(View.VISIBLE);
        } else {
            holder.categoryArea.setVisibility(View.GONE);
        }

        // サイズ
        String sizeName = SearchCondition.joinFacetName(condition.getSizeGrFacetList());
        // Size, colour and brand are each facet lists joined into one string by
        // SearchCondition.joinFacetName.
        if (sizeName != null && sizeName.length() > 0) {
            holder.sizeTextView.setText(sizeName);
            holder.sizeArea.setVisibility(View.VISIBLE);
        } else {
            holder.sizeArea.setVisibility(View.GONE);
        }

        // カラー
        String colorName = SearchCondition.joinFacetName(condition.getColorFacetList());
        if (colorName != null && colorName.length() > 0) {
            holder.colorTextView.setText(colorName);
            holder.colorArea.setVisibility(View.VISIBLE);
        } else {
            holder.colorArea.setVisibility(View.GONE);
        }

        // ブランド
        String brandName = SearchCondition.joinFacetName(condition.getBrandFacetList());
        if (brandName != null && brandName.length() > 0) {
            holder.brandTextView.setText(brandName);
            holder.brandArea.setVisibility(View.VISIBLE);
        } else {
            holder.brandArea.setVisibility(View.GONE);
        }

        // 価格
        String priceMinMax = condition.joinPriceMinMax();
        if (priceMinMax != null && priceMinMax.length() > 0) {
            // The title is set here, overriding the layout, and is looked up on every bind because
            // the holder has no field for it.
            TextView priceTitle = (TextView) convertView.findViewById(R.id.search_history_row_price_title);
            priceTitle.setText("\u4fa1\u683c\u0028\u7a0e\u629c\u0029");
            holder.priceTextView.setText(priceMinMax);
            holder.priceArea.setVisibility(View.VISIBLE);
        } else {
            holder.priceArea.setVisibility(View.GONE);
        }

        // 値引き率
        String discountMinMax = condition.joinDiscountRateMinMax();
        if (discountMinMax != null && discountMinMax.length() > 0) {
            holder.discountTextView.setText(discountMinMax);
            holder.discountArea.setVisibility(View.VISIBLE);
        } else {
            holder.discountArea.setVisibility(View.GONE);
        }

        // ソート
        String sortName = condition.getSortName();
        if (sortName != null && sortName.length() > 0) {
            holder.sortTextView.setText(sortName);
            holder.sortArea.setVisibility(View.VISIBLE);
        } else {
            holder.sortArea.setVisibility(View.GONE);
        }

        // その他
        List<Facet> facetList = condition.getTagFacetList();
        // Groups tag facets by id prefix and drops facets whose prefix is empty. For example,
        // prefixes A, B, A give two groups: A with two facets and B with one.
        Map<String, List<Facet>> tagFacetMap = new HashMap<>();
        for (Facet facet : facetList) {
            String idPrefix = facet.getIdPrefix();
            if (idPrefix.length() <= 0) {
                continue;
            }

            List<Facet> facets = tagFacetMap.get(idPrefix);
            if (facets == null) {
                facets = new ArrayList<>();
            }

            facets.add(facet);

            // Putting the list back matters only when it was just created; for an existing group
            // it stores the same object again.
            tagFacetMap.put(idPrefix, facets);
        }

        List<String> facetNameList = new ArrayList<>();
        // HashMap iteration order is unspecified, so the groups may appear in a different order
        // than the facets did.
        for (List<Facet> facets : tagFacetMap.values()) {
            facetNameList.add(SearchCondition.joinFacetName(facets));
        }

        // Groups are separated by a spaced vertical bar, so group texts X and Y give X | Y.
        StringBuilder joinedList = new StringBuilder();
        for (int i = 0; i < facetNameList.size(); i++) {
            if (i > 0) {
                joinedList.append(" | ");
            }
            joinedList.append(facetNameList.get(i));
        }
        String otherName = joinedList.toString();
        // Empty when there are no tag facets or all of them have empty prefixes.
        if (otherName != null && otherName.length() > 0) {
            holder.otherTextView.setText(otherName);
            holder.otherArea.setVisibility(View.VISIBLE);
        } else {
            holder.otherArea.setVisibility(View.GONE);
        }

        // 削除アイコンに編集モードに合わせたイベント、
        // アニメーションをセット
        changeArrowIconOnEditMode(holder.arrowIcon, 0);
        // Rewritten on every bind because recycled icons move between positions; the click handler
        // reads it at click time.
        holder.arrowIcon.setTag(position);

        return convertView;
    }

    /**
     * 一覧データへ追加
     * @param list 追加するデータ
     */
    public void addList(List<SearchCondition> list) {
        // Appends to the shared list and refreshes all rows.
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 一覧データ取得
     */
    public List<SearchCondition> getList() {
        // Returns the live list, not a copy.
        return list;
    }

    /**
     * 編集モードか否か
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 編集モード設定
     */
    public void setEditMode(boolean editMode) {
        // Only stores the flag; a visible icon changes when changeArrowIconOnEditMode is called
        // for it or when its row is rebound.
        this.editMode = editMode;
    }

    /**
     * コールバック設定
     *
     * @param callback コールバック
     */
    public void setOnItemRemovedCallback(OnItemRemovedCallback callback) {
        onItemRemovedCallback = callback;
    }

    public interface OnItemRemovedCallback {
        /**
         * 項目削除完了時の処理
         */
        void onItemRemoved();
    }

    /**
     * 削除アイコンに編集モードに合わせたイベント、アニメーションをセット
     * @param icon アイコン View
     * @param duration アニメーション duration
     */
    public void changeArrowIconOnEditMode(ImageView icon, int duration) {
        // The icon's drawable must be a TransitionDrawable, or the cast throws a
        // ClassCastException.
        if (isEditMode()) {
            ((TransitionDrawable)icon.getDrawable()).startTransition(duration);
            icon.setClickable(true);
            // This listener is not removed when edit mode ends; only the clickable flag is cleared
            // below.
            setOnClickRemoveIcon(icon);
        } else {
            // With duration 0 the transition resets at once; otherwise it animates back over that
            // many milliseconds.
            if (duration == 0) {
                ((TransitionDrawable)icon.getDrawable()).resetTransition();
            } else {
                ((TransitionDrawable)icon.getDrawable()).reverseTransition(duration);
            }
            icon.setClickable(false);
        }
    }

    /**
     * 削除アイコンにイベントをセット
     * @param removeIcon 削除アイコンのView
     */
    private void setOnClickRemoveIcon(final ImageView removeIcon) {
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // イベント処理中の場合、処理しない
                if (processingFlag) {
                    return;
                }
                // Set before the removal is scheduled and cleared only in the delayed runnable, so
                // taps during the animation are ignored.
                processingFlag = true;

                // The position this icon was last bound with.
                final int position = ((Integer)v.getTag()).intValue();

                // リスト位置が正しい場合のみ処理する
                if (position < list.size()) {
                    SearchCondition condition = (SearchCondition)getItem(position);

                    // 行を削除する時のアニメーション
                    Animation anim = new ScaleAnimation(1.0f, 1.0f ,1.0f ,0.0f);
                    // The scale keeps full width and shrinks height from full to zero. The same
                    // 200 ms is also the delay before the entry is removed.
                    anim.setDuration(200);

                    // アニメーションを行に設定
                    View rowView = (View)v.getParent();
                    // The icon must be a direct child of the row view carrying the list_row id;
                    // any other layout throws.
                    if (rowView.getId() == R.id.list_row) {
                        rowView.startAnimation(anim);
                    } else {
                        throw new RuntimeException("SearchHistoryListAdapter - onClick: 行のViewではありません。");
                    }

                    // アニメーション完了後に行を削除
                    removeIcon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // リストから削除
                            list.remove(position);
                            // Removing by index both here and in storage assumes the two hold the
                            // same entries in the same order.
                            notifyDataSetChanged();

                            // 端末内の検索履歴を削除
                            SearchHistoryHelper.remove(ShoppingSearchApplication.getContext(), position);

                            // Cleared before the callback runs, so the callback may trigger
                            // further removals.
                            processingFlag = false;

                            if (onItemRemovedCallback != null) {
                                onItemRemovedCallback.onItemRemoved();
                            }
                        }
                    }, anim.getDuration());

                }
            }
        });
    }

    /**
     * Caches the row's views, one text view and one container per condition section, so binding
     * does not search the view tree again.
     */
    private static class ViewHolder {
        /** パンくず */
        TextView breadcrumbTextView;

        /** キーワード */
        TextView keywordTextView;
        LinearLayout keywordArea;

        /** カテゴリ */
        TextView categoryTextView;
        LinearLayout categoryArea;

        /** サイズ */
        TextView sizeTextView;
        LinearLayout sizeArea;

        /** カラー */
        TextView colorTextView;
        LinearLayout colorArea;

        /** ブランド */
        TextView brandTextView;
        LinearLayout brandArea;

        /** 価格 */
        TextView priceTextView;
        LinearLayout priceArea;

        /** 値引き率 */
        TextView discountTextView;
        LinearLayout discountArea;

        /** 並び順 */
        TextView sortTextView;
        LinearLayout sortArea;

        /** その他 */
        TextView otherTextView;
        LinearLayout otherArea;

        /** 削除アイコン */
        ImageView removeIcon;

        /**
         * The icon that changes with edit mode, carries the position tag and receives the remove
         * click.
         */
        ImageView arrowIcon;
    }
}
