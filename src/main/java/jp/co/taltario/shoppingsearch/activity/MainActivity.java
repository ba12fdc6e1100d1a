package jp.co.taltario.shoppingsearch.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.callbacks.InboxChangedCallback;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.api.ProbanceTrackingApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.fragment.BaseRootFragment;
import jp.co.taltario.shoppingsearch.fragment.CatalogOrderRootFragment;
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.HomeRootFragment;
import jp.co.taltario.shoppingsearch.fragment.MenuFragment;
import jp.co.taltario.shoppingsearch.fragment.MyPageRootFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchRootFragment;
import jp.co.taltario.shoppingsearch.fragment.SettingRootFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.fragment.dialog.TutorialDialog;
import jp.co.taltario.shoppingsearch.model.CartHelper;
import jp.co.taltario.shoppingsearch.model.PopupMaker;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.entity.Cart;
import jp.co.taltario.shoppingsearch.model.entity.InboxMessage;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent;
import jp.co.taltario.shoppingsearch.model.event.HeaderNavigationRightViewsCustomizeEvent;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.event.RefreshUnreadBadgeEvent;
import jp.co.taltario.shoppingsearch.model.event.RequestToDismissLoadingViewEvent;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.transition.FavoriteTransition;
import jp.co.taltario.shoppingsearch.transition.PersonalCampaignTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LaunchChecker;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.CartIconView;
import jp.co.taltario.shoppingsearch.view.CustomBottomNavigationView;
import jp.co.taltario.shoppingsearch.view.FavoriteIconView;
import jp.co.taltario.shoppingsearch.view.MenuIconView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Extends BaseActivity, whose initLoadingView and dismissLoadingView supply the shared loading
 * overlay used throughout this class.
 */
public class MainActivity extends BaseActivity {
    // url scheme
    public static final String ARG_FROM = "FROM";
    /**
     * The ARG_FROM value tells onNewIntentProcess how to read this extra: with
     * ARG_FROM_SPLASH_PUSH it is a push target URL, with ARG_FROM_SPLASH_REGISTER_CUSTOMER a URL
     * opened directly in a WebView.
     */
    public static final String ARG_OPEN_REQUEST_URL = "OPEN_REQUEST_URL";

    /**
     * All three values start with "splash", so onCreate's startsWith check accepts any of them as
     * proof the intent came through SplashActivity.
     */
    public static final String ARG_FROM_SPLASH = "splash";
    public static final String ARG_FROM_SPLASH_PUSH = "splash_push";
    public static final String ARG_FROM_SPLASH_REGISTER_CUSTOMER = "splash_register_customer";

    /**
     * Passed as the "from" argument of FavoriteFragment by onFavoriteIconClicked.
     */
    public static final String FROM_KEYWORD_SEARCH_BAR = "headerKeywordSearchBar";
    public static final String FROM_NAVIGATION = "navigation";

    /**
     * True from the moment transitFragment commits an add until the next back stack change; while
     * set, further transitFragment calls are dropped so repeated taps cannot queue a second add of
     * a root fragment.
     */
    private boolean fragmentAdding;
    private MenuIconView menuIconView;
    /**
     * Last tab the activity switched to; onResume reselects it on the bar and the tab listener
     * compares against it to tell a reselect from a switch. It is first set after HOME is
     * committed in onCreate, so it stays null on the early-return paths.
     */
    private BottomNavigationTabIndex selectedTabIndex;
    private CustomBottomNavigationView bottomNavigationView;
    /**
     * One root fragment per tab, created once in onCreate; only HOME is added at start, the others
     * are added by transitFragment the first time their tab is shown.
     */
    private Map<BottomNavigationTabIndex, BaseRootFragment> tabFragmentMap = null;
    /**
     * Registered with the Leanplum inbox at most once in setUpBottomNavigation and removed in
     * onDestroy, so the inbox stops calling back into a finished activity.
     */
    private InboxChangedCallback inboxChangedCallback;

    /**
     * An item-detail request that arrived while the current tab's root fragment was not yet added;
     * onStart opens it and clears it, and onNewIntent discards any stale one.
     */
    private Item itemForPushToItemDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentAdding = false;
        itemForPushToItemDetail = null;

        // MainActivityが直接呼ばれるケース（通常はスプラッシュを経由する想定）
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String from = getIntent().getStringExtra(ARG_FROM);

            // Example: a FROM of "splash_push" passes on the prefix check alone; a bare VIEW
            // intent with no FROM extra passes only if the cookies and preferences that
            // SplashActivity normally prepares are already present.
            boolean isValid = (from != null && from.startsWith(ARG_FROM_SPLASH)) || existsRequiredSplashData();
            if (!isValid) {
                // 必要なデータが存在しないので、スプラッシュ起動処理へ回す
                Intent intent = new Intent(this, SplashActivity.class);
                // Data and action are copied so SplashActivity receives the same deep link; the
                // return below skips setContentView, so none of this activity's views or fields
                // are initialised on this path.
                intent.setData(getIntent().getData());
                intent.setAction(getIntent().getAction());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }

        // 状態復元時は強制リロードする
        if (savedInstanceState != null) {
            // On recreation the activity finishes itself and restarts with the same intent, so the
            // tab map and root fragments are always built fresh instead of being restored; the
            // paired overridePendingTransition(0, 0) calls and NO_ANIMATION keep the swap
            // invisible.
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();

            overridePendingTransition(0, 0);
            startActivity(intent);
            return;
        }

        // The layout must be inflated first because setHeaderIconsOnClickListener looks up
        // header_icon_layout in it.
        setContentView(R.layout.activity_main_ptn_b);
        // ヘッダー右側ボタンの設定
        setHeaderIconsOnClickListener();

        // Activity共通のLoading View用レイアウトを組み込む
        super.initLoadingView();

        // タブ毎のfragmentを生成する
        tabFragmentMap = new HashMap<>();
        // Every BottomNavigationTabIndex value needs an entry: getTabIndex falls back to HOME and
        // most callers dereference the map result without a null check.
        tabFragmentMap.put(BottomNavigationTabIndex.HOME, new HomeRootFragment());
        tabFragmentMap.put(BottomNavigationTabIndex.SEARCH, new SearchRootFragment());
        tabFragmentMap.put(BottomNavigationTabIndex.CATALOGUE, new CatalogOrderRootFragment());
        tabFragmentMap.put(BottomNavigationTabIndex.SETTING, new SettingRootFragment());
        tabFragmentMap.put(BottomNavigationTabIndex.MY_PAGE, new MyPageRootFragment());

        // footer tab初期化
        setUpBottomNavigation();

