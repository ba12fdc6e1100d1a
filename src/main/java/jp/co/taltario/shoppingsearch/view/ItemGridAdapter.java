/*
 * Feeds a GridView of search-result items, turning each Item into a recycled cell laid out in
 * NORMAL or DETAIL mode. Two sentinel item codes let the same list also carry blank padding cells
 * and a trailing full-width category footer view. addCategoryListItem and
 * removeBlankAndCategoryListItem keep those sentinels at the end of the list, and getView checks
 * the item code first to choose footer, blank or real rendering. Favourite state is a list of
 * store item codes shared by getView and refreshFavoriteIcon, and the FavoriteHelper callbacks
 * registered in the constructor add or remove codes as the helper reports changes. Login status
 * and the colour-separated search flag decide which parts of each cell are shown.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.domain.GeneratePricePerUnitText;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.GeneratePricePerUnitTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ListImageHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;

/**
 * グリッドアダプター
 */
public class ItemGridAdapter extends BaseAdapter {

    /** 商品アイテムを生成する場合のグリッド ブランク商品コード */
    public static final String BLANK_ITEM_CODE = "BlankItem";

    /** カテゴリリストを作成する場合のグリッド カテゴリリストフッターコード */
    public static final String CATEGORY_LIST_FOOTER_CODE = "CategoryListFooter";

    /** レビュー件数がクリックされた時処理 */
    private OnReviewCountClickListener onReviewCountClickListener;

    /** 商品リスト */
    private List<Item> itemList;

    /** アイテムビューのレイアウトインフレーター */
    private LayoutInflater inflater;

    /** 商品リスト表示モード */
    private ViewMode viewMode;

    /** ログインしているかどうか */
    private boolean isLogin;

    /** スクロールしているかどうか */
    private boolean isScrolling;

    /** 商品リストの下に表示するカテゴリ表示部分のView */
    private View categoryListView;

    /*---------------- 色分け検索フラグ ----------------*/
    /** 色分け検索モードかどうか */
    private boolean colorSeparatedSearchFlag;

    /*----------------- お気に入りフラグ --------------*/
    /** お気に入り登録済み商品コードリスト */
    private List<String> favoriteItemCodeList;

    /**
     * One helper instance sets the favourite icon images for every cell, and its callbacks keep
     * favoriteItemCodeList in step with additions and removals.
     */
    private FavoriteHelper favoriteHelper;

    /** グリッドの表示モードを表す列挙型 */
    public enum ViewMode {
        /**
         * NORMAL gives a column-width image with a fixed-height info area. DETAIL gives a smaller
         * image sized from dimension resources and adds the review and tag views.
         */
        NORMAL, DETAIL
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param itemList 商品リスト
     * @param viewMode 商品リストの表示モード
     * @param isLogin ログインしているかどうか
     * @param orcl OnReviewCountClickListener：クチコミ件数クリック時イベント
     * @param colorSeparatedSearchFlag 色分け検索モードかどうか
     */
    public ItemGridAdapter(Context context, List<Item> itemList, ViewMode viewMode, boolean isLogin,
            OnReviewCountClickListener orcl, boolean colorSeparatedSearchFlag) {
        super();
        this.itemList = itemList;
        // Obtained once from the context and reused for every cell inflated in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewMode = viewMode;
        this.isLogin = isLogin;
        this.onReviewCountClickListener = orcl;
        this.colorSeparatedSearchFlag = colorSeparatedSearchFlag;

        // Starts empty so that the containsCode checks in getView have a list to read before
        // setFavoriteItemCodeList is called.
        favoriteItemCodeList = new ArrayList<>();
        favoriteHelper = new FavoriteHelper();
        // The result flag is not checked, so the code is recorded whatever the outcome; the
        // contains test keeps it from being listed twice.
        favoriteHelper.setOnFavoriteAddedCallback(new FavoriteHelper.OnFavoriteAddedCallback() {
            @Override
            public void onFavoriteAdded(boolean result, String msg, View v, String code) {
                if (!favoriteItemCodeList.contains(code)) {
                    favoriteItemCodeList.add(code);
                }
            }
        });
        // The result flag is not checked here either, so the code is dropped from the shared list
        // whenever the helper reports a removal.
        favoriteHelper.setOnFavoriteRemovedCallback(new FavoriteHelper.OnFavoriteRemovedCallback() {
            @Override
            public void onFavoriteRemoved(boolean result, String msg, View v, String code) {
                if (favoriteItemCodeList.contains(code)) {
                    favoriteItemCodeList.remove(code);
                }
            }
        });
    }

