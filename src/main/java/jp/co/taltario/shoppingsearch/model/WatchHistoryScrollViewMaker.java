/*
 * Builds the watch-history strip on a fragment's root view from a server-side browsing history.
 * reload picks a visitor id and a stored duid; with no duid, a hidden WebView first reads one from
 * a store page's localStorage and saves it. fetchWatchHistoryList requests up to DISPLAY_MAX_COUNT
 * entries as JSONP and stores the parsed list. It then calls showWatchHistory, which shows or
 * hides the section and runs two item searches in turn. After the second search,
 * setWatchHistoryItem inflates one thumbnail row per entry. The fragment is held weakly; the
 * history callback, reload, hide and click handlers recheck it before touching views.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.api.ItemSearchApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.transition.WatchHistoryTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsForWebView;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;

public class WatchHistoryScrollViewMaker
{
    /**
     * Sent as the num parameter of the history request, so the server is asked for at most 10
     * entries.
     */
    public static final int DISPLAY_MAX_COUNT = 10;
    /**
     * Held weakly so pending network and WebView callbacks do not keep a destroyed fragment alive.
     * When get() returns null, methods log and stop.
     */
    private WeakReference<BaseFragment> fragmentRef;
    /**
     * Assigned only from the history response, including a null parse result; stays null until the
     * first response. exists and getList read it.
     */
    private List<WatchHistoryItem> watchHistoryList;
    /**
     * Cleared on each reload and set nowhere else, so needsUpdateWatchHistory returns false.
     */
    private boolean updateWatchHistoryFlag;
    /**
     * Store item codes supplied by the owner. setWatchHistoryItem reads them, for logged-in rows
     * only, to choose each favorite icon's state, so set them before rows are built.
     */
    private List<String> favoriteItemCodeList;
    private FavoriteHelper favoriteHelper;
    private WatchHistoryItemClickedCallback watchHistoryItemClickedCallback;
    private FetchWatchHistoryCallback fetchWatchHistoryCallback;

    /**
     * Continuation for fetchItems. It receives the same list instance it was given, updated in
     * place when the search succeeds.
     */
    private interface GetItemsCallback
    {
        void callback(List<WatchHistoryItem> watchHistoryList);
    }

    /**
     * Lets the owner take over a thumbnail tap. position is the index of the tapped row's entry in
     * the displayed list.
     */
    public interface WatchHistoryItemClickedCallback
    {
        /**
         * 閲覧履歴のItemタップ時に呼ばれる
         * @param watchHistoryItem
         * @return 商品詳細遷移を中止する場合はfalseを返す。中止して自前の処理をしたいとき
         */
        boolean watchHistoryItemClicked(WatchHistoryItem watchHistoryItem, int position);
    }

    /**
     * Called after each non-null history response with the parsed list, which may be null.
     */
    public interface FetchWatchHistoryCallback
    {
        void callback(List<WatchHistoryItem> watchHistoryItem);
    }

    public void setWatchHistoryItemClickedCallback(WatchHistoryItemClickedCallback callback)
    {
        watchHistoryItemClickedCallback = callback;
    }

    /**
     * Builds its own FavoriteHelper, so favorite callbacks reach it only through this class's
     * setters.
     */
    public WatchHistoryScrollViewMaker(BaseFragment fragment)
    {
        this.fragmentRef = new WeakReference<>(fragment);
        favoriteHelper = new FavoriteHelper();
    }

    public void reload()
    {
        updateWatchHistoryFlag = false;
        BaseFragment fragment = fragmentRef.get();
        // All work below depends on the fragment's application and global data, so a detached
        // fragment ends the reload with only a log line.
        if (fragment != null && fragment.getContext() != null)
        {
            // visitorIdを取得
            boolean loginFlag = fragment.getShoppingSearchApplication().getGlobalData().isLogin();
            String visitorId;
            if (loginFlag)
            {
                visitorId = fragment.getShoppingSearchApplication().getGlobalData().getUser().getVisitorId();
            }
            else
            {
                // A guest whose id was never stored gets a null visitorId here.
                visitorId = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");
            }

            String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
            // The WebView path runs only while no duid is saved. Once getDuidAndFetchWatchHistory
            // commits one, later reloads go straight to fetchWatchHistoryList.
            if (duid == null)
            {
                getDuidAndFetchWatchHistory(visitorId, loginFlag, fragment);
            }
            else
            {
                fetchWatchHistoryList(duid, visitorId, loginFlag);
            }
        }
        else
        {
            Log.e("NSSApp", "WatchHistoryScrollViewMaker - reload: Fragment/Context is null.");
        }
    }

    private void showWatchHistory()
    {
        final BaseFragment fragment = fragmentRef.get();
        if (fragment != null && fragment.getContext() != null)
        {
            View rootView = fragment.getRootView();

            View headerView = rootView.findViewById(R.id.section_header_watch_history);
            View headerFixedView = rootView.findViewById(R.id.section_header_watch_history_fixed);
            View bodyView = rootView.findViewById(R.id.watch_history_layout);
            View linkView = rootView.findViewById(R.id.show_watch_history);


            // A null or empty list hides the header, fixed header, body and link. This branch
            // never makes the fixed header visible.
            if (this.watchHistoryList != null && this.watchHistoryList.size() != 0)
            {
                headerView.setVisibility(View.VISIBLE);
                bodyView.setVisibility(View.VISIBLE);
                // Looked up inside the fixed header; the lookup can return null, which is why the
                // listener below is guarded.
                View linkFixedView = headerFixedView.findViewById(R.id.show_watch_history);

                linkView.setVisibility(View.VISIBLE);
                // Sends a "see_more" analytics event, hides the header icon area, then opens the
                // watch-history screen.
                linkView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (fragment != null && fragment.getContext() != null)
                        {
                            GoogleAnalyticsUtil.sendEvent(fragment.getShoppingSearchApplication(), "watch_history", "see_more", null);

                            // ヘッダーアイコンエリアを隠す
                            fragment.hideHeaderIconsArea();

                            new WatchHistoryTransition().next(fragment);
                        }
                        else
                        {
                            Log.e("NSSApp", "WatchHistoryScrollViewMaker - showLinkAtHeader.onClick: Fragment/Context is null.");
                        }
                    }
                }
                );

                if (linkFixedView != null)
                {
                    // Same as the main link, except the header icon area is not hidden first.
                    linkFixedView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (fragment != null && fragment.getContext() != null)
                            {
                                GoogleAnalyticsUtil.sendEvent(fragment.getShoppingSearchApplication(), "watch_history", "see_more", null);

                                new WatchHistoryTransition().next(fragment);
                            }
                            else
                            {
                                Log.e("NSSApp", "WatchHistoryScrollViewMaker - showLinkAtFixedHeader.onClick: Fragment/Context is null.");
                            }
                        }
                    }
                    );
                }

                // 商品情報を取得します
                this.fetchItems(this.watchHistoryList, false, new GetItemsCallback()
                {
                    @Override
                    public void callback(final List<WatchHistoryItem> watchHistoryList)
                    {
                        // 取得の結果は見ずに再度取得します
                        fetchItems(watchHistoryList, true, new GetItemsCallback()
                        {
                            @Override
                            public void callback(List<WatchHistoryItem> watchHistoryList)
                            {
                                // APIから取得した情報を元に履歴の表示をします
                                setWatchHistoryItem(watchHistoryList, fragment.getRootView(), fragment.getShoppingSearchApplication().getGlobalData().isLogin());
                            }
                        }
                        );
                    }
                }
                );
            }
            else
            {
                headerView.setVisibility(View.GONE);
                headerFixedView.setVisibility(View.GONE);
                bodyView.setVisibility(View.GONE);
                linkView.setVisibility(View.GONE);
            }
        }
        else
        {
            Log.e("NSSApp", "WatchHistoryScrollViewMaker - reload: Fragment/Context is null.");
        }
    }

    /**
     * Builds the item-search parameters: areaid depends on secondaryRow, limit is the entry count,
     * and sicd is a comma-joined list of codes, each prefixed "NNN". Example: codes A1 and B2 give
     * "NNNA1,NNNB2".
     */
    private void fetchItems(final List<WatchHistoryItem> watchHistoryList, boolean secondaryRow, final GetItemsCallback callback)
    {
        HashMap<String, String> params = new HashMap<>();
        if (secondaryRow)
        {
            params.put("areaid", "spPL20WI137");
        }
        else
        {
            params.put("areaid", "spPL19MI139");
        }
        // Asks for one result per history entry; an empty list sends limit 0.
        params.put("limit", String.valueOf(watchHistoryList.size()));

        String ids = "";
        for (WatchHistoryItem historyItem : watchHistoryList)
        {
            String itemCode = historyItem.getItemCode();
            if (ids.length() > 0)
            {
                ids += (",NNN" + itemCode);
            }
            else
            {
                ids += ("NNN" + itemCode);
            }
        }

        // With no entries, sicd is left out entirely rather than sent empty.
        if (ids.length() > 0)
        {
            params.put("sicd", ids);
        }

        ItemSearchApi.getSharedInstance().request(params, new ItemSearchApi.CallbackListener()
        {
            @Override
            public void success(ItemSearchApi.ItemSearchResponse itemSearchResponse)
            {
                for (WatchHistoryItem historyItem : watchHistoryList)
                {
                    // Each entry takes its image and URL from the first result with an equal item
                    // code. Entries with no match keep their earlier values.
                    for (ItemSearchApi.ItemWrapper itemWrapper : itemSearchResponse.getItemSearchInfoXML().getItemSearchInfo().getItL())
                    {
                        if (historyItem.getItemCode().equals(itemWrapper.getIt().getItCd()))
                        {
                            historyItem.setItemImagePath(itemWrapper.getIt().getImg());
                            historyItem.setItemUrl(itemWrapper.getIt().getItUrl());

                            break;
                        }
                    }
                }

                if (callback != null)
                {
                    callback.callback(watchHistoryList);
                }
            }

            @Override
            public void failed()
            {
                Log.d("NSSApp", "WatchHistoryScrollViewMaker - callback: 商品取得失敗");
                // On failure the list is passed on unchanged, so the rows are still built from the
                // stored values.
                callback.callback(watchHistoryList);
            }
        }
        );
    }

    /**
     * setWatchHistoryItem reads this list when it builds rows, so a list set afterwards takes
     * effect only on the next build.
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList)
    {
        this.favoriteItemCodeList = favoriteItemCodeList;
    }

    /**
     * 現時点では常にfalse
     */
    public boolean needsUpdateWatchHistory()
    {
        return updateWatchHistoryFlag;
    }

    /**
     * Returns the live field, not a copy; null before the first history response.
     */
    public List<WatchHistoryItem> getList()
    {
        return this.watchHistoryList;
    }

    public boolean exists()
    {
        return this.watchHistoryList != null && this.watchHistoryList.size() > 0;
    }

    /**
     * Hides the same four views that showWatchHistory hides for an empty list. The list is kept,
     * so exists and getList are unaffected.
     */
    public void hide()
    {
        BaseFragment fragment = fragmentRef.get();

        if (fragment != null && fragment.getContext() != null)
        {
            View rootView = fragment.getRootView();

            View watchHistoryHeaderView = rootView.findViewById(R.id.section_header_watch_history);
            View watchHistoryHeaderFixedView = rootView.findViewById(R.id.section_header_watch_history_fixed);
            View watchHistoryBodyView = rootView.findViewById(R.id.watch_history_layout);
            View watchHistoryLinkView = rootView.findViewById(R.id.show_watch_history);

            watchHistoryHeaderView.setVisibility(View.GONE);
            watchHistoryHeaderFixedView.setVisibility(View.GONE);
            watchHistoryBodyView.setVisibility(View.GONE);
            watchHistoryLinkView.setVisibility(View.GONE);
        }
        else
        {
            Log.e("NSSApp", "WatchHistoryScrollViewMaker - hide: Fragment/Context is null.");
        }
    }

    public void setOnFavoriteAddedCallback(FavoriteHelper.OnFavoriteAddedCallback callback)
    {
        if (favoriteHelper != null)
        {
            favoriteHelper.setOnFavoriteAddedCallback(callback);
        }
    }

    public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback callback)
    {
        if (favoriteHelper != null)
        {
            favoriteHelper.setOnFavoriteRemovedCallback(callback);
        }
    }

    public void setFetchWatchHistoryCallback(FetchWatchHistoryCallback callback)
    {
        this.fetchWatchHistoryCallback = callback;
    }

    @SuppressWarnings("ConstantConditions")
    private void setWatchHistoryItem(final List<WatchHistoryItem> watchHistoryList, View rootView, boolean loginFlag)
    {
        // Rows go into the LinearLayout with id well_selling_line. Clearing it first keeps
        // repeated loads from appending duplicate rows.
        LinearLayout lineWatchHistory = (LinearLayout) rootView.findViewById(R.id.well_selling_line);

        Resources resources = rootView.getResources();
        int paddingLeft = (int) resources.getDimension(R.dimen.watch_history_horizontal_padding);
        int paddingRight = (int) resources.getDimension(R.dimen.watch_history_horizontal_padding);
        int paddingTop = (int) resources.getDimension(R.dimen.default_vertical_margin);
        int paddingBottom = (int) resources.getDimension(R.dimen.default_vertical_margin);

        lineWatchHistory.removeAllViews();

        for (final WatchHistoryItem watchHistoryItem : watchHistoryList)
        {
            LinearLayout rowItem = (LinearLayout) View.inflate(rootView.getContext(), R.layout.list_row_item_image_with_favorite_event, null);

            final ImageView image = (ImageView) rowItem.findViewById(R.id.image);
            ImageView imageIconFavorite = (ImageView) rowItem.findViewById(R.id.favorite_icon);
            // Hidden by default. For logged-in users the FavoriteHelper calls below set the icon's
            // image.
            imageIconFavorite.setVisibility(View.GONE);

            // The row carries its entry as its tag; the image carries the item code under the
            // item_code key.
            rowItem.setTag(watchHistoryItem);

            image.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            // The next lines size the image from the row height minus vertical padding, then
            // derive the width. Example: a 120px height with 8px padding top and bottom gives 104,
            // and a scale of 1.3 would give a width of (int)(104 / 1.3) = 80.
            image.setTag(R.id.item_code, watchHistoryItem.getItemCode());    // タップしたときに商品コード→商品
            // 幅を算出するために高さが必要
            int imageHeight = rowItem.getResources().getDimensionPixelSize(R.dimen.top_watch_history_height) // 高さ
                    - (image.getPaddingTop() + image.getPaddingBottom()); // 余白を除く
            // 幅を設定
            image.getLayoutParams().width = (int) (imageHeight / ImageUtil.getItemImageHeightScale());
            // 高さを設定
            image.getLayoutParams().height = imageHeight;
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tapped code is read back from the view tag and looked up in this row
                    // list. If the owner's callback returns false, showItem is skipped.
                    if (fragmentRef.get() != null && fragmentRef.get().getContext() != null)
                    {
                        final String itemCode = (String) view.getTag(R.id.item_code);
                        final WatchHistoryItem clickedItem = WatchHistoryItem.Companion.findItemByCode(watchHistoryList, itemCode);

                        if (watchHistoryItemClickedCallback != null)
                        {
                            if (!watchHistoryItemClickedCallback.watchHistoryItemClicked(clickedItem, watchHistoryList.indexOf(watchHistoryItem)))
                            {
                                return;
                            }
                        }

                        ItemUtil.showItem(clickedItem, fragmentRef.get(), "ref=app_search_top_history", "FROM_TOP");
                    }
                    else
                    {
                        Log.e("NSSApp", "WatchHistoryScrollViewMaker - image.onClick: Fragment/Context is null.");
                    }
                }
            }
            );

            // WRAP_CONTENT width lets each row take the computed image width; MATCH_PARENT height
            // fills the strip.
            lineWatchHistory.addView(rowItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            String imagePath = watchHistoryItem.getItemImageUrl();
            // An entry without an image URL gets the placeholder at once, with no network request.
            if (imagePath == null)
            {
                image.setImageResource(R.drawable.taltario_noimage);
            }
            else
            {
                // large size to medium size
                final String imageUrl = imagePath.replace("_l_", "_m_");

                // The plain tag and the item_code keyed tag are separate slots, so this does not
                // change the code read on tap.
                image.setTag(imageUrl);
                GetImageTask task = new GetImageTask(imageUrl, image, 180000, new GetImageTask.GetImageTaskCallback()
                {
                    @Override
                    public void callback(Bitmap bitmap)
                    {
                        // A null bitmap shows the placeholder instead of leaving the image empty.
                        if (bitmap != null)
                        {
                            image.setImageBitmap(bitmap);
                            image.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            image.setImageResource(R.drawable.taltario_noimage);
                        }
                    }
                }
                );
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The favorite icon is set up only for logged-in users. Its state depends on whether
            // the entry's store item code appears in favoriteItemCodeList.
            if (loginFlag) // ここに条件追加であればfalseにする
            {
                if (FavoriteHelper.containsCode(watchHistoryItem.getStoreItemCode(), favoriteItemCodeList))
                {
                    favoriteHelper.setFavoriteIconOnImage(imageIconFavorite, watchHistoryItem);
                }
                else
                {
                    favoriteHelper.setFavoriteIconOffImage(imageIconFavorite, watchHistoryItem);
                }
            }
        }
    }

    /**
     * Both ids are URL-encoded. loginflg is 1 when logged in and 0 otherwise, and num is
     * DISPLAY_MAX_COUNT, so a logged-in request ends with loginflg=1&num=10.
     */
    private void fetchWatchHistoryList(final String duid, final String visitorId, final boolean loginFlag)
    {
        // API用のURLを組み立てる
        String url = String.format(
                "https://browsing.store.example/select?tan=%1$s&user=%2$s&loginflg=%3$d&num=%4$d",
                StringUtil.encodeUrl(duid),
                StringUtil.encodeUrl(visitorId),
                loginFlag ? 1 : 0,
                DISPLAY_MAX_COUNT
        );

        GetJsonTask task = new GetJsonTask(url, 180000, new GetJsonTask.GetJsonTaskCallback()
        {
            @Override
            public void callback(String responseBody)
            {
                BaseFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.getContext() != null)
                {
                    // エラーログ出力
                    if (responseBody == null)
                    {
                        Log.w("NSSApp", "WatchHistoryScrollViewMaker - callback: 閲覧履歴取得失敗");
                        // A null body returns early, before the list is replaced, so the earlier
                        // list and views stay and the owner's callback is not called.
                        return;
                    }

                    // 取得処理
                    watchHistoryList = WatchHistoryApiHelper.INSTANCE.parseWatchHistory(HttpUtil.jsonpToJson(responseBody));
                    // Both branches do the same thing: showWatchHistory hides the section for a
                    // null list, and the owner's callback still receives that null.
                    if (watchHistoryList != null)
                    {
                        showWatchHistory();
                        if (fetchWatchHistoryCallback != null)
                        {
                            fetchWatchHistoryCallback.callback(watchHistoryList);
                        }
                    }
                    else
                    {
                        showWatchHistory();
                        if (fetchWatchHistoryCallback != null)
                        {
                            fetchWatchHistoryCallback.callback(watchHistoryList);
                        }
                    }
                }
                else
                {
                    Log.e("NSSApp", "WatchHistoryScrollViewMaker - fetchWatchHistoryList: Fragment/Context is null.");
                }
            }

            @Override
            public void onCancel()
            {

            }
        }
        );

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getDuidAndFetchWatchHistory(final String visitorId, final boolean loginFlag, BaseFragment fragment)
    {
        // JavaScript and DOM storage are enabled so the loaded page's localStorage can be read
        // through evaluateJavascript.
        final WebView webView = new WebView(fragment.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                ValueCallback<String> callback = new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        // evaluateJavascript returns a JSON literal, so "null" or an empty quoted
                        // string is at most 4 characters; values of length 2 or less, such as ""
                        // quoted, and the null literal are rejected.
                        if (value != null && value.length() > 2 && !"null".equals(value))
                        {
                            // formatRecievedValue turns the JSON literal into the plain duid. The
                            // history is fetched with it, and it is committed so later reloads
                            // skip this WebView.
                            String duid = GoogleAnalyticsForWebView.formatRecievedValue(value);
                            fetchWatchHistoryList(duid, visitorId, loginFlag);
                            PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "duid", duid);
                        }
                        else
                        {
                            Log.e("NSSApp", "WatchHistoryScrollViewMaker - onReceiveValue: duidをストレージから取得失敗");
                        }
                    }
                };

                // Runs after the page finishes loading, so the page's localStorage is readable.
                // The callback receives the result as a JSON literal.
                webView.evaluateJavascript("javascript:localStorage.getItem('duid');", callback);
            }
        }
        );

        // 非表示のWebViewをrootViewに追加してページを読み込み、localStorageからduidを取得する
        Map<String, String> extraHeaders = new HashMap<>();
        // Headers and cookies are set before loadUrl so the first page request carries them.
        extraHeaders.put("X-Efs-Device-Div", "20");
        extraHeaders.put("X-APP-MODE", "ap");
        HttpUtil.setCookie("https://www.store.example", "dview=ap");
        HttpUtil.setCookie("https://www.store.example", "ddevicediv=ap20");
        // Zero width and height keep the WebView from showing, while adding it to the root view
        // attaches it to the window.
        webView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        ViewGroup rootView = (ViewGroup) fragment.getRootView();
        rootView.addView(webView);

        webView.loadUrl("https://www.store.example/s/all/PL18MI107/", extraHeaders);
    }
}
