/*
 * Builds the home screen's recommendation grid from the user's most recent watch-history entry.
 * reload picks the first entry and, when that entry has no category, first fetches it through an
 * item-detail request; it then hands off to fetchRecommend. fetchRecommend chains two background
 * requests: a JSONP recommendation call that yields item codes, then one item search that returns
 * the full items. The item list, the expandable container and the login flag live in fields, so
 * display, setRecommendAnim, the expand button listeners and displayMoreImages can share them
 * after the requests finish. The first six items are filled when the grid is built; the rest are
 * filled only when the container is, or becomes, expanded.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chuross.library.ExpandableLayout;
import com.github.chuross.library.OnExpandListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ItemDetail;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.parser.ItemDetailParser;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.parser.RecommendParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.view.FadeInImageView;
import jp.co.taltario.shoppingsearch.view.HomeItemSetter;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

public class RecommendListMaker {

    /**
     * Item count above which the grid starts collapsed with the more/close controls; at or below
     * it every item shows and those controls are hidden. This value minus one is also the first
     * row index that displayMoreImages fills, so 4 gives row 3, which holds items 6 and 7.
     */
    public static final int INITIAL_DISPLAY_MAX_COUNT = 4;
    /**
     * Columns per row. display builds one horizontal row per this many items, setItem sizes images
     * for this many columns, and displayMoreImages computes item indexes as row * 2 + cell.
     */
    public static final int ITEM_HORIZONTAL_COUNT = 2;

    /**
     * Held weakly so pending network callbacks do not keep the fragment alive; entry points
     * re-read it and stop with a log when it or its context is gone.
     */
    private WeakReference<BaseFragment> fragmentRef;
    /**
     * Reset to an empty list at the start of each fetchRecommend and replaced by the parsed search
     * result; display, displayMoreImages, setRecommendAnim and exists all read whichever list is
     * current.
     */
    private List<Item> itemList;
    /**
     * Captured from the application's global data in display and reused by the expand listener, so
     * cells filled later use the login state from when the grid was built.
     */
    private boolean isLogin;
    private FavoriteHelper favoriteHelper;
    /**
     * Handed to each cell fill as the same list object, so cells filled later see any changes made
     * to it by its owner.
     */
    private List<String> favoriteItemCodeList = new ArrayList<>();
    private OnRecommendClickListener onRecommendClickListener;
    /**
     * Assigned by fetchRecommend from the fragment's view; display, setRecommendAnim and the
     * request callbacks dereference it, so none of them may run before fetchRecommend.
     */
    private ExpandableLayout expandableLayout;
    private OnLoadRecommendCallback onLoadRecommendCallback;

    /**
     * Called on each recommendation cell tap, with the zero-based position, before the item screen
     * opens.
     */
    public interface OnRecommendClickListener {
        void onItemClick(Item item, int orderNum);
    }

    /**
     * The helper created here is the one passed to every cell fill, so favorite callbacks set
     * later through the setters below still reach it.
     */
    public RecommendListMaker(BaseFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.itemList = new ArrayList<>();
        this.favoriteHelper = new FavoriteHelper();
    }

    public int getCount() {
        return itemList.size();
    }

    public void setRecommendClickListener(OnRecommendClickListener onRecommendClickListener) {
        this.onRecommendClickListener = onRecommendClickListener;
    }

    /**
     * Receives whether any recommended items ended up loaded; fetchRecommend reports on each
     * outcome of its two requests, including cancellation.
     */
    public interface OnLoadRecommendCallback {
        void onLoadRecommend(boolean exists);
    }

    public void setOnLoadRecommendCallback(OnLoadRecommendCallback callback) {
        onLoadRecommendCallback = callback;
    }

    /**
     * Forwarded to the shared FavoriteHelper that every cell fill receives.
     */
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
     * With no history, hides the recommendation section, its header, its fixed header and the more
     * button; otherwise only the first entry is used. Returns early, logging, when the fragment or
     * its context is gone.
     */
    public void reload(List<WatchHistoryItem> watchHistoryItemList) {
        final BaseFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "RecommendListMaker - init: Fragment/Context is null.");
            return;
        }
        // Null and empty lists are treated alike, and onLoadRecommendCallback is not called on
        // this path.
        if (watchHistoryItemList == null || watchHistoryItemList.isEmpty()) {
            View recommendLayout = fragment.findViewById(R.id.recommend_layout);
            recommendLayout.setVisibility(View.GONE);

            View moreRecommend = fragment.findViewById(R.id.more_recommend);
            moreRecommend.setVisibility(View.GONE);

            View headerRecommend = fragment.findViewById(R.id.section_header_recommend);
            headerRecommend.setVisibility(View.GONE);

            View headerRecommendFixed = fragment.findViewById(R.id.section_header_recommend_fixed);
            headerRecommendFixed.setVisibility(View.GONE);
        } else {
            final WatchHistoryItem watchHistoryItem = watchHistoryItemList.get(0);
            // The recommendation URL needs a category, so an entry lacking one is first looked up
            // by item code; the parsed category is written back onto the entry, so a later reload
            // of the same entry object can go straight to fetchRecommend.
            if (watchHistoryItem.getCategoryId() == null) {
                //カテゴリIDが無いので商品詳細を取得してから行う
                String url = "https://www.shop.example/api/v1/item/detail/ITEM_CODE/json";
                url = url.replace("ITEM_CODE", watchHistoryItem.getItemCode());
                FrontApiGetTask getTask = new FrontApiGetTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void callback(String result) {
                        // A failed detail request or an unparsable category ends the flow here,
                        // leaving the section as it was and the load callback uncalled.
                        if (result == null) {
                            Log.e("NSSApp", "WatchHistoryGridAdapter - callback: トップレコメンド表示時に商品詳細取得失敗");
                            return;
                        }
                        ItemDetail itemDetail = ItemDetailParser.parseCategoryId(result);
                        if (itemDetail != null) {
                            watchHistoryItem.setCategoryId(itemDetail.getCategoryId());
                            fetchRecommend(fragment, watchHistoryItem);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks
                // rather than waiting on the serial default executor.
                getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                fetchRecommend(fragment, watchHistoryItem);
            }
        }
    }

    /**
     * Clears the current list and hides the container before starting the chain; INVISIBLE keeps
     * its space, it becomes VISIBLE only if the search returns items, and GONE if either request
     * returns null.
     */
    public void fetchRecommend(BaseFragment fragment, WatchHistoryItem watchHistoryItem) {
        itemList = new ArrayList<>();
        expandableLayout = fragment.findViewById(R.id.layout_expandable);
        expandableLayout.setVisibility(View.INVISIBLE);

        // ITEM_CODE, CATEGORY_ID and TIMESTAMP are placeholders replaced below; the timestamp is
        // the current time in milliseconds, so the JSONP callback name differs on each call.
        String url = "https://gapi.shop.example/efs_mreco?callback=callback_mreco_TIMESTAMP&api_id=NR001&title_id=title001&sales_sku_item_cd=ITEM_CODE&category_cd=CATEGORY_ID&num=12";
        url = url.replace("ITEM_CODE", watchHistoryItem.getItemCode());
        url = url.replace("CATEGORY_ID", watchHistoryItem.getCategoryId());
        url = url.replace("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        GetJsonTask getRecommendTask = new GetJsonTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                // Re-reads the weak reference because the fragment passed in may have been
                // destroyed during the request; this local shadows the parameter and is the one
                // the nested callback captures.
                final BaseFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.getContext() == null) {
                    Log.e("NSSApp", "RecommendListMaker - fetchRecommend: Fragment/Context is null.");
                    if (onLoadRecommendCallback != null) {
                        onLoadRecommendCallback.onLoadRecommend(false);
                    }
                    return;
                }

                if (result == null) {
                    Log.w("NSSApp", "RecommendListMaker - callback: レコメンド取得失敗");
                    expandableLayout.setVisibility(View.GONE);
                    if (onLoadRecommendCallback != null) {
                        onLoadRecommendCallback.onLoadRecommend(false);
                    }
                    return;
                }

                //返却されたJSONのCallback部分の削除
                result = HttpUtil.jsonpToJson(result);

                //レコメンドの結果をパースして商品一覧を取得
                List<Item> recommendedItemList = RecommendParser.parse(result);
                // With no recommendations the container stays INVISIBLE; since itemList was
                // emptied at the start of this call, the reported flag is false unless another
                // load has refilled the list meanwhile.
                final int recommendedCount = recommendedItemList.size();
                if (recommendedCount <= 0) {
                    if (onLoadRecommendCallback != null) {
                        onLoadRecommendCallback.onLoadRecommend(itemList.size() > 0);
                    }
                    return;
                }

                //レコメンドの結果で返却された商品コードで商品検索を実行
                String itemUrl = Urls.getBaseUrl() + "/api/v1/item/search/json?limit=" + recommendedCount + "&sicd=";
                StringBuilder request = new StringBuilder(itemUrl);
                for (int i = 0; i < recommendedCount; i++) {
                    if (i != 0) {
                        request.append(",");
                    }
                    Item item = recommendedItemList.get(i);
                    request.append("NNN").append(item.getItemCode());
                }
                FrontApiGetTask getItemListTask = new FrontApiGetTask(request.toString(), 180000, new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void callback(String result) {
                        // Checks the fragment captured by the outer callback rather than the weak
                        // reference; that captured reference keeps it reachable, so a detached
                        // fragment is caught here through its null context.
                        if (fragment == null || fragment.getContext() == null) {
                            Log.e("NSSApp", "RecommendListMaker - fetchRecommend: Fragment/Context is null.");
                            if (onLoadRecommendCallback != null) {
                                onLoadRecommendCallback.onLoadRecommend(false);
                            }
                            return;
                        }

                        if (result == null) {
                            Log.w("NSSApp", "RecommendListMaker - callback: 商品取得失敗");
                            expandableLayout.setVisibility(View.GONE);
                            if (onLoadRecommendCallback != null) {
                                onLoadRecommendCallback.onLoadRecommend(false);
                            }
                            return;
                        }

                        // display and setRecommendAnim read itemList, so they must run after this
                        // assignment; with no results the container keeps its INVISIBLE state and
                        // the callback gets false.
                        itemList = ItemsParser.parse(result).getItemList();
                        if (itemList.size() > 0) {
                            expandableLayout.setVisibility(View.VISIBLE);
                            display(fragment);
                            setRecommendAnim(expandableLayout, fragment.getRootView());
                        }
                        if (onLoadRecommendCallback != null) {
                            onLoadRecommendCallback.onLoadRecommend(itemList.size() > 0);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (onLoadRecommendCallback != null) {
                            onLoadRecommendCallback.onLoadRecommend(false);
                        }
                    }
                });
                getItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onCancel() {
                if (onLoadRecommendCallback != null) {
                    onLoadRecommendCallback.onLoadRecommend(false);
                }
            }
        });
        getRecommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Affects only cells filled after this call, since the list is passed at fill time.
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList) {
        this.favoriteItemCodeList = favoriteItemCodeList;
    }

    /**
     * Looks the container up again instead of using the field, so it answers even before
     * fetchRecommend has run; returns false when the fragment is gone.
     */
    public boolean isExpanded() {
        BaseFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "RecommendListMaker - isExpanded: Fragment/Context is null.");
            return false;
        }

        ExpandableLayout layout = fragment.findViewById(R.id.layout_expandable);
        return layout.isExpanded();
    }

    /**
     * True only after a load produced items; fetchRecommend empties the list at its start, so this
     * is false while a reload is in flight.
     */
    public boolean exists() {
        return itemList != null && itemList.size() > 0;
    }

    /**
     * Rebuilds the grid from itemList: removes old rows, adds one horizontal row per two items,
     * then a 2-pixel marker view. Example: 5 items give rows for items 0–1, 2–3 and 4 plus an
     * empty cell, then the marker, so the list has 4 children.
     */
    private void display(BaseFragment fragment) {
        LinearLayout l = fragment.findViewById(R.id.top_recommend_list);
        //レコメンドアイテムのリスト表示
        int itemCount = itemList.size();
        //ログイン判定
        isLogin = fragment.getShoppingSearchApplication().getGlobalData().isLogin();
        //margin 値を取得
        int marginX = fragment.getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal_top_page);
        //すべて削除
        l.removeAllViews();
        //横並びにする数分でインスタンスを作成して追加していく (つまり2個ずつ作る)
        for (int i = 0; i < itemCount; i += ITEM_HORIZONTAL_COUNT) {
            LinearLayout h = new LinearLayout(fragment.getContext());
            h.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 0; j < ITEM_HORIZONTAL_COUNT; j++) {
                int itemNumber = i + j;
                if (j > 0) {
                    View space = new View(fragment.getContext());
                    // The spacer goes only before the second and later cells, giving marginX
                    // between columns and none at the row edges.
                    h.addView(space, marginX, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                LinearLayout layout = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.home_item_ptn_02b, null);
                // Zero width with weight 1 splits the row's remaining width evenly among cells, so
                // a row with one item still keeps its empty cell at column width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                h.addView(layout, layoutParams);
                //プログレスバー非表示
                ProgressBar progressBar = layout.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
                //商品セット
                if (itemNumber < itemCount) {
                    setItem(itemList.get(itemNumber), layout, isLogin, itemNumber);
                }
            }
            LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.addView(h, horizontalParams);
        }

        View lastView = new View(fragment.getContext());
        lastView.setId(R.id.recommend_expandable_last_view);
        // Always the last child of the list: displayMoreImages stops before it, and
        // setRecommendAnim uses its id as the collapse target when all items fit.
        l.addView(lastView, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        // Handles a container left expanded by an earlier load, where no expand event will fire to
        // fill the later items; new Handler() posts to the calling thread's Looper.
        if (itemCount > INITIAL_DISPLAY_MAX_COUNT && expandableLayout.isExpanded()) {
            final View rootView = fragment.getRootView();
            //画像をセットするために ExpandするViewの描画が終わってから遅延実行
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayMoreImages(rootView, isLogin);
                }
            }, 200);
        }
    }

    /**
     * Sizes the image for a two-column layout and attaches the tap handler for every cell, but
     * fills content only for positions 0–5; later positions are left to displayMoreImages, which
     * starts at row 3, items 6 and 7.
     */
    private void setItem(final Item item, View layout, final boolean isLogin, final int orderNum) {
        FadeInImageView imageView = layout.findViewById(R.id.item_image);
        Context context = layout.getContext();
        int marginX = context.getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal_top_page);
        int paddingX = context.getResources().getDimensionPixelSize(R.dimen.item_list_padding_horizontal);
        ImageUtil.fitImageToColumnWidth(layout.getContext(), imageView, ITEM_HORIZONTAL_COUNT, marginX, paddingX, ImageUtil.getItemImageHeightScale());
        if (orderNum < 6) {
            HomeItemSetter.displayRecommendItem(layout, item, orderNum, isLogin, favoriteHelper, favoriteItemCodeList, getClass().getSimpleName(), imageView.getLayoutParams().width, null);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.getContext() == null) {
                    Log.e("NSSApp", "RecommendMaker - onItemClick: Fragment/Context is null.");
                    return;
                }

                // Position is one-based and zero-padded to three digits: orderNum 0 gives
                // rm=app_tp_item1_001&ref=app_search_top_recommend_history_001.
                String paletteReferrer = String.format("%03d", orderNum + 1);
                String recommend = "rm=" + "app_tp_item1_" + paletteReferrer; //レコメンドのrm
                String referrer = recommend + "&ref=" + "app_search_top_recommend_history_" + paletteReferrer;

                //GA送信
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    String action = "item";
                    String category = "watch";
                    // The event label is the item URL passed through purgeProtocol and prefixed
                    // with recommend_.
                    String label = item.getItemUrl();
                    label = GoogleAnalyticsUtil.purgeProtocol(label);
                    label = "recommend_" + label;
                    GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication) fragmentRef.get().getActivity().getApplication(), action, category, label);
                }
                //商品タップ時のアクション
                if (onRecommendClickListener != null) {
                    // The listener runs before the item screen opens and has no way to stop it.
                    onRecommendClickListener.onItemClick(item, orderNum);
                }
                // getTargetFragment returns its argument, so the item opens from this same
                // fragment.
                ItemUtil.showItem(item, (BaseFragment) getTargetFragment(fragment), referrer, "FROM_TOP");
            }
        });
    }

    //ItemTypePattern02b 用のレコメンド実装
    private void setRecommendAnim(ExpandableLayout expandableLayout, View rootView) {
        View more = rootView.findViewById(R.id.more_recommend);
        View gradation = rootView.findViewById(R.id.gradation);
        View close = rootView.findViewById(R.id.close_recommend);

        // Example: with 4 items the collapse height is 0 and the marker view is the collapse
        // target, so all items show and the controls are hidden; with 5 the dimension height is
        // used and the controls follow the expanded state.
        if (itemList.size() <= INITIAL_DISPLAY_MAX_COUNT) {
            //Expand/Collapseを押さなくても表示される場合
            expandableLayout.setCollapseHeight(0);
            expandableLayout.setCollapseTargetId(R.id.recommend_expandable_last_view);
            more.setVisibility(View.GONE);
            gradation.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
        } else {
            //Expand/Collapseを押すと表示される場合
            int recommendCollapseHeightPtn02b = rootView.getResources().getDimensionPixelSize(R.dimen.recommend_expandable_collapse_height_ptn_02b);
            expandableLayout.setCollapseHeight(recommendCollapseHeightPtn02b);
            expandableLayout.setCollapseTargetId(0);
            // The container is not reset by a reload, so the controls are matched to whatever
            // state an earlier load left.
            if (expandableLayout.isExpanded()) {
                more.setVisibility(View.GONE);
                gradation.setVisibility(View.GONE);
                close.setVisibility(View.VISIBLE);
            } else {
                more.setVisibility(View.VISIBLE);
                gradation.setVisibility(View.VISIBLE);
                close.setVisibility(View.GONE);
            }
            setOnClickButtonForPtn02b(expandableLayout, rootView, (ImageView) more, (ImageView) close, gradation);
        }
    }

    /**
     * more and the gradation overlay share one expand handler and close collapses; each expand tap
     * also sends a see_more analytics event.
     */
    private void setOnClickButtonForPtn02b(final ExpandableLayout expandableLayout, final View rootView, final ImageView more, final ImageView close, final View gradation) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registered inside the tap handler, replacing any earlier listener; before the
                // first expand tap no listener is set, so an expansion kept from an earlier load
                // neither fills items here nor scrolls on collapse.
                expandableLayout.setOnExpandListener(new OnExpandListener() {
                    @Override
                    public void onExpanded(ExpandableLayout view) {
                        // Fills items 6 onward using the login state recorded by the last display.
                        displayMoreImages(rootView, isLogin);
                    }

                    @Override
                    public void onCollapsed(ExpandableLayout view) {
                        //折りたたみ後の位置へスクロール
                        ObservableScrollView rootScrollView = rootView.findViewById(R.id.home_scroll);
                        View bookShelf = (View) view.getParent();
                        int i = bookShelf.getTop();
                        int recommendCollapseHeightPtn02b = view.getContext().getResources().getDimensionPixelSize(R.dimen.recommend_expandable_collapse_height_ptn_02b);
                        // Scrolls to the container parent's top plus the collapsed height, less
                        // 400 pixels. Example: top 1200 and collapse height 600 give a scroll
                        // position of 1400.
                        rootScrollView.scrollTo(0, i + recommendCollapseHeightPtn02b - 400);
                    }
                });
                expandableLayout.expand();
                more.setVisibility(View.GONE);
                gradation.setVisibility(View.GONE);
                close.setVisibility(View.VISIBLE);
                //GA 送信
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication) fragmentRef.get().getActivity().getApplication(), "recommend", "see_more", "checked_item");
                }
            }
        };
        more.setOnClickListener(onClickListener);
        gradation.setOnClickListener(onClickListener);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayout.collapse();
                more.setVisibility(View.VISIBLE);
                gradation.setVisibility(View.VISIBLE);
                close.setVisibility(View.GONE);
            }
        };
        close.setOnClickListener(closeListener);
    }

    /**
     * Fills content for items 6 onward in an already built grid, walking rows from
     * INITIAL_DISPLAY_MAX_COUNT - 1 and stopping before the trailing marker view.
     */
    private void displayMoreImages(View rootView, boolean isLogin) {
        int itemCount = itemList.size();
        LinearLayout l = rootView.findViewById(R.id.top_recommend_list);
        int childCount = l.getChildCount();
        for (int index = INITIAL_DISPLAY_MAX_COUNT - 1; index < childCount; index++) {
            if (index == childCount - 1) {
                //最後のViewはスキップ
                break;
            }
            ViewGroup layout = (ViewGroup) l.getChildAt(index);
            // n counts only children with id shop_item whose item exists, so spacer views, which
            // get no id, do not shift the index; row 4 maps to items 8 and 9.
            int n = 0;
            for (int index2 = 0; index2 < layout.getChildCount(); index2++) {
                View item = layout.getChildAt(index2);
                if (R.id.shop_item == item.getId()) {
                    int itemNumber = index * ITEM_HORIZONTAL_COUNT + n;
                    // Skips the empty cell of an odd-length list, e.g. item 9 when there are 9
                    // items.
                    if (itemCount > itemNumber) {
                        Item recommendItem = itemList.get(itemNumber);
                        FadeInImageView imageView = item.findViewById(R.id.item_image);
                        HomeItemSetter.displayRecommendItem(item, recommendItem, itemNumber, isLogin, favoriteHelper, favoriteItemCodeList, getClass().getSimpleName(), imageView.getLayoutParams().width, null);
                        n++;
                    }
                }
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private Fragment getTargetFragment(Fragment fragment) {
        return fragment;
    }

}