    /**
     * Returns the live list, including any blank and footer sentinel entries at its end.
     */
    public List<Item> getList() {
        return itemList;
    }

    /**
     * 表示するItemListを追加する
     * 
     * @param list ItemList
     */
    public void addList(List<Item> list) {
        // Appends to the current list, which must be mutable. Any blank or footer sentinels
        // already at the end stay in front of the new items unless they are removed first.
        itemList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 表示するItemListをclearする
     */
    public void clearList() {
        // Replaces the list instead of clearing it, so a list obtained earlier from getList keeps
        // its contents. No notifyDataSetChanged is issued here, so the grid picks up the change on
        // the next notification.
        itemList = new ArrayList<>();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public List<String> getFavoriteItemCodeList() {
        return favoriteItemCodeList;
    }

    /**
     * Replaces the list that getView and refreshFavoriteIcon check, and the FavoriteHelper
     * callbacks modify the new list from then on.
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList) {
        this.favoriteItemCodeList = favoriteItemCodeList;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLoginStatus(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    /**
     * The value is only stored; within this class it is read back solely through isScrolling.
     */
    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    /*----------------- カテゴリリスト ---------------*/
    /**
     * 商品リストの下に表示するカテゴリ表示部分のViewを取得します。
     * 
     * @return 商品リストの下に表示するカテゴリ表示部分のView
     */
    public View getCategoryListView() {
        return categoryListView;
    }

    /**
     * 商品リストの下に表示するカテゴリ表示部分のViewをセットします。
     * 
     * @param categoryListView カテゴリ表示部分のView
     */
    public void setCategoryListView(View categoryListView) {
        // getView returns this exact view for the footer position. While it is null, the footer
        // cell returns convertView instead.
        this.categoryListView = categoryListView;
    }

    /**
     * カテゴリリスト表示用のアイテムと、直前の行のブランクアイテムを追加します。
     * 
     * @param colCount 表示カラム数
     */
    public void addCategoryListItem(int colCount) {
        // 表示数がゼロの場合は処理しない
        if (itemList.size() == 0) {
            // An empty list gets neither padding nor a footer.
            return;
        }
        // 既存のBlankItemとCategoryListItemを削除する。
        removeBlankAndCategoryListItem();
        // 最終行の空きの数だけBlankItemを追加
        int itemCount = getCount();
        // Pads the last row so the category footer starts on a fresh row; getCount here already
        // excludes old padding because it was removed above. With 7 items and 3 columns this adds
        // 2 blanks, 8 items add 1 and 9 items add none.
        // colCount must be non-zero or this throws ArithmeticException.
        int blankCount = (colCount - itemCount % colCount) % colCount;
        for (int i = 0; i < blankCount; i++) {
            // Blank entries carry only the sentinel code, and getView clears every field for them.
            Item blankItem = new Item();
            blankItem.setItemCode(BLANK_ITEM_CODE);
            itemList.add(blankItem);
        }
        // カテゴリリスト用のアイテムを追加
        Item categoryListItem = new Item();
        categoryListItem.setItemCode(CATEGORY_LIST_FOOTER_CODE);
        // The footer is always the last entry, which is the position existsCategoryListItem
        // checks.
        itemList.add(categoryListItem);
    }

    /**
     * リスト末尾のBlankItemとCategoryListItemを削除します。
     */
    public void removeBlankAndCategoryListItem() {
        List<Integer> deleteIndexList = new ArrayList<>();
        // 末尾から連続するブランク、カテゴリ項目の位置を記録
        for (int i = 0; i < itemList.size(); i++) {
            // Trailing entries are checked until the first normal item, so all padding before the
            // footer is removed. Indices are collected from the end backwards, so removing
            // them in that order keeps the earlier index valid.
            int nowIndex = itemList.size() - 1 - i;
            if (nowIndex >= 0) {
                Item item = itemList.get(nowIndex);
                if (isBlankItem(item) || isCategoryListItem(item)) {
                    deleteIndexList.add(nowIndex);
                }
                else {
                    break;
                }
            }
        }
        for (Integer index : deleteIndexList) {
            // intValue() selects remove(int), which removes by position. Passing the Integer
            // object would call remove(Object) and search for an equal element instead.
            itemList.remove(index.intValue());
        }
    }

    /**
     * カテゴリリストが存在するかチェックします。
     * 
     * @return true: 存在する/false: 存在しない
     */
    public boolean existsCategoryListItem() {
        // 表示数がゼロの場合はfalseを返す
        if (itemList.size() == 0) {
            return false;
        }
        // Only the last entry is examined, matching where addCategoryListItem places the footer.
        return isCategoryListItem(itemList.get(itemList.size() - 1));
    }

    /**
     * カテゴリリストのアイテムかチェックします。
     * 
     * @param item 対象の商品情報オブジェクト
     * @return true: カテゴリリスト/false: カテゴリリスト以外
     */
    public boolean isCategoryListItem(Item item) {
        if (item != null) {
            // Calling equals on the constant means an item whose code is null is simply not a
            // footer.
            return CATEGORY_LIST_FOOTER_CODE.equals(item.getItemCode());
        }
        return false;
    }

    /**
     * ブランク商品か判定します。
     * 
     * @param item 対象の商品情報オブジェクト
     * @return true: ブランク商品/false: ブランク商品ではない
     */
    public boolean isBlankItem(Item item) {
        if (item != null) {
            return BLANK_ITEM_CODE.equals(item.getItemCode());
        }
        return false;
    }

    /*---------------- グリッド画像 ---------------*/
    /**
     * グリッド表示用データをすべて削除し、フィールドに空の文字列をセットします。
     * 
     * @param holder 商品情報ViewHolder
     */
    private void setEmptyToAll(final ViewHolder holder) {
        // Only the image, texts and visibilities listed here are reset; the review views exist
        // only in DETAIL holders, hence the mode check before touching them.
        holder.image.setImageDrawable(null);
        holder.itemName.setText("");
        holder.price.setText("");
        holder.discountRate.setVisibility(View.GONE);
        if (viewMode == ViewMode.DETAIL) {
            holder.kuchikomiEvaluationImage.setVisibility(View.INVISIBLE);
            holder.kuchikomiEvaluation.setVisibility(View.INVISIBLE);
            holder.kuchikomiCnt.setVisibility(View.INVISIBLE);
        }
        holder.favoriteIcon.setVisibility(View.GONE);

        holder.size.setText("");
        holder.colorImages.removeAllViews();
        holder.colorCount.setText("");

        holder.sizeLabel.setVisibility(View.GONE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // The cast assumes the adapter is attached to a GridView, whose getNumColumns and
        // getFirstVisiblePosition are read below.
        final GridView gridView = (GridView) parent;

        // 実際の商品数よりposition値が大きい場合はそのまま返す。
        if (position >= itemList.size()) {
            // Positions past the end of the list return convertView unchanged, which may be null.
            return view;
        }

        final Item item = itemList.get(position);

        if (CATEGORY_LIST_FOOTER_CODE.equals(item.getItemCode())) {
            if (categoryListView != null) {
                // The footer gets the full display width instead of one column's width, so the
                // category view spans the whole row.
                int screenWidth = ImageUtil.getDisplayWidth(categoryListView.getContext());
                ViewGroup.LayoutParams layoutParams = categoryListView.getLayoutParams();
                if (layoutParams == null) {
                    // layoutParamsが未設定の場合はここで値をセットしておく。
                    ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(screenWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.width = screenWidth;
                    categoryListView.setLayoutParams(lp);
                }
                else {
                    // スクリーン幅を指定
                    categoryListView.getLayoutParams().width = screenWidth;
                }

                // The same footer instance is returned every time, so it is never inflated or
                // bound through the ViewHolder path.
                view = categoryListView;
            }
            return view;
        }

        ViewHolder holder;
        // convertViewがnull、またはカテゴリ表示部分のViewの場合はViewを生成する
        if (convertView == null || convertView.findViewById(R.id.category_list) != null) {
            // viewMode is fixed at construction, so every recycled cell from this adapter already
            // has the matching layout.
            if (viewMode == ViewMode.DETAIL) {
                view = inflater.inflate(R.layout.grid_item_thumbnail_detail_ptn_03b, parent, false);
            }
            else {
                view = inflater.inflate(R.layout.grid_item_thumbnail_ptn_03b, parent, false);
            }
            // Child lookups run once per inflated view and are cached in the view's tag, so later
            // rebinds skip findViewById.
            holder = new ViewHolder();
            holder.image = (FadeInImageView) view.findViewById(R.id.item_image);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.itemName = (TextView) view.findViewById(R.id.item_name);
            holder.price = (TextView) view.findViewById(R.id.item_price);
            holder.pricePerUnit = (TextView) view.findViewById(R.id.item_price_per_unit);
            holder.tagNewImage = (ImageView) view.findViewById(R.id.item_tag_new);
            holder.tagReserveImage = (ImageView) view.findViewById(R.id.item_tag_reserve);
            holder.size = (TextView) view.findViewById(R.id.item_size);
            holder.sizeLabel = (TextView) view.findViewById(R.id.item_size_label);
            holder.colorImages = (ViewGroup) view.findViewById(R.id.item_color_images);
            holder.colorCount = (TextView) view.findViewById(R.id.item_color_count);
            holder.discountRate = (TextView) view.findViewById(R.id.discount_rate);
            // These DETAIL-only fields stay null in NORMAL holders, which is why every later use
            // of them is guarded by a mode check.
            if (viewMode == ViewMode.DETAIL) {
                holder.discountRate = (TextView) view.findViewById(R.id.discount_rate);
                holder.kuchikomiEvaluationImage = (ImageView) view.findViewById(R.id.evaluation);
                holder.kuchikomiEvaluation = (TextView) view.findViewById(R.id.review_evaluation);
                holder.kuchikomiCnt = (TextView) view.findViewById(R.id.review_count);
            }
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);

            if (viewMode == ViewMode.DETAIL) {
                // Example: a 120px detail item height minus a 20px tag row gives a 100px tall
                // image, whose width is that height divided by the item image height scale.
                int imageHeightSmall = view.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.item_list_height_detail)
                        - view.getContext().getResources().getDimensionPixelSize(R.dimen.item_tag_row_height);
                int imageWidthSmall = (int) (imageHeightSmall / ImageUtil.getItemImageHeightScale());

                holder.image.getLayoutParams().width = imageWidthSmall;
                holder.image.getLayoutParams().height = imageHeightSmall;
            }
            else {
                // 画面幅からカラム数分の余白を引き、カラム数で割って画像幅を求める
                int itemMarginHorizontal = parent.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.item_margin_horizontal);
                // Example: with 3 columns and a 10px margin the spacing is 29px, so on a 1080px
                // display each image is (1080 - 29) / 3 = 350px wide after integer division, and
                // its height is 350 times the image height scale.
                int horizontalSpacing = gridView.getNumColumns() * itemMarginHorizontal - 1;
                int imageWidth = (ImageUtil.getDisplayWidth(parent.getContext()) - horizontalSpacing)
                        / gridView.getNumColumns();
                holder.image.getLayoutParams().width = imageWidth;
                holder.image.getLayoutParams().height = (int) (imageWidth * ImageUtil.getItemImageHeightScale());
            }
            // 商品情報部分の高さ ※詳細表示の場合は画像と高さが同じ
            int infoHeight = 0;
            if (viewMode == ViewMode.NORMAL) {
                infoHeight = view.getContext().getResources().getDimensionPixelSize(R.dimen.item_info_height);
            }
            else {
                infoHeight = holder.image.getLayoutParams().height;
            }
            // The item-name block is resized by changing its parent's existing LayoutParams in
            // place; the view has just been inflated and not yet laid out, so the new height
            // applies at first layout.
            if (colorSeparatedSearchFlag) {
                // 色分け検索では色チップを表示しない
                holder.colorImages.setVisibility(View.GONE);
                holder.colorCount.setVisibility(View.GONE);
                if (viewMode == ViewMode.NORMAL) {
                    // 商品情報部分の高さ - 色分け画像の項目の高さ
                    int colorImageHeight = view.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.item_color_image_height);
                    // In NORMAL mode the name block absorbs the height of the hidden colour chip
                    // row; for example, a 100px info area with a 30px chip row leaves 70px.
                    View itemNameLayout = (View) holder.itemName.getParent();
                    ViewGroup.LayoutParams colorQty = itemNameLayout.getLayoutParams();
                    colorQty.height = infoHeight - colorImageHeight;
                }
                else {
                    View itemNameLayout = (View) holder.itemName.getParent();
                    ViewGroup.LayoutParams colorQty = itemNameLayout.getLayoutParams();
                    colorQty.height = infoHeight;
                }
            }
            else {
                View itemNameLayout = (View) holder.itemName.getParent();
                ViewGroup.LayoutParams colorQty = itemNameLayout.getLayoutParams();
                colorQty.height = infoHeight;
            }

            // The progress bar stays hidden, and nothing later in getView shows it.
            holder.progress.setVisibility(View.GONE);

            view.setTag(holder);
        }

        // 先頭行が画面外にある場合、position 0 は更新しない
        if (0 == position && gridView.getFirstVisiblePosition() > gridView.getNumColumns())
            return view;

        // The holder is read back from the tag, so freshly inflated and recycled views go through
        // the same binding path.
        holder = (ViewHolder) view.getTag();

        // holderがnullでないことを確認
        if (holder == null || holder.itemName == null) {
            // Without a populated holder, the view is returned without any item data bound to it.
            Log.d("NSSApp", "ItemGridAdapter - getView: holder.itemName is null.");
            return view;
        }

        // ================================================
        // ブランク商品を生成
        // ================================================
        if (BLANK_ITEM_CODE.equals(item.getItemCode())) {
            // 全ての項目をクリア
            setEmptyToAll(holder);
            // Blank cells return before image loading and listener setup, leaving only the cleared
            // fields.
            return view;
        }

        // ================================================
        // 商品項目をViewHolderにセット
        // ================================================

        // 商品名
        holder.itemName.setText(item.getItemName());

        // Price(価格)をホルダーにセット
        holder.price.setText(ItemUtil.createPriceTextForThumbnail(item, false, true));
        // 価格の色と割引率表示を初期化
        holder.price.setTextColor(ContextCompat.getColor(view.getContext(), R.color.list_item_price_black));
        // These are reset before the discount check because a recycled cell may still show the
        // previous item's discount colour and rate.
        holder.discountRate.setVisibility(View.GONE);

        // 割引率表示
        ArrayList<String> tagList = new ArrayList<>(item.getDispTagMap().keySet());

        // 割引率表示
        if (new IsDiscountItemImpl(item.getDiscountRateHigh(), item.getSalesDivList(), tagList).execute()) {
            // 割引商品は価格を割引色で表示し、割引率を表示する
            holder.price.setTextColor(ContextCompat.getColor(view.getContext(), R.color.list_item_price_discount));
            // The tag keys from getDispTagMap feed both the discount test above and this discount
            // text, together with the low and high discount rates.
            final String textDiscountRate = new GenerateDiscountRateTextImpl(item.getItemCode(),
                    item.getDiscountRateLow(), item.getDiscountRateHigh(), item.getSalesDivList(), tagList,null).execute();
            holder.discountRate.setText(textDiscountRate);
            holder.discountRate.setVisibility(View.VISIBLE);
        }

        // A unit count of 0 or 1 hides the per-unit price. Larger counts show text built from the
        // low selling price, with and without tax, and the unit count.
        if (item.getUnitCount() <= 1) {
            // 商品が単品想定
            holder.pricePerUnit.setVisibility(View.GONE);
        }
        else {
            // 単位あたりの金額を表示
            GeneratePricePerUnitText generatePricePerUnitText = new GeneratePricePerUnitTextImpl(item.getSellingPriceLow(), item.getSellingPriceLowIncludingTax(), item.getUnitCount());
            holder.pricePerUnit.setText(generatePricePerUnitText.execute());
            holder.pricePerUnit.setVisibility(View.VISIBLE);
        }

        // Image(商品画像)を設定する
        try {
            // Image loading errors are caught and printed, so one bad image does not stop the rest
            // of the cell from binding.
            ListImageHelper.loadImage(item.getItemImageUrl(), holder.image, getClass().getSimpleName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // グリッド表示モードが詳細（DETAIL）の場合のみ、クチコミ関連の処理を行う
        if (viewMode == ViewMode.DETAIL) {

            /*-------------- クチコミ ---------------*/

            int imageResId = ItemUtil.getKuchikomiImageResource(item);
            // A resource id of 0 hides all review views with GONE. Otherwise the rating is parsed,
            // and a rating of zero or below hides them with INVISIBLE, which keeps their space in
            // the layout.
            if (imageResId != 0) {

                try {
                    // クチコミが0の場合は表示しないようにする
                    Double evalDouble = Double.parseDouble(item.getEvaluation());
                    boolean displayKuchikomi = evalDouble > 0;

                    if (displayKuchikomi) {
                        //クチコミ評価
                        holder.kuchikomiEvaluationImage.setVisibility(View.VISIBLE);
                        holder.kuchikomiEvaluationImage.setImageResource(imageResId);
                        holder.kuchikomiEvaluation.setVisibility(View.VISIBLE);
                        holder.kuchikomiEvaluation.setText(ItemUtil.getKuchikomiEvaluationString(item));

                        // クチコミ件数
                        String reviewStr = ItemUtil.getKuchikomiCntString(view.getContext(), item);
                        holder.kuchikomiCnt.setVisibility(View.VISIBLE);
                        // The whole count text is underlined to show it can be tapped. The flags
                        // come from getSpanFlags on a span not yet attached, which returns 0.
                        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(reviewStr);
                        UnderlineSpan spanUnderline = new UnderlineSpan();                      
                        //開始位置と終了位置をセット
                        spannableText.setSpan(spanUnderline, 0, reviewStr.length(), spannableText.getSpanFlags(spanUnderline));
                        holder.kuchikomiCnt.setText(spannableText, TextView.BufferType.SPANNABLE);
                    }
                    else {
                        // 非表示
                        holder.kuchikomiEvaluationImage.setVisibility(View.INVISIBLE);
                        holder.kuchikomiEvaluation.setVisibility(View.INVISIBLE);
                        holder.kuchikomiCnt.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception e) {
                    // 非表示
                    holder.kuchikomiEvaluationImage.setVisibility(View.INVISIBLE);
                    holder.kuchikomiEvaluation.setVisibility(View.INVISIBLE);
                    holder.kuchikomiCnt.setVisibility(View.INVISIBLE);
                }

                // レビュー件数クリック
                holder.kuchikomiCnt.setTag(item);
                holder.kuchikomiCnt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Item item = (Item) v.getTag();
                        // A null listener makes the tap do nothing.
                        if (onReviewCountClickListener != null) {
                            onReviewCountClickListener.onReviewCountClick(item);
                        }
                    }
                });

            }
            else {
                // クチコミ評価が得られない場合は非表示
                holder.kuchikomiEvaluationImage.setVisibility(View.GONE);
                holder.kuchikomiEvaluation.setVisibility(View.GONE);
                holder.kuchikomiCnt.setVisibility(View.GONE);
            }

            /* -----------------NEWタグ表示------------------ */
            if (item.isNewFlag()) {
                holder.tagNewImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.tagNewImage.setVisibility(View.GONE);
            }

            /* -----------------予約タグ表示------------------ */
            if (item.isReserveFlag()) {
                holder.tagReserveImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.tagReserveImage.setVisibility(View.GONE);
            }
        }

        /*---------------- お気に入り ---------------*/
        // お気に入りアイコン
        // マークはデフォルトで非表示、ログインしている場合は状態に応じた画像を設定する
        holder.favoriteIcon.setVisibility(View.GONE);
        // The position is stored on the icon's tag, the same value refreshFavoriteIcon sets.
        holder.favoriteIcon.setTag(position);

        // When the user is not logged in, the icon stays GONE.
        if (isLogin) {
            // お気に入り追加/削除状態取得、画像と紐づける
            if (FavoriteHelper.containsCode(item.getStoreItemCode(), favoriteItemCodeList)) {
                item.setFavoriteStatus(true);
            }
            else {
                item.setFavoriteStatus(false);
            }

            if (item.isFavorite()) {
                favoriteHelper.setFavoriteIconOnImage(holder.favoriteIcon, item);
            }
            else {
                favoriteHelper.setFavoriteIconOffImage(holder.favoriteIcon, item);
            }
        }
        // The size label is shown for every real item; setEmptyToAll hides it again for blank
        // cells.
        holder.sizeLabel.setVisibility(View.VISIBLE);
        // A single size is shown alone, and a range joins min and max with a wave dash, so S and L
        // give S〜L. getdSiNmMin must not be null, or equals throws.
        if (item.getdSiNmMin().equals(item.getdSiNmMax())) {
            holder.size.setText(item.getdSiNmMin());
        }
        else {
            holder.size.setText(item.getdSiNmMin() + '〜' + item.getdSiNmMax());
        }

        // カラーチップ
        // ==============================================
        // 表示中の商品が変わった場合のみ色チップを設定する
        if (holder.colorImages.getTag() == null || !holder.colorImages.getTag().equals(item.getItemCode())) {
            holder.colorImages.setTag(item.getItemCode());
            if (!colorSeparatedSearchFlag) {
                int imageWidth = holder.image.getLayoutParams().width;
                if (viewMode == ViewMode.DETAIL) {
                    // In DETAIL mode the chip width budget is the grid's measured width minus the
                    // image width; for example, 1080 - 300 gives 780px.
                    imageWidth = parent.getMeasuredWidth() - imageWidth;
                }
                HomeItemSetter.displayColorChips(holder.colorImages, holder.colorCount, item.getExCoList(),
                        item.getdCoCnt(), imageWidth);
            }
        }

        return view;
    }