        // HOMEのみ起動時にあらかじめ追加する
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // HOME is added without a back stack entry, unlike tabs added later by transitFragment.
        transaction.add(R.id.root_fragment_layout, tabFragmentMap.get(BottomNavigationTabIndex.HOME));
        transaction.commit();
        selectedTabIndex = BottomNavigationTabIndex.HOME;

        // 初期ポップアップを表示するか判定してから表示する
        if (!PreferencesHelper.getBoolean(getApplicationContext(), "user_policy_accepted_flag")) {
            // チュートリアルを表示する
            TutorialDialog.newInstance().show(getSupportFragmentManager());

        } else {
            // ポップアップを出す
            PopupMaker popupMaker = new PopupMaker(getSupportFragmentManager());
            // Reached only when the policy flag is set; until then the tutorial dialog is shown
            // instead and none of the tracking calls in this branch run.
            popupMaker.showPopupIfNeeds();

            Leanplum.track("Application Initialized");

            // AppStartDirectly is tracked only when LaunchChecker reports an icon launch.
            if (LaunchChecker.getLaunchFrom() == LaunchChecker.LaunchFrom.ICON) {
                Leanplum.track("AppStartDirectly");
            }

            User user = ShoppingSearchApplication.getApp().getGlobalData().getUser();
            final String strCustomerId = user.getCustomerId();
            // The APP_START notification is sent only for a non-empty customer id, so users
            // without one skip it.
            if (strCustomerId != null && strCustomerId.length() > 0) {
                // Probance アプリスタート通知API呼び出し
                //リクエストデータ作成
                ArrayList<ProbanceTrackingApi.ProbanceTrackingItem> probanceTrackingItems = new ArrayList<>();

                // One item, stamped with the current time, is sent per start.
                ProbanceTrackingApi.ProbanceTrackingItem probanceTrackingItem =
                        new ProbanceTrackingApi.ProbanceTrackingItemBuilder(
                                ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.APP_START,
                                strCustomerId,
                                new Date()
                        ).build();

                probanceTrackingItems.add(probanceTrackingItem);

                // Both outcomes are ignored, so a failed request neither retries nor affects
                // startup.
                ProbanceTrackingApi.getSharedInstance().request(probanceTrackingItems, new ProbanceTrackingApi.CallbackListener() {
                    @Override
                    public void success() {
                        // 成功時の処理は無し
                    }

                    @Override
                    public void failed() {
                    }
                });
            }
        }
        // Runs for the launch intent on every full start, including the tutorial path, so deep
        // links and push targets open on the first launch too.
        onNewIntentProcess();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent must come first because onNewIntentProcess reads getIntent().
        setIntent(newIntent);

        // A pending item from an earlier intent is dropped so onStart cannot open it on top of the
        // new target.
        itemForPushToItemDetail = null;

