/*
 * Shows the time-sale items that are on sale now inside TimeSaleActivity, with a sort list and a
 * category list that refine the item request. Once the activity exists, it builds a TimeSale
 * helper from the activity's TimeSaleInfo and key visual info. It then wires the filter
 * drop-downs, the grid, swipe-to-refresh and the footer banner, and loads items; without an info
 * object or area id it only shows the grid's no-item message. The selected sort object and
 * category are kept in fields and combined into the "now" query by refresh and by both item-click
 * handlers. A touch listener and a scroll listener share gesture fields, so within one drag the
 * filter bar is collapsed or expanded at most once, and a TimeSaleScrollEvent is posted on the
 * EventBus.
 */
package jp.co.taltario.shoppingsearch.fragment.timesale;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.event.TimeSaleScrollEvent;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleCategoryFilterAdapter;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleInfo;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleSortFilterAdapter;
import jp.co.taltario.shoppingsearch.transition.FavoriteSelectionTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleFilterListView;

import org.greenrobot.eventbus.EventBus;

public class TimeSaleNowFragment extends BaseFragment implements TimeSaleFragmentInterface {

    /**
     * Item grid returned by TimeSale.initItemGrid; it is set only on the path where the filters
     * are built, and the touch and scroll listeners are attached to it.
     */
    private AbsListView absListView;

    private TimeSaleSortFilterAdapter sortListAdapter;
    private TimeSaleCategoryFilterAdapter categoryListAdapter;
    private TimeSaleFilterListView sortListView;
    private TimeSaleFilterListView categoryListView;
    /**
     * Current sort choice. It starts as the first sort entry and is appended to every item request
     * as "&so=" plus its key, so refresh expects initSortFilterList to have run first.
     */
    private TimeSaleSortFilterAdapter.SortObject selectedSortObject;
    /**
     * Current category. It stays null until the category list is available, and while it is null,
     * or when its id is "SHRoot", no "&ta=" parameter is sent.
     */
    private Shop selectedCategory;
    /**
     * Filter bar container whose layout height the scroll listener animates between 0 and
     * filterDefaultHeight.
     */
    private View filterLayout;

    /**
     * First visible grid position at ACTION_DOWN. The scroll listener only collapses while the
     * grid has not moved above this row, and only expands while it has not moved below it.
     */
    private int touchDownVisiblePosition;
    /**
     * Set once a drag has posted its scroll event and passed the running-animation check, so later
     * onScroll calls in the same gesture do nothing; it is cleared on ACTION_DOWN and
     * ACTION_CANCEL.
     */
    private boolean handledScrollAction;
    /**
     * Finger Y in the parent's coordinates (view top plus event Y) from the latest touch event;
     * prevTouchMovingY holds the one before, and their difference is the movement per event.
     */
    private float touchMovingY;
    private float prevTouchMovingY;

    /**
     * Pixels the finger must move between two consecutive touch samples to count as a direction.
     * For example, with prev 300, a current value of 297 collapses (297 < 298) but 299 does not.
     */
    private static final int SCROLL_MIN_DISTANCE = 2;

    /**
     * Collapse and expand animations; while either one is started, no new filter animation is
     * begun.
     */
    ValueAnimator heightOutAnimator;
    ValueAnimator heightInAnimator;
    /**
     * Full filter bar height, read from navigation_header_height; it is the expand target and the
     * threshold at which collapsing is allowed.
     */
    private int filterDefaultHeight;

    private TimeSale timeSale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timesale_now, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        // The casts assume the host is a TimeSaleActivity; timeSaleInfo may be null, in which case
        // areaCode stays null.
        TimeSaleInfo timeSaleInfo = ((TimeSaleActivity)getActivity()).getTimeSaleInfo();
        String areaCode = null;
        if(timeSaleInfo!=null){
            areaCode = timeSaleInfo.getAreaId();
        }