    /**
     * Per-cell cache of child views, stored as the cell's tag and filled once at inflate time.
     */
    static class ViewHolder {

        /*----------------- 基本ビュー ---------------*/
        /** 商品画像 */
        FadeInImageView image;

        /** ローディング画像 */
        ProgressBar progress;

        /** 商品名ビュー */
        TextView itemName;

        /** 価格ビュー */
        TextView price;

        /** 税ビュー */
        TextView tax;

        /** 単位あたりの金額ビュー */
        TextView pricePerUnit;

        /*----------------- タグビュー ---------------*/
        /** 新着商品タグ */
        ImageView tagNewImage;

        /** 予約商品タグ */
        ImageView tagReserveImage;

        /*----------------- サイズ・カラーチップ ---------------*/
        /** サイズビュー */
        TextView size;

        /** サイズラベルビュー */
        TextView sizeLabel;

        /** 色画像ビュー */
        ViewGroup colorImages;

        /** 色数ビュー */
        TextView colorCount;

        /** 割引率 */
        TextView discountRate;

        /*----------------- 商品詳細ビュー ---------------*/
        /** クチコミ評価 */
        ImageView kuchikomiEvaluationImage;

        /** クチコミ値 */
        TextView kuchikomiEvaluation;

        /** クチコミ件数 */
        TextView kuchikomiCnt;

