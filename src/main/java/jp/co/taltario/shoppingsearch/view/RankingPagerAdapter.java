/*
 * Supplies one ranking page per RankingCategory to a ViewPager. Each page is inflated, attached to
 * the container and returned at once, and is filled in later when that category's ranking JSON
 * arrives. The network callback parses the response with ItemsParser. On success it fills up to
 * COLUMN_COUNT child slots with the top items and their rank labels; when the response is null or
 * cannot be parsed, it shows placeholder images in all COLUMN_COUNT slots. The login flag,
 * favourite code list and favourite callbacks are set from outside and are read only when a
 * response is drawn, so a page uses whichever values are in place at that moment.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.RankingCategory;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.ImageUtil;

/**
 * ランキング用のViewPagerのアダプタ
 */
public class RankingPagerAdapter extends PagerAdapter {

    /** 一画面内の商品項目の列数 */
    public static final int COLUMN_COUNT = 3;

    /** 一覧表示している商品のお気に入りコードリスト */
    private List<String> favoriteItemCodeList = new ArrayList<>();

    /** お気に入り処理用のクラス */
    private FavoriteHelper favoriteHelper;

    private LayoutInflater inflater;

    /**
     * Forwarded to HomeItemSetter for each drawn item; changing it does not redraw pages that are
     * already filled.
     */
    private boolean isLogin;

    /**
     * Indexed directly by pager position, so its size is the page count, and a position past its
     * end would throw in fetchRanking.
     */
    private List<RankingCategory> rankingCategoryList;

    /**
     * May stay null; clicks are then ignored.
     */
    private OnRankingItemClickListener onItemClickListener;

    /**
     * Creates its own FavoriteHelper, which is never reassigned, so the callback setters always
     * find a helper. The context is used only to obtain the inflater.
     */
    public RankingPagerAdapter(Context context, List<RankingCategory> rankingCategoryList) {
        favoriteHelper = new FavoriteHelper();
        this.rankingCategoryList = rankingCategoryList;
        inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent and attached by hand, so the root's layout parameters from the
        // XML are not applied.
        View view = inflater.inflate(R.layout.page_ranking, null);
        container.addView(view);

        // The cast assumes the page root is a LinearLayout whose direct children are the item
        // slots, which are later addressed by index.
        LinearLayout layout = (LinearLayout)view;

        // ランキングを取得して表示
        fetchRanking(container, position, layout);

        // The page view itself is the key object: isViewFromObject compares by identity, and
        // destroyItem removes this same view.
        return view;
    }