        onNewIntentProcess();
    }

    private void onNewIntentProcess() {
        if (getIntent() == null) {
            return;
        }

        // ARG_FROM_SPLASH_PUSH reads the push URL extra, ARG_FROM_SPLASH_REGISTER_CUSTOMER opens
        // its URL extra in a WebView, and a null or plain "splash" value falls back to the
        // intent's data URI when the action is VIEW; any other value does nothing.
        String from = getIntent().getStringExtra(ARG_FROM);

        if (ARG_FROM_SPLASH_PUSH.equals(from)) {
            // Pushへの対応
            String openRequestUrl = getIntent().getStringExtra(ARG_OPEN_REQUEST_URL);
            if (openRequestUrl != null && !openRequestUrl.isEmpty()) {
                // isPush true makes the router send push analytics and add the push ref parameter
                // instead of the deep-link one.
                transitionRequestUrl(openRequestUrl, true);
            }
        } else if (ARG_FROM_SPLASH_REGISTER_CUSTOMER.equals(from)) {
            transitionRegisterCustomer(getIntent().getStringExtra(ARG_OPEN_REQUEST_URL));

        } else if (from == null || from.equals(ARG_FROM_SPLASH)) {
            // URL Schemeへの対応
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getDataString() != null) {
                transitionRequestUrl(getIntent().getDataString(), false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // register with EventBus for UI events
        if (!EventBus.getDefault().isRegistered(this)) {
            // Guarded because onRestart may already have registered before onStart runs, and
            // EventBus rejects a second registration of the same subscriber.
            EventBus.getDefault().register(this);
        }

        // PUSH通知からのアイテム詳細遷移が保留されているかのチェック
        if (itemForPushToItemDetail != null) {
            // アイテム詳細に遷移
            BottomNavigationTabIndex selectedTabIndex = getTabIndex(bottomNavigationView.getSelectedItemId());
            // The selected item id is mapped to an enum, its ordinal indexes the menu view's
            // children, and that child's id is mapped back to a tab; the root fragment found this
            // way receives the item.
            ViewGroup tabItem = (ViewGroup) bottomNavigationView.getChildAt(0);
            View childAt = tabItem.getChildAt(selectedTabIndex.ordinal());
            int tabId = childAt.getId();
            BottomNavigationTabIndex tabIndex = getTabIndex(tabId);
            BaseRootFragment fragment = tabFragmentMap.get(tabIndex);
            // Opened only when that root fragment is attached; the pending item is cleared below
            // either way, so it is tried at most once.
            if (fragment.isAdded()) {
                // The screen currently in fragment_layout is the fragment ItemUtil.showItem
                // navigates from.
                BaseFragment f = (BaseFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);
                ItemUtil.showItem(itemForPushToItemDetail, f, "", "FROM_TOP");
            }
            itemForPushToItemDetail = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // register with EventBus for UI events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks Leanplum to refresh its content on every return to the foreground.
        Leanplum.forceContentUpdate();

        // 選択中のタブを反映する
        if (bottomNavigationView != null) {
            // Re-applies the remembered tab to the bar, using the enum ordinal as the tab
            // position; skipped when onCreate returned before the bar was set up.
            bottomNavigationView.select(selectedTabIndex.ordinal());
        }
    }

    @Override
    public void onStop() {
        // Unregistered here and re-registered in onStart or onRestart, so the Subscribe handlers
        // only run while the activity is started.
        super.onStop();

        // unregister with EventBus for UI events
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned before setUpBottomNavigation, in which case there is nothing
        // to remove.
        if (inboxChangedCallback != null) {
            Leanplum.getInbox().removeChangedHandler(inboxChangedCallback);
            inboxChangedCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match those this class passes to startActivityForResult: 6 for
        // TimeSaleActivity, 1 for login followed by a WebView, 5 for login followed by the time
        // sale screen.
        switch (requestCode) {
            case 6:  //キービジュアルのリンク先へ遷移
                if (data != null) {
                    // The returned key visual link goes back through the deep-link router with
                    // isPush false.
                    KeyVisualApi.KeyVisualContent content = data.getParcelableExtra("KEYVISUAL");
                    transitionRequestUrl(content.getLinkUrl(), false);
                }
                break;
            case 1:  //ログイン後にWebViewで遷移
                if(data != null){
                    // Reads the "url" extra from the result intent and opens it in the in-app
                    // WebView.
                    String url = (String) data.getSerializableExtra("url");
                    new WebViewTransition(url).next(this);
                }
                break;
            case 5:  //ログイン後にタイムセール画面へ遷移
                if (data != null) {
                    String url = (String) data.getSerializableExtra("url");
                    Intent timesaleIntent = TimeSaleActivity.newIntentWithUrlScheme(ShoppingSearchApplication.getContext(), url);
                    // Started with request code 6, so its own result is handled by the first case.
                    startActivityForResult(timesaleIntent, 6);
                }

                break;
        }


    }

    @Override
    public void onBackPressed() {
        // Footerを初期化していない場合はsuperの処理のみ行う
        if (bottomNavigationView == null) {
            // Reached on paths where onCreate returned before building the tab bar.
            super.onBackPressed();
            dismissLoadingView();
            return;
        }

        // Only the selected tab's root fragment is consulted, so back never moves into another
        // tab's stack.
        Fragment rootFragment = tabFragmentMap.get(getTabIndex(bottomNavigationView.getSelectedItemId()));
        if (rootFragment.isHidden() || rootFragment.isDetached()) {
            // nothing to do
            return;
        }

        Fragment childFragment = rootFragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);

        // A child that implements OnBackKeyListener handles back itself, taking priority over
        // popping the child stack.
        if (childFragment != null && childFragment instanceof OnBackKeyListener) {
            ((OnBackKeyListener) childFragment).onBackPressed();
            dismissLoadingView();
            // child fragmentが戻れる場合はpopする
        } else if (rootFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            rootFragment.getChildFragmentManager().popBackStack();
            dismissLoadingView();
        } else {
            // With nothing to pop in the current tab, back closes the activity rather than
            // returning to a previously selected tab.
            finish();
        }
    }

    /**
     * Cookie(ssi, authenticatedToken)と、MainActivityで使用するそのほかのデータがPreferencesHelperに存在するか、チェックする
     */
    private boolean existsRequiredSplashData() {
        // All four checks must pass; the first missing value logs its reason and returns false,
        // which sends onCreate to SplashActivity.
        String cookies = HttpUtil.getAllCookiesString();
        // Only checks that both cookie names appear somewhere in the combined cookie string, not
        // their values.
        if (cookies == null || !cookies.contains("ssi=") || !cookies.contains("authenticatedToken=")) {
            // トークンが取れてない
            Log.i("NSSApp", "MainActivity - existsRequiredSplashData: INVALID Cookie");
            return false;
        }

        String cardId = PreferencesHelper.getString(getApplicationContext(), "card_id");
        String authToken = PreferencesHelper.getString(getApplicationContext(), "auth_token");
        if (cardId == null || authToken == null) {
            Log.i("NSSApp", "MainActivity - existsRequiredSplashData: INVALID Pref");
            return false;
        }

        ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();
        User user = app.getGlobalData().getUser();
        String viid = PreferencesHelper.getString(getApplicationContext(), "visitor_id_guest");
        // Either a user object or a stored guest visitor id is enough to pass.
        if (user == null && viid == null) {
            Log.i("NSSApp", "MainActivity - existsRequiredSplashData: INVALID User");
            return false;
        }
        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
        if (duid == null) {
            Log.i("NSSApp", "MainActivity - existsRequiredSplashData: INVALID duid");
            return false;
        }

        return true;
    }

    /**
     * Loading View消去 Event
     */
    @Subscribe
    public void onRequestToDismissLoadingViewEvent(RequestToDismissLoadingViewEvent event) {
        // Lets any subscriber hide the activity's loading overlay by posting this event.
        dismissLoadingView();
    }

    /**
     * スクロールに応じてタブを表示/非表示にするイベントを受けて処理
     */
    @Subscribe
    public void onScrollToHideTabEvent(ScrollToHideTabEvent event) {
        // Acts only from the two rest heights: a full-height bar is hidden on scroll up and a
        // zero-height bar is shown on scroll down, so events arriving while the height is in
        // between, as during an animation, are ignored.
        int normalHeight = getResources().getDimensionPixelSize(R.dimen.footer_tab_height);

        if (event.isScrollUp()) {
            if (bottomNavigationView.getLayoutParams().height == normalHeight) {
                // タブを消すアニメーション
                AnimatorUtil.heightOutAnimation(bottomNavigationView).start();
            }
        } else {
            if (bottomNavigationView.getLayoutParams().height == 0) {
                // タブを表示するアニメーション
                AnimatorUtil.heightInAnimation(bottomNavigationView, normalHeight).start();
            }
        }
    }

    /**
     * Unlike the scroll handler, duration and start delay come from the event and are passed
     * through to hideBottomNavigationView.
     */
    @Subscribe
    public void onHideTabEvent(HideTabEvent event) {
        // タブの表示/非表示をアニメーションで切り替える
        hideBottomNavigationView(event.isHidden(), event.getDuration(), event.getStartDelay());
    }

    @Subscribe
    public void onUpdateUnreadBadge(RefreshUnreadBadgeEvent refreshUnreadBadgeEvent) {
        // Posted by other screens to recompute the unread count on the SETTING tab badge.
        refreshUnreadBadge();
    }

    private void transitionRequestUrl(String requestUrl, boolean isPush) {
        // 適切なScheme毎に処理を分散
        if (requestUrl.startsWith("nissenshoppingsearch")) {
            transitionRequestUrl(requestUrl, "nissenshoppingsearch", isPush);

        } else if (requestUrl.startsWith("TaltarioShoppingSearch")) {
            transitionRequestUrl(requestUrl, "TaltarioShoppingSearch", isPush);

        } else if (requestUrl.startsWith("taltario.search")) {
            transitionRequestUrl(requestUrl, "taltario.search", isPush);

            // http,httpsのURL
        } else if (requestUrl.startsWith("http://")) {
            transitionRequestUrl(requestUrl, "http", isPush);
        } else if (requestUrl.startsWith("https://")) {
            transitionRequestUrl(requestUrl, "https", isPush);
        }
    }

    private void transitionRequestUrl(final String requestUrl, String scheme, boolean isPush) {
        // Null or empty URLs stop here, before any analytics is sent.
        if (requestUrl == null || requestUrl.isEmpty()) {
            return;
        }
        ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();

        // キャンペーンパラメータ付きのPushの場合はスクリーンを送信する
        if (isPush && GoogleAnalyticsUtil.hasCampaignParameter(requestUrl)) {
            // Campaign screen hits are sent for push URLs carrying campaign parameters, whatever
            // branch handles the URL afterwards.
            GoogleAnalyticsUtil.sendScreen(app, ARG_FROM_SPLASH, requestUrl);
        }

        // http,https からの処理
        if (scheme.equals("http") || scheme.equals("https")) {
            // Plain web URLs always open in the in-app WebView, with a ref parameter that records
            // whether they came from a push or a deep link.
            String url;
            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", GoogleAnalyticsUtil.purgeProtocol(requestUrl));
                url = RefParamManager.addRefForPushNotification(requestUrl);
            } else {
                url = RefParamManager.addRefForDeepLink(requestUrl);
            }

            new WebViewTransition(url).next(this);

            return;
        }

        // アプリ内カスタムの遷移処理
        if (requestUrl.startsWith(scheme + "://browser/")) {
            // DefaultBrowserで開く
            String url = requestUrl.replace(scheme + "://browser/https/", "https://").replace(scheme + "://browser/http/", "http://");
            String url2;
            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", GoogleAnalyticsUtil.purgeProtocol(url));
                url2 = RefParamManager.addRefForPushNotification(url);
            } else {
                url2 = RefParamManager.addRefForDeepLink(url);
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));

        } else if (requestUrl.startsWith(scheme + "://login/")) {
            // WebViewでログイン&遷移
            String url = requestUrl.replace(scheme + "://login/https/", "https://").replace(scheme + "://login/http/", "http://");
            // Same prefix rewrite as the browser branch, with "login/" in place of "browser/".
            String url2;
            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", GoogleAnalyticsUtil.purgeProtocol(url));
                url2 = RefParamManager.addRefForPushNotification(url);
            } else {
                url2 = RefParamManager.addRefForDeepLink(url);
            }

            // A logged-in user goes straight to the WebView; otherwise LoginActivity receives the
            // URL and onActivityResult case 1 opens the returned one after login.
            if (app.getGlobalData().isLogin()) {
                new WebViewTransition(url2).next(this);
            } else {
                Intent intent = new Intent(ShoppingSearchApplication.getContext(), LoginActivity.class);
                intent.putExtra("URL", url2);
                startActivityForResult(intent, 1);
            }


        } else if (requestUrl.startsWith(scheme + "://timesale")) {
            // タイムセール画面（未ログインならログイン後に遷移）
            if (app.getGlobalData().isLogin()) {
                // The original custom URL, not a rewritten one, is handed to TimeSaleActivity; a
                // null intent from newIntentWithUrlScheme means nothing is started.
                Intent intent = TimeSaleActivity.newIntentWithUrlScheme(this, requestUrl);
                if (intent != null) {
                    startActivityForResult(intent, 6);
                }
            } else {
                Intent intent = new Intent(ShoppingSearchApplication.getContext(), LoginActivity.class);
                intent.putExtra("URL", requestUrl);
                // Code 5 makes onActivityResult launch the time sale screen once login returns a
                // URL.
                startActivityForResult(intent, 5);
            }

        } else if (requestUrl.startsWith(scheme + "://push-setting")) {
            // アプリの通知設定画面を開く
            Intent intent = Util.newAppNotificationSettingsIntent(ShoppingSearchApplication.getContext());
            // Opens the system notification settings for this app.
            startActivity(intent);

        } else if (requestUrl.startsWith(scheme + "://limited_banner")) {
            // Homeタブに遷移して限定バナーの位置までスクロールする
            moveToLimitedBanner();

        } else if (requestUrl.startsWith(scheme + "://favorite")) {
            // お気に入り画面
            FavoriteTransition transition = new FavoriteTransition();
            transition.next(this);

        } else if (requestUrl.startsWith(scheme + "://item/")) {
            // アイテム詳細画面
            // GoogleAnalyticsへ送信
            if (isPush) {
                // This item_detail event carries the full custom URL; the open event below carries
                // the rebuilt item URL without its protocol.
                GoogleAnalyticsUtil.sendEvent(app, "push", "item_detail", requestUrl);
            }

            // query parameterを除去

            String[] arg = requestUrl.split("\\?");
            String url = requestUrl;
            if (arg.length > 0) {
                url = arg[0];
            }

            int idx = url.lastIndexOf("/");
            String itemCodeString = url.substring(idx + 1);

            // The item code is substituted into the ITEM_CODE placeholder of the fixed item page
            // template.
            String itemUrl = "https://www.shop.example/item/ITEM_CODE".replace("ITEM_CODE", itemCodeString);
            String url2;

            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", GoogleAnalyticsUtil.purgeProtocol(itemUrl));
                url2 = RefParamManager.addRefForPushNotification(itemUrl);
            } else {
                url2 = RefParamManager.addRefForDeepLink(itemUrl);
            }

            // The Item is built from the URL alone, with only its code and URL set.
            Item item = new Item();
            item.setItemCode(itemCodeString);
            item.setItemUrl(url2);

            // タブのFragmentが未追加の場合はonStartで遷移する
            BottomNavigationTabIndex selectedTabIndex = getTabIndex(bottomNavigationView.getSelectedItemId());
            // Same enum-to-position-to-id round trip as in onStart; when that tab's root fragment
            // is not yet added, the item is parked in itemForPushToItemDetail and opened by the
            // next onStart.
            ViewGroup tabItem = (ViewGroup) bottomNavigationView.getChildAt(0);
            View childAt = tabItem.getChildAt(selectedTabIndex.ordinal());
            int tabId = childAt.getId();
            BottomNavigationTabIndex tabIndex = getTabIndex(tabId);
            BaseRootFragment fragment = tabFragmentMap.get(tabIndex);
            if (fragment.isAdded()) {
                BaseFragment f = (BaseFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);
                ItemUtil.showItem(item, f, "", "FROM_TOP");
            } else {
                itemForPushToItemDetail = item;
            }

        } else if (requestUrl.startsWith(scheme + "://https/") || requestUrl.startsWith(scheme + "://http/")) {
            // WebViewで遷移
            String url = requestUrl.replace(scheme + "://https/", "https://").replace(scheme + "://http/", "http://");
            String url2;
            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", GoogleAnalyticsUtil.purgeProtocol(url));
                url2 = RefParamManager.addRefForPushNotification(url);
            } else {
                url2 = RefParamManager.addRefForDeepLink(url);
            }

            new WebViewTransition(url2).next(this);

        } else if (requestUrl.startsWith(scheme + "://campaign")) {
            // Decoding first lets an encoded "?", "&" or "=" be found by the splits below; if
            // decoding throws, the raw string is parsed instead.
            String fcmData = requestUrl;
            // エンコードされている場合
            try {
                fcmData = URLDecoder.decode(fcmData, "UTF-8");
            } catch (Exception e) {
                // 何もしない
            }
            // query parameterを取り出す

            String[] arg = fcmData.split("\\?");
            // No query string means no campaign, so the request opens nothing.
            if (arg.length <= 1) {
                return;
            }
            String[] pairs = arg[1].split("&");
            Map<String, String> params = new HashMap<>();
            for (String p : pairs) {
                // Example: "area=a&campaign=c&discount=10&end=e" yields four entries; a pair such
                // as "end=" or "flag" splits to one part and is skipped, and for "a=b=c" only "b"
                // is kept. A repeated key keeps its last value.
                String[] set = p.split("=");
                if (set.length <= 1) {
                    continue;
                }
                params.put(set[0], set[1]);
            }
            // All four keys are required; a partial campaign link opens nothing.
            if (params.get("area") == null ||
                    params.get("campaign") == null ||
                    params.get("discount") == null ||
                    params.get("end") == null) {

                // パラメータが足りない場合は無視
                return;
            }
            // Arguments are passed as area, campaign, end, discount, in that order.
            PersonalCampaignTransition transition = new PersonalCampaignTransition(
                    params.get("area"),
                    params.get("campaign"),
                    params.get("end"),
                    params.get("discount"));
            transition.next(this);

        } else {
            // Unrecognised custom paths open nothing; for pushes an open event labelled "top" is
            // still recorded.
            if (isPush) {
                GoogleAnalyticsUtil.sendEvent(app, "push", "open", "top");
            }
            return;
        }
    }

    private void transitionRegisterCustomer(String url) {
        // URLs here always get the push ref parameter, since this path is reached only from an
        // ARG_FROM_SPLASH_REGISTER_CUSTOMER intent.
        if (url == null || url.isEmpty()) {
            return;
        }

        String url2 = RefParamManager.addRefForPushNotification(url);

        new WebViewTransition(url2).next(this);
    }

    /**
     * Passed to closeMenu to act once the menu's back stack pop has been applied.
     */
    public interface OnMenuClosedCallback {
        void onClosed();
    }

    // footer tab navigation
    public enum BottomNavigationTabIndex {
        /**
         * Order matters: ordinal() is used as the child position in the bottom navigation menu
         * view, so the constants must stay in the same order as the tabs in the layout.
         */
        HOME,
        SEARCH,
        CATALOGUE,
        SETTING,
        MY_PAGE,
    }

    /**
     * 指定したタブのルートFragmentを表示し、他のタブのFragmentを非表示にする（未追加の場合は追加する）
     */
    private void transitFragment(Fragment fragment) {
        // The transaction is begun before the guard but never committed when the guard returns, so
        // nothing changes while an add is in flight.
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Fragmentの追加が完了していない場合は無視（連続したFragmentの追加を防ぐ）
        if (fragmentAdding) {
            return;
        }

        // First selection of a tab adds its root fragment to root_fragment_layout; an already
        // added fragment is only shown.
        if (!fragment.isAdded()) {
            // The flag is cleared by a one-shot listener that removes itself on the first back
            // stack change after this commit, which is when the add has been applied.
            fragmentAdding = true;

            // backstackに積み、backキーで戻れるようにする
            transaction.addToBackStack(null);
            transaction.add(R.id.root_fragment_layout, fragment);

            // onBackStackChangedListenerで追加の完了を検知する
            fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // OnBackStackChangedListener を解除しフラグを下す
                    fm.removeOnBackStackChangedListener(this);
                    fragmentAdding = false;
                }
            });
        }

        // The target is shown if hidden and every other added, visible root fragment is hidden, so
        // at most one root fragment is visible after the commit.
        Iterator<BaseRootFragment> it = tabFragmentMap.values().iterator();
        while (it.hasNext()) {
            final Fragment f = it.next();
            if (f.equals(fragment)) {
                if (f.isHidden()) {
                    transaction.show(f);
                }
            } else {
                // 未追加のタブは表示されていないので隠さない（未追加のFragmentへのhideは、未アタッチのままonHiddenChangedを呼ぶ）
                if (f.isAdded() && !f.isHidden()) {
                    transaction.hide(f);
                }
            }
        }

        // A single commit applies the add, the show and the hides together.
        transaction.commit();
    }

    /**
     * Returns a tab to its first screen by popping inclusively from the first back stack entry of
     * the manager holding the given child, which empties that manager's back stack. With an empty
     * stack nothing is popped and the header icons are left as they are.
     */
    private void backToFirstFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // For a screen inside a tab this is its root fragment's child manager, so only that tab's
        // stack is affected.
        FragmentManager fragmentManager = fragment.getFragmentManager();
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount <= 0) {
            return;
        }
        final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
        if(entry == null){
            return;
        }
        final int id = entry.getId();
        fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // menuアイコン等を戻す
        changeMenuIconToClose();

        // アイコンエリアが非表示になっていたら表示をもとに戻す
        showHeaderIconsArea();
    }

    /**
     * Pushes a screen onto the current tab: it replaces the contents of fragment_layout in the
     * selected root fragment and is recorded on that root's child back stack, so back pops to the
     * previous screen.
     */
    public void replaceFragmentAtCurrentTab(BaseFragment fragment) {
        FragmentTransaction transaction = getCurrentRootFragment().getChildFragmentManager().beginTransaction();
        // Animations are enter, exit, popEnter, popExit: new screens slide in from the right and
        // popped ones slide back out to the right.
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
        );
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_layout, fragment);
        transaction.commit();
    }

    private Fragment getCurrentRootFragment() {
        // Follows the bar's selected item id rather than selectedTabIndex.
        BottomNavigationTabIndex tabIndex = getTabIndex(bottomNavigationView.getSelectedItemId());
        return tabFragmentMap.get(tabIndex);
    }

    public Fragment getCurrentChildFragment() {
        Fragment rootFragment = getCurrentRootFragment();

        // Returns null when there is no root or it is hidden or detached; otherwise whatever
        // fragment sits in fragment_layout, which may itself be null.
        return rootFragment == null || rootFragment.isHidden() || rootFragment.isDetached() ?
                null : rootFragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    /**
     * Switches to the given tab, then pushes nextFragment on it once the tab's root fragment
     * reports that it became visible.
     */
    public void selectTabWithFragment(final BottomNavigationTabIndex tabIndex, final Fragment nextFragment) {
        bottomNavigationView.select(tabIndex.ordinal());
        // Set before transitFragment so later reselection checks treat this tab as current.
        selectedTabIndex = tabIndex;

        ViewGroup tabItem = (ViewGroup) bottomNavigationView.getChildAt(0);
        View childAt = tabItem.getChildAt(tabIndex.ordinal());
        int tabId = childAt.getId();
        final BottomNavigationTabIndex i = getTabIndex(tabId);
        final BaseRootFragment fragment = tabFragmentMap.get(i);
        // The callback removes itself on its first call, so a later hide or show of this tab does
        // not push nextFragment again; nothing is pushed if that first change reports hidden.
        fragment.setOnHiddenChangedCallback(new BaseRootFragment.OnHiddenChangedCallback() {
            @Override
            public void onHiddenChanged(boolean isHidden) {
                // 一回きりのコールバック処理
                fragment.setOnHiddenChangedCallback(null);
                if (!isHidden) {
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(
                            R.anim.slide_in_right, // enter
                            R.anim.slide_out_left, // exit
                            R.anim.slide_in_left, // popEnter
                            R.anim.slide_out_right); // popExit
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_layout, nextFragment);
                    transaction.commit();
                }
            }
        });
        // transitFragment performs the show that the callback above waits for.
        transitFragment(fragment);
    }

    private void setUpBottomNavigation() {
        bottomNavigationView = (CustomBottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.displayTextViewAlways();
        bottomNavigationView.disableShiftMode();
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // An item id not listed below leaves HOME selected and a null screen label.
                BottomNavigationTabIndex tabIndex = BottomNavigationTabIndex.HOME;

                String screen = null;
                switch (item.getItemId()) {
                    case R.id.tab_home:
                        tabIndex = BottomNavigationTabIndex.HOME;
                        screen = "home";
                        break;

                    case R.id.tab_search:
                        tabIndex = BottomNavigationTabIndex.SEARCH;
                        screen = "search";
                        break;

                    case R.id.tab_catalog:
                        tabIndex = BottomNavigationTabIndex.CATALOGUE;
                        screen = "catalog";
                        break;

                    case R.id.tab_setting:
                        tabIndex = BottomNavigationTabIndex.SETTING;
                        screen = "notification";
                        break;

                    case R.id.tab_my_page:
                        tabIndex = BottomNavigationTabIndex.MY_PAGE;
                        screen = "my_page";
                        break;
                }

                // Google analytics
                ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();
                // The tab event is sent before any check, so reselecting a tab is recorded too.
                GoogleAnalyticsUtil.sendEvent(app, "tab", "select", screen);

                final BaseRootFragment selectedFragment = tabFragmentMap.get(tabIndex);

                // A missing map entry rejects the selection by returning false.
                if (selectedFragment == null) {
                    return false;
                }

                final Fragment f;
                // A root fragment not yet added has no screen to inspect, so f stays null and the
                // header branch below falls through to showing the icons.
                if (selectedFragment.isAdded()) {
                    f = selectedFragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);
                } else {
                    f = null;
                }

                // Tapping the current tab pops its stack back to the first screen instead of
                // switching.
                if (selectedTabIndex == tabIndex) {
                    // 選択済みのTabが選択された場合、最初の画面まで戻る
                    if (f != null) {
                        backToFirstFragment(f);
                    }
                } else {

                    // 次に表示しようとしている画面がお気に入り画面の場合、お気に入りアイコンをタップした場合と同様にする
                    if (f != null && f instanceof FavoriteFragment) {

                        // アイコンエリア非表示
                        hideHeaderIconsArea();

                        // A favorite screen hides the header icons and makes sure the bar is
                        // shown, matching what the favorite icon does.
                        hideBottomNavigationView(false, 0, 0);

                    } else if (f != null && f instanceof MenuFragment) {
                        // アイコンエリア非表示
                        hideHeaderIconsArea();

                    } else if (f != null && f instanceof WebViewFragment) {
                        // WebView表示中は特に何もしない

                    } else {
                        // アイコンエリア表示
                        showHeaderIconsArea();
                    }

                    // The new tab is recorded before the switch is carried out below.
                    selectedTabIndex = tabIndex;
                    // キーワード検索から遷移してきた場合のfocusを外す
                    View focusFlag = findViewById(R.id.keyword_focus_view);
                    if (focusFlag != null) {
                        // Moving focus to keyword_focus_view takes it off the keyword search
                        // field.
                        focusFlag.requestFocus();
                    }

                    // When the child screen of the tab the bar reports as selected is an open
                    // MenuFragment, the menu is closed first and the switch runs 800 ms after the
                    // close completes; otherwise the switch is immediate.
                    final Fragment nextFragment = getCurrentChildFragment();
                    if (nextFragment instanceof MenuFragment && nextFragment.getFragmentManager().getBackStackEntryCount() > 0) {
                        OnMenuClosedCallback callback = new OnMenuClosedCallback() {
                            @Override
                            public void onClosed() {
                                // メニュー選択時の場合はdelayを挟んで遷移を行う
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        transitFragment(selectedFragment);
                                    }
                                }, 800);
                            }
                        };
                        closeMenu(nextFragment, callback);
                    } else {
                        transitFragment(selectedFragment);
                    }
                }
                // Returning true lets the bar mark the item as selected.
                return true;
            }
        });

        // タブの高さを設定する
        bottomNavigationView.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.footer_tab_height);

        // setting tabにbadgeのviewを入れる
        BottomNavigationItemView tabView = getTabView(BottomNavigationTabIndex.SETTING);
        // A badge layout is appended inside the SETTING tab's item view; refreshUnreadBadge later
        // finds it by tab_user_badge.
        tabView.addView(LayoutInflater.from(this).inflate(R.layout.tab_user_badge, tabView, false));

        // Guarded so repeated setup never registers a second inbox handler.
        if (inboxChangedCallback == null) {
            // InboxChangedCallbackの登録
            inboxChangedCallback = new InboxChangedCallback() {
                @Override
                public void inboxChanged() {
                    refreshUnreadBadge();
                }
            };
            Leanplum.getInbox().addChangedHandler(inboxChangedCallback);
        }
    }

    /**
     * Derived from the bar's selected item id, with unknown ids read as HOME.
     */
    public BottomNavigationTabIndex getSelectedTab() {
        return getTabIndex(bottomNavigationView.getSelectedItemId());
    }

    /**
     * Zero layout height is the hidden state the hide and show animations use.
     */
    public boolean isTabHidden() {
        return bottomNavigationView.getLayoutParams().height == 0;
    }

    /**
     * Maps a menu item id to its tab; any id not listed, including a non-tab view id, returns
     * HOME.
     */
    private BottomNavigationTabIndex getTabIndex(int tabId) {
        BottomNavigationTabIndex tabIndex = BottomNavigationTabIndex.HOME;
        switch (tabId) {
            case R.id.tab_home:
                tabIndex = BottomNavigationTabIndex.HOME;
                break;

            case R.id.tab_search:
                tabIndex = BottomNavigationTabIndex.SEARCH;
                break;

            case R.id.tab_catalog:
                tabIndex = BottomNavigationTabIndex.CATALOGUE;
                break;

            case R.id.tab_setting:
                tabIndex = BottomNavigationTabIndex.SETTING;
                break;

            case R.id.tab_my_page:
                tabIndex = BottomNavigationTabIndex.MY_PAGE;
                break;
        }
        return tabIndex;
    }

    private BottomNavigationItemView getTabView(BottomNavigationTabIndex index) {
        // The bar's first child is taken as the menu view holding one item view per tab, indexed
        // by the enum ordinal.
        ViewGroup tabItem = (ViewGroup) bottomNavigationView.getChildAt(0);

        BottomNavigationItemView tabView = (BottomNavigationItemView) tabItem.getChildAt(index.ordinal());
        return tabView;
    }


    /**
     * hidden true animates from full height to zero and false from zero to full; calls made at any
     * other height, such as during an animation, do nothing.
     */
    private void hideBottomNavigationView(boolean hidden, int duration, int startDelay) {
        int normalHeight = getResources().getDimensionPixelSize(R.dimen.footer_tab_height);
        int nowHeight = bottomNavigationView.getLayoutParams().height;

        if (hidden) {
            if (nowHeight == normalHeight) {
                // タブを消すアニメーション
                AnimatorUtil.heightOutAnimation(bottomNavigationView, nowHeight, duration, startDelay).start();
            }
        } else {
            if (nowHeight == 0) {
                AnimatorUtil.heightInAnimation(bottomNavigationView, 0, normalHeight, duration, startDelay).start();
            }
        }
    }

    private void refreshUnreadBadge() {
        // Counts messages that are unread, inside their active dates and delivered after the
        // stored last-viewed time.
        View badgeView = getTabView(BottomNavigationTabIndex.SETTING).findViewById(R.id.tab_user_badge);
        int unreadCount = 0;

        String viewedDate = PreferencesHelper.getString(getApplicationContext(), "inbox_viewed_date");

        List<LeanplumInboxMessage> messages = Leanplum.getInbox().allMessages();
        for (LeanplumInboxMessage message : messages) {
            InboxMessage inboxMessage = new InboxMessage(message);
            // Timestamps are compared as strings, so the order is lexicographic and depends on
            // both values sharing one format; with no stored viewed date every unread active
            // message counts. Example: three unread active messages, one delivered before the
            // viewed date, give a badge of 2.
            if (!inboxMessage.isRead() && inboxMessage.isActiveDate() &&
                    (viewedDate == null || inboxMessage.getDeliveryTimestampString().compareTo(viewedDate) > 0)) {
                unreadCount++;
            }
        }

        // A count of zero hides the badge instead of showing 0.
        if (unreadCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            ((TextView) badgeView.findViewById(R.id.unread_count)).setText(String.valueOf(unreadCount));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    public void setHeaderIconsOnClickListener() {
        // Rebuilds the header icons from scratch: existing views are removed and fresh favorite,
        // cart and menu icons are added in that order, replacing menuIconView.
        LinearLayout iconsArea = (LinearLayout) findViewById(R.id.header_icon_layout);
        if (iconsArea != null) {
            iconsArea.removeAllViews();
        }

        FavoriteIconView favoriteIconView = new FavoriteIconView(this);
        favoriteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google analytics
                ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();
                GoogleAnalyticsUtil.sendEvent(app, "navigation", "tap", "favorite");

                final Fragment f = getCurrentChildFragment();
                // An open menu is closed first and the favorite screen pushed from the close
                // callback, so it is not added on top of the menu.
                if (f instanceof MenuFragment && f.getFragmentManager().getBackStackEntryCount() > 0) {
                    MainActivity.OnMenuClosedCallback callback = new MainActivity.OnMenuClosedCallback() {
                        @Override
                        public void onClosed() {
                            // アニメーションを戻す
                            BaseFragment.setDisableFragmentAnimations(false);
                            // Always passes true, so the favorite screen gets
                            // FROM_KEYWORD_SEARCH_BAR as its "from" argument.
                            onFavoriteIconClicked(true);
                        }
                    };
                    // メニューを閉じる間はFragmentのアニメーションを無効にする
                    BaseFragment.setDisableFragmentAnimations(true);
                    // Fragment animations stay disabled from here until the close callback turns
                    // them back on.
                    closeMenu(f, callback);
                } else {
                    onFavoriteIconClicked(true);
                }
            }
        });
        iconsArea.addView(favoriteIconView);

        final CartIconView cartIconView = new CartIconView(this);
        cartIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google analytics
                ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();
                GoogleAnalyticsUtil.sendEvent(app, "navigation", "tap", "cart");

                final Fragment f = getCurrentChildFragment();
                // Same close-then-act sequence as the favorite icon, ending with the cart page
                // opened in the WebView with the app_search_cart ref.
                if (f instanceof MenuFragment && f.getFragmentManager().getBackStackEntryCount() > 0) {
                    OnMenuClosedCallback callback = new MainActivity.OnMenuClosedCallback() {
                        @Override
                        public void onClosed() {
                            // アニメーションを戻す
                            BaseFragment.setDisableFragmentAnimations(false);
                            //WebView遷移
                            String url = RefParamManager.addRef("https://www.shop.example/order/cart", "ref=app_search_cart");
                            new WebViewTransition(url).next(MainActivity.this);
                        }
                    };
                    // メニューを閉じる間はFragmentのアニメーションを無効にする
                    BaseFragment.setDisableFragmentAnimations(true);
                    closeMenu(f, callback);
                } else {
                    //WebView遷移
                    String url = RefParamManager.addRef("https://www.shop.example/order/cart", "ref=app_search_cart");
                    new WebViewTransition(url).next(MainActivity.this);
                }
            }
        });
        iconsArea.addView(cartIconView);

        menuIconView = new MenuIconView(this);
        menuIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's isOpen state picks the action: an open menu is closed with no
                // follow-up callback, a closed one is opened; only opening sends an analytics
                // event.
                if (v instanceof MenuIconView) {
                    // openしていれば、closeする
                    if (((MenuIconView) v).isOpen()) {
                        closeMenu(getCurrentChildFragment(), null);
                    } else {
                        // Google analytics
                        ShoppingSearchApplication app = (ShoppingSearchApplication) getApplication();
                        GoogleAnalyticsUtil.sendEvent(app, "navigation", "tap", "menu");
                        openMenu();
                    }
                }
            }
        });
        iconsArea.addView(menuIconView);
    }

    private void onFavoriteIconClicked(boolean isFromKeywordBar) {
        // Pushed on the current tab through replaceFragmentAtCurrentTab, after which the header
        // icons are hidden and the bottom bar is shown.
        FavoriteFragment f = new FavoriteFragment();

        Bundle bundle = new Bundle();
        if (isFromKeywordBar) {
            bundle.putString("from", FROM_KEYWORD_SEARCH_BAR);
        } else {
            bundle.putString("from", FROM_NAVIGATION);
        }
        f.setArguments(bundle);
        replaceFragmentAtCurrentTab(f);

        // アイコンエリア非表示
        hideHeaderIconsArea();

        hideBottomNavigationView(false, 0, 0);
    }

    public void hideHeaderIconsArea() {
        // Collapses the keyword_search view to zero height; it checks both the layout-params
        // height and the measured height, so it runs when either is positive.
        View iconArea = MainActivity.this.findViewById(R.id.keyword_search);
        if (iconArea.getLayoutParams().height > 0 || iconArea.getHeight() > 0) {
            AnimatorUtil.heightOutAnimation(iconArea, iconArea.getLayoutParams().height, 0, 0).start();
        }
    }

    public void showHeaderIconsArea() {
        View iconArea = MainActivity.this.findViewById(R.id.keyword_search);
        // Grows the area back to keyword_search_bar_height when either the layout or the measured
        // height is below it; at full height nothing runs.
        int normalHeight = MainActivity.this.getResources().getDimensionPixelSize(R.dimen.keyword_search_bar_height);
        if (iconArea.getLayoutParams().height < normalHeight || iconArea.getHeight() < normalHeight) {
            AnimatorUtil.heightInAnimation(iconArea, iconArea.getLayoutParams().height, normalHeight, 0, 0).start();
        }
    }

    private void openMenu() {
        // A new MenuFragment is added, not replaced, over the current tab's screen under the back
        // stack name "Menu", so closing it reveals the screen underneath; the icon is then flipped
        // to its open state.
        MenuFragment fragment = new MenuFragment();
        FragmentTransaction transaction = getCurrentRootFragment().getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
        );
        transaction.addToBackStack("Menu");
        transaction.add(R.id.fragment_layout, fragment);
        transaction.commit();
        changeMenuIconToOpen();
    }

    public void closeMenu(Fragment fragment, final OnMenuClosedCallback callback) {
        // Acts only on a MenuFragment with a non-empty stack, yet the icon is reset to closed in
        // every case.
        if (fragment instanceof MenuFragment && fragment.getFragmentManager().getBackStackEntryCount() > 0) {
            if (callback != null) {
                final FragmentManager manager = fragment.getFragmentManager();
                // The one-shot listener is registered before the close starts so it catches the
                // resulting back stack change and then runs the callback.
                manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // OnBackStackChangedListener を解除してコールバックを呼ぶ
                        manager.removeOnBackStackChangedListener(this);
                        callback.onClosed();
                    }
                });
            }
            ((MenuFragment) fragment).closeMenu(fragment.getFragmentManager());
        }
        changeMenuIconToClose();
    }

    // Homeタブを選択して、限定バナーの位置までスクロールする
    public void moveToLimitedBanner() {
        // The tab is read before switching, so the HOME root fragment is shown only when another
        // tab was selected.
        BottomNavigationTabIndex tabIndex = getSelectedTab();
        HomeRootFragment fragment = (HomeRootFragment) tabFragmentMap.get(BottomNavigationTabIndex.HOME);
        if (tabIndex != BottomNavigationTabIndex.HOME) {
            transitFragment(fragment);
            selectedTabIndex = BottomNavigationTabIndex.HOME;
            bottomNavigationView.select(selectedTabIndex.ordinal());
        }

        // バックスタックが積まれている場合は最初の画面まで戻す
        if (fragment != null && fragment.isAdded()) {
            // Any screens pushed on the HOME stack are popped first so the scroll applies to the
            // home screen itself.
            Fragment child = fragment.getChildFragmentManager().findFragmentById(R.id.fragment_layout);
            if (child != null) {
                backToFirstFragment(child);
            }
        }

        // Reads the root's homeFragment field directly; when it is null, no scroll is requested.
        HomeFragment childFragment = fragment.homeFragment;
        if (childFragment != null) {
            childFragment.requestScrollToLimitedBannerArea();
        }
    }

    public void changeMenuIconToOpen() {
        // Null-checked because menuIconView is set only once setHeaderIconsOnClickListener has
        // run.
        if (menuIconView != null) {
            menuIconView.setOpen(true);
        }
    }

    public void changeMenuIconToClose() {
        if (menuIconView != null) {
            menuIconView.setOpen(false);
        }
    }

    // globalNavigationBar ヘッダー右側のレイアウト置き換え
    @Subscribe
    public void onHeaderNavigationRightViewsCustomizeEvent(HeaderNavigationRightViewsCustomizeEvent event) {
        // A screen replaces the header's right-side icons by posting its own views; a null or
        // empty list restores the standard favorite, cart and menu icons.
        LinearLayout headerRightCustomLayout = (LinearLayout) findViewById(R.id.header_icon_layout);
        headerRightCustomLayout.removeAllViews();

        List<View> headerRightViews = event.getViews();
        if (headerRightViews == null || headerRightViews.size() <= 0) {
            // 画面独自のViewがない場合は標準のアイコン（お気に入り・カート・メニュー）に戻す
            setHeaderIconsOnClickListener();
            return;
        }

        for (View rightView : headerRightViews) {
            headerRightCustomLayout.addView(rightView);
        }
    }

    /**
     * カートバッジ更新
     */
    public void updateCartBadge() {
        // Loads the cart total through CartHelper and, in its callback, posts a
        // CartBadgeChangeEvent carrying the total as text when positive, otherwise an empty
        // string, which is also what a null cart produces. Example: a total of 3 posts "3".
        CartHelper.loadCartAmount(new CartHelper.GetCartInfoCallback() {
            @Override
            public void callback(@Nullable Cart cart) {
                if (cart != null && cart.getTotalAmount() > 0) {
                    EventBus.getDefault().post(new CartBadgeChangeEvent(String.valueOf(cart.getTotalAmount())));
                } else {
                    EventBus.getDefault().post(new CartBadgeChangeEvent(""));
                }
            }
        });
    }
}