        /*--------------- お気に入り ----------------*/
        /** お気に入り追加アイコン */
        ImageView favoriteIcon;

    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public int getCount() {
        // The count includes the blank and footer sentinels, which addCategoryListItem relies on
        // after first removing the old ones.
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Sentinel items are returned too, and an index out of range throws
        // IndexOutOfBoundsException.
        return itemList.get(position);
    }

    /** クチコミ件数リンクをタッチされた際のリスナー */
    public interface OnReviewCountClickListener {
        /**
         * Called from the DETAIL review-count view with the item stored on that view's tag.
         */
        public void onReviewCountClick(Item item);
    }

    /**
     * お気に入りアイコンの表示を更新する。
     * ViewHolderが取得できない場合はgetViewで再描画する。
     * 
     * @param index 商品の位置
     * @param convertView 商品アイテムのView
     * @param parent 親View
     */
    public void refreshFavoriteIcon(final int index, View convertView, ViewGroup parent) {
        // Updates only the favourite icon of an existing cell without a full rebind. If the view
        // has no usable holder, it falls back to a full getView on the given view, and the view
        // getView returns is not used.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null || holder.favoriteIcon == null) {
            getView(index, convertView, parent);
            return;
        }
        // The index is checked only after the holder check, so the fallback path relies on
        // getView's own range check.
        if (index >= itemList.size()) {
            return;
        }
        final Item item = itemList.get(index);

        // Blank cells have their icon hidden by setEmptyToAll and are left untouched here.
        if (BLANK_ITEM_CODE.equals(item.getItemCode())) {
            return;
        }

        holder.favoriteIcon.setVisibility(View.GONE);
        // アイコンのタグに位置をセット
        holder.favoriteIcon.setTag(index);

        // The same rule as in getView applies: the shared code list sets the Item's status, and
        // the status picks the icon image.
        if (isLogin) {
            // お気に入り追加/削除状態取得、画像と紐づける
            if (FavoriteHelper.containsCode(item.getStoreItemCode(), favoriteItemCodeList)) {
                item.setFavoriteStatus(true);
            }
            else {
                item.setFavoriteStatus(false);
            }

            if (item.isFavorite()) {
                favoriteHelper.setFavoriteIconOnImage(holder.favoriteIcon, item);
            }
            else {
                favoriteHelper.setFavoriteIconOffImage(holder.favoriteIcon, item);
            }
        }
    }
}
