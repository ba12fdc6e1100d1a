package jp.co.taltario.shoppingsearch.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.CustomerInfoApi;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.api.ItemSearchApi;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.api.PriceDownOshiraseApi;
import jp.co.taltario.shoppingsearch.api.PriceNoteApi;
import jp.co.taltario.shoppingsearch.domain.IsDiscountItem;
import jp.co.taltario.shoppingsearch.domain.impl.ConvertToUserFromCustomerInfoResponse;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.GeneratePriceTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsLimitedTimeItemImpl;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.KeyVisualMaker;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RecommendListMaker;
import jp.co.taltario.shoppingsearch.model.WatchHistoryScrollViewMaker;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.RankingCategory;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeKeywordSearchChangedEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeScrollEvent;
import jp.co.taltario.shoppingsearch.model.event.HomeScrollTopEvent;
import jp.co.taltario.shoppingsearch.model.event.LogoutOnMenuEvent;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.WatchHistorySettingChangedOnMenuEvent;
import jp.co.taltario.shoppingsearch.transition.FavoriteTransition;
import jp.co.taltario.shoppingsearch.transition.ItemDetailTransition;
import jp.co.taltario.shoppingsearch.transition.PersonalCampaignTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;
import jp.co.taltario.shoppingsearch.view.PriceDownOshiraseRecyclerViewAdapter;
import jp.co.taltario.shoppingsearch.view.RankingPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * ホーム
 */
public class HomeFragment extends BaseFragment {
	// 前回のHeaderLogoの表示状態を保存しておく
	private boolean lastHeaderHidden;

	// 上部バナーエリア
	private View topLogoArea;
	/**
	 * Pixel height from a dimension resource; the logo area collapses only when at least this tall
	 * and expands back to exactly this height.
	 */
	private int topLogoAreaDefaultHeight;

	// キーワード検索条件
	private KeywordSearch keywordSearch;

	/**
	 * Scroll container for all sections. HomeScrollEvent is posted only while its action flag is
	 * false, and this fragment only ever sets that flag to true.
	 */
	private ObservableScrollView obScrollView;
	/**
	 * Scroll offset captured on ACTION_DOWN; ACTION_UP reveals the logo area only when both this
	 * and the release offset are 0, so only a touch that starts and ends at the top counts.
	 */
	private int scrollYOnTouchDown;

	/**
	 * Categories read from global data in initRanking; an index here matches the pager page and
	 * tab at the same position, so the "see more" link and the analytics category code use it.
	 */
	private List<RankingCategory> rankingCategoryList;

	/**
	 * Cache of the last requested price-down cells, keyed by the unprefixed item code in notice
	 * order; displayPriceDownOshiraseArea compares a freshly built map against it to skip the item
	 * search when the codes are unchanged.
	 */
	private LinkedHashMap<String, PriceDownOshiraseRecyclerViewAdapter.CellInfo> priceDownCellInfoMap = new LinkedHashMap<>();

	/**
	 * Each area or header view below is paired with a fixed header copy; the scroll listener
	 * compares the scroll offset with the area's Y to decide which single fixed header to show.
	 */
	private View newItemsArea;
	private View saleContentsArea;
	private View specialContentsArea;
	private View pointContentsArea;
	private View pickupArea;
	private View rankingHeader;
	private View priceDownOshiraseArea;
	private View watchhHistoryHeader;
	View recommendHeader;
	private View instagramHeader;
	private View categoryListHeader;
	private View newItemsFixedHeader;
	private View saleContentsFixedHeader;
	private View specialContentsFixedHeader;
	private View pointContentsFixedHeader;
	private View pickupFixedHeader;
	private View rankingFixedHeader;
	private View priceDownOshiraseFixedHeader;
	private View watchhHistoryFixedHeader;
	View recommendFixedHeader;
	private View instagramFixedHeader;
	private View categoryListFixedHeader;
	private View limitedBannerArea;
	private View limitedBannerFixedHeader;

	/**
	 * Created in onViewCreated; processOnRefresh sets its favorites and callbacks and reloads it,
	 * and exists() decides whether the history header takes part in the sticky header logic and
	 * which recommend title is used.
	 */
	WatchHistoryScrollViewMaker watchHistoryScrollViewMaker;
	/**
	 * Horizontal carousel of limited banners; its adapter is replaced every time
	 * displayLimitedBannerArea receives a non-empty list.
	 */
	private RecyclerView limitedBannerRecyclerView;
	private HorizontalBannerPagerAdapter horizontalScrollRecyclerViewAdapter;
	/**
	 * Created lazily on the first logged-in response that has notices, then reused, so its
	 * favorite handlers are installed once per fragment instance.
	 */
	private PriceDownOshiraseRecyclerViewAdapter priceDownAdapter;
	/**
	 * Replaced on every reloadKeyVisual after the old one's timer is cleared; the scroll listener
	 * dereferences it, so refresh must have run before scrolling starts.
	 */
	KeyVisualMaker keyVisualMaker;
	private View categoryLinkArea;
	/**
	 * Pixel height restored for the category link area when the header is not hidden; unused when
	 * that view is absent from the layout.
	 */
	private int categoryLinkAreaDefaultHeight;
	private ViewPager rankingViewPager;
	private RankingPagerAdapter rankingPagerAdapter;
	/**
	 * Last selected ranking page, updated by the page listener; refreshRanking restores it after
	 * initRanking rebuilds the adapter, so a refresh keeps the user on the same tab.
	 */
	private int rankingCurrentPagePosition = 0;
	/**
	 * Kept so the next initRanking can remove the old listener before adding a new one; without
	 * this each refresh would stack another listener on the same pager.
	 */
	ViewPager.OnPageChangeListener onRankingPageChangeListener;
	/**
	 * Set only when the KeyVisualApi request in onViewCreated succeeds; onResume and the scroll
	 * listener read it to know whether limited banners exist.
	 */
	private KeyVisualApi.KeyVisualResponse keyVisualApiResponse;
	/**
	 * Pending request to scroll to the limited banners, set when the area was not yet visible;
	 * cleared inside the delayed scroll runnable.
	 */
	private boolean needScrollToLimitedArea = false;
	/**
	 * Looked up in both A/B branches, so it is non-null after onViewCreated; the scroll listener
	 * includes its header only while it is visible.
	 */
	private WebView instagramWebView;
	private RecommendListMaker recommendListMaker;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Kept so onDestroyView can unregister the same callback from Leanplum and drop the reference.
	 */
	private VariablesChangedCallback variablesChangedCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout attributes on the root element are not applied by a
		// parent here; the result is stored in rootView, which later lookups read.
		rootView = inflater.inflate(R.layout.fragment_home_ptn_02b, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		obScrollView = (ObservableScrollView)view.findViewById(R.id.home_scroll); // NOPMD

		// Applies collapsed or full heights based on lastHeaderHidden, which onDestroyView saved,
		// so a recreated view keeps the header state the user left.
		setDefaultHeightToTopBannerArea();
		// Also creates keywordSearch; this must run before refresh, which calls
		// keywordSearch.reload, and before onStop, which cancels it.
		resetHeaderTitle();

		watchHistoryScrollViewMaker = new WatchHistoryScrollViewMaker(this); // NOPMD
		// Sends the clicked history position as the analytics label, e.g. the third card gives "2"
		// if positions start at 0 as passed by the maker.
		watchHistoryScrollViewMaker.setWatchHistoryItemClickedCallback(
				new WatchHistoryScrollViewMaker.WatchHistoryItemClickedCallback() {
					@Override
					public boolean watchHistoryItemClicked(WatchHistoryItem watchHistoryItem, int position) {
						GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "watch_history_top",
								"watch_item", "" + position);
						return true;
					}
				});

		recommendListMaker = new RecommendListMaker(this); // NOPMD

		// The category rows are added once per view creation; findSectionHeaders must run before
		// the A/B block because that block dereferences the instagram header fields.
		createCategoryList((ViewGroup)findViewById(R.id.category_list));
		findSectionHeaders();