        // The helper is built even without info, because the else branch still needs it to show
        // the no-item message.
        timeSale = new TimeSale(v, timeSaleInfo, ((TimeSaleActivity)getActivity()).getKeyvisualInfo());
        timeSale.setAddCartButtonClickListener(new TimeSale.AddCartButtonClickListener() {
            @Override
            public void onClick(TimeSaleItem item) {
                // Opens the favorite selection modal for the tapped item with type "TYPE_CART",
                // naming TimeSaleWatchListFragment as the source.
                new FavoriteSelectionTransition(
                        item.getItemCode(),
                        TimeSaleWatchListFragment.class.getSimpleName(),
                        "TYPE_CART").modal(TimeSaleNowFragment.this);
            }
        });

        // The filters, grid, banner and first load all need both the info and an area id; the area
        // id is what categories are fetched for.
        if(timeSaleInfo!=null && areaCode!=null){

            filterLayout = v.findViewById(R.id.refine);
            filterDefaultHeight = getResources().getDimensionPixelOffset(R.dimen.navigation_header_height);

            timeSale.initSwipeRefreshLayout(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            initSortFilterList();

            // The category list is cached on the activity's TimeSaleInfo, so no request is made
            // when it is already filled.
            List<Shop> categoryList = ((TimeSaleActivity)getActivity()).getTimeSaleInfo().getCategoryList();
            Log.d("NSSApp","TimeSaleNowFragment - onViewCreated: categoryList=" + categoryList);

            if(categoryList.isEmpty()) {

                // Categories arrive asynchronously, so the refresh below can run first, with
                // selectedCategory still null and no category parameter.
                TimeSaleCategoryFilterAdapter.fetchCategories(
                        areaCode,
                        new TimeSaleCategoryFilterAdapter.CategoryRequestCallbackListener() {
                    @Override
                    public void requested(List<Shop> items) {
                        // The callback may come after the fragment lost its activity or view; the
                        // result is then dropped and not cached.
                        if (getActivity() == null || getView() == null) {
                            return;
                        }
                        ((TimeSaleActivity)getActivity()).getTimeSaleInfo().setCategoryList(items);
                        TimeSaleNowFragment.this.initCategoryFilterList(items);
                    }
                });
            } else {
                initCategoryFilterList(categoryList);
            }

            // The grid must exist before setOnScrollAction attaches its listeners.
            absListView = timeSale.initItemGrid(this);
            setOnScrollAction();
            timeSale.displayFooterKeyvisual(getContext(), new TimeSale.OnBottomBannerClickListener() {
                @Override
                public void onClick(KeyVisualApi.KeyVisualContent c, int position) {
                    // Sends the keyvisual analytics event and opens the banner link in a web view
                    // only while the fragment is still attached.
                    if(getActivity()!=null){
                        GoogleAnalyticsUtil.sendEvent(
                                getShoppingSearchApplication(),
                                "keyvisual",
                                "open",
                                "at_onsale");
                        new WebViewTransition(c.getLinkUrl()).next(TimeSaleNowFragment.this);
                    }
                }
            });

            // First load uses the first sort entry and, unless categories were already cached, no
            // category.
            refresh();

        } else {
            // Without info or an area id, no filters or listeners are set up and no request is
            // made.
            timeSale.updateGridViewNoItemMessage();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "timesale_onsale");
        }
    }

    @Override
    public void refresh(){
        String categoryParam = (selectedCategory != null && !"SHRoot".equals(selectedCategory.getId())) ?
                "&ta=" + selectedCategory.getId() :
                "";

        timeSale.fetchItems("now", categoryParam + "&so=" + selectedSortObject.getKey());
    }


    private void initSortFilterList(){

        // Views are looked up by id instead of through fields, so the category list view can be
        // reached here even before initCategoryFilterList assigns its field.
        final FrameLayout backgroundView = (FrameLayout)getView().findViewById(R.id.timesale_list_background_view);
        final Button sortButton = (Button)getView().findViewById(R.id.sort_button);
        final TimeSaleFilterListView categoryListView = (TimeSaleFilterListView) getView().findViewById(R.id.category_listview);

        // Uses the NO_DATE_END_SORT_OBJECT_LIST entries, with the first one selected by default
        // and shown on the button.
        sortListAdapter = new TimeSaleSortFilterAdapter(getContext(), TimeSaleSortFilterAdapter.NO_DATE_END_SORT_OBJECT_LIST);
        selectedSortObject = sortListAdapter.getItem(0);

        sortListView = (TimeSaleFilterListView) getView().findViewById(R.id.sort_listview);
        sortListView.setAdapter(sortListAdapter);
        // The list starts closed; the sort button reads the list's alpha to tell open from closed.
        sortListView.closeList(false);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Applies a sort choice in order. It marks the choice in the adapter, relabels the
                // button, hides the background overlay and closes the list, logs "onsale_" plus
                // the key, then reloads with the current category and scrolls the grid back to the
                // top.
                selectedSortObject = sortListAdapter.getItem(position);
                if (selectedSortObject != null) {
                    sortListAdapter.setSelectedSortObject(selectedSortObject);
                    sortListAdapter.notifyDataSetChanged();
                }
                sortButton.setText(selectedSortObject.getName());
                backgroundView.setVisibility(View.INVISIBLE);
                sortListView.closeList(true);

                GoogleAnalyticsUtil.sendEvent(
                        getShoppingSearchApplication(),
                        "timesale",
                        "sort",
                        "onsale_" + selectedSortObject.getKey());

                String categoryParam = (selectedCategory != null && !"SHRoot".equals(selectedCategory.getId())) ?
                        "&ta=" + selectedCategory.getId() :
                        "";
                timeSale.fetchItems("now", categoryParam + "&so=" + selectedSortObject.getKey());

                timeSale.gridViewSmoothScrollToPosition(0);

            }
        });

        // The background overlay is shown only while a list is open; tapping it closes both lists.
        backgroundView.setVisibility(View.INVISIBLE);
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
                // Alpha at or below 0 counts as closed and opens this list after closing the
                // category list. Alpha at or above 1 counts as open and closes it. Any value in
                // between, such as during an animation, is ignored.
                if (sortListView.getAlpha() <= 0) {
                    if (categoryListView!=null) {
                        categoryListView.closeList(true);
                    }
                    sortListView.openList(true);
                    backgroundView.setVisibility(View.VISIBLE);
                } else if(sortListView.getAlpha()>=1){
                    sortListView.closeList(true);
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    private void initCategoryFilterList(List<Shop> categories){

        // Same pattern as the sort list; the sort list view is looked up by id so the category
        // button can close it.
        final FrameLayout backgroundView = (FrameLayout)getView().findViewById(R.id.timesale_list_background_view);
        final Button categoryButton = (Button)getView().findViewById(R.id.category_button);
        final TimeSaleFilterListView sortListView = (TimeSaleFilterListView) getView().findViewById(R.id.sort_listview);

        // The first category is selected and shown on the button, so a non-empty list is expected.
        categoryListAdapter = new TimeSaleCategoryFilterAdapter(getContext(), categories);
        selectedCategory = categoryListAdapter.getItem(0);

        categoryListView = (TimeSaleFilterListView) getView().findViewById(R.id.category_listview);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.closeList(false);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Applies a category choice like the sort handler. The "SHRoot" entry sends no
                // "&ta=" parameter and is logged as "onsale_ALL"; any other entry is logged as
                // "onsale_" plus its id.
                selectedCategory = categoryListAdapter.getItem(position);
                if (selectedCategory != null) {
                    categoryListAdapter.setSelectedShop(selectedCategory);
                    categoryListAdapter.notifyDataSetChanged();
                }

                categoryButton.setText(selectedCategory.getName());
                backgroundView.setVisibility(View.INVISIBLE);
                categoryListView.closeList(true);

                String categoryParam = "";
                String categoryName="ALL";
                if (!"SHRoot".equals(selectedCategory.getId())) {
                    categoryParam = "&ta=" + selectedCategory.getId();
                    categoryName = selectedCategory.getId();
                }

                GoogleAnalyticsUtil.sendEvent(
                        getShoppingSearchApplication(),
                        "timesale",
                        "category_refine",
                        "onsale_" + categoryName);

                // Reloads with the kept sort key, so both filters stay combined.
                timeSale.fetchItems("now", categoryParam + "&so=" + selectedSortObject.getKey());

                timeSale.gridViewSmoothScrollToPosition(0);

            }
        });

        categoryButton.setText(selectedCategory.getName());
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same alpha-based toggle as the sort button, closing the sort list before opening
                // this one.
                if (categoryListView.getAlpha() <= 0) {
                    if (sortListView!=null) {
                        sortListView.closeList(true);
                    }
                    categoryListView.openList(true);
                    backgroundView.setVisibility(View.VISIBLE);
                } else if (categoryListView.getAlpha() >= 1){
                    categoryListView.closeList(true);
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    // 画面スクロール動作
    private void setOnScrollAction() {

        // Touch events only record gesture state and return false, so the grid still does its own
        // scrolling.
        absListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {

                    // Shifts the last Y into prevTouchMovingY, so onScroll compares the two latest
                    // samples rather than the start of the drag.
                    case MotionEvent.ACTION_MOVE:
                        prevTouchMovingY = touchMovingY;
                        touchMovingY = v.getTop() + e.getY();
                        break;

                    case MotionEvent.ACTION_DOWN:
                        // With no rows laid out there is no position to record, so the previous
                        // gesture state is kept.
                        if (absListView.getChildAt(0) == null) {
                            return false;
                        }
                        // Starts a new gesture by remembering the first visible row and re-arming
                        // scroll handling. Both Y samples are set equal, so no direction is seen
                        // until the finger moves.
                        touchDownVisiblePosition = absListView.getFirstVisiblePosition();
                        handledScrollAction = false;
                        touchMovingY = v.getTop() + e.getY();
                        prevTouchMovingY = touchMovingY;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture re-arms handling so the next scroll can react.
                        handledScrollAction = false;
                        break;
                }
                return false;
            }
        });

        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Ignores scroll callbacks before the grid has any rows.
                if (view.getChildCount() <= 0) {
                    return;
                }

                // A height of at least filterDefaultHeight allows a collapse, and a height of
                // exactly 0 allows an expand.
                int filterLayoutHeight = filterLayout.getLayoutParams().height;

                if (handledScrollAction) {
                    return;
                }

                // The finger moved up by more than SCROLL_MIN_DISTANCE while the grid has not gone
                // back above the touch-down row. This posts a scroll event with true and collapses
                // the bar if it is at full height.
                if (firstVisibleItem >= touchDownVisiblePosition && touchMovingY < prevTouchMovingY - SCROLL_MIN_DISTANCE) {

                    // 移動量超過
                    EventBus.getDefault().post(new TimeSaleScrollEvent(true));

                    // フィルター領域を閉じる
                    if ((heightOutAnimator != null && heightOutAnimator.isStarted()) || (heightInAnimator != null && heightInAnimator.isStarted())) {
                        // Returning without setting handledScrollAction lets a later onScroll in
                        // the same gesture try again once the running animation has ended.
                        return;
                    }
                    if (filterLayoutHeight >= filterDefaultHeight) {
                        heightOutAnimator = AnimatorUtil.heightOutAnimation(filterLayout);
                        heightOutAnimator.start();
                    }
                    // Marks the gesture handled even when the bar was already collapsed, so
                    // nothing happens again until the next ACTION_DOWN or ACTION_CANCEL.
                    handledScrollAction = true;

                } else if (firstVisibleItem <= touchDownVisiblePosition && touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {

                    // 移動量超過
                    EventBus.getDefault().post(new TimeSaleScrollEvent(false));

                    // フィルター領域を開く
                    if ((heightOutAnimator != null && heightOutAnimator.isStarted()) || (heightInAnimator != null && heightInAnimator.isStarted())) {
                        // As in the collapse branch, a running animation leaves the gesture
                        // unhandled so it can be retried.
                        return;
                    }
                    // The finger moved down by more than SCROLL_MIN_DISTANCE without the grid
                    // passing below the touch-down row. The bar expands to filterDefaultHeight
                    // only when fully collapsed at height 0; a partly collapsed bar is left as it
                    // is.
                    if (filterLayoutHeight == 0) {
                        heightInAnimator = AnimatorUtil.heightInAnimation(filterLayout, filterDefaultHeight);
                        heightInAnimator.start();
                    }
                    handledScrollAction = true;

                }
            }
        });
    }

}
