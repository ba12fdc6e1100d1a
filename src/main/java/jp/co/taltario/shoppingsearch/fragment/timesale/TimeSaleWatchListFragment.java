/*
 * Shows the user's time-sale watch list as a grid split into an "on sale now" section and a
 * "starting soon" section, with sort and category drop-downs and a filter bar that collapses while
 * scrolling. On activity creation it reads the area id and start time from the hosting activity,
 * wires the refresh, sort and category controls, then issues the first request. Each request
 * builds a URL from the stored id, the area id and the filter parameters, and records it in
 * lastItemsUrl. The results are split by devideWatchList, padded with title and blank rows, and
 * given to one shared adapter; a second call then marks sold-out items. lastItemsUrl and the
 * adapter's current list identify the latest request, so results from older requests are dropped.
 * Touch and scroll listeners share coordinates and flags to decide when to hide or show the filter
 * bar and which floating section label to show.
 */
package jp.co.taltario.shoppingsearch.fragment.timesale;

import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.ItemDetailListApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.event.TimeSaleScrollEvent;
import jp.co.taltario.shoppingsearch.model.event.WatchListChangedEvent;
import jp.co.taltario.shoppingsearch.model.task.GetTimeSaleTask;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleCategoryFilterAdapter;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleData;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleInfo;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleSortFilterAdapter;
import jp.co.taltario.shoppingsearch.transition.FavoriteSelectionTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.view.timesale.HeaderFooterGridView;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleFilterListView;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleListAdapter;

import org.greenrobot.eventbus.EventBus;

public class TimeSaleWatchListFragment  extends BaseFragment implements TimeSaleFragmentInterface {

    /**
     * Minimum change in touch Y, in pixels, between two move events before a scroll counts as up
     * or down. For example, a move from 300 to 297 passes the upward check (297 < 298), but a move
     * from 300 to 299 does not.
     */
    private static final int SCROLL_MIN_DISTANCE = 2;

    private GridView gridView;
    /**
     * Bar holding the sort and category buttons; onScroll animates its layout height between 0 and
     * filterDefaultHeight.
     */
    private View filterLayout;

    private TextView noItemView;
    private TimeSaleListAdapter itemsAdapter;

    private TimeSaleCategoryFilterAdapter categoryListAdapter;
    /**
     * Current category. An id of "SHRoot" means no category filter, so no "&ta=" parameter is
     * sent; it stays null until the category list is built.
     */
    private Shop selectedCategory;
    private TimeSaleSortFilterAdapter sortListAdapter;
    /**
     * Current sort order; its key is appended as "&so=" to every request URL built in this class.
     */
    private TimeSaleSortFilterAdapter.SortObject selectedSortObject;

    /**
     * Floating section labels, shown and hidden by onScroll according to the first visible grid
     * position.
     */
    private View nowSection;
    private View soonSection;
    /**
     * Grid position, counting header cells, where the "soon" title row begins; -1 when there are
     * no upcoming items.
     */
    private int soonStartPosition = -1;

    /**
     * Read from preferences and sent as the uuid query parameter.
     */
    private String timeSaleId;
    private String areaId;
    private String campaignStartTime;
    /**
     * URL of the latest request. Refresh and delete reuse it, and async callbacks compare against
     * it to discard stale results.
     */
    private String lastItemsUrl;

    /**
     * Set once the filter bar has reacted during a gesture and reset on touch down or cancel, so
     * after it is set onScroll posts no more scroll events until the next touch.
     */
    private boolean handledScrollAction;
    /**
     * Y of the latest move event in the grid parent's coordinates; prevTouchMovingY keeps the one
     * before, and their difference gives the finger's direction.
     */
    private float touchMovingY;
    private float prevTouchMovingY;
    /**
     * First visible grid position when the finger went down; scrolling back past it in the other
     * direction does not count as a collapse or expand.
     */
    private int touchDownVisiblePosition;
    private int filterDefaultHeight;
    /**
     * Kept so that a new height animation never starts while either animation is still running.
     */
    ValueAnimator heightOutAnimator;
    ValueAnimator heightInAnimator;

    private TimeSaleFilterListView categoryListView;
    private TimeSaleFilterListView sortListView;
    private LinearLayout gridHeaderNotice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timesale_watchlist, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("NSSApp", "TimeSaleWatchListFragment - onActivityCreated: ");
        // The activity is cast to TimeSaleActivity. If it has no TimeSaleInfo or area id, this
        // method returns before any view, filter or request is set up.
        View rootView = getView();
        TimeSaleInfo timeSaleInfo = ((TimeSaleActivity)getActivity()).getTimeSaleInfo();
        areaId = null;
        if(timeSaleInfo !=null) {
            areaId = timeSaleInfo.getAreaId();
        }
        if(timeSaleInfo == null || areaId == null){
            return;
        }
        campaignStartTime = timeSaleInfo.getStartDatetime();

