/*
 * Shows the list of time-sale items that have not started yet, with a sort dropdown, a category
 * dropdown and a filter bar that hides or shows as the grid scrolls. onActivityCreated builds a
 * TimeSale helper over the root view, then sets up the sort list, the category list, the item
 * grid, the scroll handling and the footer banner. It finishes by fetching items. Every fetch
 * builds its query from the shared selectedSortObject and selectedCategory fields, as "&ta=<id>"
 * followed by "&so=<key>". Touch events record the finger position, and onScroll uses it to pick
 * the direction. It then posts a TimeSaleScrollEvent and animates the height of the filter bar.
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
import jp.co.taltario.shoppingsearch.model.event.TimeSaleScrollEvent;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleCategoryFilterAdapter;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleInfo;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleSortFilterAdapter;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleFilterListView;

import org.greenrobot.eventbus.EventBus;

public class TimeSaleSoonFragment extends BaseFragment implements TimeSaleFragmentInterface {
	/**
	 * A move counts as a scroll only when the finger moves more than 2 pixels between two
	 * successive move events.
	 */
	private static final int SCROLL_MIN_DISTANCE = 2;
	private View filterLayout;
	private AbsListView absListView;
	/**
	 * Full pixel height of the filter bar, read from the navigation_header_height dimension;
	 * onScroll collapses the bar only from this height.
	 */
	private int filterDefaultHeight;
	/**
	 * Touch state written by the touch listener and read by onScroll; handledScrollAction limits
	 * each gesture to one hide or show action.
	 */
	private int touchDownVisiblePosition;
	private boolean handledScrollAction;
	private float touchMovingY, prevTouchMovingY;
	/**
	 * Kept as fields so that a new height animation never starts while either one is still
	 * running.
	 */
	ValueAnimator heightOutAnimator, heightInAnimator;

	private TimeSale timeSale;
	private TimeSaleCategoryFilterAdapter categoryListAdapter;
	private TimeSaleSortFilterAdapter sortListAdapter;
	private TimeSaleFilterListView categoryListView;
	private TimeSaleFilterListView sortListView;
	private TimeSaleSortFilterAdapter.SortObject selectedSortObject;
	private Shop selectedCategory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_timesale_soon, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();

		// The cast requires the host activity to be a TimeSaleActivity.
		TimeSaleInfo timeSaleInfo = ((TimeSaleActivity) getActivity()).getTimeSaleInfo();
		String areaId = null;
		if (timeSaleInfo != null) {
			areaId = timeSaleInfo.getAreaId();
		}
		// TimeSale is built even when the info is null, so that it can still show the no-items
		// message.
		timeSale = new TimeSale(rootView, timeSaleInfo, ((TimeSaleActivity) getActivity()).getKeyvisualInfo());

		// Without sale info or area, only show the "no items" message
		if (timeSaleInfo == null || areaId == null) {
			timeSale.updateGridViewNoItemMessage();
			return;
		}

		filterLayout = rootView.findViewById(R.id.refine);
		filterDefaultHeight = getResources().getDimensionPixelOffset(R.dimen.navigation_header_height);

		timeSale.initSwipeRefreshLayout(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		// This must run before the fetch at the end of this method, because it sets
		// selectedSortObject, which that fetch reads.
		initSortFilterList();
		List<Shop> categoryList = ((TimeSaleActivity) getActivity()).getTimeSaleInfo().getCategoryList();
		Log.d("NSSApp", "TimeSaleSoonFragment - onActivityCreated: categoryList="+ categoryList);
		// Categories are cached on the activity's TimeSaleInfo. When the cache is empty they are
		// fetched asynchronously and stored there even if the view is already gone, so later calls
		// can reuse them.
		if (categoryList.isEmpty()) {
			TimeSaleCategoryFilterAdapter.fetchCategories(areaId, new TimeSaleCategoryFilterAdapter.CategoryRequestCallbackListener() {
				@Override
				public void requested(List<Shop> shopList) {
					// The callback can arrive after the fragment has left its activity or lost its
					// view, hence the two checks.
					if (getActivity() == null) return;
					((TimeSaleActivity) getActivity()).getTimeSaleInfo().setCategoryList(shopList);
					if (getView() == null) return;
					initCategoryFilterList(shopList);
				}
			});
		} else {
			initCategoryFilterList(categoryList);
		}
		// absListView must be assigned before setOnScrollAction attaches listeners to it.
		absListView = timeSale.initItemGrid(this);
		setOnScrollAction();
		timeSale.displayFooterKeyvisual(getContext(), new TimeSale.OnBottomBannerClickListener() {
			@Override
			public void onClick(KeyVisualApi.KeyVisualContent content, int position) {
				if (getActivity() != null) {
					GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "keyvisual", "open", "at_beforesale");
					(new WebViewTransition(content.getLinkUrl())).next(TimeSaleSoonFragment.this);
				}
			}
		});
		// The first load applies no category filter, only the default sort key.
		timeSale.fetchItems("soon", "&so=" + selectedSortObject.getKey());
	}

	// Google Analytics
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "timesale_beforesale");
		}
	}

	@Override
	public void refresh() {
		// Pull-to-refresh reaches this method through the listener registered in
		// onActivityCreated.
		timeSale.reloadItems("soon");
	}

	private void initSortFilterList() {
		final FrameLayout backgroundView = getView().findViewById(R.id.timesale_list_background_view);
		final Button sortButton = getView().findViewById(R.id.sort_button);

		// The category list view is looked up by id here, because the categoryListView field may
		// still be unset while categories are loading.
		final TimeSaleFilterListView categoryListView = getView().findViewById(R.id.category_listview);

		sortListAdapter = new TimeSaleSortFilterAdapter(getContext(), TimeSaleSortFilterAdapter.NO_DATE_END_SORT_OBJECT_LIST);
		// The default sort is the second entry (index 1) of NO_DATE_END_SORT_OBJECT_LIST.
		selectedSortObject = sortListAdapter.getItem(1);
		sortListAdapter.setSelectedSortObject(selectedSortObject);

		sortListView = getView().findViewById(R.id.sort_listview);
		sortListView.setAdapter(sortListAdapter);
		sortListView.closeList(false);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedSortObject = sortListAdapter.getItem(position);
				if (selectedSortObject != null) {
					sortListAdapter.setSelectedSortObject(selectedSortObject);
					sortListAdapter.notifyDataSetChanged();
				}
				sortButton.setText(selectedSortObject.getName());
				backgroundView.setVisibility(View.INVISIBLE);
				sortListView.closeList(true);
				GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "timesale", "sort", "beforesale_" + selectedSortObject.getKey());

				String str = "";
				// The "SHRoot" category means no category filter. Any other category adds its id,
				// so an id X with sort key k gives "&ta=X&so=k".
				if (selectedCategory != null && !"SHRoot".equals(selectedCategory.getId())) {
					str = "&ta=" + selectedCategory.getId();
				}
				timeSale.fetchItems("soon", str + "&so=" + selectedSortObject.getKey());
				// After each new query the grid scrolls back to the top.
				timeSale.gridViewSmoothScrollToPosition(0);
			}
		});
		// The background view is an overlay shown while a list is open; tapping it closes both
		// lists.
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
				// Alpha serves as the open state of the list: 0 means closed and 1 means open. A
				// tap while the list is partly faded does nothing.
				if (sortListView.getAlpha() <= 0) {
					if (categoryListView != null) categoryListView.closeList(true);
					sortListView.openList(true);
					backgroundView.setVisibility(View.VISIBLE);
				} else if (sortListView.getAlpha() >= 1) {
					sortListView.closeList(true);
					backgroundView.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	private void initCategoryFilterList(List<Shop> categoryList) {
		final FrameLayout backgroundView = getView().findViewById(R.id.timesale_list_background_view);
		final Button categoryButton = getView().findViewById(R.id.category_button);
		final TimeSaleFilterListView sortListView = getView().findViewById(R.id.sort_listview);
		categoryListAdapter = new TimeSaleCategoryFilterAdapter(getContext(), categoryList);
		// The first category becomes the default selection, and its name labels the button.
		selectedCategory = categoryListAdapter.getItem(0);
		categoryListView = getView().findViewById(R.id.category_listview);
		categoryListView.setAdapter(categoryListAdapter);
		categoryListView.closeList(false);
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedCategory = categoryListAdapter.getItem(position);
				if (selectedCategory != null) {
					categoryListAdapter.setSelectedShop(selectedCategory);
					categoryListAdapter.notifyDataSetChanged();
				}
				categoryButton.setText(selectedCategory.getName());
				backgroundView.setVisibility(View.INVISIBLE);
				categoryListView.closeList(true);
				String str= "";
				// Analytics reports the root category as "ALL" and any other category by its id.
				String label = "ALL";
				if (!"SHRoot".equals(selectedCategory.getId())) {
					str = "&ta=" + selectedCategory.getId();
					label = selectedCategory.getId();
				}
				GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "timesale", "category_refine", "beforesale_" + label);
				// The current sort key is kept when the category changes.
				timeSale.fetchItems("soon", str + "&so=" + selectedSortObject.getKey());
				timeSale.gridViewSmoothScrollToPosition(0);
			}
		});
		categoryButton.setText(selectedCategory.getName());
		categoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (categoryListView.getAlpha() <= 0) {
					if (sortListView != null) sortListView.closeList(true);
					categoryListView.openList(true);
					backgroundView.setVisibility(View.VISIBLE);
				} else if (categoryListView.getAlpha() >= 1) {
					categoryListView.closeList(true);
					backgroundView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void setOnScrollAction() {
		absListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A touch on an empty grid is ignored and leaves the previous gesture
						// state unchanged.
						if (absListView.getChildAt(0) == null) return false;
						touchDownVisiblePosition = absListView.getFirstVisiblePosition();
						handledScrollAction = false;
						// Adding the view's top puts Y in the parent's coordinates. Returning
						// false lets the list scroll as normal.
						touchMovingY = v.getTop() + event.getY();
						prevTouchMovingY = touchMovingY;
						break;
					case MotionEvent.ACTION_MOVE:
						prevTouchMovingY = touchMovingY;
						touchMovingY = v.getTop() + event.getY();
						break;
					// Only a cancel or the next down event clears the flag; lifting the finger
					// leaves it set.
					case MotionEvent.ACTION_CANCEL:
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
				// The filter height is read before the handled check, but it is only used by the
				// animation branches below.
				if (view.getChildCount() <= 0) return;
				final int nowFilterHeight = filterLayout.getLayoutParams().height;
				if (handledScrollAction) return;

				// This detects the finger moving up without the list moving back above the item
				// seen at touch-down. For example, prev 300 and now 297 gives 297 < 298, so the
				// bar hides.
				if (firstVisibleItem >= touchDownVisiblePosition && touchMovingY < (prevTouchMovingY - SCROLL_MIN_DISTANCE)) {
					EventBus.getDefault().post(new TimeSaleScrollEvent(true));
					// 表示状態から非表示状態へのスクロール
					if ((heightOutAnimator == null || !heightOutAnimator.isStarted()) && (heightInAnimator == null || !heightInAnimator.isStarted())) {
						// The bar collapses only from its full height, and expands below only from
						// a height of exactly 0.
						if (nowFilterHeight >= filterDefaultHeight) {
							heightOutAnimator = AnimatorUtil.heightOutAnimation(filterLayout);
							heightOutAnimator.start();
						}
						handledScrollAction = true;
					}
				} else if (firstVisibleItem <= touchDownVisiblePosition && touchMovingY > (prevTouchMovingY + SCROLL_MIN_DISTANCE)) {
					EventBus.getDefault().post(new TimeSaleScrollEvent(false));
					// 非表示状態から表示状態へのスクロール
					if ((heightOutAnimator == null || !heightOutAnimator.isStarted()) && (heightInAnimator == null || !heightInAnimator.isStarted())) {
						if (nowFilterHeight == 0) {
							// The height animates back to filterDefaultHeight.
							heightInAnimator = AnimatorUtil.heightInAnimation(filterLayout, filterDefaultHeight);
							heightInAnimator.start();
						}
						handledScrollAction = true;
					}
				}
			}
		});
	}

}