		// With the A/B flag on, the web view is configured and loaded and its header shown;
		// otherwise both headers and the web view are set to GONE, so the scroll listener skips
		// that section.
		if (ShoppingSearchApplication.getApp().isLpABTestVar11B()) {
			instagramHeader.setVisibility(View.VISIBLE);
			instagramWebView = (WebView)findViewById(R.id.top_instagram_webview);
			if (Build.VERSION.SDK_INT >= 21) {
				// Mixed content mode exists from API 21, hence the version check; compatibility
				// mode lets an HTTPS page load some HTTP subresources.
				instagramWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			instagramWebView.getSettings().setJavaScriptEnabled(true);
			instagramWebView.getSettings().setBuiltInZoomControls(true);
			instagramWebView.getSettings().setDisplayZoomControls(false);
			instagramWebView.getSettings().setDomStorageEnabled(true);
			instagramWebView.getSettings().setAppCacheEnabled(true);
			// LOAD_NO_CACHE makes the web view load the page from the network on every view
			// creation instead of from its cache.
			instagramWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			instagramWebView.getSettings().setSupportMultipleWindows(true);
			instagramWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			instagramWebView.getSettings().setDatabaseEnabled(true);
			// javascript dialog用
			instagramWebView.setWebChromeClient(new WebChromeClient() { // NOPMD
			});
			// Remote debugging of web contents is enabled only on API 19 and later and only when
			// the app is built debuggable.
			if (Build.VERSION.SDK_INT >= 19
					&& (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			final String instagramUrl = "https://www.shop.example/s/all/PL19MI140/appliList9.html";
			// The host is taken from the page URL so the auth handler below answers a challenge
			// itself only for that host; any other host falls through to the default WebViewClient
			// handling.
			final String instagramHost = Uri.parse(instagramUrl).getHost();
			instagramWebView.setWebViewClient(new WebViewClient() { // NOPMD

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
													  String host, String realm) {
					// BASIC認証
					if (instagramHost != null && instagramHost.equalsIgnoreCase(host)) {
						handler.proceed("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
					} else {
						super.onReceivedHttpAuthRequest(view, handler, host, realm);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}
			});

			// set height of web view to display width
			int displayWidth = ImageUtil.getDisplayWidth(view.getContext());
			// Width matches the parent and height equals the display width in pixels, so the
			// embedded page is shown as a square.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, displayWidth);
			instagramWebView.setLayoutParams(params);
			if (Build.VERSION.SDK_INT >= 21) {
				// Third-party cookies must be allowed per web view from API 21; the embedded page
				// relies on them being accepted.
				CookieManager.getInstance().setAcceptThirdPartyCookies(instagramWebView, true);
			}

			instagramWebView.loadUrl(instagramUrl);
			// On ACTION_UP a full-screen InstagramWebViewFragment replaces this one; returning
			// false leaves the event to the web view, so taps and scrolling inside it still work.
			instagramWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "instagram",
								"open", null);
						InstagramWebViewFragment fragment = new InstagramWebViewFragment();
						replaceFragment(fragment);
					}
					return false;
				}
			});
		}
		else {
			instagramHeader.setVisibility(View.GONE);
			instagramFixedHeader.setVisibility(View.GONE);
			instagramWebView = (WebView)findViewById(R.id.top_instagram_webview);
			instagramWebView.setVisibility(View.GONE);
			findViewById(R.id.section_header_instagram).setVisibility(View.GONE);
		}

		// Horizontal LinearLayoutManager plus PagerSnapHelper make each swipe settle on exactly
		// one banner.
		limitedBannerRecyclerView = view.findViewById(R.id.horizontalScrollRecyclerView);
		limitedBannerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

		// 1ページずつスナップさせる
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(limitedBannerRecyclerView);

		// Requested once per view creation, separately from reloadKeyVisual; on failure
		// displayLimitedBannerArea(null) hides the area and keyVisualApiResponse stays null.
		KeyVisualApi.getSharedInstance().request(new KeyVisualApi.CallbackListener() {

			@Override
			public void success(KeyVisualApi.KeyVisualResponse response) {
				keyVisualApiResponse = response;
				displayLimitedBannerArea(response.getLimitedList());
			}

			@Override
			public void failed() {
				displayLimitedBannerArea(null);
			}
		});

		// True clears ImageCache before fetching, unlike event-driven refreshes which pass false.
		refresh(true);

		// ページの更新処理
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipelayout);
		// Pull-to-refresh starts a full refresh and stops the spinner straight away, so it does
		// not wait for any of the asynchronous requests.
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh(true);
						// ぐるぐるを止める
						swipeRefreshLayout.setRefreshing(false);
					}
				}
		);

		// Runs whenever Leanplum variables change. The banner is shown only when image URL and
		// link are both non-empty and isShow is true; the image view becomes visible only after
		// Picasso loads it, and a load error hides it.
		variablesChangedCallback = new VariablesChangedCallback() { // NOPMD
			@Override
			public void variablesChanged() {
				Map<String, Object> topPointBanner = ShoppingSearchApplication.TopPointBanner;
				final String pointBannerImageUrl = (String)topPointBanner.get("image");
				final String pointBannerLinkUrl = (String)topPointBanner.get("link");
				boolean pointBannerIsShow = false;

				// A missing isShow entry keeps the banner hidden; when present the value is cast
				// and unboxed to boolean.
				if (topPointBanner.get("isShow") != null) {
					pointBannerIsShow = (boolean)topPointBanner.get("isShow");
				}

				// The callback can fire after the fragment is detached; without an activity
				// nothing is touched.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				final ImageView topPointBannerImageView = (ImageView)rootView.findViewById(R.id.top_point_banner);

				ImageUtil.fitImageToColumnWidth(activity, topPointBannerImageView, 1, 0, 0, (float)0.4 / 3);

				if (pointBannerImageUrl != null && pointBannerImageUrl.length() > 0
					&& pointBannerLinkUrl != null && pointBannerLinkUrl.length() > 0 && pointBannerIsShow) {
					topPointBannerImageView.setOnClickListener(new View.OnClickListener() { // NOPMD
						@Override
						public void onClick(View v) {
							GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "point_campaign",
									"open", null);
							new WebViewTransition(pointBannerLinkUrl).next(HomeFragment.this);
						}
					});

					Picasso.with(getActivity()).load(pointBannerImageUrl).into(topPointBannerImageView,
							new Callback() { // NOPMD
								@Override
								public void onSuccess() {
									topPointBannerImageView.setVisibility(View.VISIBLE);
								}

								@Override
								public void onError() {
									topPointBannerImageView.setVisibility(View.GONE);
								}
							});
				}
				else {
					topPointBannerImageView.setVisibility(View.GONE);
				}
			}
		};
		// Paired with removeVariablesChangedHandler in onDestroyView, so each view creation has
		// one live handler.
		Leanplum.addVariablesChangedHandler(variablesChangedCallback);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Events are received only while the home tab is selected. onStop unregisters under the
		// same condition, onDestroy releases what is left, and the isRegistered check stops double
		// registration.
		if (getActivity() != null
				&& ((MainActivity) getActivity()).getSelectedTab() == MainActivity.BottomNavigationTabIndex.HOME) {
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

			// Both steps run only when home is the selected tab; setting the action flag
			// suppresses the next HomeScrollEvent from the scroll listener.
			showHeaderIconsArea();

			obScrollView.setActionFlag(true);
		}
	}

	@Override
	protected void processFragmentAppeared() {
		super.processFragmentAppeared();

		// The key visual rotation timer runs only while the fragment is shown; it is stopped again
		// on disappearing and when the home root is hidden.
		if (keyVisualMaker != null) {
			keyVisualMaker.startKeyvisualTimer();
		}
	}

	@Override
	protected void processFragmentDisappeared() {
		// Timer is stopped before the base class handles the disappearance.
		if (keyVisualMaker != null) {
			keyVisualMaker.clearKeyvisualTimer();
		}

		super.processFragmentDisappeared();
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "top");
		LeanplumAnalyiticsUtil.advanceTo("Top");

		// A limited-banner scroll that was requested while the data was missing is retried once
		// the key visual response exists.
		if (keyVisualApiResponse != null && needScrollToLimitedArea) {
			scrollToLimitedBannerArea();
		}

		// Price-down notices reload on every resume, so a login done elsewhere switches the
		// section from the login prompt to notices.
		refreshPriceDownOshirase();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters under the same tab condition as onStart; if the tab changed in between,
		// registration stays until onDestroy releases it.
		if (getActivity() != null
				&& ((MainActivity) getActivity()).getSelectedTab() == MainActivity.BottomNavigationTabIndex.HOME) {
			EventBus.getDefault().unregister(this);
		}
		// Cancels any in-flight keyword search request when the fragment stops.
		keywordSearch.requestCancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Saved before the view goes away; the fragment instance keeps it, and
		// setDefaultHeightToTopBannerArea reads it for the next view.
		lastHeaderHidden = isHeaderHiddenAreaHidden();

		if (variablesChangedCallback != null) {
			Leanplum.removeVariablesChangedHandler(variablesChangedCallback);
			variablesChangedCallback = null;
		}

		ImageCache.clearCache();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1 is login followed by a web view, 5 is login followed by the time sale
		// screen (started with code 6), and 6 is a return from time sale carrying the banner to
		// follow.
		switch (requestCode) {
			case 1:
				// ログイン後にWebViewに遷移
				if (data != null) {
					// The target URL is read from the "url" extra as a Serializable and cast to
					// String.
					String nextUrl = (String)data.getSerializableExtra("url");
					WebViewTransition webViewTransition = new WebViewTransition(nextUrl);
					webViewTransition.next(HomeFragment.this);
				}
				break;

			case 5:
				// ログイン後にタイムセール画面に遷移
				if (data != null) {
					String nextUrl = (String)data.getSerializableExtra("url");
					Intent intent = TimeSaleActivity.newIntentWithUrlScheme(getContext(), nextUrl);

					startActivityForResult(intent, 6);
				}
				break;

			case 6:
				// タイムセール画面から戻った後にバナーリンク先の画面に遷移
				if (data != null) {
					KeyVisualApi.KeyVisualContent content = data.getParcelableExtra("KEYVISUAL");
					// Missing POSITION defaults to 0, which only changes the ref value appended by
					// addKeyVisualReferer.
					int position = data.getIntExtra("POSITION", 0);

					transitionBannerLink(content, position);
				}
				break;

			default:
				break;
		}
	}

	@Subscribe
	public void onHomeRootFragmentenChangedEvent(HomeRootFragmentHiddenChangedEvent event) {
		// Only the hidden case is handled: the keyword search is cancelled and banner rotation
		// stopped; becoming visible again does nothing here.
		if (event.isHidden()) {
			keywordSearch.requestCancel();

			if (keyVisualMaker != null) {
				keyVisualMaker.clearKeyvisualTimer();
			}
		}
	}

	/**
	 * The scroll listener posts true when the offset grows; true collapses the logo area and hides
	 * the bottom tab, false shows the tab, each posted only when the tab state differs.
	 */
	@Subscribe
	public void onHomeScrollEvent(HomeScrollEvent event) {
		// ロゴエリアトグル
		if (event.isScrollUp()) {
			// Collapsing starts only from full height, so repeated events during a collapse do not
			// restart the animation.
			if (topLogoArea.getLayoutParams().height >= topLogoAreaDefaultHeight) {
				AnimatorUtil.heightOutAnimation(topLogoArea).start();
			}
		}

		if (getActivity() != null) {
			if (event.isScrollUp() && !((MainActivity)getActivity()).isTabHidden()) {
				EventBus.getDefault().post(new ScrollToHideTabEvent(true));
			} else if (!event.isScrollUp() && ((MainActivity)getActivity()).isTabHidden()) {
				EventBus.getDefault().post(new ScrollToHideTabEvent(false));
			}
		}
	}

	@Subscribe
	public void onHomeScrollTopEvent(HomeScrollTopEvent event) {
		// Expands only from height 0, i.e. only a fully collapsed logo area is animated back to
		// its default height.
		if (topLogoArea.getLayoutParams().height == 0) {
			AnimatorUtil.heightInAnimation(topLogoArea, topLogoAreaDefaultHeight).start();
		}
	}

	@Subscribe
	public void onHomeKeywordSearchChangedEvent(HomeKeywordSearchChangedEvent event) {
		// A null keyword clears the search field instead of passing null to setText.
		if (event.getKeyword() == null) {
			((TextView) findCommonViewById(R.id.search_keyword)).setText("");
		} else {
			((TextView) findCommonViewById(R.id.search_keyword)).setText(event.getKeyword());
		}
	}

	@Subscribe
	public void onWatchHistorySettingChangedEvent(WatchHistorySettingChangedOnMenuEvent event) {
		// Events can arrive while the fragment is not attached; refresh(false) keeps the image
		// cache.
		if (isAdded()) {
			refresh(false);
		}
	}

	@Subscribe
	public void onLogoutOnMenuEvent(LogoutOnMenuEvent event) {
		if (isAdded()) {
			refresh(false);
		}
	}

	@Override
	public void resetHeaderTitle() {
		setHeaderTitle(null);
		initKeywordSearch();
	}

	// 'Header Hidden' = Invisible (logoArea + linkArea = 0)
	public boolean isHeaderHiddenAreaHidden() {
		int categoryLinkHeight = 0;
		if (categoryLinkArea != null) {
			categoryLinkHeight = categoryLinkArea.getLayoutParams().height;
		}
		return topLogoArea.getLayoutParams().height + categoryLinkHeight == 0;
	}

	/**
	 * Visitor id comes from the logged-in user or the guest preference. Without a stored duid the
	 * method returns before any request, so the section keeps whatever it showed last.
	 */
	private void refreshPriceDownOshirase() {
		ShoppingSearchApplication app = ShoppingSearchApplication.getApp();
		boolean isLogin = app.getGlobalData().isLogin();
		String visitorId = isLogin
				? app.getGlobalData().getUser().getVisitorId()
				: PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");
		String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
		if (duid == null) {
			return;
		}
		PriceDownOshiraseApi.getSharedInstance().getPriceDownOshirase(duid, visitorId, isLogin,
				new PriceDownOshiraseApi.GetPriceDownOshiraseCallbackListener() {
					@Override
					public void success(PriceDownOshiraseApi.GetPriceDownOshiraseResponse response) {
						displayPriceDownOshiraseArea(response);
					}

					@Override
					public void failed() {
						displayPriceDownOshiraseArea(null);
					}
				});
	}

	/**
	 * Puts the section in one of four states: login prompt, "no notices" text, or the grid with
	 * its "more" link, the grid being filled after an item search.
	 */
	private void displayPriceDownOshiraseArea(PriceDownOshiraseApi.GetPriceDownOshiraseResponse response) {
		RecyclerView priceDownOshiraseRecyclerView = rootView.findViewById(R.id.price_down_oshirase_recycler_view);
		TextView noPriceDownOshiraseTextView = rootView.findViewById(R.id.no_price_down_oshirase_text_view);
		TextView morePriceDownOshiraseTextView = rootView.findViewById(R.id.more_price_down_oshirase);
		View loginPriceDownOshiraseView = rootView.findViewById(R.id.price_down_oshirase_login_view);

		boolean isLogin = getShoppingSearchApplication().getGlobalData().isLogin();
		// Logged out: only the login prompt is shown; its button starts LoginActivity with request
		// code 1, handled in onActivityResult.
		if (!isLogin) {
			noPriceDownOshiraseTextView.setVisibility(View.GONE);
			loginPriceDownOshiraseView.setVisibility(View.VISIBLE);
			priceDownOshiraseRecyclerView.setVisibility(View.GONE);
			morePriceDownOshiraseTextView.setVisibility(View.GONE);

			Button loginButton = loginPriceDownOshiraseView.findViewById(R.id.price_down_oshirase_login_button);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent loginIntent = new Intent(getContext(), LoginActivity.class);
					startActivityForResult(loginIntent, 1);
				}
			});
			return;
		}

		// A failed request (null) and a response with no notices both show the "no notices" text.
		if (response == null || response.getDetail().getTotalCount() <= 0) {
			noPriceDownOshiraseTextView.setVisibility(View.VISIBLE);
			loginPriceDownOshiraseView.setVisibility(View.GONE);
			priceDownOshiraseRecyclerView.setVisibility(View.GONE);
			morePriceDownOshiraseTextView.setVisibility(View.GONE);
			return;
		}

		morePriceDownOshiraseTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "price_down",
						"see_more", null);
				new WebViewTransition(
						"https://www.shop.example/userinfo/").next(HomeFragment.this);
			}
		});

		// The anonymous adapter adds and removes favorites through FavoriteApi and shows a toast;
		// a failure restores the toggle so it matches the server state.
		if (priceDownAdapter == null) {
			// アダプターとデータを保持するエリアを生成する
			priceDownAdapter = new PriceDownOshiraseRecyclerViewAdapter(
					new ArrayList<>(), new ArrayList<>(), true) {
				@Override
				public void onItemClick(View v, int position, PriceDownOshiraseRecyclerViewAdapter.CellInfo item) {
					GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "price_down",
							"watch_item", String.valueOf(position));
					ItemDetailTransition.newInstance(item.getItemCode(), "FROM_TOP").next(HomeFragment.this);
				}

				@Override
				public void onAddFavoriteClick(final ToggleButton favoriteButton, int position, CellInfo cellInfo) {
					super.onAddFavoriteClick(favoriteButton, position, cellInfo);
					String itemCode = cellInfo.getItemCode();
					// The cell holds the unprefixed code; the API call uses the prefixed form,
					// e.g. "123" becomes "NNN123" and "NNN123" is left as is.
					if (!itemCode.startsWith("NNN")) {
						itemCode = "NNN" + itemCode;
					}

					FavoriteApi.getSharedInstance().addFavorite(
							itemCode,
							new FavoriteApi.AddFavoriteCallbackListener() {
								@Override
								public void success() {
									Context context = getActivity();
									if (context != null) {
										Toast.makeText(
												context,
												context.getResources().getString(R.string.msg_favorite_add_succeeded),
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void failed(String message) {
									favoriteButton.setChecked(false);
									FragmentActivity activity = getActivity();
									if (activity != null) {
										Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
									}
								}
							});
				}

				@Override
				public void onRemoveFavoriteClick(final ToggleButton favoriteButton, int position, CellInfo cellInfo) {
					super.onRemoveFavoriteClick(favoriteButton, position, cellInfo);
					String itemCode = cellInfo.getItemCode();
					if (!itemCode.startsWith("NNN")) {
						itemCode = "NNN" + itemCode;
					}

					FavoriteApi.getSharedInstance().removeFavorite(
							itemCode,
							new FavoriteApi.RemoveFavoriteCallbackListener() {
								@Override
								public void success() {
									Context context = getActivity();
									if (context != null) {
										Toast.makeText(
												context,
												context.getResources().getString(R.string.msg_favorite_delete_succeeded),
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void failed(String message) {
									favoriteButton.setChecked(true);
									FragmentActivity activity = getActivity();
									if (activity != null) {
										Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			};
		}

		// The grid layout of 3 columns and the adapter are attached once; later calls only replace
		// cells and notify.
		if (priceDownOshiraseRecyclerView.getAdapter() == null) {
			priceDownOshiraseRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
			priceDownOshiraseRecyclerView.setAdapter(priceDownAdapter);
		}

		// お気に入り項目のアイテムコード一覧を更新する
		FavoriteApi favoriteApi = FavoriteApi.getSharedInstance();
		// Favorite codes are refetched on each display so the heart states in the grid stay
		// current; a failure leaves the previous codes.
		favoriteApi.requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
			@Override
			public void success(List<String> favoriteItemCodeList) {
				priceDownAdapter.setFavoriteItemCodes(favoriteItemCodeList);
				priceDownAdapter.notifyDataSetChanged();
			}

			@Override
			public void failed() {
			}
		});

		// 値下がりお知らせが存在すれば、値下がりお知らせのアイテムコードをCSVに連結する
		LinkedHashMap<String, PriceDownOshiraseRecyclerViewAdapter.CellInfo> cellInfoMap = new LinkedHashMap<>();
		String itemCodes = "";
		boolean isSame = true; // キャッシュと変化が無ければtrue

		// At most 20 notices are used, in list order; e.g. 25 notices with codes a, b, ... give
		// the CSV "NNNa,NNNb,..." of 20 codes and 20 placeholder cells.
		for (int i = 0; 20 > i && i < response.getDetail().getOshiraseList().size(); ++i) {
			String itemCode = response.getDetail().getOshiraseList().get(i).getContext().getItemNo(); // アイテムコード

			if (i != 0) {
				itemCodes += ",";
			}
			itemCodes += "NNN" + itemCode;

			// Because && binds tighter than ||, this reads as (isSame && not cached) || cache
			// empty. Any new code or an empty cache forces a re-fetch. Codes that are gone are
			// caught by the size check after the loop.
			if (isSame && !priceDownCellInfoMap.containsKey(itemCode) || priceDownCellInfoMap.values().size() <= 0) {
				isSame = false;
			}

			// 背景表示用にアイテムコードのみ設定する
			PriceDownOshiraseRecyclerViewAdapter.CellInfo cellInfo = new PriceDownOshiraseRecyclerViewAdapter.CellInfo();
			cellInfo.setItemCode(itemCode);
			cellInfo.setWidth(rootView.getWidth() / 3.0f);
			cellInfo.setSoldOut(true);
			cellInfoMap.put(cellInfo.getItemCode(), cellInfo);
		}

		// Catches codes that disappeared: cache {a,b,c} and new {a,b} pass every lookup, but sizes
		// 3 and 2 differ, so the search runs again.
		if (cellInfoMap.size() != priceDownCellInfoMap.size()) {
			isSame = false;
		}

		// Unchanged codes reuse the adapter's current cells and only toggle visibility; the empty
		// branch is reached when the response counts notices but its list is empty.
		if (isSame) {
			if (cellInfoMap.values().size() <= 0) {
				noPriceDownOshiraseTextView.setVisibility(View.VISIBLE);
				loginPriceDownOshiraseView.setVisibility(View.GONE);
				priceDownOshiraseRecyclerView.setVisibility(View.GONE);
				morePriceDownOshiraseTextView.setVisibility(View.GONE);
			} else {
				noPriceDownOshiraseTextView.setVisibility(View.GONE);
				loginPriceDownOshiraseView.setVisibility(View.GONE);
				priceDownOshiraseRecyclerView.setVisibility(View.VISIBLE);
				morePriceDownOshiraseTextView.setVisibility(View.VISIBLE);
			}
			return;
		}

		// The cache is replaced before the item search returns. A failed search clears the cache
		// again, so the next refresh fetches the cells once more.
		priceDownCellInfoMap = cellInfoMap;

		// 一括で項目情報を取得する
		Map<String, String> paramMap = new HashMap<>();
		// The item search receives the comma-joined prefixed codes and a fixed area id in one
		// request.
		paramMap.put("sicd", itemCodes);
		paramMap.put("areaid", "spPL19MI139");
		ItemSearchApi.getSharedInstance().request(paramMap, new ItemSearchApi.CallbackListener() {
			@Override
			public void success(ItemSearchApi.ItemSearchResponse response) {
				// Results are matched to cells by getItCd against the map keys; a result without a
				// matching cell is skipped.
				for (ItemSearchApi.ItemWrapper itemWrapper : response.getItemSearchInfoXML().getItemSearchInfo().getItL()) {
					ItemSearchApi.Item item = itemWrapper.getIt();
					PriceDownOshiraseRecyclerViewAdapter.CellInfo cellInfo = cellInfoMap.get(item.getItCd());
					if (cellInfo == null) {
						continue;
					}
					ArrayList<String> tagIdArrayList = new ArrayList<>();
					for (ItemSearchApi.DispTagWrapper dispTagWrapper : item.getDispTagList()) {
						tagIdArrayList.add(dispTagWrapper.getDispTag().getId());
					}
					/** 割引文言判定 */
					IsDiscountItem isDiscountItem = new IsDiscountItemImpl(item.getDch(), item.getSalesDivList(), tagIdArrayList);
					// Items without discount wording, or with a maximum discount of 1 or less, are
					// left unfilled and fall to the empty-field filter below.
					if (!isDiscountItem.execute() || item.getDch() <= 1) {
						continue; // 割引文言非表示の商品は表示を取りやめる
					}

					cellInfo.setImagePath("https://www.shop.example" + item.getImg());
					IsLimitedTimeItemImpl limitedTimeItem = new IsLimitedTimeItemImpl(isDiscountItem, item.getSalesDivList());
					cellInfo.setPriceText(new GeneratePriceTextImpl(item.getSpwl(),item.getSpwh(),item.getSpl(),item.getSph(),true,true, true, limitedTimeItem).execute());
					cellInfo.setDiscountText((new GenerateDiscountRateTextImpl(item.getItCd(),item.getDcl(),item.getDch(),item.getSalesDivList(),tagIdArrayList,null)).execute());
					cellInfo.setUrl(item.getItUrl());
					// Size text is the minimum size name alone, or "min〜max" when they differ,
					// e.g. S and L give "S〜L".
					String sizeText = item.getDSiNmMin();
					if (!sizeText.equals(item.getDSiNmMax())) {
						sizeText += "〜" + item.getDSiNmMax();
					}

					cellInfo.setSizeText(sizeText);
					cellInfo.setSoldOut(item.getSFlg());
					cellInfo.setColorCount(item.getDCoCnt());
					ArrayList<String> colorChipIdList = new ArrayList<>();
					for (ItemSearchApi.ExColorWrapper exColorWrapper : item.getExCoList()) {
						colorChipIdList.add(exColorWrapper.getExCo().getId());
					}
					cellInfo.setColorChipIdList(colorChipIdList);
				}

				List<String> keys = new ArrayList<>();
				// 取得しきれていないアイテムコードを除外する
				for (String itemCode : cellInfoMap.keySet()) {
					PriceDownOshiraseRecyclerViewAdapter.CellInfo cellInfo = cellInfoMap.get(itemCode);
					if (cellInfo.getImagePath().isEmpty() || cellInfo.getPriceText().isEmpty() || cellInfo.getUrl().isEmpty()) {
						keys.add(itemCode);
					}
				}
				for (String key : keys) {
					cellInfoMap.remove(key);
				}

				if (cellInfoMap.values().size() <= 0) {
					noPriceDownOshiraseTextView.setVisibility(View.VISIBLE);
					loginPriceDownOshiraseView.setVisibility(View.GONE);
					priceDownOshiraseRecyclerView.setVisibility(View.GONE);
					morePriceDownOshiraseTextView.setVisibility(View.GONE);
				} else {
					noPriceDownOshiraseTextView.setVisibility(View.GONE);
					loginPriceDownOshiraseView.setVisibility(View.GONE);
					priceDownOshiraseRecyclerView.setVisibility(View.VISIBLE);
					morePriceDownOshiraseTextView.setVisibility(View.VISIBLE);

					List<PriceDownOshiraseRecyclerViewAdapter.CellInfo> cellInfoList = new ArrayList<>(cellInfoMap.values());
					// Unsold cells move ahead of sold-out ones; Collections.sort is stable, so
					// [soldA, B, soldC, D] becomes [B, D, soldA, soldC].
					Collections.sort(cellInfoList, (o1, o2) -> {
                        if(o1.isSoldOut()) {
							if(o2.isSoldOut()) { return 0; } else { return 1; }
						} else {
							if(o2.isSoldOut()) { return -1; } else { return 0; }
						}
					});

					if (cellInfoList.size() > 0) {
						int soldOutCount = 0;
						// Counts sold-out cells among the first three after sorting and sends the
						// count as the analytics label; with the example above the count is 0.
						for (int i = 0; i < 3 && i < cellInfoList.size(); i++) {
							if (cellInfoList.get(i).isSoldOut()) {
								soldOutCount++;
							}
						}
						GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "price_down",
								"view_soldout_count", String.valueOf(soldOutCount));
					}

					priceDownAdapter.setCells(cellInfoList);
					priceDownAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void failed() {
				// Clearing the cache makes the next display see every code as new and run the
				// search again.
				priceDownCellInfoMap = new LinkedHashMap<>();
			}
		});
	}

	/**
	 * Hides the whole limited area for null or empty lists; otherwise installs a new adapter and
	 * performs a scroll that was requested earlier.
	 */
	private void displayLimitedBannerArea(List<KeyVisualApi.KeyVisualContent> contents) {
		View limitedBannerAreaLayout = findViewById(R.id.limitedBannerAreaLayout);

		if (contents == null || contents.size() <= 0) {
			limitedBannerAreaLayout.setVisibility(View.GONE);
			return;
		}

		limitedBannerAreaLayout.setVisibility(View.VISIBLE);

		// アダプターとデータを保持するエリアを生成する
		horizontalScrollRecyclerViewAdapter = new HorizontalBannerPagerAdapter(contents);
		horizontalScrollRecyclerViewAdapter.setOnBannerClickListener(
				new HorizontalBannerPagerAdapter.OnBannerClickListener() {
					@Override
					public void onClick(int position, KeyVisualApi.KeyVisualContent content) {
						transitionBannerLink(content, position);
					}
				});
		limitedBannerRecyclerView.setAdapter(horizontalScrollRecyclerViewAdapter);

		if (needScrollToLimitedArea) {
			scrollToLimitedBannerArea();
		}
	}

	/**
	 * Does nothing when detached. Requests run in parallel and each updates its own section; the
	 * PriceNoteApi result is not used here.
	 */
	private void refresh(boolean resetImageCache) {
		if (getActivity() == null) {
			return;
		}

		if (resetImageCache) {
			ImageCache.clearCache();
		}

		PriceNoteApi.getSharedInstance().request(new PriceNoteApi.CallbackListener() {
			@Override
			public void success() {
			}

			@Override
			public void failed() {
			}
		});

		// キービジュアル,ピックアップのキャンペーンバナーを更新
		reloadKeyVisual();

		// 値下がりお知らせを更新
		refreshPriceDownOshirase();

		// キーワード検索を再読み込み
		keywordSearch.reload();

		// Logged-in users get their favorite codes first; a failed request only dismisses the
		// loading view, so processOnRefresh does not run and the lower sections are not rebuilt.
		if (getShoppingSearchApplication().getGlobalData().isLogin()) {
			FavoriteApi.getSharedInstance().requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
				@Override
				public void success(List<String> favoriteItemCodeList) {
					processOnRefresh(favoriteItemCodeList);
				}

				@Override
				public void failed() {
					dismissLoadingView();
				}
			});
		} else {
			processOnRefresh(new ArrayList<String>());
		}

		// カートバッジを更新
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).updateCartBadge();
		}

		final ConstraintLayout customerInfoView = (ConstraintLayout)findViewById(R.id.user_info);

		// The customer card appears only with A/B flag 16B on and a logged-in user; a response
		// without member info or a failure hides it.
		if (!ShoppingSearchApplication.getApp().isLpABTestVar16B()
			|| !ShoppingSearchApplication.getApp().getGlobalData().isLogin()) {
			customerInfoView.setVisibility(View.GONE);
		} else {
			CustomerInfoApi.getSharedInstance().requestCustomerInfo(new CustomerInfoApi.GetCustomerInfoCallbackListener() {
				@Override
				public void success(CustomerInfoApi.CustomerInfoResponse response) {
					CustomerInfoApi.MemberInfo mi = response.getMi();
					if (mi == null) {
						customerInfoView.setVisibility(View.GONE);
						return;
					}

					// Userにレスポンス内容を保存
					User user = new ConvertToUserFromCustomerInfoResponse(response).execute();
					// The response is also converted into a User and saved to global data before
					// the card is filled.
					ShoppingSearchApplication.getApp().getGlobalData().saveUser(user);

					TextView rankTextView = customerInfoView.findViewById(R.id.user_info_rank_text);
					rankTextView.setText(mi.getCustomerRankName());

					int greenColor = ContextCompat.getColor(getContext(), R.color.home_green);

					TextView holdPointTextView = customerInfoView.findViewById(R.id.user_info_hold_point);
					// "%,d" with Locale.JAPAN groups digits with commas, e.g. 12345 becomes
					// "12,345"; the 8-character label has no digits, so indexOf finds the number
					// and the green span runs from there to the end.
					String balancePoint = String.format(Locale.JAPAN, "%,d", mi.getBalancePoint());

					String label = "総保有ポイント　";
					String holdPointText = label + balancePoint;
					int colorSpanStartIndex = holdPointText.indexOf(balancePoint);

					SpannableStringBuilder coloredHoldPointText = new SpannableStringBuilder(holdPointText);
					coloredHoldPointText.setSpan(new ForegroundColorSpan(greenColor),
							colorSpanStartIndex, holdPointText.length(), 0);

					// subSequence over the full length hands the spanned text, colors included, to
					// setText.
					holdPointTextView.setText(coloredHoldPointText.subSequence(0, coloredHoldPointText.length()));

					TextView expirePointTextView = customerInfoView.findViewById(R.id.user_info_expire_point);
					String expirePoint = String.format(Locale.JAPAN, "%,d", mi.getExpirePoint());

					String expirePointLabel = "（今月末に失効するポイント　";
					String expirePointText = expirePointLabel + expirePoint + "）";
					// The expiring-points span starts at the number and ends at the text end, so
					// the closing bracket is colored too.
					colorSpanStartIndex = expirePointText.indexOf(expirePoint);

					SpannableStringBuilder coloredExpirePointText = new SpannableStringBuilder(expirePointText);
					coloredExpirePointText.setSpan(new ForegroundColorSpan(greenColor),
							colorSpanStartIndex, expirePointText.length(), 0);

					expirePointTextView.setText(coloredExpirePointText.subSequence(0, coloredExpirePointText.length()));

					customerInfoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							WebViewTransition webViewTransition = new WebViewTransition(
									"https://www.shop.example/member/point-history"
							);
							webViewTransition.next(HomeFragment.this);
						}
					});

					customerInfoView.setVisibility(View.VISIBLE);
				}

				@Override
				public void failed() {
					customerInfoView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * リフレッシュ/再開時に表示する内容を最新化するメソッド
	 * @param favoriteItemCodeList お気に入り登録された商品のコードのリスト-未ログインの場合は空リスト
	 */
	private void processOnRefresh(List<String> favoriteItemCodeList) {
		// All fixed headers start hidden; the scroll listener installed at the end shows the right
		// one on the next scroll.
		specialContentsFixedHeader.setVisibility(View.GONE);
		saleContentsFixedHeader.setVisibility(View.GONE);
		pointContentsFixedHeader.setVisibility(View.GONE);
		newItemsFixedHeader.setVisibility(View.GONE);
		pickupFixedHeader.setVisibility(View.GONE);
		rankingFixedHeader.setVisibility(View.GONE);
		priceDownOshiraseFixedHeader.setVisibility(View.GONE);
		watchhHistoryFixedHeader.setVisibility(View.GONE);
		recommendFixedHeader.setVisibility(View.GONE);
		categoryListFixedHeader.setVisibility(View.GONE);
		watchhHistoryFixedHeader.setVisibility(View.GONE);
		recommendFixedHeader.setVisibility(View.GONE);
		instagramFixedHeader.setVisibility(View.GONE);
		if (favoriteItemCodeList != null) {
			watchHistoryScrollViewMaker.setFavoriteItemCodeList(favoriteItemCodeList);
			recommendListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
		}
		// Any favorite change in history, recommend or ranking triggers one refetch of codes,
		// which is pushed into all three so their hearts agree.
		FavoriteHelper.OnFavoriteAddedCallback favoriteAddedCallback = new FavoriteHelper.OnFavoriteAddedCallback() {
			@Override
			public void onFavoriteAdded(boolean result, String message, View view, String statusText) {
				fetchFavoriteItemCodeList();
			}
		};
		FavoriteHelper.OnFavoriteRemovedCallback favoriteRemovedCallback = new FavoriteHelper.OnFavoriteRemovedCallback() {
			@Override
			public void onFavoriteRemoved(boolean result, String message, View view, String statusText) {
				fetchFavoriteItemCodeList();
			}
		};
		watchHistoryScrollViewMaker.setOnFavoriteAddedCallback(favoriteAddedCallback);
		watchHistoryScrollViewMaker.setOnFavoriteRemovedCallback(favoriteRemovedCallback);
		recommendListMaker.setOnFavoriteAddedCallback(favoriteAddedCallback);
		recommendListMaker.setOnFavoriteRemovedCallback(favoriteRemovedCallback);

		// Both headers are hidden before reloading so stale headers are not shown while history
		// and recommendations load.
		watchhHistoryHeader.setVisibility(View.GONE);
		recommendHeader.setVisibility(View.GONE);
		if (getShoppingSearchApplication().getGlobalData().isWatchHistoryValid()) {
			// 履歴表示設定がオフでない場合
			// 履歴が1件以上存在する場合は履歴枠を表示
			watchHistoryScrollViewMaker.setFetchWatchHistoryCallback(new WatchHistoryScrollViewMaker.FetchWatchHistoryCallback() {
				@Override
				public void callback(List<WatchHistoryItem> watchHistoryItemList) {
					// Recommendations load only after history arrives, because reload takes the
					// history items; the header title differs depending on whether history is
					// shown.
					recommendListMaker.setOnLoadRecommendCallback(new RecommendListMaker.OnLoadRecommendCallback() {
						@Override
						public void onLoadRecommend(boolean success) {
							if (success) {
								String sectionName;
								if (watchHistoryScrollViewMaker.exists()) { // 履歴が表示される場合
									sectionName = getString(R.string.home_section_header_recommend);
								} else {
									sectionName = getString(R.string.home_section_header_recommend_without_history);
								}
								((TextView) recommendHeader).setText(sectionName);
								((TextView) recommendFixedHeader).setText(sectionName);
								recommendHeader.setVisibility(View.VISIBLE);
								findViewById(R.id.recommend_layout).setVisibility(View.VISIBLE);
							} else {
								recommendHeader.setVisibility(View.GONE);
								recommendFixedHeader.setVisibility(View.GONE);
								findViewById(R.id.recommend_layout).setVisibility(View.GONE);
								findViewById(R.id.more_recommend).setVisibility(View.GONE);
							}
						}
					});
					recommendListMaker.reload(watchHistoryItemList);

					recommendListMaker.setRecommendClickListener(new RecommendListMaker.OnRecommendClickListener() {
						@Override
						public void onItemClick(Item item, int position) {
							GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "recommend",
									"watch_item", "" + position);
						}
					});
				}
			});
			watchHistoryScrollViewMaker.reload();
		} else {
			// 履歴表示設定がオフの場合
			watchHistoryScrollViewMaker.hide();
			// With history display off, history is hidden and recommendations reload from null
			// instead of history items.
			recommendListMaker.reload(null);
		}

		// ランキングセクションの表示
		if (favoriteItemCodeList != null) {
			refreshRanking(favoriteItemCodeList);
		}

		// Favorite callbacks are attached after refreshRanking has created a new adapter, so the
		// new adapter gets them.
		if (rankingPagerAdapter != null) {
			rankingPagerAdapter.setOnFavoriteAddedCallback(favoriteAddedCallback);
			rankingPagerAdapter.setOnFavoriteRemovedCallback(favoriteRemovedCallback);
		}

		// Listeners are installed again on every refresh, replacing the ones on the scroll view.
		setOnScrollAction();
	}

	/**
	 * On failure all three lists get empty code lists, so every heart shows as not favorited, and
	 * the loading view is dismissed.
	 */
	private void fetchFavoriteItemCodeList() {
		FavoriteApi favoriteApi = FavoriteApi.getSharedInstance();
		favoriteApi.requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
			@Override
			public void success(List<String> favoriteItemCodeList) {
				if (watchHistoryScrollViewMaker != null) {
					watchHistoryScrollViewMaker.setFavoriteItemCodeList(favoriteItemCodeList);
				}
				if (recommendListMaker != null) {
					recommendListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
				}
				if (rankingPagerAdapter != null) {
					rankingPagerAdapter.setFavoriteItemCodeList(favoriteItemCodeList);
				}
			}

			@Override
			public void failed() {
				if (watchHistoryScrollViewMaker != null) {
					watchHistoryScrollViewMaker.setFavoriteItemCodeList(new ArrayList<>());
				}
				if (recommendListMaker != null) {
					recommendListMaker.setFavoriteItemCodeList(new ArrayList<>());
				}
				if (rankingPagerAdapter != null) {
					rankingPagerAdapter.setFavoriteItemCodeList(new ArrayList<>());
				}
				dismissLoadingView();
			}
		});
	}

	// キービジュアルを再取得し、ピックアップエリアの表示を切り替える
	private void reloadKeyVisual() {
		if (keyVisualMaker != null) {
			keyVisualMaker.clearKeyvisualTimer();
		}

		keyVisualMaker = new KeyVisualMaker(this);
		keyVisualMaker.setOnLoadKeyVisualCallback(new KeyVisualMaker.OnLoadKeyVisualCallback() {
			@Override
			public void onLoadKeyVisual() {
				View pickupAreaLayout = findViewById(R.id.pickupBannerAreaLayout);

				if (keyVisualMaker.pickupExists()) {
					pickupAreaLayout.setVisibility(View.VISIBLE);
				}
				else {
					pickupAreaLayout.setVisibility(View.GONE);
				}
			}
		});
		keyVisualMaker.fetchKeyvisual();
	}

	/**
	 * Heights are written into the existing layout params; the category link area may be missing
	 * from the layout, hence the null checks.
	 */
	private void setDefaultHeightToTopBannerArea() {
		topLogoArea = findCommonViewById(R.id.top_taltario_logo);
		topLogoAreaDefaultHeight = getResources().getDimensionPixelSize(R.dimen.top_taltario_logo_layout_height);

		categoryLinkArea = findViewById(R.id.top_search_from_category);
		categoryLinkAreaDefaultHeight = getResources().getDimensionPixelSize(R.dimen.top_category_link_area_height);

		if (lastHeaderHidden) {
			topLogoArea.getLayoutParams().height = 0;

			if (categoryLinkArea != null) {
				categoryLinkArea.getLayoutParams().height = 0;
			}
		} else {
			topLogoArea.getLayoutParams().height = topLogoAreaDefaultHeight;

			if (categoryLinkArea != null) {
				categoryLinkArea.getLayoutParams().height = categoryLinkAreaDefaultHeight;
			}
		}
	}

	/**
	 * A new search with null arguments, initialised before the hint is set.
	 */
	private void initKeywordSearch() {
		keywordSearch = newKeywordSearch(null, null);
		keywordSearch.init();
		keywordSearch.setHint("キーワードや商品番号から探す");
	}

	private void findSectionHeaders() {
		// セクションヘッダを保持しておく
		specialContentsArea = rootView.findViewById(R.id.type4_banner_area_layout);
		specialContentsFixedHeader = rootView.findViewById(R.id.section_header_type4_fixed);
		saleContentsArea = rootView.findViewById(R.id.type5_banner_area_layout);
		saleContentsFixedHeader = rootView.findViewById(R.id.section_header_type5_fixed);
		pointContentsArea = rootView.findViewById(R.id.type6_banner_area_layout);
		pointContentsFixedHeader = rootView.findViewById(R.id.section_header_type6_fixed);
		newItemsArea = rootView.findViewById(R.id.new_items_banner_area_layout);
		newItemsFixedHeader = rootView.findViewById(R.id.section_header_new_items_fixed);
		pickupArea = rootView.findViewById(R.id.pickupBannerAreaLayout);
		pickupFixedHeader = rootView.findViewById(R.id.section_header_pickup_fixed);
		rankingHeader = rootView.findViewById(R.id.section_header_ranking);
		rankingFixedHeader = rootView.findViewById(R.id.section_header_ranking_fixed);
		priceDownOshiraseArea = rootView.findViewById(R.id.price_down_oshirase_area_layout);
		priceDownOshiraseFixedHeader = rootView.findViewById(R.id.section_header_price_down_oshirase_fixed);
		watchhHistoryHeader = rootView.findViewById(R.id.section_header_watch_history);
		watchhHistoryFixedHeader = rootView.findViewById(R.id.section_header_watch_history_fixed);
		recommendHeader = rootView.findViewById(R.id.section_header_recommend);
		recommendFixedHeader = rootView.findViewById(R.id.section_header_recommend_fixed);
		instagramHeader = rootView.findViewById(R.id.section_header_instagram);
		instagramFixedHeader = rootView.findViewById(R.id.section_header_instagram_fixed);
		limitedBannerArea = rootView.findViewById(R.id.limitedBannerAreaLayout);
		limitedBannerFixedHeader = rootView.findViewById(R.id.section_header_limited_fixed);
		categoryListHeader = rootView.findViewById(R.id.section_header_categories);
		categoryListFixedHeader = rootView.findViewById(R.id.section_header_categories_fixed);
	}

	/**
	 * Touch handling covers the case where the user pulls at the very top without any scroll
	 * change; scroll handling drives fixed headers and the collapse and tab events.
	 */
	private void setOnScrollAction() {
		// ScrollViewのタッチ操作を検知する
		obScrollView.setOnTouchListener(new View.OnTouchListener() {

			// ScrollViewでドラッグ及び移動を検知したら呼ばれる
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both handlers return false so the scroll view still scrolls normally.
				switch (event.getAction()) {
					// タッチされたとき
					case MotionEvent.ACTION_DOWN:
						// 現在位置を取得する
						scrollYOnTouchDown = obScrollView.getScrollY();

						// キーボードが残っていると下判定に反応しないことがあるので隠す
						Util.hideKeyboard(ShoppingSearchApplication.getContext(), obScrollView);
						break;

					//離されたとき
					case MotionEvent.ACTION_UP:
						// ScrollViewが最上部であれば、ロゴエリアをイン（出現）させる
						if (obScrollView.getScrollY() == 0 && scrollYOnTouchDown == 0 && isHeaderHiddenAreaHidden()) {
							EventBus.getDefault().post(new HomeScrollTopEvent());
						}
						break;

					//キャンセル
					case MotionEvent.ACTION_CANCEL:
						break;

					//その他
					default:
						break;
				}
				return false;
			}
		});

		// ScrollViewの上下動作を検知する
		obScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {

			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {

				// Lists are rebuilt on each scroll change in on-screen order; index i in both
				// lists is an area and its fixed header, and the order matters because the last
				// area above the offset wins.
				List<View> headerViewList = new ArrayList<>();
				List<View> headerFixedViewList = new ArrayList<>();

				// 新着商品/新着特集セクションが存在する場合表示
				if (ShoppingSearchApplication.getApp().isLpABTestVar13B()) {
					// With A/B flag 13B the three banner types each add a section only when
					// content exists; otherwise the new items area is always included.
					if (keyVisualMaker.existSpecialContentsBanner()) {
						headerViewList.add(specialContentsArea);
						headerFixedViewList.add(specialContentsFixedHeader);
					}
					if (keyVisualMaker.existSaleContentsBanner()) {
						headerViewList.add(saleContentsArea);
						headerFixedViewList.add(saleContentsFixedHeader);
					}
					if (keyVisualMaker.existPointContentsBanner()) {
						headerViewList.add(pointContentsArea);
						headerFixedViewList.add(pointContentsFixedHeader);
					}
				}
				else {
					headerViewList.add(newItemsArea);
					headerFixedViewList.add(newItemsFixedHeader);
				}

				// The limited section counts only after a successful key visual response with at
				// least one limited banner.
				if (keyVisualApiResponse != null && keyVisualApiResponse.getLimitedList().size() > 0) {
					headerViewList.add(limitedBannerArea);
					headerFixedViewList.add(limitedBannerFixedHeader);
				}

				// ピックアップセクションが存在する場合表示
				if (keyVisualMaker.pickupExists()) {
					headerViewList.add(pickupArea);
					headerFixedViewList.add(pickupFixedHeader);
				}

				headerViewList.add(rankingHeader);
				headerFixedViewList.add(rankingFixedHeader);

				headerViewList.add(priceDownOshiraseArea);
				headerFixedViewList.add(priceDownOshiraseFixedHeader);

				if (watchHistoryScrollViewMaker.exists()) {
					headerViewList.add(watchhHistoryHeader);
					headerFixedViewList.add(watchhHistoryFixedHeader);
				}
				if (recommendListMaker.exists()) {
					headerViewList.add(recommendHeader);
					headerFixedViewList.add(recommendFixedHeader);
				}
				if (instagramWebView != null && instagramWebView.getVisibility() == View.VISIBLE) {
					headerViewList.add(instagramHeader);
					headerFixedViewList.add(instagramFixedHeader);
				}
				headerViewList.add(categoryListHeader);
				headerFixedViewList.add(categoryListFixedHeader);

				// Example: areas at Y 0, 600 and 1400 with y = 900 give index 1, so only that
				// fixed header is visible; at y = 0 no area is above (0 < 0 is false), so all stay
				// hidden.
				int activeHeaderIndex = -1;

				// 境界線を超えているセクションを求める
				for (int i = 0; i < headerViewList.size(); i++) {
					if (headerViewList.get(i).getY() < y) {
						activeHeaderIndex = i;
					}
				}

				// 各セクションのFixedHeaderを適切に表示/非表示にする
				for (int i = 0; i < headerFixedViewList.size(); i++) {
					View headerView = headerFixedViewList.get(i);
					if (i == activeHeaderIndex) {
						headerView.setVisibility(View.VISIBLE);
					} else {
						headerView.setVisibility(View.GONE);
					}
				}

				// 下へスクロールした場合
				if (y > oldY) {
					if (!obScrollView.isActionFlag()) {
						EventBus.getDefault().post(new HomeScrollEvent(true));
					}
					obScrollView.setActionFlag(true);
				}
				// 上にスクロールした場合
				else if (y < oldY) {
					// ScrollViewが最上部であれば、ロゴエリアをインさせる
					if (y == 0 && isHeaderHiddenAreaHidden()) {
						EventBus.getDefault().post(new HomeScrollTopEvent());
					}

					if (!obScrollView.isActionFlag()) {
						EventBus.getDefault().post(new HomeScrollEvent(false));
					}
					obScrollView.setActionFlag(true);
				}
			}

			@Override
			public void overScrolledOnTop(float scrollDistance, boolean clampedX) {
			}
		});
	}

	// ランキングタブ、ランキングコンテント初期設定
	private void initRanking() {
		// タブデータ
		rankingCategoryList = ShoppingSearchApplication.getApp().getGlobalData().getRankingCategories();

		rankingViewPager = (ViewPager)findViewById(R.id.ranking_view_pager);
		rankingPagerAdapter = new RankingPagerAdapter(rankingViewPager.getContext(), rankingCategoryList);

		// タブコンテントアイテムデータ通知
		rankingViewPager.setAdapter(rankingPagerAdapter);

		// ランキングタブ設定
		TabLayout rankingPagerTab = (TabLayout)findViewById(R.id.ranking_pager_tab);
		// Old tabs are removed before setupWithViewPager fills tabs from the new adapter.
		rankingPagerTab.removeAllTabs();
		rankingPagerTab.setupWithViewPager(rankingViewPager);

		int firstTabPadding = 0;

		for (int i = 0; i < rankingCategoryList.size(); i++) {
			View rankingTabView = LayoutInflater.from(getContext()).inflate(R.layout.ranking_tab, null);

			rankingPagerTab.getTabAt(i).setCustomView(rankingTabView);

			if (i == 0) {
				// For a display 1080 px wide and a tab width w the first padding is 540 - w; the
				// last tab's value is computed the same way.
				firstTabPadding = (ImageUtil.getDisplayWidth(getContext()) / 2) - rankingTabView.getWidth();
			}
			else if (i == rankingCategoryList.size() - 1) {
				int lastTabPadding = (ImageUtil.getDisplayWidth(getContext()) / 2) - rankingTabView.getWidth();
				((View)rankingTabView.getParent().getParent()).setPadding(firstTabPadding, 0, lastTabPadding, 0);
			}

			TextView rankingTabText = rankingTabView.findViewById(R.id.ranking_tab_text);
			rankingTabText.setText(rankingCategoryList.get(i).getName());
		}

		// RankingPagerのPageChangeListener
		if (onRankingPageChangeListener != null) {
			rankingViewPager.removeOnPageChangeListener(onRankingPageChangeListener);
		}
		onRankingPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageSelected(int pageIndex) {
				rankingCurrentPagePosition = pageIndex;
			}
		};

		rankingViewPager.addOnPageChangeListener(onRankingPageChangeListener);

		findViewById(R.id.more_ranking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(),
						"ranking", "see_more", null);
				// The page shown now picks the category whose path is formatted into the ranking
				// list URL.
				int position = rankingViewPager.getCurrentItem();
				String categoryUrl = String.format("https://www.shop.example%srank-item/",
						rankingCategoryList.get(position).getPath());
				new WebViewTransition(categoryUrl).next(HomeFragment.this);
			}
		});

		// ランキングページャーの高さを設定
		rankingViewPager.getLayoutParams().height = calcRankingPagerHeight();
	}

	private void refreshRanking(List<String> favoriteItemCodeList) {
		// Skipped when the fragment has no context, e.g. when a favorites callback arrives after
		// detaching.
		if (getContext() == null) {
			return;
		}

		// ランキングデータ設定
		initRanking();

		boolean isLogin = getShoppingSearchApplication().getGlobalData().isLogin();
		rankingPagerAdapter.setIsLogin(isLogin);
		rankingPagerAdapter.setFavoriteItemCodeList(favoriteItemCodeList);

		// 選択になっているタブのページに切り替え
		rankingViewPager.setCurrentItem(rankingCurrentPagePosition, false);

		// ランキングアイテムクリック設定
		rankingPagerAdapter.setOnItemClickListener(new RankingPagerAdapter.OnRankingItemClickListener() {
			@Override
			public void onItemClick(Item item, int position, String categoryName, int rankingPositionStartFrom0) {
				String googleAnalyticsEventLabel = categoryName + "_" + rankingPositionStartFrom0;
				GoogleAnalyticsUtil.sendEvent(
						getShoppingSearchApplication(),
						"ranking",
						"watch_item",
						googleAnalyticsEventLabel
				);

				// The category code is "sp" + category id + "_RI", e.g. id "X" gives "spX_RI",
				// appended to the ref passed to showItem.
				String categoryCode = String.format("sp%s_RI", rankingCategoryList.get(position).getId());
				ItemUtil.showItem(item, HomeFragment.this, "ref=app_search_top_ranking_" + categoryCode, "FROM_TOP");
			}
		});
	}

	// ランキングコンテントの高さ算出
	private int calcRankingPagerHeight() {
		// Sum of item info height, image height for a 3-column grid at ratio 1.2, the rank text
		// size, its bottom margin and a fixed 20 px; e.g. 100 + 200 + 30 + 10 + 20 = 360.
		int itemInfoHeight = getResources().getDimensionPixelSize(R.dimen.home_item_info_height);

		int itemMarginHorizontal = getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal);
		int listPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.item_list_padding_horizontal);
		int imageHeight = ImageUtil.getSizeOfFitingImageToColumnWidth(getContext(), 3, itemMarginHorizontal, listPaddingHorizontal, 1.2f)[1];

		int rankTextViewHeight = getResources().getDimensionPixelSize(R.dimen.ranking_rank_font_size);
		int rankTextViewBottomMargin = getResources().getDimensionPixelSize(R.dimen.ranking_rank_margin_bottom);

		return itemInfoHeight + imageHeight + rankTextViewHeight + rankTextViewBottomMargin + 20;
	}

	// ホーム画面下部のリンクリストを生成
	private void createCategoryList(ViewGroup parent) {
		// ショップ(カテゴリ)リスト
		List<Shop> shopList = new ArrayList<>();

		// Shops from global data are copied so the synthetic SALE entry can be appended last
		// without changing the global list.
		shopList.addAll(getShoppingSearchApplication().getGlobalData().getShopList());

		Shop saleShop = new Shop();
		saleShop.setId("SHSaleRoot");
		saleShop.setName("SALE");
		saleShop.setIconName("category_sale");
		shopList.add(saleShop);

		Context context = getContext();

		for (final Shop shop : shopList) {
			final View listRowView = LayoutInflater.from(context)
										.inflate(R.layout.list_row_simple, null, false);
			View listLineView = LayoutInflater.from(context)
										.inflate(R.layout.list_line, null, false);

			parent.addView(listRowView);
			parent.addView(listLineView);

			// The tag marks the SALE row so the click handler chooses the sale search condition
			// instead of the shop condition.
			if ("SHSaleRoot".equals(shop.getId())) {
				listRowView.setTag("sale");
			}

			TextView textView = listRowView.findViewById(R.id.list_text);
			textView.setText(shop.getDisplayName());

			// Row height is set after addView, when the row has layout params from its parent.
			listRowView.getLayoutParams().height = parent.getResources().getDimensionPixelSize(R.dimen.list_row_height);

			listRowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getFragmentManager();
					if ("sale".equals(view.getTag())){
						GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(),
								"top", "select_category", "SALE");

						// セール商品一覧画面に遷移
						SearchCondition searchCondition = SearchCondition.createSaleSearchCondition();
						replaceFragment(CategoryFragment.newInstance(searchCondition));
					} else {
						GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(),
								"top", "select_category", shop.getId());

						// カテゴリ選択画面に遷移
						SearchCondition searchCondition = SearchCondition.createShopSearchCondition(shop);
						replaceFragment(CategoryFragment.newInstance(searchCondition));
					}
					// After either choice a CategoryFragment replaces this one and
					// HideTabEvent(false) is posted.
					EventBus.getDefault().post(new HideTabEvent(false));
				}
			});
		}
	}

	/**
	 * Holds a code-built ImageView with margins from a dimension; adjustViewBounds lets its height
	 * follow the image aspect ratio within the full width.
	 */
	static private class LimitedBannerViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView imageView;

		static LimitedBannerViewHolder create(ViewGroup parent) {
			ImageView imageView = new ImageView(parent.getContext());
			imageView.setAdjustViewBounds(true);
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			int imageMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.limited_image_margin);
			layoutParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			return new LimitedBannerViewHolder(imageView);
		}

		private LimitedBannerViewHolder(ImageView imageView) {
			super(imageView);
			this.imageView = imageView;
		}
	}

	/**
	 * Binds key visual contents to image views via Picasso and forwards taps with position and
	 * content to the listener; the list is kept as passed in.
	 */
	static private class HorizontalBannerPagerAdapter
			extends RecyclerView.Adapter<LimitedBannerViewHolder>
	{
		private List<KeyVisualApi.KeyVisualContent> list;

		interface OnBannerClickListener {
			void onClick(int position, KeyVisualApi.KeyVisualContent content);
		}
		private OnBannerClickListener listener;

		public void setOnBannerClickListener(OnBannerClickListener listener)
		{
			this.listener = listener;
		}

		HorizontalBannerPagerAdapter(List<KeyVisualApi.KeyVisualContent> list)
		{
			this.list = list;
		}

		@Override
		public LimitedBannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return LimitedBannerViewHolder.create(parent);
		}

		@Override
		public void onBindViewHolder(LimitedBannerViewHolder holder, final int position) {
			// Position and content are captured at bind time for the click listener; a null
			// listener makes taps do nothing.
			final KeyVisualApi.KeyVisualContent content = list.get(position);
			Picasso.with(holder.imageView.getContext()).load(content.getImgFilePath()).into(holder.imageView);
			holder.imageView.setOnClickListener(new View.OnClickListener() { // NOPMD
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onClick(position, content);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return list.size();
		}
	}

	/**
	 * An empty link does nothing. The scheme is one of three known prefixes, or empty when the
	 * link is a plain URL; analytics is sent by content type before navigating.
	 */
	private void transitionBannerLink(KeyVisualApi.KeyVisualContent bannerContent, int position) {
		String link = bannerContent.getLinkUrl();

		if (link.isEmpty()) {
			return;
		}

		String urlScheme = "";

		if (link.startsWith("nissenshoppingsearch")) {
			urlScheme = "nissenshoppingsearch";
		}
		else if (link.startsWith("TaltarioShoppingSearch")) {
			urlScheme = "TaltarioShoppingSearch";
		}
		else if (link.startsWith("taltario.search")) {
			urlScheme = "taltario.search";
		}

		ShoppingSearchApplication application = getShoppingSearchApplication();

		if (bannerContent.getContentType() == KeyVisualApi.ContentType.KEYVISUAL
				|| bannerContent.getContentType() == KeyVisualApi.ContentType.BANNER) {
			GoogleAnalyticsUtil.sendEvent(
					application,
					"keyvisual",
					"open",
					bannerContent.getLinkUrl()
			);
		}
		else if (bannerContent.getContentType() == KeyVisualApi.ContentType.PICKUP) {
			GoogleAnalyticsUtil.sendEvent(
					application,
					"pickup",
					"open",
					bannerContent.getLinkUrl()
			);
		}
		else if (bannerContent.getContentType() == KeyVisualApi.ContentType.LIMITED) {
			GoogleAnalyticsUtil.sendEvent(
					application,
					"limited",
					"open",
					bannerContent.getLinkUrl()
			);
		}

		// A plain URL gets the referer appended and opens in a web view, unless the banner has a
		// login check URL and the user is logged out, in which case login runs first with request
		// code 1.
		if (urlScheme.isEmpty()) {
			String webviewUrl = addKeyVisualReferer(link, position, bannerContent.getContentType());

			if (bannerContent.getLoginCheckUrl().isEmpty() || application.getGlobalData().isLogin()) {
				new WebViewTransition(webviewUrl).next(this);
			} else {
				Intent loginIntent = new Intent(getContext(), LoginActivity.class);
				loginIntent.putExtra("URL", webviewUrl);
				startActivityForResult(loginIntent, 1);
			}
		}
		else if (link.startsWith(urlScheme + "://browser/")) {
			String webviewUrl = link.replace(urlScheme + "://browser/https/", "https://")
					.replace(urlScheme + "://browser/http/", "http://");

			webviewUrl = addKeyVisualReferer(webviewUrl, position, bannerContent.getContentType());

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webviewUrl));
			startActivity(intent);
		}
		else if (link.startsWith(urlScheme + "://login/")) {
			String webviewUrl = link.replace(urlScheme + "://login/https/", "https://")
					.replace(urlScheme + "://login/http/", "http://");

			webviewUrl = addKeyVisualReferer(webviewUrl, position, bannerContent.getContentType());

			// Login links open the web view directly for logged-in users; otherwise login runs
			// first with request code 1.
			if (application.getGlobalData().isLogin()) {
				new WebViewTransition(webviewUrl).next(this);
			} else {
				Intent loginIntent = new Intent(getContext(), LoginActivity.class);
				loginIntent.putExtra("URL", webviewUrl);
				startActivityForResult(loginIntent, 1);
			}
		}
		else if (link.startsWith(urlScheme + "://timesale")) {
			// Time sale needs login: logged-in users start it with code 6, others log in first
			// with code 5 and the link in the extra.
			if (application.getGlobalData().isLogin()) {
				Intent intent = TimeSaleActivity.newIntentWithUrlScheme(getContext(), link);
				if (intent != null) {
					startActivityForResult(intent, 6);
				}
			}
			else {
				Intent loginIntent = new Intent(getContext(), LoginActivity.class);
				loginIntent.putExtra("URL", link);
				startActivityForResult(loginIntent, 5);
			}
		}
		else if (link.equals(urlScheme + "://")) {
			// スキームのみの場合は何もしない
		}
		else if (link.startsWith(urlScheme + "://limited_banner")) {
			// Scrolls now if the area is visible; otherwise requestScrollToLimitedBannerArea tries
			// again and leaves the pending flag set.
			if (!scrollToLimitedBannerArea()) {
				requestScrollToLimitedBannerArea();
			}
		}
		else if (link.startsWith(urlScheme + "://favorite")) {
			new FavoriteTransition().next(this);
		}
		else if (link.startsWith(urlScheme + "://item/")) {
			// The query is dropped and the last path segment is the item code, e.g.
			// "<scheme>://item/ABC?x=1" gives "ABC".
			String[] linkSplit = link.split("\\?");
			if (linkSplit.length > 0) {
				link = linkSplit[0];
			}

			String itemCode = link.substring(link.lastIndexOf("/") + 1);
			String webviewUrl = addKeyVisualReferer("https://www.shop.example/item/ITEM_CODE".replace("ITEM_CODE", itemCode), position, bannerContent.getContentType());

			Item item = new Item();
			item.setItemCode(itemCode);
			item.setItemUrl(webviewUrl);

			ItemUtil.showItem(item, this, "", "FROM_TOP");
		}
		else if (link.startsWith(urlScheme + "://campaign")) {
			try {
				// The whole link is decoded before parsing, so encoded '&' or '=' inside values
				// also act as separators; a decoding error keeps the link as it was.
				link = URLDecoder.decode(link, "UTF-8");
			}
			catch (Exception exception) { // NOPMD
			}

			String[] linkSplit = link.split("\\?");
			if (linkSplit.length > 1) {
				String[] params = linkSplit[1].split("&");
				HashMap<String, String> paramMap = new HashMap<>();

				for (String strParam : params) {
					String[] strParamPair = strParam.split("=");

					// Pairs without a value are skipped, and the transition runs only when area,
					// campaign, discount and end are all present.
					if (strParamPair.length > 1) {
						paramMap.put(strParamPair[0], strParamPair[1]);
					}
				}

				if (paramMap.get("area") != null && paramMap.get("campaign") != null &&
						paramMap.get("discount") != null && paramMap.get("end") != null) {
					new PersonalCampaignTransition(
							paramMap.get("area"),
							paramMap.get("campaign"),
							paramMap.get("end"),
							paramMap.get("discount")).next(this);
				}
			}
		}
		else if (link.startsWith(urlScheme + "://https/") || link.startsWith(urlScheme + "://http/")) {
			// The "https/" or "http/" path segment is turned back into a real scheme, the referer
			// appended, and the page opened in a web view.
			String webviewUrl = link.replace(urlScheme + "://https/", "https://")
					.replace(urlScheme + "://http/", "http://");
			webviewUrl = addKeyVisualReferer(webviewUrl, position, bannerContent.getContentType());

			new WebViewTransition(webviewUrl).next(this);
		}
		else if (link.startsWith(urlScheme + "://push-setting")) {
			// Opens the app's notification settings screen.
			startActivity(Util.newAppNotificationSettingsIntent(getContext()));
		}
	}

	/**
	 * Appends a ref parameter before any fragment, e.g. "/a?b=1#top" for a KEYVISUAL at position 2
	 * becomes "/a?b=1&ref=app_search_top_main_keyvisual_banner2#top". Only the first fragment part
	 * is kept after a second '#', and a string made only of '#' characters splits to an empty
	 * array and is returned unchanged.
	 */
	private String addKeyVisualReferer(String strUrl, int position, KeyVisualApi.ContentType contentType) {
		String[] strUrlSplit = strUrl.split("#");

		if (strUrlSplit.length <= 0) {
			return strUrl;
		}

		strUrl = strUrlSplit[0];

		if (strUrl.contains("?")) {
			strUrl += "&ref=";
		}
		else {
			strUrl += "?ref=";
		}

		if (contentType == KeyVisualApi.ContentType.KEYVISUAL) {
			strUrl += "app_search_top_main_keyvisual_banner" + position;
		}
		else if (contentType == KeyVisualApi.ContentType.BANNER) {
			strUrl += "app_search_top_sub_keyvisual_banner" + position;
		}
		else if (contentType == KeyVisualApi.ContentType.PICKUP) {
			strUrl += "app_search_top_pickup_banner";
		}
		else if (contentType == KeyVisualApi.ContentType.LIMITED) {
			strUrl += "app_search_top_limited_banner" + position;
		}

		if (strUrlSplit.length > 1) {
			strUrl += "#" + strUrlSplit[1];
		}

		return strUrl;
	}

	/**
	 * Tries to scroll now; if the area is not visible the flag is set so displayLimitedBannerArea
	 * or onResume performs the scroll later.
	 */
	public void requestScrollToLimitedBannerArea() {
		if (!scrollToLimitedBannerArea()) {
			needScrollToLimitedArea = true;
		}
	}

	private boolean scrollToLimitedBannerArea() {
		// Only a visible area is scrolled to. The scroll is posted 500 ms later so layout can
		// settle, targets the area's Y, and clears the pending flag when it runs; true is returned
		// as soon as the scroll is posted.
		if (limitedBannerArea != null && limitedBannerArea.getVisibility() == View.VISIBLE) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() { // NOPMD
				@Override
				public void run() {
					obScrollView.smoothScrollTo(0, (int)limitedBannerArea.getY(), 1000);
					needScrollToLimitedArea = false;
				}
			}, 500);

			return true;
		}

		return false;
	}
}
