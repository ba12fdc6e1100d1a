/*
 * Shows one item's color and size variants as an expandable list, for adding a variant to the cart
 * or choosing it as a favorite. When the fragment starts, the "favorite" type needs a login:
 * without one it opens the login screen or pops itself off the back stack. Otherwise refresh
 * builds a new adapter, loads favorite codes, and then fetch loads the item-detail JSON that fills
 * the adapter and sets isOrder and itemCategoryId, which the cart button uses. The touch and
 * scroll listeners share the gesture fields below: they post ScrollToHideTabEvent to hide or show
 * the tab area, and they keep a sticky group header on top. The EventBus subscription lives from
 * the logged-in branch of onStart until onStop.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.domain.impl.IsOrderItemImpl;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.CartHelper;
import jp.co.taltario.shoppingsearch.model.entity.Cart;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.event.SettingRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.parser.ItemDetailParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.CartIconView;
import jp.co.taltario.shoppingsearch.view.ExpandableFavoriteSelectionListAdapter;
import jp.co.taltario.shoppingsearch.view.FavoriteIconView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteSelectionFragment extends BaseFragment implements NavigationContentFragment.NavigationContentInterface {

    /**
     * Passed both as the request code of startActivityForResult and as an extra to the login
     * screen, and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Threshold on how far touchMovingY must differ from prevTouchMovingY; at 0, any change in
     * finger Y between two move events counts as a direction.
     */
    private static final int SCROLL_MIN_DISTANCE = 0;

    /**
     * Only TYPE_FAVORITE demands a login and selects the favorite titles; any other value,
     * including null, takes the cart-selection path.
     */
    public static final String TYPE_FAVORITE = "TYPE_FAVORITE";
    public static final String TYPE_CART = "TYPE_CART";

    public static final String ARG_ITEM_CODE = "ITEM_CODE";
    public static final String ARG_TYPE = "TYPE";
    public static final String ARG_FROM = "FROM";

    /**
     * True from onCreate until the first onStop, so onStart can tell the very first start apart
     * from a return to this screen.
     */
    private boolean createdNowFlag;
    private String itemCode;
    private String type;
    private String from;
    /**
     * Set by fetch from the item's sale type; while true, a cart button opens the item web page
     * instead of adding to the cart. It stays false until fetch succeeds and is reset to false
     * when parsing fails.
     */
    private Boolean isOrder = false;
    /**
     * Filled from the detail JSON "cId" by fetch and sent with addToCart; it is empty until a
     * fetch succeeds.
     */
    private String itemCategoryId = "";
    private ExpandableListView listView;
    private ExpandableFavoriteSelectionListAdapter adapter;

    /**
     * スクロールタッチ開始位置
     */
    private int scrollYOnTouchDown;

    /**
     * スクロール前回タッチ位置
     */
    private float prevTouchMovingY;

    /**
     * スクロールタッチ位置
     */
    private float touchMovingY;

    /**
     * スクロール処理済みフラグ
     */
    private boolean handledScrollAction;
    /**
     * Set once the at-top "show" event has been posted in onScroll, so one gesture posts it at
     * most once; cleared on ACTION_DOWN.
     */
    private boolean handleScrollTopAction;

    /**
     * エリア非表示フラグ
     */
    private boolean areaHiddenByScrollFlag;

    private boolean isLoginOnCurrentTabHidden;

    /**
     * Its tag holds the group position of the first visible row, for the click handler. onScroll
     * reassigns it to whatever view the adapter's getGroupView returns.
     */
    private View stickySectionView;
    private CartIconView cartIconView = null;
    /**
     * First visible position at ACTION_DOWN; onScroll compares it with firstVisibleItem to confirm
     * the scroll direction.
     */
    private int touchDownVisiblePosition;
    /**
     * False on every logged-in start and true after the first touch. It keeps the at-top "show" in
     * onScroll from firing on scrolls nobody touched, such as the smooth scrolls after expand or
     * collapse.
     */
    private boolean userTouchedFlag;

    /**
     * The three values go into the arguments bundle, which is read again in onViewCreated, onStart
     * and viewCreatedProcess.
     */
    public static FavoriteSelectionFragment newInstance(String itemCode, String from, String type) {
        FavoriteSelectionFragment fragment = new FavoriteSelectionFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ITEM_CODE, itemCode);
        args.putString(ARG_FROM, from);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createdNowFlag = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated with a null parent, so the layout params of the layout's root are not applied
        // from the container.
        rootView = inflater.inflate(R.layout.fragment_favorite_selection, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            itemCode = args.getString(ARG_ITEM_CODE);
            type     = args.getString(ARG_TYPE);
            from     = args.getString(ARG_FROM);
        }
        // Sets the header title and posts the event that shows the tab area.
        viewCreatedProcess();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so the type check below always sees the arguments even if
        // onViewCreated did not run first.
        Bundle args = getArguments();
        if (args != null) {
            itemCode = args.getString(ARG_ITEM_CODE);
            type     = args.getString(ARG_TYPE);
            from     = args.getString(ARG_FROM);
        }

        hideHeaderIconsArea();
        //お気に入り選択で未ログインの場合
        if (type != null && type.equals(TYPE_FAVORITE) && !getShoppingSearchApplication().getGlobalData().isLogin()) {
            // On a first start, or when nothing is on the back stack, the user is sent to log in.
            // On a later start while still logged out (for example, returning from the login
            // screen without logging in, since onStop has cleared createdNowFlag), the screen pops
            // itself instead.
            if (createdNowFlag || getFragmentManager().getBackStackEntryCount() <= 0) {
                //ログイン画面へ遷移
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.putExtra("FROM", FavoriteSelectionFragment.class.getSimpleName());
                intent.putExtra("FROM_REQUEST_CODE", REQUEST_CODE_LOGIN);
                // The result arrives in onActivityResult with REQUEST_CODE_LOGIN.
                startActivityForResult(intent, REQUEST_CODE_LOGIN);
            } else {
                getFragmentManager().popBackStack();
            }
        } else {
            GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "add_cart_list");

            // Cleared so the at-top "show" logic stays idle until the user touches the list again.
            userTouchedFlag = false;
            // Rebuilds the adapter and reloads the data on every logged-in start.
            refresh();

            // Guarded because onStart can run many times; registering the same subscriber twice
            // makes EventBus throw.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the loading view that refresh showed, even if fetch has not answered yet.
        dismissLoadingView();

        EventBus.getDefault().unregister(this);
        // Every later start is treated as a return, which changes the logged-out branch of
        // onStart.
        createdNowFlag = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ログイン完了
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The extra is read as Serializable and cast to String, so any other type in it
                // would throw ClassCastException.
                String url = (String)data.getSerializableExtra("url");
                if (url != null) {
                    new WebViewTransition(url).next(this);
                    return;
                }
            }
            viewCreatedProcess();
        }
    }

    /**
     * Builds a favorite icon and a cart icon, in that order. The cartIconView field is overwritten
     * here and in getHeaderRightLayoutViews, so a later shake() animates whichever icon was built
     * last.
     */
    @Override
    public List<View> customizeHeaderNavigationRightViews() {
        List<View> views = new ArrayList<>();
        Context context = getContext();
        if (context != null) {
            cartIconView = new CartIconView(context);
            cartIconView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "cart");
                            new WebViewTransition("https://www.shop.example/order/cart").next(FavoriteSelectionFragment.this);
                        }
                    }
            );

            FavoriteIconView favoriteIconView = new FavoriteIconView(context);
            favoriteIconView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "favorite");
                            BaseFragment favoriteFragment = new FavoriteFragment();
                            Bundle args = new Bundle();
                            args.putString("from", "navigation");
                            favoriteFragment.setArguments(args);
                            // Opens the favorite list with "from" set to "navigation".
                            replaceFragment(favoriteFragment);
                        }
                    }
            );
            views.add(favoriteIconView);
            views.add(cartIconView);
        }
        return views;
    }

    @Override
    public void resetHeaderTitle() {
        // The title resource follows the type; a null type gets the color/size title.
        if (TYPE_FAVORITE.equals(this.type)) {
            setHeaderTitle(getString(R.string.header_title_favorite_selection_type_favorite));
        } else {
            setHeaderTitle(getString(R.string.header_title_favorite_selection));
        }
        setBackButtonEnabled(true);
        hideHeaderIconsArea();
    }

    @Override
    public String getContentTitle(Context context) {
        String title;
        if (TYPE_FAVORITE.equals(this.type)) {
            title = "お気に入りを選択";
        } else {
            title = "色・サイズを選択";
        }
        return title;
    }

    /**
     * Builds only the cart icon and replaces the cartIconView field, so the badge shake targets
     * this instance.
     */
    @Override
    public List<View> getHeaderRightLayoutViews(Context context) {
        List<View> views = new ArrayList<>();
        if (context != null) {
            cartIconView = new CartIconView(context);
            cartIconView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "cart");
                            new WebViewTransition("https://www.shop.example/order/cart").next(FavoriteSelectionFragment.this);
                        }
                    }
            );
            views.add(cartIconView);
        }
        return views;
    }

    /**
     * The three subscribers below share one rule: when a root tab becomes visible while the user
     * is logged out, this screen pops itself off the back stack. The null check covers a fragment
     * that is no longer attached to a manager.
     */
    @Subscribe
    public void onHomeRootFragmentenChangedEvent(HomeRootFragmentHiddenChangedEvent event) {
        if (!event.isHidden()) {
            if (!getShoppingSearchApplication().getGlobalData().isLogin()) {
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    @Subscribe
    public void onSearchRootFragmentenChangedEvent(SearchRootFragmentHiddenChangedEvent event) {
        if (!event.isHidden()) {
            if (!getShoppingSearchApplication().getGlobalData().isLogin()) {
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    @Subscribe
    public void onSettingRootFragmentenChangedEvent(SettingRootFragmentHiddenChangedEvent event) {
        if (!event.isHidden()) {
            if (!getShoppingSearchApplication().getGlobalData().isLogin()) {
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * The favorite codes must arrive before fetch runs, so the adapter can mark favorites when the
     * color and size rows are built. If that request fails, the rows are fetched with no favorite
     * marked.
     */
    public void refresh() {
        // Dismissed in fetch's callback, or in onStop if the user leaves first.
        showLoadingView();

        // Creates a fresh adapter before the request, so the favorite codes below go into the
        // adapter that fetch fills.
        initListView();
        FavoriteApi favoriteApi = FavoriteApi.getSharedInstance();
        favoriteApi.requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
            @Override
            public void success(List<String> favoriteCodeList) {
                adapter.setFavoriteCodeList(favoriteCodeList);
                fetch();
            }
            @Override
            public void failed() {
                fetch();
            }
        });
    }

    /**
     * Re-reads the arguments, so it still works when called from onActivityResult before other
     * lifecycle steps have read them.
     */
    private void viewCreatedProcess() {
        Bundle args = getArguments();
        if (args != null) {
            itemCode = args.getString(ARG_ITEM_CODE);
            type     = args.getString(ARG_TYPE);
            from     = args.getString(ARG_FROM);
        }
        resetHeaderTitle();

        // false means "show": leaving the tab area hidden by an earlier screen's scroll would
        // cover this screen.
        EventBus.getDefault().post(new ScrollToHideTabEvent(false));
    }

    private void initListView() {
        //一覧表示ビューの初期化
        listView = (ExpandableListView) findViewById(R.id.expandable_listview);

        // The login state is captured when the adapter is built; a later login needs another
        // refresh to be seen.
        adapter = new ExpandableFavoriteSelectionListAdapter(type, getShoppingSearchApplication().getGlobalData().isLogin());
        adapter.setOnCartButtonClickListener(
                new ExpandableFavoriteSelectionListAdapter.OnCartButtonClickListener() {
                    @Override
                    public void onCartButtonClick(View view, ColorSize childItem) {

                        // For an order item the variant opens as a web page. Example: item code
                        // "A1" and store item code "S9" give ".../item/A1?sku_id=S9".
                        if(isOrder){
                            String url_item = "https://www.shop.example/item/" + childItem.getItemCode()+"?sku_id="+childItem.getStoreItemCode();
                            new WebViewTransition(url_item).next(FavoriteSelectionFragment.this);
                        }else {
                            //カートに追加
                            CartHelper.addToCart(childItem.getStoreItemCode(), itemCategoryId, new CartHelper.AddCartCallback() {
                                @Override
                                public void success() {
                                    // The add-to-cart callback can arrive after the fragment has
                                    // detached, so the toast is shown only while a context exists.
                                    Context context = getContext();
                                    if (context != null) {
                                        Toast.makeText(context, context.getString(R.string.msg_cart_add_succeeded), Toast.LENGTH_SHORT).show();
                                    }
                                    // After a successful add, the cart total is reloaded and
                                    // posted as the badge count, and the cart icon shakes.
                                    CartHelper.loadCartAmount(new CartHelper.GetCartInfoCallback() {
                                        @Override
                                        public void callback(Cart cart) {
                                            String amount = String.valueOf(cart.getTotalAmount());
                                            EventBus.getDefault().post(new CartBadgeChangeEvent(amount));
                                            cartIconView.shake(getContext());
                                        }
                                    });
                                }

                                @Override
                                public void failed() {
                                    Context context = getContext();
                                    if (context != null) {
                                        Toast.makeText(context, context.getString(R.string.msg_cart_add_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
        );
        // The adapter is replaced on each refresh, while the ListView itself is the same view from
        // the layout.
        listView.setAdapter(adapter);

        // 底に在庫に関する注意書きを設置する。
        if (listView.getFooterViewsCount() == 0) {
            TextView failedView = new TextView(getContext());
            // setPadding takes pixels, so the notice has 40 px on each side whatever the screen
            // density.
            int padding = 40;
            failedView.setPadding(padding, padding, padding, padding);
            failedView.setText(getString(R.string.favorite_selection_stock_notice));
            listView.addFooterView(failedView);
        }

        // スクロール時に先頭に表示されるビュー
        stickySectionView = findViewById(R.id.sticky_section);
        // Kept hidden until onScroll decides whether a group header has scrolled under the top
        // edge.
        stickySectionView.setVisibility(View.GONE);

        stickySectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onScroll stores the group position as the tag; a null tag or -1 means no group
                // is under it, and the click does nothing.
                Integer groupViewTag = (Integer) view.getTag();
                if(groupViewTag != null) {
                    int groupPosition = groupViewTag;
                    if (groupPosition > -1) {
                        if (listView.isGroupExpanded(groupPosition)) {
                            listView.collapseGroup(groupPosition);
                        } else {
                            listView.expandGroup(groupPosition);
                        }
                    }
                }
            }
        });

        // Returns true to consume the click, so only this handler toggles the group. It expands
        // without the default animation.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, false);
                }

                return true;
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(final int groupPosition) {

                // Turns the group index into a flat list position and smooth-scrolls so that the
                // group header sits at the top, over 200 ms.
                long groupPackedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                final int flatListPosition = listView.getFlatListPosition(groupPackedPosition);
                int sectionViewHeight = getResources().getDimensionPixelSize(R.dimen.expandable_list_section_height);

                listView.smoothScrollToPositionFromTop(flatListPosition, 0, 200);
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                // Expanding also scrolls the group header to the top, so its children appear below
                // it.
                long groupPackedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                final int flatListPosition = listView.getFlatListPosition(groupPackedPosition);

                listView.smoothScrollToPositionFromTop(flatListPosition, 0, 200);
            }
        });
    }

    // 商品詳細を取得し、色・サイズ一覧を表示
    private void fetch() {
        // The item code replaces the ITEM_CODE placeholder, e.g. "X1" gives
        // ".../item/detail/X1/json".
        String url = "https://www.shop.example/api/v1/item/detail/ITEM_CODE/json".replace("ITEM_CODE", itemCode);

        FrontApiGetTask getJsonTask = new FrontApiGetTask(url, 30 * 60 * 100, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String json) {

                // Dismissed before the result is checked, so both the error path and the success
                // path remove the loading view.
                dismissLoadingView();
                String discountSourceDate = "";

                // A null body is treated as a failed request: an alert is shown and the list is
                // left as it was.
                if (json == null) {
                    CommonAlertDialog
                            .newDefaultAlert("err_get_item_detail", "", getString(R.string.msg_favorite_get_failed))
                            .show(getFragmentManager(), "CommonAlertDialog");
                } else {
                    HashMap<String, String> dispTagMap = new HashMap<>();
                    try {
                        JSONObject object = new JSONObject(json);
                        object = object.getJSONObject("itemInfoXML");
                        String rcd = object.getString("rcd");
                        // Item fields are read only when rcd is "200"; otherwise the defaults
                        // below (empty date, empty tag map) go to the adapter.
                        if ("200".equals(rcd)) {
                            object = object.getJSONObject("item");
                            // "rmk1" is optional, and its absence leaves the date string empty.
                            if (object.has("rmk1")) {
                                discountSourceDate = object.getString("rmk1");
                            }
                            // Each entry maps dispTag id to name; if an id repeats, HashMap.put
                            // keeps the last name.
                            JSONArray dispTagArray = object.getJSONArray("dispTagList");
                            for (int i = 0; i < dispTagArray.length(); i++) {
                                JSONObject ObjDispTag = dispTagArray.getJSONObject(i).getJSONObject("dispTag");
                                String id = ObjDispTag.getString("id");
                                String nm = ObjDispTag.getString("nm");
                                dispTagMap.put(id, nm);
                            }
                            // A missing "cId" or "saMeDiv" throws inside the try. itemCategoryId
                            // then keeps its old value, and any tags or date read before the throw
                            // are still passed on.
                            itemCategoryId = object.getString("cId");
                            String saleType=object.getString("saMeDiv");
                            IsOrderItemImpl isOrderItem = new IsOrderItemImpl(saleType);
                            isOrder = isOrderItem.execute();
                        }
                    } catch (Exception e) {
                        // Any parse failure falls back to the add-to-cart behaviour.
                        isOrder = false;
                    }
                    adapter.setDiscountSourceDateString(discountSourceDate);
                    adapter.setDispTagMap(dispTagMap);

                    // The variant rows are parsed from the raw JSON separately, so they are built
                    // even when the item fields above failed to parse.
                    Map<String, List<ColorSize>> rawMap = ItemDetailParser.parseForFavoriteSelection(json);
                    // With no variants, the adapter gets an empty map; the list is not made
                    // visible and no scroll listeners are attached.
                    if (rawMap.isEmpty()) {
                        adapter.setChildMap(new HashMap<String, List<ColorSize>>());
                    } else {
                        adapter.setChildMap(rawMap);
                        showItemListLayout();
                    }
                    // Redraws the list with the new tags, date and children together.
                    adapter.notifyDataSetChanged();
                }
            }

            // A cancelled task runs no callback code, so the loading view stays until onStop.
            @Override
            public void onCancel() {
            }
        });
        // 商品詳細情報の取得
        getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * リスト表示領域を表示
     */
    private void showItemListLayout() {
        // リスト一覧ExpandableListViewの表示
        listView.setVisibility(View.VISIBLE);
        // Called on every fetch that returns variants; each call replaces the previous touch and
        // scroll listeners.
        setOnListViewScroll(listView);
    }

    /**
     * スクロールイベント設定
     * @param absListView
     */
    private void setOnListViewScroll(final AbsListView absListView) {
        // Records finger positions for onScroll and returns false, so the list still gets every
        // event and scrolls normally.
        absListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Each new gesture clears both "already handled" flags, so one hide or
                        // show event may be posted per gesture.
                        userTouchedFlag = true;
                        if (absListView.getChildAt(0) != null) {
                            touchDownVisiblePosition = absListView.getFirstVisiblePosition();
                            handledScrollAction = false;
                            handleScrollTopAction = false;
                            // Adding the view's top puts Y in the parent's coordinates.
                            touchMovingY = v.getTop() + event.getY();
                            prevTouchMovingY = touchMovingY;

                            // キーボード非表示
                            Util.hideKeyboard(ShoppingSearchApplication.getContext(), absListView);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only the last two samples are kept, so the direction reflects the latest
                        // move step. Example: prev 300 and current 280 means the finger moved up,
                        // which onScroll treats as hiding the tab area.
                        prevTouchMovingY = touchMovingY;
                        touchMovingY = v.getTop() + event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture clears the handled flag, so the next scroll may post
                        // an event again.
                        handledScrollAction = false;
                        break;
                }

                return false;
            }
        });

        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On settling at the very top (the first child's top equals the top padding), a
                // tab area hidden by scrolling is shown again, once per gesture.
                int paddingTop = absListView.getPaddingTop();

                if (scrollState == SCROLL_STATE_IDLE && !handledScrollAction
                        && absListView.getChildAt(0) != null
                        && absListView.getChildAt(0).getTop() == paddingTop
                ) {
                    // スクロール最上部で上へスクロールでヘッダーフッター表示
                    if (areaHiddenByScrollFlag) {
                        EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                        areaHiddenByScrollFlag = false;
                        handledScrollAction = true;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // onScroll can fire while the fragment is detached, and the dimension lookup below
                // needs a context.
                if (getContext() == null) {
                    // If this view is currently not attached to a context
                    return;
                }

                // Finds the group and child of the first visible row. A group row gives child -1,
                // and a header or footer row gives group -1.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                long pos = listView.getExpandableListPosition(firstVisiblePosition);
                int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                int childPosition = ExpandableListView.getPackedPositionChild(pos);
                boolean displaySticky = false;

                if (groupPosition > -1) {
                    int childrenCount = adapter.getChildrenCount(groupPosition);
                    // A second visible row is needed to measure how far the next row sits below
                    // the top.
                    if (listView.getChildCount() > 1 && childPosition < childrenCount) {
                        int sectionViewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.expandable_list_section_height);
                        // 2番目の子の上位置の取得
                        int childTop = listView.getChildAt(1).getTop();

                        // Example with a section height of 48: on the last child, the sticky view
                        // shows only while the next row's top is above 48, so it hides just as the
                        // next group header reaches it.
                        if (childPosition == -1) {  //グループの処理
                            boolean hasChild = listView.isGroupExpanded(groupPosition) && adapter.getChildrenCount(groupPosition) > 0;

                            displaySticky = hasChild || childTop > sectionViewHeight;
                        } else if (childPosition != adapter.getChildrenCount(groupPosition) - 1 ||
                                childTop > sectionViewHeight) {
                            //最後の子でない場合か、若しくは最後の子の場合は2番目の子の上位置がセクションビュー高さより大きい場合はセクションビューを表示する
                            displaySticky = true;
                        }
                    }

                    // Set whenever a group is found, even if the sticky view ends up hidden, so a
                    // click on it targets that group.
                    stickySectionView.setTag(groupPosition);
                }

                if (displaySticky) {
                    // The adapter renders the current group's header into the sticky view and
                    // reuses it as the convertView, so the expanded state it shows stays current.
                    stickySectionView = adapter.getGroupView(groupPosition, listView.isGroupExpanded(groupPosition), stickySectionView, listView);
                    stickySectionView.setVisibility(View.VISIBLE);
                } else {
                    stickySectionView.setVisibility(View.GONE);
                }

                //最上部へのスクロールでヘッダー/フッター表示
                if (view.getChildCount() > 0) {
                    // Shows the tab area when a touched list reaches the top while the finger
                    // moves down and the area is hidden; handleScrollTopAction limits this to once
                    // per gesture.
                    if (absListView.getChildAt(0).getTop() == absListView.getPaddingTop()
                            && userTouchedFlag
                            && firstVisibleItem == 0
                            && !handleScrollTopAction
                            && touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE
                            && areaHiddenByScrollFlag) {
                        EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                        areaHiddenByScrollFlag = false;
                        handleScrollTopAction = true;
                    }

                    // The first direction seen in a gesture wins: moving the finger up past the
                    // touch-down position hides the area, and moving it down shows it.
                    // handledScrollAction blocks further posts until the next touch-down.
                    if (!handledScrollAction && absListView.getChildAt(0) != null) {
                        if (firstVisibleItem >= touchDownVisiblePosition && touchMovingY < prevTouchMovingY - SCROLL_MIN_DISTANCE) {
                            // スクロールでヘッダーフッター非表示
                            EventBus.getDefault().post(new ScrollToHideTabEvent(true));
                            areaHiddenByScrollFlag = true;
                            handledScrollAction = true;
                        } else if (firstVisibleItem <= touchDownVisiblePosition && touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {
                            // スクロールでヘッダーフッター表示
                            EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                            areaHiddenByScrollFlag = false;
                            handledScrollAction = true;
                        }
                    }
                }
            }
        });
    }
}
