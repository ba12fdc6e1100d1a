/*
 * Shows the signed-in user's favorite items in one of two list UIs, chosen once per view by an A/B
 * flag: a three-column RecyclerView filled from FavoriteApi with review data merged in from
 * ItemSearchApi, or a two-column GridView filled by a JSON task parsed with FavoritesParser. Each
 * onStart calls refresh, which shows a login prompt when logged out and otherwise calls fetch; the
 * fetch callbacks then switch between the list, empty and logout layouts and dismiss the loading
 * view. Item codes are normalized to carry a "NNN" prefix so that cell codes and review-map keys
 * match. Scrolling in either list posts ScrollToHideTabEvent on EventBus, and the grid shares
 * touch-tracking fields so that it posts at most once per gesture.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.api.ItemSearchApi;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.parser.FavoritesParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.transition.ItemDetailTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.CartIconView;
import jp.co.taltario.shoppingsearch.view.FavoriteGridAdapter;
import jp.co.taltario.shoppingsearch.view.FavoriteRecyclerViewAdapter;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds views and adapters for both list variants, but only the pair picked in onViewCreated is
 * filled and used; the other stays null or unused for the life of the view.
 */
public class FavoriteFragment extends BaseFragment {
    private GridView gridView;
    private FavoriteGridAdapter adapter;
    private RecyclerView recyclerView;
    private FavoriteRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Last parsed grid-variant response, replaced on every grid fetch callback.
     */
    private SearchResult searchResult;
    /**
     * Page marker for the grid variant; refresh resets it to 1 before each grid fetch, and a value
     * of 1 or less makes the callback treat the result as the first page.
     */
    private int startIndex;
    private ObservableScrollView logoutLayout;
    private ObservableScrollView noItemLayout;
    /**
     * First visible grid position at the last ACTION_DOWN, compared in onScroll to tell the scroll
     * direction.
     */
    private int touchDownVisiblePosition;
    /**
     * Set once a tab event has been posted for the current gesture, so onScroll stops posting
     * until the next ACTION_DOWN or ACTION_CANCEL clears it.
     */
    private boolean handledScrollAction;
    /**
     * Touch Y in the list's parent coordinates, from the latest down or move event;
     * prevTouchMovingY keeps the value before it.
     */
    private float touchMovingY;
    private float prevTouchMovingY;
    /**
     * Extra slack in pixels a move must exceed; at 0, any change in Y between two events counts as
     * a direction.
     */
    private static final int SCROLL_MIN_DISTANCE = 0;

    /**
     * True selects the RecyclerView variant; it is overwritten from the application in
     * onViewCreated before any list is built.
     */
    private boolean isABTester = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in rootView and returned again when the view is recreated, so
        // the layout is inflated only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_favorite_ptn_b, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ABテストの振り分けを取得
        isABTester = ShoppingSearchApplication.getApp().isLpABTestVar14B();

        // Runs after rootView exists, because setHeaderTitle may look up the shared header view.
        resetHeaderTitle();

        gridView = (GridView) findViewById(R.id.grid_view);
        logoutLayout = (ObservableScrollView) findViewById(R.id.favorite_logout_scroll);
        noItemLayout = (ObservableScrollView) findViewById(R.id.favorite_no_item_scroll);
        recyclerView = (RecyclerView) findViewById(R.id.favorite_recycler_view);