        filterLayout = rootView.findViewById(R.id.refine);
        // Full height of the filter bar, and the height it animates back to when the bar expands.
        filterDefaultHeight = getResources().getDimensionPixelOffset(R.dimen.navigation_header_height);
        timeSaleId = PreferencesHelper.getString(getContext(), "time_sale_id");

        // A pull to refresh repeats the latest request, keeping the current sort and category.
        initSwipeRefreshLayout(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Must run before the first request below, because it sets selectedSortObject.
        initSortFilterList();

        List<Shop> categoryList = ((TimeSaleActivity)getActivity()).getTimeSaleInfo().getCategoryList();
        Log.d("NSSApp", "TimeSaleWatchListFragment - onActivityCreated: categoryList="+categoryList);
        // When the activity has no cached categories, they are fetched asynchronously. The
        // callback checks that the fragment is still attached, stores the list on TimeSaleInfo for
        // reuse, then builds the filter. Until then selectedCategory is null, so sort changes send
        // no "&ta=".
        if(categoryList.isEmpty()){
            TimeSaleCategoryFilterAdapter.fetchCategories(areaId, new TimeSaleCategoryFilterAdapter.CategoryRequestCallbackListener() {
                @Override
                public void requested(List<Shop> categoryList) {
                    if (getActivity() == null || getView() == null) {
                        return;
                    }
                    ((TimeSaleActivity) getActivity()).getTimeSaleInfo().setCategoryList(categoryList);
                    initCategoryFilterList(categoryList);
                }
            });
        }
        else{
            initCategoryFilterList(categoryList);
        }

        // Cleared so that the first result creates a new adapter and attaches it to the grid.
        itemsAdapter = null;
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        initItemGrid(gridView);

        noItemView = (TextView) getView().findViewById(R.id.no_item_text);
        nowSection = getView().findViewById(R.id.section_now);
        soonSection = getView().findViewById(R.id.section_soon);

        setOnScrollAction();
        // The notice header shifts every grid position by its rows, which updateAllGridViews adds
        // when computing soonStartPosition.
        gridHeaderNotice = (LinearLayout) TimeSale.createTimeSaleNoticeHeaderView(getActivity());
        if(gridView instanceof HeaderFooterGridView) {
            ((HeaderFooterGridView)gridView).addHeaderView(gridHeaderNotice);
        }
        // First request: default sort, no category.
        requestItems(getRequestUrl("&so="+selectedSortObject.getKey()));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A screen view is reported each time the page becomes visible to the user.
        if(isVisibleToUser) {
            GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "timesale_watchlist");
        }
    }

    @Override
    public void refresh(){
        // Repeats the latest request with the same sort and category parameters.
        requestItems(lastItemsUrl);
    }

    private void initSwipeRefreshLayout(SwipeRefreshLayout.OnRefreshListener listener){
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(listener != null) {
                    listener.onRefresh();
                }
                // The spinner is stopped at once, because requestItems runs asynchronously and
                // hides the grid itself while loading.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void initSortFilterList(){
        final FrameLayout backgroundView = (FrameLayout) getView().findViewById(R.id.timesale_list_background_view);
        final Button sortButton = (Button)getView().findViewById(R.id.sort_button);
        final TimeSaleFilterListView categoryListView = (TimeSaleFilterListView) getView().findViewById(R.id.category_listview);

        // The first entry of this sort list is the default order shown on the button.
        sortListAdapter = new TimeSaleSortFilterAdapter(getContext(), TimeSaleSortFilterAdapter.NO_DATE_END_SORT_OBJECT_LIST);
        selectedSortObject = sortListAdapter.getItem(0);
        sortListView = (TimeSaleFilterListView) getView().findViewById(R.id.sort_listview);
        sortListView.setAdapter(sortListAdapter);
        // Starts closed without animation.
        sortListView.closeList(false);
        // On a pick, the choice is stored, marked and shown on the button, the list is closed, and
        // the list is requested again with the current category and the new sort. The grid then
        // scrolls to the top.
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSortObject = sortListAdapter.getItem(position);
                if(selectedSortObject != null) {
                    sortListAdapter.setSelectedSortObject(selectedSortObject);
                    sortListAdapter.notifyDataSetChanged();
                }
                sortButton.setText(selectedSortObject.getName());
                backgroundView.setVisibility(View.INVISIBLE);
                sortListView.closeList(true);

                GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "timesale", "sort", "watchlist_"+selectedSortObject.getKey());
                String requestUrlParameter = "";
                // The category goes first, then the sort; for example, category "123" and sort key
                // "2" give "&ta=123&so=2".
                if(selectedCategory != null && !"SHRoot".equals(selectedCategory.getId())){
                    requestUrlParameter = "&ta="+selectedCategory.getId();
                }
                requestItems(getRequestUrl(requestUrlParameter + "&so="+selectedSortObject.getKey()));
                gridView.smoothScrollToPosition(0);
            }
        });

        backgroundView.setVisibility(View.INVISIBLE);
        // Tapping the dimmed background closes both drop-downs at once.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortListView.closeList(true);
                categoryListView.closeList(true);
                backgroundView.setVisibility(View.INVISIBLE);
            }
        });
        sortButton.setText(selectedSortObject.getName());
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Alpha serves as the open state: at 0 the list is fully closed, so the category
                // list is closed and this one opens; at 1 it is fully open, so it closes. Taps
                // during an animation, when alpha is between the two, are ignored.
                if(sortListView.getAlpha() <= 0) {
                    if(categoryListView != null) {
                        categoryListView.closeList(true);
                    }
                    sortListView.openList(true);
                    backgroundView.setVisibility(View.VISIBLE);
                }
                else if(sortListView.getAlpha() >= 1) {
                    sortListView.closeList(true);
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    private void initCategoryFilterList(List<Shop> categoryList){
        final FrameLayout backgroundView = (FrameLayout) getView().findViewById(R.id.timesale_list_background_view);
        final Button categoryButton = (Button)getView().findViewById(R.id.category_button);
        final TimeSaleFilterListView sortListView = (TimeSaleFilterListView) getView().findViewById(R.id.sort_listview);

        // The first item of this category list is the initial selection shown on the button.
        categoryListAdapter = new TimeSaleCategoryFilterAdapter(getContext(), categoryList);

        selectedCategory = categoryListAdapter.getItem(0);
        categoryListView = (TimeSaleFilterListView) getView().findViewById(R.id.category_listview);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.closeList(false);
        // The same flow as a sort pick, except the category changes and the current sort key is
        // kept.
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = categoryListAdapter.getItem(position);
                if(selectedCategory != null) {
                    categoryListAdapter.setSelectedShop(selectedCategory);
                    categoryListAdapter.notifyDataSetChanged();
                }
                categoryButton.setText(selectedCategory.getName());
                backgroundView.setVisibility(View.INVISIBLE);
                categoryListView.closeList(true);

                String requestUrlParameter = "";
                String screenLabel = "ALL";
                // The root category sends no "&ta=" and is reported with the label "ALL"; any
                // other category is reported by its id.
                if(!"SHRoot".equals(selectedCategory.getId())) {
                    requestUrlParameter = "&ta=" + selectedCategory.getId();
                    screenLabel = selectedCategory.getId();
                }
                GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "timesale", "category_refine", "watchlist_"+screenLabel);

                requestItems(getRequestUrl(requestUrlParameter + "&so="+selectedSortObject.getKey()));
                gridView.smoothScrollToPosition(0);
            }
        });

        categoryButton.setText(selectedCategory.getName());
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same alpha-based open and close logic as the sort button, closing the sort
                // list before opening this one.
                if(categoryListView.getAlpha() <= 0) {
                    if(sortListView != null) {
                        sortListView.closeList(true);
                    }
                    categoryListView.openList(true);
                    backgroundView.setVisibility(View.VISIBLE);
                }
                else if(categoryListView.getAlpha() >= 1) {
                    categoryListView.closeList(true);
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private String getRequestUrl(String urlParameter){
        // The base query carries the uuid, the area id and limit=200; a non-empty parameter string
        // is appended as it is. For example, "&so=2" gives "...&limit=200&so=2".
        String url = String.format("https://timesale.shop.example/v3/get_watch_list.php?uuid=%1$s&areaid=%2$s&limit=200",timeSaleId, areaId);
        if(urlParameter != null && !urlParameter.isEmpty()){
            return url + urlParameter;
        }

        return url;
    }
    private void requestItems(final String url) {

        // The grid stays invisible until a result arrives. lastItemsUrl is set before the task
        // starts, so its callback can tell whether a newer request has replaced it.
        gridView.setVisibility(View.INVISIBLE);
        lastItemsUrl = url;
        new GetTimeSaleTask(url, 180000, new GetTimeSaleTask.TimeSaleCallback() {
            @Override
            public void callback(TimeSaleData timeSaleData) {
                // 画面を離れた後の結果や、新しい条件で取得し直している古い結果は表示しない
                if (getActivity() == null || !url.equals(lastItemsUrl)) {
                    return;
                }
                updateAllGridViews(timeSaleData.getTimeSaleItemList(), timeSaleData.isInvalidData());
            }

            @Override
            public void onCancel() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns two lists: index 0 holds items on sale now, index 1 holds items not yet started.
     * Items whose end time has passed go into neither list.
     */
    public static List<List<TimeSaleItem>> devideWatchList(List<TimeSaleItem> allItems){
        List<TimeSaleItem> nowItems = new ArrayList<>();
        List<TimeSaleItem> soonItems = new ArrayList<>();

        List<List<TimeSaleItem>> devidedItems = new ArrayList<>();
        devidedItems.add(nowItems);
        devidedItems.add(soonItems);

        // The current time is formatted as a zero-padded "yyyy-MM-dd HH:mm:ss" string, so plain
        // string comparison orders it like time. Item dates must use the same format for this to
        // hold.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        String now;
        try {
            now = simpleDateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            // If formatting fails, both lists come back empty.
            return devidedItems;
        }

        for(TimeSaleItem item:allItems){
            int startCompareResult = now.compareTo(item.getSalesStartDate());
            int endCompareResult = now.compareTo(item.getSalesEndDate());
            // An item is "now" when it started at or before the current time and ends strictly
            // after it; an item that ends exactly now is dropped.
            if (startCompareResult >= 0 && endCompareResult < 0) {
                //NOW含む　現在日時>=開始日 and 現在日時<終了日
                nowItems.add(item);
            }
            if(startCompareResult < 0){
                //SOON 現在日時<開始日
                soonItems.add(item);
            }
        }

        return devidedItems;
    }

    private void initItemGrid(GridView grid){
        // Hidden until the first results arrive.
        grid.setVisibility(View.GONE);
        // Doubled friction makes flings stop sooner.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 2);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(getActivity() == null){
                    return;
                }
                // The notice header row is recognized by its view class name and opens the info
                // page in a web view. Every other row is an item and opens its detail screen with
                // the campaign start time.
                if(view.getClass().getSimpleName().equals("FullWidthFixedViewLayout")) {
                    String infoUrl = "https://app.shop.example/search/timesale/info.html";
                    new WebViewTransition(infoUrl).next(TimeSaleWatchListFragment.this);
                }
                else {
                    TimeSaleItem item = (TimeSaleItem) ((GridView) parent).getItemAtPosition(position);
                    TimeSale.transItemDetail(item, TimeSaleWatchListFragment.this, campaignStartTime, null);
                }
            }
        });
    }


    private void updateAllGridViews(List<TimeSaleItem> allItems, boolean isInvalidData) {

        // With no items, one of two fixed messages is shown, chosen by whether the data was
        // flagged invalid, and the grid is hidden.
        if(allItems.size() == 0){
            if(isInvalidData){
                noItemView.setText("\u30a2\u30af\u30bb\u30b9\u96c6\u4e2d\u7b49\u306e\u305f\u3081\u5546\u54c1\u60c5\u5831\u306e\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u304a\u305f\u3081\u3057\u304f\u3060\u3055\u3044\u3002");
            }
            else{
                noItemView.setText("\u304a\u53d6\u308a\u6271\u3044\u5546\u54c1\u306f\u3054\u3056\u3044\u307e\u305b\u3093\u3002");
            }
            noItemView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            return;
        }
        else{
            noItemView.setVisibility(View.GONE);
        }

        // The flat list holds a title row, a "GridTitle" row, then the items, for each non-empty
        // section.
        List<List<TimeSaleItem>> devidedItems = devideWatchList(allItems);
        List<TimeSaleItem> nowItems = devidedItems.get(0);
        List<TimeSaleItem> soonItems = devidedItems.get(1);

        List<TimeSaleItem> items = new ArrayList<>();
        soonStartPosition = -1;

        if(nowItems.size() != 0){
            TimeSaleItem nowSectionTitle = new TimeSaleItem();
            nowSectionTitle.setItemCode("GridTitleNow");
            nowSectionTitle.setItemName(getString(R.string.watch_list_now_section));
            items.add(nowSectionTitle);

            TimeSaleItem gridHeaderView = new TimeSaleItem();
            gridHeaderView.setItemCode("GridTitle");
            items.add(gridHeaderView);

            items.addAll(nowItems);
        }

        if(soonItems.size() != 0){

            TimeSaleItem blankItem = new TimeSaleItem();
            blankItem.setItemCode("Blank");
            // The "Blank" row pads an odd count so that, in a two-column grid, the "soon" title
            // starts on a new row.
            if(items.size()%2 == 1){
                items.add(blankItem);
            }

            // Grid positions count header cells, so header rows times columns is added. For
            // example, with one header, two columns, and a now section of 2 title rows plus 3
            // items: 5 is padded to 6, then 6 + 2 = 8.
            soonStartPosition = items.size();
            HeaderFooterGridView hfGrid = (HeaderFooterGridView) gridView;
            soonStartPosition += hfGrid.getHeaderViewCount() * hfGrid.getNumColumns();

            TimeSaleItem soonSectionTitle = new TimeSaleItem();
            soonSectionTitle.setItemCode("GridTitleSoon");
            soonSectionTitle.setItemName(getString(R.string.watch_list_soon_section));
            items.add(soonSectionTitle);

            TimeSaleItem gridHeaderView = new TimeSaleItem();
            gridHeaderView.setItemCode("GridTitle");
            items.add(gridHeaderView);

            items.addAll(soonItems);
        }


        updateGridView(gridView, items, "watch_list");
    }


    private void updateGridView(GridView targetGrid, final List<TimeSaleItem> itemList, final String listName) {

        // Shows the filter bar and the grid again, after the empty case or a request hid them.
        filterLayout.setVisibility(View.VISIBLE);
        targetGrid.setVisibility(View.VISIBLE);

        // The adapter and its callbacks are created once; later results only replace its list.
        if(itemsAdapter == null) {
            itemsAdapter = new TimeSaleListAdapter(getContext(), itemList, listName, areaId);

            itemsAdapter.setAddWatchListCallback(new TimeSaleListAdapter.AddWatchListCallback() {
                @Override
                public void callback(TimeSaleItem item, int position) {
                }
            });

            // Removing an item reports the event, updates its notification through TimeSale,
            // reloads the same URL, and posts WatchListChangedEvent so other subscribers can
            // react.
            itemsAdapter.setDeleteWatchListCallback(new TimeSaleListAdapter.DeleteWatchListCallback() {
                @Override
                public void callback(TimeSaleItem item, int position) {
                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "timesale", "remove_watchlist", "watchlist_"+item.getItemCode());
                    TimeSale.setNotificationForDeleteFromWathList(item, timeSaleId, areaId);
                    requestItems(lastItemsUrl);
                    EventBus.getDefault().post(new WatchListChangedEvent());
                }
            });

            // The cart button opens a modal favorite selection of the cart type for the tapped
            // item.
            itemsAdapter.setOnClickCartButtonListener(new TimeSaleListAdapter.OnClickCartButtonListener() {
                @Override
                public void onClick(TimeSaleItem item) {
                    FavoriteSelectionTransition transition = new FavoriteSelectionTransition(item.getItemCode(), TimeSaleWatchListFragment.class.getSimpleName(), "TYPE_CART");
                    transition.modal(TimeSaleWatchListFragment.this);
                }
            });

            targetGrid.setAdapter(itemsAdapter);
        }
        else{
            itemsAdapter.setTimeSaleItemList(itemList);
        }

        //売り切れチェック
        final ArrayList<String> itemCodeList = new ArrayList<>();
        // Builds the item codes for the sold-out check. Placeholder rows ("GridTitleNow",
        // "GridTitleSoon", "GridTitle", "Blank") are skipped, and only 12-character codes are
        // sent.
        for(TimeSaleItem item : itemList){
            if(item.getItemCode().contains("GridTitle") || item.getItemCode().contains("Blank")){
                continue;
            }
            if(item.getItemCode().length() == 12) {
                itemCodeList.add(item.getItemCode());
            }
        }

        // On success, every row is flagged sold out or not by whether its code came back with the
        // sold-out flag set, and the grid is then redrawn. On failure, the grid is only redrawn.
        ItemDetailListApi.getSharedInstance().request(itemCodeList, new ItemDetailListApi.CallbackListener() {
            @Override
            public void success(ItemDetailListApi.ItemDetailListResponse itemDetailListResponse) {
                // 判定中に新しい一覧が表示されていれば、古い一覧の結果は捨てる
                if (itemsAdapter.getTimeSaleItemList() != itemList) {
                    return;
                }

                ArrayList<String> list = new ArrayList<>();
                for(ItemDetailListApi.ItemDetailWrapper wrapper : itemDetailListResponse.getItemListInfoXML().getItL()){
                    ItemDetailListApi.Item item = wrapper.getItD().getItem();
                    if(item.getSFlg()) {
                        list.add(item.getItCd());
                    }
                }

                for(TimeSaleItem item : itemList){
                    if(list.contains(item.getItemCode())) {
                        item.setSoldOutFlag(true);
                    }
                    else{
                        item.setSoldOutFlag(false);
                    }
                }
                itemsAdapter.setTimeSaleItemList(itemList);
                itemsAdapter.notifyDataSetChanged();
            }

            @Override
            public void failed() {
                itemsAdapter.notifyDataSetChanged();
            }
        });

        // Labels are hidden for each new list; onScroll shows the right one again once the user
        // scrolls.
        nowSection.setVisibility(View.GONE);
        soonSection.setVisibility(View.GONE);
    }

    private void setOnScrollAction(){
        // Touch events are only recorded; returning false leaves scrolling to the grid.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_CANCEL:
                        handledScrollAction = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        prevTouchMovingY = touchMovingY;
                        // Adding the view's top puts Y in the parent's coordinates, the same basis
                        // as on touch down.
                        touchMovingY = v.getTop() + event.getY();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // With no rows laid out, the touch-down position is not recorded.
                        if(gridView.getChildAt(0) == null){
                            return false;
                        }
                        touchDownVisiblePosition = gridView.getFirstVisiblePosition();
                        handledScrollAction = false;
                        touchMovingY = v.getTop() + event.getY();
                        prevTouchMovingY = touchMovingY;
                        break;
                }
                return false;
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Ignored until the grid has laid out children.
                if(view.getChildCount() <= 0)
                    return;

                // At position 0 the in-grid titles are visible, so both floating labels are
                // hidden. Otherwise the "soon" label shows from soonStartPosition onward, and the
                // "now" label shows before it or when there is no "soon" section.
                if(firstVisibleItem == 0) {
                    nowSection.setVisibility(View.GONE);
                    soonSection.setVisibility(View.GONE);
                }
                else {
                    if(soonStartPosition == -1 || firstVisibleItem < soonStartPosition) {
                        nowSection.setVisibility(View.VISIBLE);
                        soonSection.setVisibility(View.GONE);
                    }
                    else if(firstVisibleItem >= soonStartPosition){
                        nowSection.setVisibility(View.GONE);
                        soonSection.setVisibility(View.VISIBLE);
                    }
                }

                // The height is read before the handled check so both branches compare the bar's
                // current size.
                int height = filterLayout.getLayoutParams().height;
                if(handledScrollAction){
                    return;
                }

                // The finger is moving up by more than the threshold and the list has not scrolled
                // back above the touch-down position. A hide event is posted, and the bar
                // collapses if it is at full height. While an animation is running, the method
                // returns without setting the flag, so a later scroll callback in the same gesture
                // tries again.
                if(firstVisibleItem >= touchDownVisiblePosition && touchMovingY < prevTouchMovingY-SCROLL_MIN_DISTANCE) {
                    EventBus.getDefault().post(new TimeSaleScrollEvent(true));

                    if((heightOutAnimator != null && heightOutAnimator.isStarted())
                            || (heightInAnimator != null && heightInAnimator.isStarted())){
                        return;
                    }

                    if(height >= filterDefaultHeight) {
                        heightOutAnimator = AnimatorUtil.heightOutAnimation(filterLayout);
                        heightOutAnimator.start();
                    }
                    handledScrollAction = true;
                }
                else if(firstVisibleItem <= touchDownVisiblePosition && touchMovingY > prevTouchMovingY+SCROLL_MIN_DISTANCE) {
                    EventBus.getDefault().post(new TimeSaleScrollEvent(false));

                    if((heightOutAnimator != null && heightOutAnimator.isStarted())
                            || (heightInAnimator != null && heightInAnimator.isStarted())){
                        return;
                    }

                    if(height == 0) {
                        heightInAnimator = AnimatorUtil.heightInAnimation(filterLayout, filterDefaultHeight);
                        heightInAnimator.start();
                    }
                    handledScrollAction = true;
                }
            }
        });
    }

}