    /**
     * ランキングを取得して表示
     */
    private void fetchRanking(final ViewGroup container, final int position, final ViewGroup layout) {
        // The category id selects which ranking is requested and is also handed back to the click
        // listener.
        final String catId = rankingCategoryList.get(position).getId();
        // The id is substituted into the areaid query value; for example, id 123 gives sp123_RI.
        final String url = String.format("https://www.shop.example/api/v1/item/search/json?areaid=sp%s_RI", catId);

        FrontApiGetTask asyncTask = new FrontApiGetTask(url,
                180000, new GetJsonTask.GetJsonTaskCallback() {
            /** {@inheritDoc} */
            @Override
            public void callback(String result) {
                SearchResult searchResult = null;

                // A null result and a body the parser cannot turn into a SearchResult are treated
                // the same way.
                if (result != null) {
                    searchResult = ItemsParser.parse(result);
                }

                if (searchResult == null) {
                    // レスポンスの形式が不正な場合
                    displayEmptyRanking(layout);
                    return;
                }

                // The list may hold fewer than COLUMN_COUNT items; displayItems then fills only
                // that many slots.
                List<Item> itemList = searchResult.getItemList();
                displayItems(container, position, layout, itemList, catId);
            }

            /** {@inheritDoc} */
            @Override
            public void onCancel() {}
        });
        // Runs on the shared thread pool, so pages load in parallel instead of queueing on
        // AsyncTask's default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ランキング内容を表示
     * @param shopPosition 商品の表示先位置制御
     * @param layout container内のview
     * @param itemList ランキング内商品一覧
     * @param catId ランキングのカテゴリ
     */
    private void displayItems(final ViewGroup container, final int shopPosition, final ViewGroup layout, List<Item> itemList, final String catId) {
        // With 5 items, 3 slots are filled; with 2 items, only slots 0 and 1 are filled and the
        // third keeps what the layout shows; with 0 items, nothing is filled.
        int displayRankingCount;  // 一画面内に表示するランキングの数
        if (itemList.size() < COLUMN_COUNT) {
            displayRankingCount = itemList.size();
        } else {
            displayRankingCount = COLUMN_COUNT;
        }
        for (int i = 0; i < displayRankingCount; i ++) {
            final Item item = itemList.get(i);
            final int itemPosition = i;
            // Slot i on the page shows the item ranked i + 1.
            View itemView = layout.getChildAt(i);

            // 商品画像のサイズ調整
            ImageView itemImageView = itemView.findViewById(R.id.list_row_shop_item_image);
            int itemMarginHorizontal = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal);
            int itemListPaddingHorizontal = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_list_padding_horizontal);
            // The image is sized first because its resulting layout width is passed on to
            // HomeItemSetter.
            ImageUtil.fitImageToColumnWidth(itemImageView.getContext(), itemImageView,
                    RankingPagerAdapter.COLUMN_COUNT, itemMarginHorizontal, itemListPaddingHorizontal,
                    1.2F);

            // 商品項目のセットアップ(ホーム画面と共通処理)
            HomeItemSetter.displayItem(itemView, item,
                    shopPosition, isLogin, favoriteHelper, favoriteItemCodeList, getClass().getSimpleName(), itemImageView.getLayoutParams().width);

            // ランキングの順位を表示
            TextView orderTextView = itemView.findViewById(R.id.rank_no);
            // Rank is 1-based, so slot 0 shows 1 followed by the rank suffix.
            int order = i + 1;
            orderTextView.setText(String.valueOf(order) + "位");

            // The item, page, category and slot index are fixed per slot, but the listener field
            // is read at click time, so a listener set later still receives clicks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item, shopPosition, catId, itemPosition);
                    }
                }
            });
        }
    }

    /**
     * 空の商品画像の表示
     * @param layout container内のview
     */
    private void displayEmptyRanking(ViewGroup layout) {
        // Always walks all COLUMN_COUNT slots, whatever the response was, so the layout must
        // provide that many children.
        for (int i = 0; i < COLUMN_COUNT; i ++) {
            View itemView = layout.getChildAt(i);

            // 商品画像のサイズ調整
            ImageView itemImageView = itemView.findViewById(R.id.list_row_shop_item_image);
            int itemMarginHorizontal = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal);
            int itemListPaddingHorizontal = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_list_padding_horizontal);
            ImageUtil.fitImageToColumnWidth(itemImageView.getContext(), itemImageView,
                    RankingPagerAdapter.COLUMN_COUNT, itemMarginHorizontal, itemListPaddingHorizontal,
                    1.2F);
            // Replaces any image with the no-image drawable, and the rank label below is cleared.
            itemImageView.setImageResource(R.drawable.taltario_noimage);

            TextView orderTextView = itemView.findViewById(R.id.rank_no);
            orderTextView.setText("");
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return rankingCategoryList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Stored by reference, so the caller's later edits are seen whenever a page is next drawn.
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList) {
        this.favoriteItemCodeList = favoriteItemCodeList;
    }

    public void setOnFavoriteAddedCallback(FavoriteHelper.OnFavoriteAddedCallback callback) {
        if (favoriteHelper != null) {
            favoriteHelper.setOnFavoriteAddedCallback(callback);
        }
    }

    public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback callback) {
        if (favoriteHelper != null) {
            favoriteHelper.setOnFavoriteRemovedCallback(callback);
        }
    }

    /**
     * Affects only pages whose ranking is drawn after the call.
     */
    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }


    public void setOnItemClickListener(OnRankingItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the page position, the category id and the 0-based slot index of the clicked item.
     */
    public interface OnRankingItemClickListener {
        void onItemClick(Item item, int shopPosition, String catId, int itemPosition);
    }
}