        if (isABTester) {
            recyclerView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

            // Starts empty; fetch later replaces the cells through setCells.
            List<FavoriteRecyclerViewAdapter.CellInfo> cellInfos = new ArrayList<>();

            // This local shadows the field of the same name; it is stored into the field at the
            // end of this branch, and fetch and the review requests rely on that.
            FavoriteRecyclerViewAdapter recyclerViewAdapter = new FavoriteRecyclerViewAdapter(cellInfos) {
                @Override
                public void onItemClick(View view, int position, CellInfo cellInfo) {
                    // タグ送信処理
                    String gaLabel = "favorite_" + GoogleAnalyticsUtil.purgeProtocol(cellInfo.getUrl());
                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "item", "watch", gaLabel);
                    ItemDetailTransition.newInstance(cellInfo.getItemCode(), "FROM_FAVORITE").next(FavoriteFragment.this);
                }

                @Override
                public void onReviewClick(View view, int position, CellInfo cellInfo) {
                    // Opens the item's page with extra query parameters so it shows the review
                    // list in a web view.
                    String URL = Urls.addParamString(cellInfo.getUrl(), "qDisp=custom&temp=reviewlist");
                    new WebViewTransition(URL).next(FavoriteFragment.this);
                }

                @Override
                public void onAddFavoriteClick(ToggleButton toggleButton, int position, CellInfo cellInfo) {
                    // Prefers a non-empty SKU code over the item code, then makes sure of the
                    // "NNN" prefix; for example an item code "X" with an empty SKU becomes "NNNX",
                    // while "NNNX" stays unchanged.
                    String code = cellInfo.getItemCode();
                    if (cellInfo.getSkuCode() != null && cellInfo.getSkuCode().length() > 0) {
                        code = cellInfo.getSkuCode();
                    }
                    if (!code.startsWith("NNN")) {
                        code = "NNN" + code;
                    }

                    FavoriteApi.getSharedInstance().addFavorite(code, new FavoriteApi.AddFavoriteCallbackListener() {
                        @Override
                        public void success() {
                            // 追加完了としてトースト表示をする
                            Context context = getActivity();
                            // getActivity returns null once the fragment is detached, which can
                            // happen before the async callback arrives, so the toast is skipped in
                            // that case.
                            if (context != null) {
                                Toast.makeText(context, context.getResources().getString(R.string.msg_favorite_add_succeeded), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void failed(String errorMessage) {
                            // 失敗時、ボタンの状態を元に戻す
                            cellInfo.setFavorite(false);
                            toggleButton.setChecked(false);

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void onRemoveFavoriteClick(ToggleButton toggleButton, int position, CellInfo cellInfo) {
                    // Same code derivation as the add path, so the add and remove calls send
                    // matching codes for a given cell.
                    String code = cellInfo.getItemCode();
                    if (cellInfo.getSkuCode() != null && cellInfo.getSkuCode().length() > 0) {
                        code = cellInfo.getSkuCode();
                    }
                    if (!code.startsWith("NNN")) {
                        code = "NNN" + code;
                    }

                    FavoriteApi.getSharedInstance().removeFavorite(code, new FavoriteApi.RemoveFavoriteCallbackListener() {
                        @Override
                        public void success() {
                            // 削除完了としてトースト表示をする
                            Context context = getActivity();
                            if (context != null) {
                                Toast.makeText(context, context.getResources().getString(R.string.msg_favorite_delete_succeeded), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void failed(String errorMessage) {
                            // 失敗時、ボタンの状態を元に戻す
                            cellInfo.setFavorite(true);
                            toggleButton.setChecked(true);

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };

            // Three columns in this variant, against two for the GridView variant.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            recyclerView.setAdapter(recyclerViewAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Downward content scroll (dy > 0) posts true, upward posts false, and dy of 0
                    // posts nothing; unlike the grid path, every scroll callback with movement
                    // posts an event.
                    if (dy > 0) {
                        EventBus.getDefault().post(new ScrollToHideTabEvent(true));
                        handledScrollAction = true;
                    } else if (dy < 0) {
                        EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                        handledScrollAction = true;
                    }
                }
            });

            this.recyclerViewAdapter = recyclerViewAdapter;
        } else {
            recyclerView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // The grid adapter starts empty; fetch appends pages to it with addList.
            gridView.setNumColumns(2);
            adapter = new FavoriteGridAdapter(getContext(), new ArrayList<Item>());
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The adapter position maps straight to an Item, because this grid adds no
                    // header rows.
                    Item item = (Item) adapter.getItem(position);

                    // タグ送信処理
                    String gaLabel = "favorite_" + GoogleAnalyticsUtil.purgeProtocol(item.getItemUrl());
                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "item", "watch", gaLabel);

                    ItemUtil.showItem(item, FavoriteFragment.this, "ref=app_search_top_okiniiri", "FROM_FAVORITE");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Header icons are only added when hosted in ItemDetailActivity; in other hosts the header
        // icons area is hidden by resetHeaderTitle.
        if (getActivity() instanceof ItemDetailActivity) {
            // Activityに要素を追加する
            initHeaderNavigationRightViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart means the list is refreshed each time the fragment comes back into
        // view, for example after returning from login or from an item detail.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides any spinner left by a fetch still in flight; its callback may call
        // dismissLoadingView again later.
        dismissLoadingView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared image cache whenever this fragment's view is torn down.
        ImageCache.clearCache();
    }

    @Override
    public void resetHeaderTitle() {
        setHeaderTitle(getString(R.string.header_title_favorite));
        setBackButtonEnabled(true);
        hideHeaderIconsArea();
    }

    /**
     * Updates the cart badge, then either shows the login prompt or starts a fresh fetch; it is
     * also public so callers outside the lifecycle can reload.
     */
    public void refresh() {
        // カートのバッジを更新
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            // null時は動作しない
            ((MainActivity)getActivity()).updateCartBadge();
        }

        if (!getShoppingSearchApplication().getGlobalData().isLogin()) {
            showLogoutLayout();
        } else {
            noItemLayout.setVisibility(View.GONE);
            // Only the grid variant needs clearing here, because its callback appends with
            // addList, while the RecyclerView variant replaces all cells with setCells.
            if (!isABTester) {
                startIndex = 1;
                adapter.clearList();
            }
            fetch();
        }
    }

    /**
     * Shows the loading view, then loads favorites through the path of the active variant; every
     * callback path below ends by dismissing the loading view.
     */
    private void fetch() {
        showLoadingView();

        if (isABTester) {
            FavoriteApi.getSharedInstance().requestFavorites(new FavoriteApi.GetFavoritesCallbackListener() {
                @Override
                public void success(FavoriteApi.GetFavoritesResponse response) {
                    // Collects the normalized item codes joined by commas, for example "NNNA,NNNB"
                    // for two favorites, which becomes the sicd parameter of the review request.
                    StringBuilder combinedItemCode = new StringBuilder();
                    List<FavoriteRecyclerViewAdapter.CellInfo> cellInfos = new ArrayList<>();

                    for (FavoriteApi.Favorite favorite : response.getData().getList()) {
                        // SKUコードが登録されていないものは除外する
                        if (favorite.getSkuCode() == null) {
                            continue;
                        }

                        // The cell's item code is always the 15-character "NNN"-prefixed form,
                        // which matches the keys that requestReviewData puts into the review map.
                        String itemCode = extractItemCode(favorite.getSkuCode());

                        if (combinedItemCode.length() > 0) {
                            combinedItemCode.append(",");
                        }
                        combinedItemCode.append(itemCode);

                        FavoriteRecyclerViewAdapter.CellInfo cellInfo;
                        // The SKU code is passed only when its length marks it as a SKU (see
                        // isSkuCode), otherwise an empty string; a missing detail URL becomes an
                        // empty string, and the image path from the response is appended to the
                        // site host.
                        if (favorite.getDetailUrl() != null) {
                            cellInfo = new FavoriteRecyclerViewAdapter.CellInfo(
                                    itemCode,
                                    isSkuCode(favorite.getSkuCode()) ? favorite.getSkuCode() : "",
                                    "https://www.shop.example" + favorite.getImgUrl(),
                                    favorite.getDetailUrl(),
                                    true);
                        } else {
                            cellInfo = new FavoriteRecyclerViewAdapter.CellInfo(
                                    itemCode,
                                    isSkuCode(favorite.getSkuCode()) ? favorite.getSkuCode() : "",
                                    "https://www.shop.example" + favorite.getImgUrl(),
                                    "",
                                    true);
                        }
                        cellInfos.add(cellInfo);
                    }

                    // Review data is requested only when at least one cell exists, and the list is
                    // shown before the reviews arrive; the review chain later calls
                    // notifyDataSetChanged to redraw.
                    if (cellInfos.size() > 0) {
                        recyclerViewAdapter.setCells(cellInfos);
                        requestReviewData(combinedItemCode.toString());
                        showItemListLayout();
                        dismissLoadingView();
                    } else {
                        // Empties the list and forces a redraw so old cells don't remain behind
                        // the no-item layout.
                        recyclerViewAdapter.setCells(new ArrayList<FavoriteRecyclerViewAdapter.CellInfo>());
                        recyclerViewAdapter.notifyDataSetChanged();
                        showNoItemLayout();
                        dismissLoadingView();
                    }
                }

                @Override
                public void failed() {
                    // A failed favorites request is shown as the empty state, with no error
                    // message.
                    showNoItemLayout();
                    dismissLoadingView();
                }
            });
        } else {
            new FrontApiGetTask("https://www.shop.example/member/api/favorite-item?op=getItem", 180000,
                    new GetJsonTask.GetJsonTaskCallback() {
                @Override
                public void onCancel() {
                    dismissLoadingView();
                }

                @Override
                public void callback(String result) {
                    // The loading view is dismissed before the null check, so it closes on both
                    // the error and the success path.
                    dismissLoadingView();
                    if (result == null) {
                        CommonAlertDialog.newDefaultAlert("err_get_favorite", "",
                                getString(R.string.msg_favorite_get_failed))
                                .show(getFragmentManager(), "CommonAlertDialog");
                        return;
                    }
                    searchResult = FavoritesParser.parse(result);

                    final TextView errorText = (TextView) rootView.findViewById(R.id.error_text);

                    // An empty or unparseable response shows the empty state only on the first
                    // page; adding an empty list still lets the adapter process the empty result.
                    if (searchResult == null || searchResult.getTotalHit() == 0) {
                        if (startIndex > 1) {
                        } else {
                            showNoItemLayout();
                            adapter.addList(new ArrayList<Item>());
                        }
                    } else {
                        List<Item> itemList = searchResult.getItemList();
                        adapter.addList(itemList);
                        // Only the first page jumps to the top, so appending later pages keeps the
                        // current scroll position.
                        if (startIndex <= 1) {
                            gridView.setSelection(0); // リストを先頭へ
                        }
                        showItemListLayout();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Signalled once when a chain of paged review requests ends, whether it ended normally, with a
     * non-200 code or with a failure.
     */
    interface RequestReviewCallback {
        void requested();
    }

    /**
     * Runs two full paged passes one after the other, first with isSecret false and then with
     * true, and redraws the list once after both; entries from the second pass overwrite same-key
     * entries from the first, because the review map's put replaces existing values.
     */
    private void requestReviewData(final String sicd) {
        requestReviewData(sicd, 1, false, new RequestReviewCallback() {
            @Override
            public void requested() {
                requestReviewData(sicd, 1, true, new RequestReviewCallback() {
                    @Override
                    public void requested() {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Fetches one page of review data for the comma-joined codes and recurses on the next page
     * until the last one, then calls the callback; the areaid parameter is chosen by isSecret.
     */
    private void requestReviewData(final String sicd, final int page, final boolean isSecret, RequestReviewCallback callback) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("sicd", sicd);
        args.put("page", String.valueOf(page));
        if (isSecret) {
            args.put("areaid", "spPL20WI137");
        } else {
            args.put("areaid", "spPL19MI139");
        }

        ItemSearchApi.getSharedInstance().request(args, new ItemSearchApi.CallbackListener() {
            @Override
            public void success(ItemSearchApi.ItemSearchResponse response) {
                // A non-200 result code ends the chain at once without touching the map, so
                // reviews from earlier pages are kept.
                if (response.getItemSearchInfoXML().getRcd() != 200) {
                    callback.requested();
                    return;
                }

                for (ItemSearchApi.ItemWrapper itemWrapper : response.getItemSearchInfoXML().getItemSearchInfo().getItL()) {
                    ItemSearchApi.Item item = itemWrapper.getIt();
                    FavoriteRecyclerViewAdapter.ReviewInfo reviewInfo = new FavoriteRecyclerViewAdapter.ReviewInfo(item.getRevs(), item.getRevc());
                    // 先頭にNNNを付与する
                    String key = "NNN" + item.getItCd();
                    recyclerViewAdapter.getReviewDataMap().put(key, reviewInfo);
                }

                // Pages run one after another; for example with maxPgNo 3 the requests go to pages
                // 1, 2 and 3, and only then is the callback called.
                if (page < response.getItemSearchInfoXML().getItemSearchInfo().getMaxPgNo()) {
                    requestReviewData(sicd, page + 1, isSecret, callback);
                } else {
                    callback.requested();
                }
            }

            @Override
            public void failed() {
                // A failed page still calls the callback, so the second pass and the final redraw
                // in requestReviewData still run.
                callback.requested();
            }
        });

    }

    /**
     * Shows only the login prompt; both list views are hidden whichever variant is active.
     */
    private void showLogoutLayout() {
        gridView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        logoutLayout.setVisibility(View.VISIBLE);
        noItemLayout.setVisibility(View.GONE);

        // The listener is set again on every logout refresh and replaces the previous one; request
        // code 1 links the login result to onActivityResult.
        logoutLayout.findViewById(R.id.favorite_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // タグ送信
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "favorite_tutorial");
        LeanplumAnalyiticsUtil.advanceTo("FavoriteTutorial");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the login request started from the logout layout; when login returns a
        // "url" extra, that page is opened in a web view.
        if (requestCode == 1) {
            if (data != null) {
                String url = (String) data.getSerializableExtra("url");
                if (url != null) {
                    // 画面推移
                    new WebViewTransition(url).next(FavoriteFragment.this);
                }
            }
        }
    }

    private void showNoItemLayout() {
        gridView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        logoutLayout.setVisibility(View.GONE);
        noItemLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the list of the active variant and records the list screen in analytics each time it
     * is shown.
     */
    private void showItemListLayout() {
        if (isABTester) {
            recyclerView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // Touch and scroll listeners are attached again on each show; the setters replace
            // earlier listeners, so they don't stack.
            setOnListViewScroll(gridView);
        }
        logoutLayout.setVisibility(View.GONE);
        noItemLayout.setVisibility(View.GONE);

        // タグ送信
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "favorite_list");
        LeanplumAnalyiticsUtil.advanceTo("FavoriteList");
    }

    /**
     * Infers scroll direction from raw touch movement plus the first visible position, and posts
     * ScrollToHideTabEvent at most once per gesture through handledScrollAction.
     */
    private void setOnListViewScroll(final AbsListView absListView) {
        absListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tracking starts only when the list has at least one child; on an empty
                        // list the fields keep their previous values.
                        if (absListView.getChildAt(0) != null) {
                            touchDownVisiblePosition = absListView.getFirstVisiblePosition();
                            handledScrollAction = false;
                            // Adding v.getTop() puts the Y value in the parent's coordinates
                            // instead of the view's own.
                            touchMovingY = v.getTop() + event.getY();
                            prevTouchMovingY = touchMovingY;

                            // キーボードが出ている場合は閉じる
                            Util.hideKeyboard(ShoppingSearchApplication.getContext(), absListView);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Shifts the current Y into prevTouchMovingY, so onScroll compares the
                        // last two move events rather than the distance from the down event.
                        prevTouchMovingY = touchMovingY;
                        touchMovingY = v.getTop() + event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // タッチイベントがキャンセルされた場合は状態を初期化
                        handledScrollAction = false;
                        break;
                }

                // Returning false leaves the touch unconsumed, so the list still scrolls normally.
                return false;
            }
        });

        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 子要素が無い場合などはスキップ
                if (view.getChildCount() <= 0 || handledScrollAction) {
                    return;
                }

                if (absListView.getChildAt(0) == null) {
                    return;
                }

                // スクロール方向に応じてタブの表示・非表示を通知
                if (firstVisibleItem >= touchDownVisiblePosition && touchMovingY < prevTouchMovingY - SCROLL_MIN_DISTANCE) {
                    EventBus.getDefault().post(new ScrollToHideTabEvent(true));
                    handledScrollAction = true;
                } else if (firstVisibleItem <= touchDownVisiblePosition && touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {
                    EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                    handledScrollAction = true;
                }
            }
        });
    }

    /**
     * ItemDetailActivity上ではヘッダのタイトルを直接設定する
     */
    @Override
    public void setHeaderTitle(String title) {
        // On ItemDetailActivity the shared header TextView is written directly; if no such view is
        // found, the title is left unchanged.
        if (getActivity() instanceof ItemDetailActivity) {
            View titleView = findCommonViewById(R.id.header_title);
            if (titleView != null) {
                TextView tv = (TextView) titleView;
                tv.setText(title);
            }
        } else {
            super.setHeaderTitle(title);
        }
    }

    /**
     * ヘッダのカート部分設定処理
     */
    private void initHeaderNavigationRightViews() {
        // Replaces the contents of the shared header icon area with this fragment's views; nothing
        // happens when that area is not found.
        LinearLayout headerIcons = (LinearLayout) findCommonViewById(R.id.header_icons);

        if (headerIcons != null) {
            // クリアしてから
            headerIcons.removeAllViews();

            // The area is cleared first, so calling this on every onResume doesn't add a second
            // cart icon.
            List<View> customizeViews = customizeHeaderNavigationRightViews();
            if (customizeViews != null && customizeViews.size() > 0) {
                for (View v : customizeViews) {
                    headerIcons.addView(v);
                }
            }
        }
    }

    /**
     * カートのアイコン要素を取得
     *
     * @return viewのリスト
     */
    @Override
    public List<View> customizeHeaderNavigationRightViews() {
        // Returns an empty list when the fragment has no context, so callers always get a non-null
        // list.
        final List<View> views = new ArrayList<>();

        Context context = getContext();
        if (context != null) {
            CartIconView cartIconView = new CartIconView(context);

            cartIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // タグ送信処理
                    GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "cart");
                    // 画面推移
                    new WebViewTransition("https://www.shop.example/order/cart").next(FavoriteFragment.this);
                }
            });

            views.add(cartIconView);
        }
        return views;
    }

    /**
     * SKUコードか否か
     *
     * @return SKUコードの長さであればtrue
     */
    public Boolean isSkuCode(String code) {
        // A "NNN"-prefixed code counts as a SKU at exactly 21 characters, and an unprefixed one at
        // exactly 18, so both forms accept the same SKU with or without the prefix; a null code
        // throws NullPointerException.
        if (code.startsWith("NNN")) {
            return code.length() != 21 ? false : true;
        }
        return code.length() != 18 ? false : true;
    }

    /**
     * アイテムコードに変換
     */
    public String extractItemCode(String code) {
        // Adds the "NNN" prefix when missing and keeps the first 15 characters; for an
        // 18-character unprefixed SKU that is the prefix plus its first 12 characters, and a
        // result shorter than 15 characters makes substring throw StringIndexOutOfBoundsException.
        String dest = code;
        if (!code.startsWith("NNN")) {
            // 先頭に NNN つける
            dest = "NNN" + code;
        }
        return dest.substring(0, 15);
    }
}
