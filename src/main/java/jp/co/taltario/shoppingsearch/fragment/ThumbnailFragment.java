/*
 * Shows a paged product-search result grid for one SearchCondition. Above the grid sit a
 * collapsible header (hit count, sort spinner, view-mode toggle, extended-search and save
 * buttons), a breadcrumb strip and a shared keyword box. fetchItems sends the condition to the
 * personalized or plain item search API. itemSearchSuccess then either hands the page to the
 * ItemGridAdapter or shows a not-found view with a shop list, and displaySearchInfo refreshes the
 * title, breadcrumbs, hit count and sort selection. Touch and scroll listeners track finger
 * movement to collapse or expand the header, post ScrollToHideTabEvent on EventBus, and request
 * the next page when the last row comes into view. searchCondition is the mutable state that every
 * tool edits before resetting the page and fetching again, and analytics and tracking calls follow
 * each new search.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.leanplum.Leanplum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.api.ItemSearchApi;
import jp.co.taltario.shoppingsearch.api.PersonalizeSearchApi;
import jp.co.taltario.shoppingsearch.api.ProbanceTrackingApi;
import jp.co.taltario.shoppingsearch.domain.impl.ConvertToSearchResultFromItemSearchResponse;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemSearchEventLabelImpl;
import jp.co.taltario.shoppingsearch.error.ItemSearchApiNoDataException;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.MySearchAddDialog;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.MySearchHelper;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.SearchHistoryHelper;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.AbstractCategory;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.CategoryHistory;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeScrollTopEvent;
import jp.co.taltario.shoppingsearch.model.event.LogoutOnMenuEvent;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.parser.SuggestParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.ItemGridAdapter;
import jp.co.taltario.shoppingsearch.view.KeywordAutoCompleteTextView;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ThumbnailFragment extends BaseFragment implements OnBackKeyListener {
  /**
   * Minimum change in pixels between two consecutive touch Y samples before the movement counts as
   * an up or down scroll, so small finger jitter triggers no header animation.
   */
  private static final int SCROLL_MIN_DISTANCE = 2;
  /**
   * The search being shown. It is read from the arguments only once, then edited in place by
   * sorting, breadcrumbs, keyword entry, paging and the extended-search result.
   */
  protected SearchCondition searchCondition;
  protected GridView gridView;
  protected KeywordSearch keywordSearch;
  /**
   * Request code of the most recent onActivityResult. onViewCreated checks it to force a fresh
   * fetch after returning from extended search, then resets it to 0.
   */
  protected int backedRequestCode;
  /**
   * Kept so onScroll can tell whether an expand or collapse animation is still running and avoid
   * starting a second one on the same header.
   */
  ValueAnimator heightInAnimator;
  ValueAnimator heightOutAnimator;
  public static final int REQUEST_CODE_EXTENDED_SEARCH = 1;
  /**
   * Name of the fragment that opened this screen. It is compared with SearchHistoryFragment when
   * building the item-click ref parameter, and it stays null when the fragment is built by
   * newInstanceFromCategory.
   */
  private String fromFragmentName = "";
  /**
   * Ensures the arguments are read only on the first onViewCreated. A view recreated from the back
   * stack then keeps the edited searchCondition rather than the original one.
   */
  private boolean initFlag = true;

  private View searchHeader;
  /**
   * Full header height in pixels, the sum of two dimensions. A header height of 0 means collapsed,
   * and the animations move between 0 and this value.
   */
  private int searchHeaderDefaultHeight;

  /**
   * Last successful converted response. Paging uses its total hit count and max page, and it is
   * redisplayed when the view is recreated.
   */
  private SearchResult searchResult;

  private ItemGridAdapter itemAdapter;
  /**
   * First visible position saved before the adapter is replaced, so switching between one and two
   * columns keeps roughly the same place in the list.
   */
  private int lastFirstVisiblePosition;

  /**
   * Last state reported by onScrollStateChanged. The view-mode button ignores taps unless this is
   * idle.
   */
  private int scrollState;
  /**
   * Set once a header hide or show has fired for the current gesture. ACTION_DOWN and
   * ACTION_CANCEL reset it, so each touch triggers at most one such action.
   */
  private boolean handledScrollAction;
  /**
   * Latest finger Y of the current gesture, in the grid parent's coordinates.
   */
  private float touchMovingY;
  /**
   * The Y sample before touchMovingY. A current value above this one means the finger is moving
   * down the screen.
   */
  private float prevTouchMovingY;
  /**
   * Direction locked for the current gesture: -1 is undecided after touch down, 0 is up, 1 is
   * down. Once set, the opposite direction is ignored until the next touch down.
   */
  private int scrollDirection;
  /**
   * First visible grid position when the finger went down. In the grid body a direction counts
   * only if the list has moved consistently with it.
   */
  private int touchDownVisiblePosition;
  /**
   * Set once the header has been revealed because the grid reached its top, so the reveal is not
   * repeated within the same gesture.
   */
  private boolean handleScrollTopAction;

  /**
   * Scroll offset of the not-found scroll view at touch down. A release at offset 0 that also
   * started at 0 reveals the header.
   */
  private int scrollYOnTouchDown;

  /**
   * Time of the last finger up or cancel on the sort spinner. Selections arriving within 120 ms of
   * it are reverted.
   */
  private long spinnerUppedTime;
  /**
   * Stays false until the user first touches the spinner, so selections made by code, such as in
   * displaySearchInfo, do not start a new search before then.
   */
  private boolean userTouchSortFlag;
  /**
   * Spinner position at touch down, restored when a selection is rejected as too quick.
   */
  private int spinnerCurrentPosition;

  /**
   * Shop and category chain rebuilt by each displaySearchInfo. Item clicks pass it to the item
   * screen as a CategoryHistory.
   */
  private List<AbstractCategory> breadcrumbList;

  /**
   * Footer view holding the shop list. It is created once and reused whenever a new adapter needs
   * the category footer.
   */
  private View categoryListLayout;

  /**
   * Opens the item's page with review-list query parameters in a web view, pushed on the default
   * transit fragment's stack.
   */
  private ItemGridAdapter.OnReviewCountClickListener onReviewCountClickListener = new ItemGridAdapter.OnReviewCountClickListener() {
    @Override
    public void onReviewCountClick(Item item) {
      String url = Urls.addParamString(item.getItemUrl(), "qDisp=custom&temp=reviewlist");
      new WebViewTransition(url).next(getDefaultTransitFragment());
    }
  };

  /**
   * Packs the condition and the origin name into the arguments. onViewCreated reads them once,
   * guarded by initFlag.
   */
  public static ThumbnailFragment newInstance(SearchCondition searchCondition, String fromFragmentName) {
    ThumbnailFragment thumbnailFragment = new ThumbnailFragment();

    Bundle args = new Bundle();
    args.putSerializable("SEARCH_CONDITION", searchCondition);
    args.putString("FROM_FRAGMENT_NAME", fromFragmentName);

    thumbnailFragment.setArguments(args);

    return thumbnailFragment;
  }

  /**
   * Builds the screen without an origin name and with the CategoryFragment as target under
   * REQUEST_CODE_EXTENDED_SEARCH. Back navigation then reports RESULT_OK to that category screen.
   */
  public static ThumbnailFragment newInstanceFromCategory(SearchCondition searchCondition, CategoryFragment categoryFragment) {
    ThumbnailFragment thumbnailFragment = new ThumbnailFragment();

    Bundle args = new Bundle();
    args.putSerializable("SEARCH_CONDITION", searchCondition);
    thumbnailFragment.setArguments(args);
    thumbnailFragment.setTargetFragment(categoryFragment, REQUEST_CODE_EXTENDED_SEARCH);

    return thumbnailFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Both layouts are inflated without a parent. The thumbnail layout is appended to the root, so
    // the header, grid and breadcrumb views looked up later by id all live under rootView.
    rootView = inflater.inflate(R.layout.fragment_thumbnail, null);

    View thumbnailView = inflater.inflate(R.layout.thumbnail_ptn_03b, null);

    // ヘッダアイコンエリアの表示
    showHeaderIconsArea();

    ((ViewGroup)rootView).addView(thumbnailView);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // First creation only. Later recreations of the view keep whatever searchCondition has become.
    if (initFlag) {
      initFlag = false;
      Bundle inargs = getArguments();
      if (inargs != null) {
        searchCondition = (SearchCondition) inargs.getSerializable("SEARCH_CONDITION");
        fromFragmentName = inargs.getString("FROM_FRAGMENT_NAME");
      } else {
        // Default used when no arguments exist. fetchItems overwrites this limit with 200 before
        // any request is sent.
        searchCondition = new SearchCondition();
        searchCondition.setLimit(60);
        fromFragmentName = "";
      }
    }

    // Inflates the keyword header and builds the KeywordSearch before the search tools and grid
    // are wired.
    resetHeaderTitle();

    // Sets the header height and the tool listeners. Scroll handling later compares the header
    // height against the value set here.
    setUpSearchTool();

    gridView = (GridView) findViewById(R.id.grid_view);

    // Three cases build an empty adapter and fetch again: no adapter yet, a return from extended
    // search (the condition may have changed), or an empty adapter. Otherwise the cached items are
    // rebound to the new GridView without a request.
    if (itemAdapter == null || backedRequestCode == REQUEST_CODE_EXTENDED_SEARCH || itemAdapter.getCount() == 0) {
      // The saved view-mode preference decides whether the fresh grid starts with one or two
      // columns.
      if ("mode_detail".equals(getShoppingSearchApplication().getGlobalData().getItemViewMode())) {
        applyViewMode(ItemGridAdapter.ViewMode.DETAIL, new ArrayList<Item>());
      } else {
        applyViewMode(ItemGridAdapter.ViewMode.NORMAL, new ArrayList<Item>());
      }
      fetchItems();
      sendProbanceSearchTrackingData();
      sendProbanceThumbnailTrackingData();
    } else {
      // Rebuilds the adapter from the old item list and redraws the header info from the cached
      // searchResult.
      applyViewMode(itemAdapter.getViewMode(), itemAdapter.getList());
      displaySearchInfo(searchCondition, searchResult);
    }
    // Cleared so the next view recreation does not refetch again because of a stale
    // extended-search return.
    backedRequestCode = 0;

  }

  @Override
  public void onStart() {
    super.onStart();

    // Brings login state and favorite markers up to date each time the screen becomes visible.
    if (itemAdapter != null) {
      final boolean isLogin = getShoppingSearchApplication().getGlobalData().isLogin();
      if (isLogin) {
        // For a logged-in user, favorite codes are fetched first. The callback rebinds every cell
        // if the adapter's login state differs, or else only refreshes the favorite icon of each
        // visible child.
        fetchFavoriteCodeList(new GotFavoriteCodeListCallback() {
          @Override
          public void gotFavoriteCodeList() {
            if (itemAdapter.isLogin() != isLogin) {
              refreshGridView(isLogin);
            } else {
              gridView.getFirstVisiblePosition();
              // お気に入りのチェック状態を更新する
              int gridFirstPosition = gridView.getFirstVisiblePosition();
              int childCount = gridView.getChildCount();
              // Clamps to the adapter size. For example, first position 10 with 6 children but
              // only 14 items gives 4 children to refresh.
              if(itemAdapter.getCount() < gridFirstPosition + childCount) {
                // 要素数が足りない場合に Exception にならないように調整する
                childCount = itemAdapter.getCount() - gridFirstPosition;
              }

              for (int i = 0; i < childCount; i++) {
                itemAdapter.refreshFavoriteIcon(gridFirstPosition + i, gridView.getChildAt(i), gridView);
              }
            }
          }
        });
      } else if (itemAdapter.isLogin() != isLogin) {
        // Logged out while the adapter still thinks it is logged in, so the cells are redrawn
        // without favorites.
        refreshGridView(isLogin);
      }
    }

    // Screen and state analytics are sent on every start, not only on first creation.
    GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "item_list");
    LeanplumAnalyiticsUtil.advanceTo("ItemList");
    sendLeanplumEvent();

    // Registers only when not already registered, because EventBus rejects a second registration
    // of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)){
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the keyword search state when the screen comes back to the foreground.
    if (isKeywordSearchAvailable()) {
      keywordSearch.reload();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (isKeywordSearchAvailable()) {
      // Cancels pending keyword requests so they do not complete while the screen is stopped.
      keywordSearch.requestCancel();
    }

    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Shows the tab bar immediately, with zero duration, when this view goes away, so a hidden tab
    // bar does not carry over to the next screen.
    final HideTabEvent event = new HideTabEvent(false);
    event.setDuration(0);
    EventBus.getDefault().post(event);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Stored for every request code, including ones passed on to the superclass.
    backedRequestCode = requestCode;

    if (requestCode != REQUEST_CODE_EXTENDED_SEARCH) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }

    switch (resultCode) {
      case Activity.RESULT_OK:
        // Takes the condition chosen on the extended-search screen. onViewCreated then sees
        // backedRequestCode and refetches with it.
        searchCondition = (SearchCondition) data.getSerializableExtra("SEARCH_CONDITION");

        //headerのアイコンは踏襲
        showHeaderIconsArea();
        break;
      default:
    }
  }

  @Override
  public void resetHeaderTitle() {
    // Called on each view creation. It inflates the keyword header again and builds a new
    // KeywordSearch bound to the current shop and category.
    setHeader();

    if (isKeywordSearchAvailable()) {
      initKeywordSearch();
    }
  }

  private void setHeaderTitle() {
    setHeaderTitle(searchCondition.getCategoryDisplayTitle());
  }

  /**
   * Expands the header only when it is fully collapsed. It marks the gesture as handled so
   * onScroll does not fire another header action in the same touch.
   */
  protected void addOnScrollTopAction() {
    if (searchHeader.getLayoutParams().height == 0) {
      AnimatorUtil.heightInAnimation(searchHeader, searchHeaderDefaultHeight).start();
      handledScrollAction = true;
    }
  }

  /**
   * Navigation goes through the parent BaseFragment when there is one, so new screens join the
   * container's back stack rather than this fragment's child stack.
   */
  protected BaseFragment getDefaultTransitFragment() {
    if (getParentFragment() instanceof BaseFragment) {
      return (BaseFragment) getParentFragment();
    }

    return this;
  }

  protected void refreshGridView(boolean isLogin) {
    // Network callbacks can arrive after the fragment is detached, so the adapter is touched only
    // while the fragment is added.
    if (isAdded() && itemAdapter != null) {
      itemAdapter.setLoginStatus(isLogin);
      getGridView().invalidateViews();
    }
  }

  protected GridView getGridView() {
    // Looked up lazily because itemSearchSuccess and the listeners can run before gridView is
    // assigned.
    if (gridView == null) {
      gridView = (GridView)findViewById(R.id.grid_view);
    }
    return gridView;
  }

  /**
   * Favorite codes come from FavoriteApi. On success they replace the adapter's list and the
   * callback runs. On failure the adapter gets an empty list, the loading view is dismissed and
   * the callback is skipped.
   */
  private void fetchFavoriteCodeList(final GotFavoriteCodeListCallback gotFavoriteCodeListCallback) {
    FavoriteApi.getSharedInstance().requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
      @Override
      public void success(List<String> favoriteItemCodeList) {
        itemAdapter.setFavoriteItemCodeList(favoriteItemCodeList);
        if (gotFavoriteCodeListCallback != null) {
          gotFavoriteCodeListCallback.gotFavoriteCodeList();
        }
      }

      @Override
      public void failed() {
        itemAdapter.setFavoriteItemCodeList(new ArrayList<String>());
        dismissLoadingView();
      }
    });
  }

  private void fetchItems() {
    // Shows the loading view. Both outcomes of every search path dismiss it.
    showLoadingView();

    // Forced to 200 for every request. The paging check in onScroll divides the loaded item count
    // by this limit to find the current page.
    searchCondition.setLimit(200);

    // The search history entry is written only for the first page, so scrolling to more pages adds
    // no duplicates.
    if (searchCondition.getPage() == 1) {
      // 履歴保存は最初のみ
      SearchHistoryHelper.add(ShoppingSearchApplication.getContext(), searchCondition);
    }

    if (searchCondition.getKeyword() != null && !searchCondition.getKeyword().isEmpty()) {
      // Logs the keyword search to the keyword service whenever the keyword is non-empty,
      // including on later pages.
      sendKeywordSearchHistory();

    }

    // Every path ends in itemSearchSuccess on success or itemSearchFailed on failure.
    if (needPersonalizeSearch()) {
      //パーソナライズ商品検索
      PersonalizeSearchApi.getSharedInstance().request(
        searchCondition.convertToMap(),
        new ItemSearchApi.CallbackListener() {
          @Override
          public void success(ItemSearchApi.ItemSearchResponse xmlContent) {
            itemSearchSuccess(xmlContent);
          }

          // When the personalized search fails, this falls back to the plain item search for the
          // same condition and page; the page is stepped back only if that search fails too.
          @Override
          public void failed() {
            //通常の商品検索
            ItemSearchApi.getSharedInstance().request(
              searchCondition.convertToMap(),
              new ItemSearchApi.CallbackListener() {
                @Override
                public void success(ItemSearchApi.ItemSearchResponse xmlContent) {
                  itemSearchSuccess(xmlContent);
                }

                @Override
                public void failed() {
                  itemSearchFailed();
                }
              });
          }
        });
    } else {
      //通常の商品検索
      ItemSearchApi.getSharedInstance().request(
        searchCondition.convertToMap(),
        new ItemSearchApi.CallbackListener() {
          @Override
          public void success(ItemSearchApi.ItemSearchResponse xmlContent) {
            itemSearchSuccess(xmlContent);
          }

          @Override
          public void failed() {
            itemSearchFailed();
          }
        });
    }

  }

  //パーソナライズ商品検索を使うかどうか
  private boolean needPersonalizeSearch() {
    //A/BテストグループC＋SORT指定なし または おすすめ順の場合はパーソナライズ利用
    if (ShoppingSearchApplication.getApp().isLpABTestVar15C()
        && (searchCondition.getSortKey().equals("RCMD") || searchCondition.getSortKey().length() <= 0)) {
      // A/B group C uses personalization whenever the sort is RCMD or empty, with or without a
      // keyword.
      return true;
    }
    //A/BテストグループB＋SORT指定なし または おすすめ順＋キーワードがある場合はパーソナライズ利用
    if (ShoppingSearchApplication.getApp().isLpABTestVar15B()
        && (searchCondition.getSortKey().equals("RCMD") || searchCondition.getSortKey().length() <= 0)
        && searchCondition.getKeyword() != null && searchCondition.getKeyword().length() > 0) {
      // A/B group B adds a further rule: it also needs a non-empty keyword. Every other case uses
      // the plain item search.
      return true;
    }
    return false;
  }

  private void itemSearchSuccess(ItemSearchApi.ItemSearchResponse response) {
    // Only a response whose rcd is in the range 200 to 299 is treated as data. For example, rcd
    // 200 is displayed, while a null response or rcd 404 takes the error branch.
    dismissLoadingView();

    if (response != null && response.getItemSearchInfoXML().getRcd() >= 200 && response.getItemSearchInfoXML().getRcd() < 300) {
      searchResult = new ConvertToSearchResultFromItemSearchResponse(response).execute();

      ObservableScrollView obsv = (ObservableScrollView)rootView.findViewById(R.id.not_found_layout);
      // The not-found view is hidden first and shown again only for an empty first page.
      obsv.setVisibility(View.GONE);
      GridView gridView = getGridView();
      //検索結果の反映
      if (searchResult != null && searchResult.getTotalHit() != 0) {
        gridView.setVisibility(View.VISIBLE);
        List<Item> result = searchResult.getItemList();
        // The page's items are handed to the adapter. Callers that start a new search clear the
        // adapter before fetching.
        itemAdapter.addList(result);

        // Only the first page jumps to the top. Later pages keep the current scroll position.
        if (searchCondition.getPage() <= 1) {
          // 1ページ目だったらトップまで移動
          gridView.setSelection(0);
        }

        // 最終のページ＋まだカテゴリリストをセットしていない場合
        if (searchCondition.getPage() == searchResult.getMaxPageNo() && !itemAdapter.existsCategoryListItem()) {
          // アダプタにカテゴリリストを追加する
          addCategoryListToAdapter(gridView.getNumColumns());
        }

      } else {
        // Zero hits are handled only on page 1. An empty later page leaves the grid and its items
        // as they are.
        if (searchCondition.getPage() <= 1) {
          // 1ページ目に0件だったときのみ表示、ItemのListは空に
          if (obsv != null) {
            obsv.setVisibility(View.VISIBLE);
            setOnScrollViewScroll(obsv);
            ViewGroup lvwl = (ViewGroup) obsv.findViewById(R.id.category_list);
            // The shop rows are built only once, because this view is reused on every empty
            // first-page result.
            if (lvwl.getChildCount() <= 0) {
              createAndSetCategoryListView(lvwl);
            }
          }
          gridView.setVisibility(View.GONE);
          itemAdapter.addList(new ArrayList<Item>());
        }

      }
      // Runs for both the hit and the no-hit branches, so the hit count and breadcrumbs always
      // match the latest response.
      displaySearchInfo(searchCondition, searchResult);

    } else {
      //見つからないようなエラー文
      String message = ShoppingSearchApplication.getContext().getString(R.string.msg_item_get_failed);
      Toast.makeText(ShoppingSearchApplication.getContext(), message, Toast.LENGTH_SHORT).show();

      ItemSearchApiNoDataException e = new ItemSearchApiNoDataException();
      FirebaseCrashlytics.getInstance().log(searchCondition.getUrl());
      FirebaseCrashlytics.getInstance().recordException(e);
      GoogleAnalyticsUtil.sendException(ShoppingSearchApplication.getApp(), (e.toString() + ": " + searchCondition.getUrl()), false);


      //次のページに遷移していた場合失敗したい前のページに戻る
      int currentPageNo = searchCondition.getPage();
      // Stepping back lets the next bottom-of-list check request the same page again. For example,
      // if page 3 fails with 400 items loaded and a limit of 200, the page drops to 2, onScroll
      // computes 400/200 = 2, and page 3 is requested again.
      if (currentPageNo > 1) {
        searchCondition.setPage(currentPageNo - 1);
      }
    }
  }

  private void itemSearchFailed() {
    // Transport failures show no toast. They only dismiss the loading view and undo the page
    // advance in the same way.
    dismissLoadingView();
    //次のページに遷移していた場合失敗したい前のページに戻る
    int currentPageNo = searchCondition.getPage();
    if (currentPageNo > 1) {
      searchCondition.setPage(currentPageNo - 1);
    }
  }

  private void sendKeywordSearchHistory() {
    // Builds a GET query with device id, key, callback name, device type, category, login info,
    // keyword, search path and the original query string. The response is JSONP.
    StringBuilder url = new StringBuilder("https://keyword.shop-search.example/save_log_dev?");
    // リクエストパラメータ

    String userID = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");

    // ・tanid: 端末ユニークIDを指定
    url.append("tanid=");
    url.append(userID);
    url.append("&API_KEY=");
    url.append("YOUR_API_KEY");
    url.append("&callback=callback_shistory");
    // devkbn: 端末種別を指定
    url.append("&devkbn=");
    url.append("4");

    // scategory
    String category = "CAT00";
    // The category defaults to CAT00. Any shop other than the two roots has SH replaced by CAT in
    // its id, so an id such as SH12 becomes CAT12.
    if (searchCondition.getShop() != null) {
      String shopId = searchCondition.getShop().getId();
      if (!"SHRoot".equals(shopId) && !"SHSaleRoot".equals(shopId)) {
        category = shopId.replace("SH", "CAT");
      }
    }
    url.append("&scategory=");
    url.append(category);

    // userid, loginkbn
    if (getShoppingSearchApplication().getGlobalData().isLogin()) {
      // Logged-in users send their visitor id with loginkbn 0. Guests send only loginkbn 1.
      String visitorId = getShoppingSearchApplication().getGlobalData().getUser().getVisitorId();
      url.append("&userid=");
      url.append(visitorId);
      url.append("&loginkbn=");
      url.append("0");
    } else {
      url.append("&loginkbn=");
      url.append("1");
    }

    // sword: 検索キーワードを指定
    String escapedKeyword = StringUtil.encodeUrl(searchCondition.getKeyword());
    url.append("&sword=");
    url.append(escapedKeyword);

    // surl
    String[] urlParams = searchCondition.getUrl().split("\\?");
    url.append("&surl=");
    url.append("%2Fsearch");

    // sparam（エンコードする）
    if (urlParams.length > 1) {
      url.append("&sparam=");
      url.append(StringUtil.encodeUrl("?" + urlParams[1]));
    }

    String historyUrl = url.toString();

    // Runs on the thread-pool executor so it does not queue behind other AsyncTasks on the serial
    // executor. The reply is converted from JSONP, and any result other than 1, or no reply, is
    // only logged.
    new GetJsonTask(historyUrl, 180000, new GetJsonTask.GetJsonTaskCallback() {
      public void onCancel() {
        return;
      }

      @Override
      public void callback(String json) {
        if (json != null) {
          json =  HttpUtil.jsonpToJson(json);
          String result = SuggestParser.parseSaveLogResult(json);
          if (!"1".equals(result)) {
            Log.e("NSSApp", "AbstractThumbnailFragment - callback: キーワード検索履歴登録失敗");
          }
        } else {
          Log.e("NSSApp", "AbstractThumbnailFragment - callback: キーワード検索履歴登録失敗");
        }
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Two-column layout. It builds a new adapter for the given list, copies the old favorite codes
   * into it, and re-adds the footer when the last page is loaded. It then reattaches the
   * listeners, restores the saved position and doubles the fling friction.
   */
  private void setUpGridViewNormal(List<Item> list) {
    //2列に
    GridView gridView = getGridView();
    lastFirstVisiblePosition = gridView.getFirstVisiblePosition();
    gridView.setNumColumns(2);

    List<String> oldFavoriteItemCodeList = null;
    if (itemAdapter != null) {
      // Copied before the old adapter is dropped, so the new adapter shows favorites without
      // waiting for another favorite fetch.
      oldFavoriteItemCodeList = copyFavoriteCodeList(itemAdapter.getFavoriteItemCodeList());
    }

    itemAdapter = new ItemGridAdapter(getContext(), list, ItemGridAdapter.ViewMode.NORMAL, getShoppingSearchApplication().getGlobalData().isLogin(), onReviewCountClickListener, searchCondition.isColorSeparatedSearch());
    if (oldFavoriteItemCodeList != null ) {
      itemAdapter.setFavoriteItemCodeList(oldFavoriteItemCodeList);
    }

    gridView.setAdapter(itemAdapter);

    if (shouldAddCategoryListToAdapter()) {
      addCategoryListToAdapter(2);
    }

    setOnScroll(gridView);
    setOnItemClick(gridView);
    // Restores the position saved before the column change, so toggling the view mode does not
    // jump back to the top.
    gridView.setSelection(lastFirstVisiblePosition);
    // Doubling the default scroll friction makes flings stop sooner.
    gridView.setFriction(ViewConfiguration.getScrollFriction() * 2);
  }

  /**
   * One-column counterpart of setUpGridViewNormal with the same steps, using DETAIL mode and a
   * single-column footer.
   */
  private void setUpGridViewDetail(List<Item> list) {
    //1列に
    GridView gridView = getGridView();
    lastFirstVisiblePosition = gridView.getFirstVisiblePosition();
    gridView.setNumColumns(1);

    List<String> oldFavoriteItemCodeList = null;
    if (itemAdapter != null) {
      oldFavoriteItemCodeList = copyFavoriteCodeList(itemAdapter.getFavoriteItemCodeList());
    }

    itemAdapter = new ItemGridAdapter(getContext(), list, ItemGridAdapter.ViewMode.DETAIL, getShoppingSearchApplication().getGlobalData().isLogin(), onReviewCountClickListener, searchCondition.isColorSeparatedSearch());
    if (oldFavoriteItemCodeList != null ) {
      itemAdapter.setFavoriteItemCodeList(oldFavoriteItemCodeList);
    }

    gridView.setAdapter(itemAdapter);

    if (shouldAddCategoryListToAdapter()) {
      addCategoryListToAdapter(1);
    }

    setOnScroll(gridView);
    setOnItemClick(gridView);
    gridView.setSelection(lastFirstVisiblePosition);
    gridView.setFriction(ViewConfiguration.getScrollFriction() * 2);
  }

  /**
   * Returns a new list with the same codes, so the new adapter does not share the list object held
   * by the old one.
   */
  private List<String> copyFavoriteCodeList(List<String> favoriteCodeList) {
    List<String> result = new ArrayList<>();
    for (String code : favoriteCodeList) {
      result.add(code);
    }
    return result;
  }

  private void setOnItemClick(AbsListView gv) {
    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Blank filler cells and the shop-list footer are grid items too, so taps on them are
        // ignored.
        Item item = (Item) itemAdapter.getItem(position);
        if (itemAdapter.isBlankItem(item) || itemAdapter.isCategoryListItem(item)) {
          return;
        }
        String ref;
        //絞り込み条件があるか
        if(searchCondition.hasExtendedCondition()){
          ref = "ref=app_search_result_big_shiborikomi";
          if (itemAdapter.getViewMode() == ItemGridAdapter.ViewMode.DETAIL) {
            ref = "ref=app_search_result_small_shiborikomi";
          }
        } else if (searchCondition.getKeyword() != null && !searchCondition.getKeyword().isEmpty()) {
          ref = "ref=app_search_result_big_keyword";
          if (itemAdapter.getViewMode() == ItemGridAdapter.ViewMode.DETAIL) {
            ref = "ref=app_search_result_small_keyword";
          }
        } else if (SearchHistoryFragment.class.getSimpleName().equals(fromFragmentName)) {
          ref = "ref=app_search_rirekisearch_result_big";
          if (itemAdapter.getViewMode() == ItemGridAdapter.ViewMode.DETAIL) {
            ref = "ref=app_search_rirekisearch_result_small";
          }
        } else {
          ref = "ref=app_search_result_big_category";
          if (itemAdapter.getViewMode() == ItemGridAdapter.ViewMode.DETAIL) {
            ref = "ref=app_search_result_small_category";
          }
        }

        // 商品画面へパンくずの履歴を渡す
        CategoryHistory categoryHistory = new CategoryHistory(breadcrumbList);

        ItemUtil.showItem(item,
            getDefaultTransitFragment(),
            ref,
            "FROM_ITEM_LIST",
            categoryHistory
        );

        // The label is the GA prefix joined to the item URL without its protocol. The category
        // prefix already ends with an underscore.
        String category = getGAPrefix() + GoogleAnalyticsUtil.purgeProtocol(item.getItemUrl());
        GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "item","watch",category);
      }
    });
  }

  /**
   * Records the start and motion of a gesture for the scroll listener. It always returns false, so
   * the grid still receives the event and scrolls. The footer's shop rows share this handler.
   */
  private boolean onGridTouchProcess(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // 子ビューがない場合は何もしない
        if (gridView.getChildAt(0) == null) return false;

        // Per-gesture state is reset here, which allows one header action and one top reveal per
        // touch.
        touchDownVisiblePosition = gridView.getFirstVisiblePosition();
        handledScrollAction = false;
        handleScrollTopAction = false;
        // The grid's top is added to the local Y, so all samples are in the parent's coordinates.
        touchMovingY = gridView.getTop() + event.getY();
        prevTouchMovingY = touchMovingY;
        scrollDirection = -1;

        Util.hideKeyboard(ShoppingSearchApplication.getContext(), gridView);
      } break;
      case MotionEvent.ACTION_MOVE: {
        // Each move shifts the last sample into prevTouchMovingY, so the two always hold the most
        // recent pair.
        prevTouchMovingY = touchMovingY;
        touchMovingY = gridView.getTop() + event.getY();

      } break;
      case MotionEvent.ACTION_CANCEL: {
        // A cancelled gesture frees the handled flag so the next movement can act again.
        handledScrollAction = false;
      } break;
    }

    return false;
  }

  private void setOnScroll(final AbsListView gv) {
    gv.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return onGridTouchProcess(event);
      }
    });

    gv.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView lv, int scrollState) {
        // Saved so the view-mode button can reject taps while the list is moving.
        ThumbnailFragment.this.scrollState = scrollState;

        View viewModeIcon = findViewById(R.id.view_mode_icon);

        // ListView がスクロール中止の場合だけツールを押せる
        if (ThumbnailFragment.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          viewModeIcon.setEnabled(true);
          itemAdapter.setScrolling(false);

          // 表示中の項目だけ再描画する
          int gridFirstPosition = lv.getFirstVisiblePosition();
          int childCount = lv.getChildCount();
          if(itemAdapter.getCount() < gridFirstPosition + childCount) {
            // 要素数が足りない場合に Exception にならないように調整する
            childCount = itemAdapter.getCount() - gridFirstPosition;
          }

          for (int i = 0; i < childCount; i++) {
            itemAdapter.getView(gridFirstPosition + i, lv.getChildAt(i), lv);
          }
        } else {
          viewModeIcon.setEnabled(false);
          itemAdapter.setScrolling(true);
        }
        // No children means there is no first row to measure.
        if (gv.getChildCount() <= 0) {
          return;
        }

        // Top of the first visible child. A value of 0 means it sits flush with the grid's top
        // edge.
        final int currentFirstVisibleItem = gv.getChildAt(0).getTop();
        // State 0 is SCROLL_STATE_IDLE. Settling at the very top reveals the header and the tab
        // bar once per gesture, unless a header action already ran.
        if (ThumbnailFragment.this.scrollState == 0) {
          if (!handledScrollAction && currentFirstVisibleItem == 0) {
            if (!handleScrollTopAction) {
              addOnScrollTopAction();
              addOnScrollDownAction();
              handleScrollTopAction = true;
            }
          }
        }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips empty grids and empty adapters, because the checks below read the first child and
        // an adapter item.
        if (absListView.getChildCount() <= 0 || itemAdapter.getCount() <= 0) {
          return;
        }

        boolean handledUpScrollAction = false;
        boolean handledDownScrollAction = false;
        final int currentFirstVisibleItem = absListView.getChildAt(0).getTop();
        final int scrollLayoutHeight = searchHeader.getLayoutParams().height;
        // At the very top of the list, a downward finger move of more than 2 pixels reveals the
        // header.
        if (!handleScrollTopAction && currentFirstVisibleItem == 0 && firstVisibleItem == 0) {
          // スクロールリストの一番上にいる場合

          if (touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {
            // スクロール下方向
            addOnScrollTopAction();
            handleScrollTopAction = true;
          }
        }

        // When the shop-list footer is the first visible item, direction comes from the finger
        // delta alone.
        boolean isCurrentFirstVisibleItemCategoryList = itemAdapter.isCategoryListItem((Item)itemAdapter.getItem(firstVisibleItem));
        if (isCurrentFirstVisibleItemCategoryList) {
          // カテゴリリストの場合（フッター）
          if (!handledScrollAction) {
            // touchMovingYが大きい＝スクロールは下方向で、小さい＝スクロールは上方向
            if (touchMovingY < prevTouchMovingY - SCROLL_MIN_DISTANCE) {
              //スクロール上方向
              handledUpScrollAction = true;
            } else if (touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {
              handledDownScrollAction = true;
            }
          }

        } else {
          if (!handledScrollAction) {
            // In the item area, a direction also has to agree with the list position. For example,
            // with a touch-down position of 20 and a current first position of 18, an upward
            // finger move does not count as scrolling up.
            if (firstVisibleItem >= touchDownVisiblePosition
                && touchMovingY < prevTouchMovingY - SCROLL_MIN_DISTANCE) {
              //スクロール上方向
              handledUpScrollAction = true;
            } else if (firstVisibleItem <= touchDownVisiblePosition
                && touchMovingY > prevTouchMovingY + SCROLL_MIN_DISTANCE) {
              // スクロール下方向
              handledDownScrollAction = true;
            }
          }
        }

        // 移動方向のブレを防ぐ
        if (scrollDirection == -1) {
          if (handledUpScrollAction) {
            scrollDirection = 0;
          } else if (handledDownScrollAction) {
            scrollDirection = 1;
          }
        }

        // Scrolling up collapses the header, if it is at full height or has a negative layout
        // height, and posts the tab hide event. Nothing happens while either animator is running.
        if (handledUpScrollAction && scrollDirection == 0) {
          if ((heightOutAnimator == null || !heightOutAnimator.isStarted()) &&
              (heightInAnimator == null || !heightInAnimator.isStarted())) {
            if (scrollLayoutHeight == searchHeaderDefaultHeight || scrollLayoutHeight < 0) {
              heightOutAnimator = AnimatorUtil.heightOutAnimation(searchHeader);
              heightOutAnimator.start();
            }
            addOnScrollUpAction();
            handledScrollAction = true;
          }
        } else if (handledDownScrollAction && scrollDirection == 1) {
          if ((heightOutAnimator == null || !heightOutAnimator.isStarted()) &&
              (heightInAnimator == null || !heightInAnimator.isStarted())) {
            if (scrollLayoutHeight == 0) {
              heightInAnimator = AnimatorUtil.heightInAnimation(searchHeader, searchHeaderDefaultHeight);
              heightInAnimator.start();
            }
            addOnScrollDownAction();
            handledScrollAction = true;
          }
        }


        // Loads the next page when the last item's bottom is fully inside the padded grid and
        // fewer items are loaded than the total hit count.
        if (absListView.getLastVisiblePosition() == totalItemCount - 1 && absListView.getChildAt(
            absListView.getChildCount() - 1).getBottom() <= absListView.getBottom() - absListView.getPaddingBottom()) {
          if (searchResult != null && totalItemCount < searchResult.getTotalHit()) {
            //次のページを読み込んで良い状態ならば読み込む
            int pageNo = totalItemCount/searchCondition.getLimit();
            if (searchCondition.getPage() <= pageNo) {
              //ただいまの最後のindexがすくなくともより次のページのものなら処理しない
              searchCondition.setPage(pageNo+1);
              fetchItems();
            }
          }
        }
      }
    });
  }


  /**
   * The chain always starts with the root shop. A non-root shop follows, preceded by the sale root
   * when the shop is a sale shop, and then the condition's category breadcrumbs. A sale shop X
   * with categories A and B gives root, sale root, X, A, B.
   */
  private List<AbstractCategory> createBreadcrumbShopAndCategoryList() {
    List<AbstractCategory> shopAndCategoryList = new ArrayList<>();
    // 先頭は常にrootのShop
    shopAndCategoryList.add(Shop.createRootShop());

    if (searchCondition.getShop() == null || searchCondition.getShop().getId().equals("SHRoot")) {
      // shopがない場合はrootからのみ
    } else {
      // 自身にShopが設定されている場合は, 全商品リストのsale設定を反映させたsaleRootを取得する
      if (searchCondition.getShop().isSale()) {
        shopAndCategoryList.add(Shop.createSaleRootShop(true));
      }
      shopAndCategoryList.add(searchCondition.getShop());
    }

    shopAndCategoryList.addAll(searchCondition.getCategoryBreadcrumbList());

    return shopAndCategoryList;
  }

  /**
   * The 40 by 40 size and the margins are given to the layout params in raw pixels.
   */
  private ImageView createBreadcrumbArrowView(Context context, int margin) {
    ImageView arrow = new ImageView(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(40, 40);
    layoutParams.leftMargin = margin;
    layoutParams.rightMargin = margin;
    arrow.setLayoutParams(layoutParams);
    arrow.setImageResource(R.drawable.breadcrumb_arrow);
    return arrow;
  }

  private TextView createBreadcrumbCategoryView(Context context, int margin) {
    TextView text = new TextView(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.leftMargin = margin;
    layoutParams.rightMargin = margin;
    text.setLayoutParams(layoutParams);
    return text;
  }

  /**
   * Rebuilds the breadcrumb strip from scratch, with an arrow between entries. The last entry, the
   * current level, is bold black and the others use the link color. Each entry's tag holds its
   * index for the click handler.
   */
  public void displayBreadcrumbsScroll(final List<AbstractCategory> shopAndCategoryList) {
    ViewGroup vg = (ViewGroup) findViewById(R.id.category_breadcrumbs);
    vg.removeAllViews();
    final int size = shopAndCategoryList.size();
    int linkTextColor = ContextCompat.getColor(vg.getContext(), R.color.text_green_breadcrumb);

    for (int i = 0; i < size; i++) {
      final AbstractCategory shopOrCategory = shopAndCategoryList.get(i);
      if (i > 0) {
        // 矢印
        vg.addView(createBreadcrumbArrowView(vg.getContext(), 10));
      }

      TextView categoryView = createBreadcrumbCategoryView(vg.getContext(), 10);
      String textCategoryName = shopOrCategory.getName();
      if (shopOrCategory.isSale()) {
        textCategoryName = "SALE " + textCategoryName;
      }
      categoryView.setText(textCategoryName);
      categoryView.setTag(i);
      if (i == size - 1) {
        categoryView.setTextColor(Color.BLACK);
        categoryView.setTypeface(Typeface.DEFAULT_BOLD);
      } else {
        categoryView.setTextColor(linkTextColor);
        categoryView.setTypeface(Typeface.DEFAULT);
      }
      vg.addView(categoryView);

      categoryView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Taps on the entry already shown are ignored. A category tap sets that category, and a
          // shop tap sets the shop and clears the category.
          int index = (Integer)v.getTag();
          Shop shop = searchCondition.getShop();
          Category category = searchCondition.getCategory();
          AbstractCategory aCategory = shopAndCategoryList.get(index);
          if (aCategory.isCategory()) {
            if (aCategory.getId().equals(category.getId())) {
              // 同じカテゴリが押された場合
              return;
            }
            searchCondition.setCategory((Category)aCategory);
          } else {
            // shopが押された場合
            if (category == null) {
              if (shop != null && aCategory.getId().equals(shop.getId())) {
                // 同じshopがクリックされた場合
                return;
              }
            } else {
              if (aCategory.getId().equals(category.getId())) {
                return;
              }
            }
            searchCondition.setShop((Shop)aCategory);
            searchCondition.setCategory(null);
          }

          // GAを送信
          String breadcrumbLabel = getBreadcrumbGALabel(searchCondition);
          GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication)ShoppingSearchApplication.getContext(), "bread_list", "tap", breadcrumbLabel);

          // 1階層大きいカテゴリを見る場合
          int roopCount = size - index - 1;
          for (int i = 0; i < roopCount; i++) {
            searchCondition.popBackCategoryBreadcrumbList();
          }

          // Restarts the search at page 1 with an empty adapter at the top. It rebuilds the
          // keyword search for the new shop and category, then sends screen and tracking
          // analytics.
          searchCondition.setPage(1);
          itemAdapter.clearList();
          getGridView().setSelection(0);
          fetchItems();
          initKeywordSearch();

          GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "item_list");
          LeanplumAnalyiticsUtil.advanceTo("ItemList");
          sendLeanplumEvent();
          sendProbanceSearchTrackingData();
          sendProbanceThumbnailTrackingData();
        }
      });
    }
    final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.category_breadcrumb_scroll);
    // Posted so the scroll runs after the new entries are laid out, which keeps the rightmost,
    // current entry in view.
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
      }
    });
  }

  /**
   * Builds the GA label. A null or root shop gives ALL, and a sale shop or spsale area adds _SALE,
   * so the sale root gives ALL_SALE. Other shops add their id and then the category id, for
   * example ALL_SH1_C2.
   */
  private String getBreadcrumbGALabel(SearchCondition sc) {
    String gaLabel = "ALL";
    Shop shop = sc.getShop();
    if (shop == null) {
      Log.w("NSSApp", "AbstractThumbnailFragment - getBreadcrumGALabel: Shop is null. category=" + sc.getCategory());
      return gaLabel;
    }
    if (shop.getId().equals("SHRoot")) {
      return gaLabel;
    }
    if (shop.isSale() || "spsale".equals(sc.getAreaId())) {
      gaLabel += "_SALE";
    }
    if (shop.getId().equals("SHSaleRoot")) {
      return gaLabel;
    }
    gaLabel += "_" + shop.getId();
    if (sc.getCategory() != null) {
      gaLabel += "_" + sc.getCategory().getId();
    }
    return gaLabel;
  }

  protected void sendProbanceSearchTrackingData() {
    // プロバンストラッキング（検索）
    String customerId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getCustomerId();
    // Tracking is sent only for users with a non-empty customer id. Null fields are sent as empty
    // strings, and the results are ignored.
    if (customerId != null && customerId.length() > 0) {
      Category category = searchCondition.getCategory();
      String categoryId = "";
      if (category != null) {
        categoryId = category.getId();
        if (categoryId == null) {
          categoryId = "";
        }
      }

      String shopAreaId = "";
      String shopCode = "";
      Shop shop = searchCondition.getShop();
      if (shop != null) {
        shopAreaId = shop.getAreaId();
        if (shopAreaId == null) {
          shopAreaId = "";
        }
        // A leading sp is removed from the area id, so spsale is sent as sale.
        if (shopAreaId.startsWith("sp")) {
          shopAreaId = shopAreaId.replaceFirst("sp", "");
        }
        shopCode = shop.getId();
        if (shopCode == null) {
          shopCode = "";
        }
        // The two root shop ids are sent as an empty shop code.
        if (shopCode.equals("SHRoot") || shopCode.equals("SHSaleRoot")) {
          shopCode = "";
        }
      }

      String keyword = searchCondition.getKeyword();
      if (keyword == null) {
        keyword = "";
      }

      String params = searchCondition.getConditionParamString(false);
      if (params == null) {
        params = "";
      }

      List<ProbanceTrackingApi.ProbanceTrackingItem> items = new ArrayList<>();
      ProbanceTrackingApi.ProbanceTrackingItem item = new ProbanceTrackingApi.ProbanceTrackingItemBuilder(ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.SEARCH, customerId, new Date())
          .setShopName(shopAreaId)
          .setShopId(shopCode)
          .setItemCategoryId(categoryId)
          .setKeyword(keyword)
          .setParameters(params)
          .build();
      items.add(item);
      ProbanceTrackingApi.getSharedInstance().request(items, new ProbanceTrackingApi.CallbackListener() {
        @Override
        public void success() {
        }

        @Override
        public void failed() {
        }
      });
    }
  }

  /**
   * Thumbnail-view tracking sends only the shop code and category id, with the same customer-id
   * check and empty-string defaults as the search tracking.
   */
  protected void sendProbanceThumbnailTrackingData() {
    // プロバンストラッキング（サムネイル閲覧）
    String customerId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getCustomerId();
    if (customerId != null && customerId.length() > 0) {
      Category category = searchCondition.getCategory();
      String categoryId = "";
      if (category != null) {
        categoryId = category.getId();
        if (categoryId == null) {
          categoryId = "";
        }
      }

      String shopCode = "";
      Shop shop = searchCondition.getShop();
      if (shop != null) {
        shopCode = shop.getId();
        if (shopCode == null) {
          shopCode = "";
        }
        if (shopCode.equals("SHRoot") || shopCode.equals("SHSaleRoot")) {
          shopCode = "";
        }
      }

      List<ProbanceTrackingApi.ProbanceTrackingItem> items = new ArrayList<>();
      ProbanceTrackingApi.ProbanceTrackingItem item = new ProbanceTrackingApi.ProbanceTrackingItemBuilder(ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.VIEW_THUMBNAIL, customerId, new Date())
          .setShopId(shopCode)
          .setItemCategoryId(categoryId)
          .build();
      items.add(item);
      ProbanceTrackingApi.getSharedInstance().request(items, new ProbanceTrackingApi.CallbackListener() {
        @Override
        public void success() {
        }

        @Override
        public void failed() {
        }
      });
    }
  }

  protected void sendLeanplumEvent() {
    String shop = "";
    if (searchCondition.getShop() != null) {
      // Root shops are reported as an empty shop.
      if (!"SHRoot".equals(searchCondition.getShop().getId()) && !"SHSaleRoot".equals(searchCondition.getShop().getId())) {
        shop = searchCondition.getShop().getId();
      }
    }

    String parentCate = "";
    String childCate = "";
    // The first two breadcrumb entries become the parent and child category ids. Entries are cast
    // to Category, so the breadcrumb list must hold Category objects.
    if (searchCondition.getCategoryBreadcrumbList().size() > 0) {
      parentCate = ((Category)searchCondition.getCategoryBreadcrumbList().get(0)).getId();
    }
    if (searchCondition.getCategoryBreadcrumbList().size() > 1) {
      childCate = ((Category)searchCondition.getCategoryBreadcrumbList().get(1)).getId();
    }

    // Sale is True only when the area id is spsale, not when the shop itself is a sale shop.
    String sale = "spsale".equals(searchCondition.getAreaId()) ? "True" : "False";

    Map<String, Object> eventParams = new HashMap<>();
    eventParams.put("Shop", shop);
    eventParams.put("ParentCate", parentCate);
    eventParams.put("ChildCate", childCate);
    eventParams.put("Sale", sale);
    Leanplum.track("Thumbnail", eventParams);
  }

  private void displaySearchInfo(SearchCondition responseSearchCondition,
      SearchResult searchResult) {
    // Refreshes the title, breadcrumbs, keyword text, hit count and sort display from the
    // condition and result.
    setHeaderTitle();

    // パンくずの表示
    breadcrumbList = createBreadcrumbShopAndCategoryList();
    displayBreadcrumbsScroll(breadcrumbList);

    if (isKeywordSearchAvailable()) {
      updateKeywordTextView(responseSearchCondition.getKeyword());
    }

    // A null result, such as after a view recreation before any success, clears the hit count.
    if (searchResult == null) {
      ((TextView)findViewById(R.id.search_hit_count)).setText("");
    } else {
      ((TextView)findViewById(R.id.search_hit_count)).setText("全" + searchResult.getTotalHit() + "件");
    }

    Spinner spinner = (Spinner)findViewById(R.id.search_sort_spinner);
    TextView sortWrapText = (TextView)findViewById(R.id.search_sort_wrap_text);

    int sortIndex = SearchCondition.getSortIndexWithKey(responseSearchCondition.getSortKey());
    // A known sort key selects its spinner entry and hides the overlay text. An unknown key
    // selects entry 0 and shows the condition's sort name over the spinner.
    if (sortIndex > -1) {
      spinner.setSelection(sortIndex);
      sortWrapText.setVisibility(View.GONE);
    } else {
      spinner.setSelection(0);

      sortWrapText.setVisibility(View.VISIBLE);
      sortWrapText.setText(responseSearchCondition.getSortName());
    }
  }

  private void setUpSearchTool() {
    searchHeader = findViewById(R.id.search_header);
    // The header is given an explicit pixel height, so the collapse and expand code can compare it
    // against 0 and this default.
    searchHeaderDefaultHeight = getResources().getDimensionPixelSize(R.dimen.search_info_layout_height) + getResources().getDimensionPixelSize(R.dimen.search_tool_layout_height);

    searchHeader.getLayoutParams().height = searchHeaderDefaultHeight;

    // ヘッダーを押したらキーボードが外れるように
    setViewOnTouchForHideKeyboard(searchHeader);

    // Wires the view-mode toggle, the sort spinner, the extended-search button and the save-search
    // button.
    setUpViewModeTool();
    setUpSortTool();

    findViewById(R.id.extended_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onExtendedSearchClicked(v, searchCondition);
      }
    });

    setOnSaveMySearchClick(findViewById(R.id.my_search_save));
  }

  private void setUpViewModeTool() {
    findViewById(R.id.view_mode_icon).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Util.hideKeyboard(ShoppingSearchApplication.getContext(), v);

        // Pairs with the disabling in onScrollStateChanged, so the adapter is not swapped while
        // the list is moving.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // ListView がスクロール中なら, 以降の処理を行わない
          return;
        }

        //タグの中身が1列状態(カラムが1の状態を表すID)だったら2列に。
        if (v.getTag() != null && (ItemGridAdapter.ViewMode)v.getTag() == ItemGridAdapter.ViewMode.DETAIL) {
          applyViewMode(ItemGridAdapter.ViewMode.DETAIL, itemAdapter.getList());

          // GAを送信
          GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication)ShoppingSearchApplication.getContext(), "cell_type", "change", "one_line_cell");
          // The chosen mode is saved, so the next new screen starts with it in onViewCreated.
          getShoppingSearchApplication().getGlobalData().saveItemViewMode("mode_detail");

        } else {

          applyViewMode(ItemGridAdapter.ViewMode.NORMAL, itemAdapter.getList());

          // GAを送信
          GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication)ShoppingSearchApplication.getContext(), "cell_type", "change", "two_line_cell");
          getShoppingSearchApplication().getGlobalData().saveItemViewMode("mode_normal");
        }
      }
    });
  }

  private void setUpSortTool() {
    // Spinner entries are the display names from SORT_MAP in its iteration order, and
    // getSortIndexWithKey is expected to use the same order.
    String[] sortValueList = SearchCondition.SORT_MAP.values().toArray(new String[0]);

    final Spinner spinner = (Spinner)findViewById(R.id.search_sort_spinner);

    ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.spinner_row_simple_ptn_03b, sortValueList);
    arrayAdapter.setDropDownViewResource(R.layout.spinner_row_simple);
    // setDropDownWidth needs API level 16, so older devices keep the default dropdown width.
    if (Build.VERSION.SDK_INT >= 16) {
      spinner.setDropDownWidth(ImageUtil.getDisplayWidth(getContext()));
    }
    spinner.setAdapter(arrayAdapter);
    userTouchSortFlag = false;
    spinner.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Touch down arms user selection and remembers the current position. It also moves focus
        // to close the keyboard, cancels keyword requests and hides the tab bar if it is visible.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          userTouchSortFlag = true;
          spinnerUppedTime = 0;
          spinnerCurrentPosition = spinner.getSelectedItemPosition();

          Util.hideKeyboard(ShoppingSearchApplication.getContext(), v);

          // フォーカスをこのオブジェクトにうつすことでキーワード検索部分からフォーカスを外し、キーボードを消す
          v.requestFocus();

          //オートコンプリートの通信を切るため、キーボードを外すだけでなく、リクエストのキャンセル
          if (isKeywordSearchAvailable()) {
            keywordSearch.requestCancel();
          }

          if (!isHiddenAreaHidden()) {
            addOnScrollUpAction();
          }

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          spinnerUppedTime = System.currentTimeMillis();
        }
        return false;
      }
    });

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(!userTouchSortFlag) return;
        // Rejects selections that land within 120 ms of the finger lifting. For example, a
        // selection 50 ms after release is reverted, while one 300 ms after is accepted.
        if (System.currentTimeMillis() - spinnerUppedTime < 120) {
          //押してすぐに選択されたSpinnerはもとに戻す
          spinner.setSelection(spinnerCurrentPosition);
          return;
        }

        TextView sortWrapText = (TextView) findViewById(R.id.search_sort_wrap_text);
        // ソート名の補足表示を隠す
        sortWrapText.setVisibility(View.GONE);

        String sortName = (String) parent.getSelectedItem();
        String sort = SearchCondition.getSortKeyWithName(sortName);

        //ga記録
        GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication)ShoppingSearchApplication.getContext(), "sort", "click", sort);

        //すでにsortが設定されているものと違う場合のみ処理
        if (sort != null && !sort.equals(searchCondition.getSortKey())) {
          searchCondition.setSortKey(sort);
          searchCondition.setPage(1);
          itemAdapter.clearList();
          getGridView().setSelection(0);
          fetchItems();
        }
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  protected void onExtendedSearchClicked(View view, SearchCondition searchCondition) {
    Util.hideKeyboard(ShoppingSearchApplication.getContext(), view);
    // Opens extended search on the parent's stack with this fragment as target. The result returns
    // through onActivityResult with REQUEST_CODE_EXTENDED_SEARCH.
    getDefaultTransitFragment().replaceFragment(
        ExtendedSearchFragment.newInstance(
            searchCondition,
            ThumbnailFragment.this,
            REQUEST_CODE_EXTENDED_SEARCH
        ),
        R.anim.slide_in_bottom,
        "stack_extended_search"
    );
  }

  private void applyViewMode(ItemGridAdapter.ViewMode viewMode, List<Item> list) {
    ImageView iconView = (ImageView)findViewById(R.id.view_mode_icon);

    // The icon's tag is set to the opposite mode, so the next tap switches back. DETAIL shows the
    // grid icon with tag NORMAL, and NORMAL shows the list icon with tag DETAIL.
    if (viewMode == ItemGridAdapter.ViewMode.DETAIL) {
      setUpGridViewDetail(list);
      iconView.setImageResource(R.drawable.grid_view_icon_ptn_03b);
      iconView.setTag(ItemGridAdapter.ViewMode.NORMAL);
    } else {
      setUpGridViewNormal(list);
      iconView.setImageResource(R.drawable.list_view_icon_ptn_03b);
      iconView.setTag(ItemGridAdapter.ViewMode.DETAIL);
    }
  }

  private void initKeywordSearch() {
    final KeywordAutoCompleteTextView keywordEdit = (KeywordAutoCompleteTextView) findCommonViewById(R.id.search_keyword);
    // On a new keyword, the callback copies keyword, shop, category, area and breadcrumbs into the
    // condition and resets to page 1. Sort and extended conditions are kept. It then clears the
    // grid, fetches, reveals the header and sends analytics.
    KeywordSearch.OnKeywordSearchCallback onKeywordSearchCallback = new KeywordSearch.OnKeywordSearchCallback() {
      @Override
      public void onKeywordAdded(SearchCondition sc) {
        showLoadingView();
        searchCondition.setKeyword(sc.getKeyword());
        searchCondition.setPage(1);
        searchCondition.setShop(sc.getShop());
        searchCondition.setCategory(sc.getCategory());
        searchCondition.setAreaId(sc.getAreaId());
        searchCondition.setCategoryBreadcrumbList(sc.getCategoryBreadcrumbList());

        setHeaderTitle();

        itemAdapter.clearList();

        fetchItems();

        addOnScrollTopAction();



        String category = new GenerateItemSearchEventLabelImpl("keyword", searchCondition).execute();
        GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "search", "item_search", category);
        sendProbanceSearchTrackingData();
        sendProbanceThumbnailTrackingData();
      }
    };

    View.OnClickListener onHistoryClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the history control replaces this screen with the search history list.
        replaceFragment(new SearchHistoryFragment());
      }
    };

    // A new KeywordSearch is built on every call, scoped to the current shop and category. Callers
    // such as the breadcrumb handler rely on this to rescope suggestions.
    keywordSearch = new KeywordSearch(
        keywordEdit,
        searchCondition.getShop(),
        searchCondition.getCategory(),
        onKeywordSearchCallback,
        onHistoryClickListener,
        getShoppingSearchApplication()
    );

    keywordSearch.init();
    // The hint names the current category or shop title.
    keywordSearch.setHint(searchCondition.getCategoryDisplayTitle() + "から探す");

    // Prefills the shared keyword box with the current keyword, if there is one.
    if (searchCondition != null && searchCondition.getKeyword() != null) {
      keywordEdit.setText(searchCondition.getKeyword());
    }

  }

  // ヘッダーを押したらキーボードが外れるように
  private void setViewOnTouchForHideKeyboard(final View view) {
    // The first touch on the header moves focus to it and closes the keyboard. Returning false
    // lets the touch continue to its children.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          if (view.hasFocus()) {
            return false;
          } else {
            // フォーカスをこのオブジェクトにうつすことでキーワード検索部分からフォーカスを外し、キーボードを消す
            Util.hideKeyboard(ShoppingSearchApplication.getContext(), view);
            view.requestFocus();
          }
        }
        return false;
      }
    });
  }

  private void setOnSaveMySearchClick(View mysearchSaveButton) {
    mysearchSaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A new saved search is offered only while fewer than 20 are stored. At 20 or more an
        // alert explains the limit.
        if (MySearchHelper.getList(ShoppingSearchApplication.getContext()).size() < 20) {
          MySearchAddDialog.newInstance(searchCondition).show(ThumbnailFragment.this.getFragmentManager());
        } else {
          CommonAlertDialog.newDefaultAlert("err_add_mysearch_max", "", getContext().getString(R.string.msg_my_search_max)).show(getFragmentManager(), "CommonAlertDialog");
        }
      }
    });
  }

  private void addCategoryListToAdapter(final int numColumns) {
    final GridView gv = getGridView();
    // The footer is created once and reused, so its shop rows are not rebuilt when the view mode
    // changes.
    if (categoryListLayout == null) {
      categoryListLayout = createCategoryListLayout();
    }
    itemAdapter.setCategoryListView(categoryListLayout);
    // The footer is added as an adapter item sized by the column count, so it spans the full row.
    itemAdapter.addCategoryListItem(numColumns);

    // カテゴリリストがスクロールロックされるように
    gv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Once the grid has items, its height is set to the display height in pixels, and the
        // listener then removes itself so this happens only once.
        if (gv.getCount() > 0) {
          DisplayMetrics metrics = new DisplayMetrics();
          WindowManager wm = (WindowManager) gv.getContext().getSystemService(Context.WINDOW_SERVICE);
          wm.getDefaultDisplay().getMetrics(metrics);
          ViewGroup.LayoutParams layoutParams = gv.getLayoutParams();
          layoutParams.height = metrics.heightPixels;
          gv.setLayoutParams(layoutParams);

          gv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });
  }

  private boolean shouldAddCategoryListToAdapter() {
    // True only when a result exists and the current page is its last page. Adapters rebuilt by a
    // view-mode change use this to decide whether to re-add the footer.
    return searchResult != null && searchCondition.getPage() == searchResult.getMaxPageNo();
  }

  private View createCategoryListLayout() {
    ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.footer_category_list, null, false);
    // Fills the inflated footer's list with shop rows and caches the footer in categoryListLayout.
    createAndSetCategoryListView((ViewGroup) v.findViewById (R.id.category_list));
    categoryListLayout = v;
    return v;
  }

  private void createAndSetCategoryListView(ViewGroup lv) {
    // Needs a context and the application's global data, so it does nothing once the fragment is
    // detached.
    if (!isAdded()) {
      return;
    }
    // 「カテゴリリスト」リストを作成する
    List<Shop> shopList = new ArrayList<>();
    shopList.addAll(getShoppingSearchApplication().getGlobalData().getShopList());
    // A synthetic SALE entry is appended after the shops from global data and tagged sale, so its
    // click opens the sale category screen.
    final Shop saleShop = new Shop();
    saleShop.setId("SHSaleRoot");
    saleShop.setName("SALE");
    saleShop.setIconName("category_sale");

    shopList.add(saleShop);
    Context context = getContext();
    for (final Shop shop: shopList) {
      View view = LayoutInflater.from(context).inflate(R.layout.list_row_simple, null, false);
      View sep = LayoutInflater.from(context).inflate(R.layout.list_line, null, false);
      // Each row is followed by a separator view.
      lv.addView(view);
      lv.addView(sep);

      if ("SHSaleRoot".equals(shop.getId())) {
        view.setTag("sale");
      }

      ((TextView)view.findViewById(R.id.list_text)).setText(shop.getDisplayName());
      // サイドバーに合わせる
      view.getLayoutParams().height = lv.getResources().getDimensionPixelSize(R.dimen.list_row_height);
      // Rows feed the same gesture tracking as the grid, so a drag that starts on the footer still
      // moves the header.
      view.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return onGridTouchProcess(event);
        }
      });
      // A tap opens the category screen for the sale or the shop on the default transit fragment,
      // sends a GA event and shows the tab bar.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BaseFragment fragment = getDefaultTransitFragment();
          fragment.getFragmentManager();
          if ("sale".equals(v.getTag())) {
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "thumbnail", "select_category", "SALE");
            fragment.replaceFragment(CategoryFragment.newInstance(SearchCondition.createSaleSearchCondition()));
          } else {
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "thumbnail", "select_category", shop.getId());
            fragment.replaceFragment(CategoryFragment.newInstance(SearchCondition.createShopSearchCondition(shop)));
          }

          EventBus.getDefault().post(new HideTabEvent(false));
        }
      });
    }
  }

  private void setOnScrollViewScroll(final ObservableScrollView obScrollView) {
    obScrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN: {
            // ダウン時スクロール位置をとっておく
            scrollYOnTouchDown = obScrollView.getScrollY();
            Util.hideKeyboard(ShoppingSearchApplication.getContext(), obScrollView);
          }break;
          case MotionEvent.ACTION_UP:{
            if (obScrollView.getScrollY() == 0 && scrollYOnTouchDown == 0) {
              // アップ時スクロール位置が０かつダウンのときも０だったらスクロールをサイドバーにまかせる
              addOnScrollTopAction();
            }
          }
        }
        return false;
      }
    });

    obScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
      @Override
      public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // Content moving up collapses the header if it is at full height, and hides the tab bar.
        // Content moving down shows the tab bar and expands a collapsed header. Reaching offset 0
        // also posts HomeScrollTopEvent.
        final int scrollLayoutHeight = searchHeader.getLayoutParams().height;
        if (oldy < y) {
          // スクロールの高さが延びた場合（下から上に動かした場合）
          if (!obScrollView.isActionFlag()) {
            if (scrollLayoutHeight == searchHeaderDefaultHeight || scrollLayoutHeight < 0) {
              heightOutAnimator = AnimatorUtil.heightOutAnimation(searchHeader);
              heightOutAnimator.start();
            }
            addOnScrollUpAction();
          }
          obScrollView.setActionFlag(true);
          handledScrollAction = true;
        } else if (oldy > y) {
          // スクロールの高さが短くなった場合（上から下げた場合）
          if (y == 0) {
            EventBus.getDefault().post(new HomeScrollTopEvent());
          }
          if (!obScrollView.isActionFlag()) {
            addOnScrollDownAction();

            if (scrollLayoutHeight == 0) {
              heightInAnimator = AnimatorUtil.heightInAnimation(searchHeader, searchHeaderDefaultHeight);
              heightInAnimator.start();
            }
          }

          obScrollView.setActionFlag(true);
          handledScrollAction = true;
        }
      }

      @Override
      public void overScrolledOnTop(float f, boolean flag) {
      }
    });
  }

  @Subscribe
  public void onHomeRootFragmentenChangedEvent(HomeRootFragmentHiddenChangedEvent event) {
    // Cancels keyword requests when the home root is hidden, so suggestions do not arrive for a
    // screen that is not visible.
    if (event.isHidden()) {
      keywordSearch.requestCancel();
    }
  }

  @Subscribe
  public void onSearchRootFragmentenChangedEvent(SearchRootFragmentHiddenChangedEvent event) {
    // Cancels keyword requests in the same way when the search root is hidden.
    if (event.isHidden()) {
      keywordSearch.requestCancel();
    }
  }

  @Subscribe
  public void onLogoutOnMenuEvent(LogoutOnMenuEvent event) {
      // After logout from the menu, the cells are redrawn in the logged-out state.
      refreshGridView(false);
  }

  @Override
  public void onBackPressed() {
    // When opened by newInstanceFromCategory, the category screen gets RESULT_OK with null data
    // before the stack is popped. The header back button does the same.
    if (getTargetRequestCode() == REQUEST_CODE_EXTENDED_SEARCH) {
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    if (getFragmentManager().getBackStackEntryCount() > 0) {
      getFragmentManager().popBackStack();
      dismissLoadingView();
    }
  }

  /**
   * Prefix for item-click GA labels, with the same priority as the ref choice: extended
   * conditions, then keyword, then category.
   */
  public String getGAPrefix() {
    if (searchCondition.hasExtendedCondition()) {
      return "advanced_search";
    } else if (searchCondition.getKeyword()!= null
            && !searchCondition.getKeyword().isEmpty()) {
      return "keyword_search";
    } else {
      return "category_search_";
    }
  }

  protected void setHeader() {
    setHeaderTitle();
    setBackButtonEnabled(true);

    ViewGroup vh = (ViewGroup) findCommonViewById(R.id.keyword_search_layout);
    LayoutInflater inflater = getLayoutInflater();
    // Inflates the keyword search layout into the shared header container each time the header is
    // set.
    inflater.inflate(R.layout.keyword_search_ptn_b, vh);

    setOnBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A fragment no longer attached has no manager, so the back tap is ignored.
        if (getFragmentManager() == null) {
          return;
        }

        if (getTargetRequestCode() == REQUEST_CODE_EXTENDED_SEARCH) {
          getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }

        if (getFragmentManager().getBackStackEntryCount() > 0) {
          getFragmentManager().popBackStack();
          dismissLoadingView();
        }
      }
    });
  }

  protected void addOnScrollUpAction() {
    // Posted with true by the upward-scroll paths and the sort spinner touch, and with false by
    // the downward and top-of-list paths.
    EventBus.getDefault().post(new ScrollToHideTabEvent(true));
  }

  protected void addOnScrollDownAction() {
    EventBus.getDefault().post(new ScrollToHideTabEvent(false));
  }

  protected boolean isHiddenAreaHidden() {
    // Casts the host activity, so this fragment must be hosted by MainActivity.
    return ((MainActivity)getActivity()).isTabHidden();
  }

  public void updateKeywordTextView(String keyword) {
    TextView keywordView = (TextView) findCommonViewById(R.id.search_keyword);
    // The shared keyword view may not exist, in which case nothing is updated. A null keyword
    // clears the text.
    if (keywordView == null) {
      return;
    }
    if (keyword == null) {
      keywordView.setText("");
    } else {
      keywordView.setText(keyword);
    }
  }

  public boolean isKeywordSearchAvailable() {
    // Returns true in this class, so every step guarded by this check runs.
    return true;
  }



  /**
   * Called by fetchFavoriteCodeList only after the favorite codes have been stored in the adapter.
   */
  private interface GotFavoriteCodeListCallback {
    public void gotFavoriteCodeList();
  }
}
