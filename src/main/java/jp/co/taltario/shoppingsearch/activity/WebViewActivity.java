/*
 * Hosts an in-app browser screen. onCreate reads the "URL" extra, wires the toolbar buttons and a
 * configured WebView, and loads the page. Pages opened by window.open are stacked as child windows
 * inside the same layout, and targetWebView tracks whichever window is active. Each link passes
 * through handleShouldOverrideUrlLoading, which hands non-web schemes and store links to other
 * apps, interposes login and logout, and can start a card-activation chain of background tasks
 * that ends by loading a registration-complete page. A 30-second load timer runs from each
 * navigation until an injected script reports DOMContentLoaded through the jsAndroid bridge, which
 * posts an EventBus event back to this activity. EventBus also delivers alert-dialog results, and
 * the activity is registered with it from onStart until onStop.
 */
package jp.co.taltario.shoppingsearch.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.leanplum.Leanplum;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.Logout;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData;
import jp.co.taltario.shoppingsearch.model.entity.LoginData;
import jp.co.taltario.shoppingsearch.model.entity.UrlInfo;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.parser.AppAuthDataParser;
import jp.co.taltario.shoppingsearch.model.parser.CustomerInfoParser;
import jp.co.taltario.shoppingsearch.model.parser.LoginDataParser;
import jp.co.taltario.shoppingsearch.model.parser.SuggestParser;
import jp.co.taltario.shoppingsearch.model.task.ActivateCardTask;
import jp.co.taltario.shoppingsearch.model.task.AppMemberAuthTask;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.LoginTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsForWebView;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;
import jp.co.taltario.shoppingsearch.util.UrlUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The flag fields below are shared by the WebViewClient callbacks of every window, because all
 * windows' clients are inner classes of this one activity instance.
 */
public class WebViewActivity extends BaseActivity {
    // リクエストコード：ログイン
    public static final int REQUEST_CODE_LOGIN = 1;
    // リクエストコード：商品表示
    public static final int REQUEST_CODE_SHOW_ITEM = 2;
    // リクエストコード：未知のURLスキーム
    public static final int REQUEST_CODE_SPECIAL_INTENT = 4;
    /** 表示するURL */
    private String url = "";

    /**
     * Set by onReceivedError for the current load. While it is true, onPageStarted and
     * onPageFinished skip their progress, button and analytics updates. onPageFinished clears it
     * at its end, and handleShouldOverrideUrlLoading clears it for each new navigation.
     */
    private boolean isError;
    /**
     * True while a back navigation is running, from the back key or the back button.
     * onPageFinished reads it to step back once more when about:blank is reached. The forward
     * button, each overridden-URL check and each non-error page finish clear it.
     */
    private boolean isBackAction;

    /** target webview (main or child) */
    private WebView targetWebView;
    /** DOMContentLoaded イベントハンドラを登録したか */
    private boolean addedDOMContentLoadListener;
    /** 直前に評価したDOM状態(document.readyState) */
    private String jsCallbackValue;
    /** 処理済みか */
    private boolean handledFlag;
    /** recieve error from http request  */
    private int recievedHttpErrorCount;
    /** 登録フォーム用WebViewからhttps://www.taltario.co.jp/member/register-customer?op=registerCompleteを表示したか */
    private boolean finishRegisterCustomerFlag;

    /**
     * Holds the pending 30-second load timeout. startMeasuringLoadTime removes the Runnable from
     * the old Handler before posting on a new one, so at most one timeout is queued at a time.
     */
    private Handler loadTimeoutHandler = null;
    /**
     * A single shared Runnable instance, so removeCallbacks can cancel it by identity.
     */
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };

    public static final String WEBVIEW_PAGE_REQUEST_ERROR = "webview_page_request_error";
    /**
     * Dialog id that timeout() uses for the slow-load alert.
     */
    public static final String WEBVIEW_PAGE_REQUEST_TIMEOUT = "webview_page_request_timeout";
    // カード有効化アプリ認証確認ダイアログ
    public static final String CONFIRM_ACTIVATE_CARD_APP_AUTH = "confirm_activate_card_app_auth";
    // カード有効化顧客情報確認ダイアログ
    public static final String CONFIRM_ACTIVATE_CARD_CUSTOMER_INFO = "confirm_activate_card_customer_info";


    // depends on activate card callback.
    private final LoginTask.LoginTaskCallback activateCardTaskCallback = new LoginTask.LoginTaskCallback() {

        // Cancelling activation skips the remaining steps and goes straight to the
        // registration-complete page.
        @Override
        public void onCancel() {
            finishRegisterCustomer();
        }

        @Override
        public void callback(String result) {
            // A null or empty response counts as a failed activation: an alert is shown, the web
            // session cookies are removed, and then the completion page loads.
            if (result != null && !result.isEmpty()) {
                LoginData loginData = LoginDataParser.parse(result);
                if (loginData.isAuthenticated()) {
                    GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication) getApplication(), "login", "login", "");
                    // On success the new token and card id are persisted, and the token is also
                    // passed to HttpUtil.setCookie as authenticatedToken for the site, before the
                    // app member authentication step runs.
                    PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "auth_token", loginData.getNewAuthenticatedToken());
                    PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "card_id", loginData.getCardId());
                    HttpUtil.setCookie("https://www.taltario.co.jp", "authenticatedToken=" + loginData.getNewAuthenticatedToken());
                    // ...next execute get app member auth info.
                    LoginActivity.saveLoginDate();
                    // Next link of the chain: activate card, app member auth, customer info,
                    // keyword history share, and then finishRegisterCustomer.
                    executeAppMemberAuth();

                } else {
                    // These dialog ids are not the retry ids checked in onAlertResultEvent, so
                    // closing them only dismisses the dialog.
                    CommonAlertDialog.newDefaultAlert("activate_card_invalid", "", getString(R.string.msg_login_failed))
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    // logoutOfWeb drops the ssi and dsi cookies before the completion page is
                    // loaded.
                    logoutOfWeb();
                    finishRegisterCustomer();
                }
            } else {
                CommonAlertDialog.newDefaultAlert("activate_card_error", "", getString(R.string.msg_login_failed))
                        .show(getSupportFragmentManager(), "CommonAlertDialog");
                logoutOfWeb();
                finishRegisterCustomer();
            }

        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        // 各種設定
        final Intent intent = getIntent();
        // Without a "URL" extra, no buttons or WebView are wired and nothing is loaded.
        if (intent != null && intent.getStringExtra("URL") != null) {

            // URLの取得
            this.url = intent.getStringExtra("URL");
            // When UrlUtil.isNoReferrerUrl flags the URL, it is replaced by
            // UrlUtil.generateAddReferrerUrl's result, called with an empty second argument,
            // before anything else reads this.url.
            if (UrlUtil.isNoReferrerUrl(this.url)) {
                this.url = UrlUtil.generateAddReferrerUrl(this.url, "");
            }
            // WebViewの取得
            targetWebView = (WebView) findViewById(R.id.webview_view);

            // WebViewに設定
            final View view = findViewById(R.id.webview_root);
            // this.url must already be set at this point, because setUpWebView reads it to decide
            // whether zoom and wide viewport are enabled.
            setUpButtons(view);
            setUpWebView(view);
            // URLを読み込む
            loadUrlCustom(targetWebView, this.url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second register, hence the guard. onStop always unregisters, so
        // DOMContentLoadedEvent and alert results reach this activity only while it is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resetting the counter allows one more HTTP 400 to be reported to Crashlytics after each
        // resume.
        recievedHttpErrorCount = 0;

        // v5.0未満ではクッキー同期
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21, cookie persistence goes through CookieSyncManager. It is started here
            // and stopped in onPause.
            CookieSyncManager.getInstance().startSync();
        }
        // Clearing the flag lets a register-complete link start card activation again after the
        // user comes back to this screen.
        finishRegisterCustomerFlag = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels any pending load timeout, so the slow-load alert does not appear for a load that
        // was left while paused.
        endMeasuringLoadTime();
        // If the bridge has stored a watch-history flag in this WebView's tag, it is copied into
        // the application's global data. A null tag leaves the saved value unchanged.
        Boolean available = (Boolean) targetWebView.getTag(R.id.watch_history_available_flag);
        if (available != null) {
            ((ShoppingSearchApplication) getApplication()).getGlobalData().saveWatchHistoryValid(available);
        }
        // v5.0未満ではクッキー同期の終了
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // targetWebView may be a child window at this point. destroyWebView walks outward from it.
        if (targetWebView != null) {
            targetWebView.setVisibility(View.GONE);
            targetWebView.getSettings().setBuiltInZoomControls(true);
            // ズーム時のコントローラー非表示
            targetWebView.getSettings().setDisplayZoomControls(false);
            destroyWebView(targetWebView);
        }
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The back key first navigates history, then closes a child window, and finishes the
        // activity only when neither applies. Only the history step returns true and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るボタンが押されたらwebviewを戻す
            isBackAction = true;
            if (targetWebView != null && targetWebView.canGoBack()) {
                targetWebView.goBack();
                // Restarts the load timer for the history load. DOMContentLoaded or onPause
                // cancels it.
                startMeasuringLoadTime();
                return true;
            } else if (targetWebView != null && isChildWebView(targetWebView)) {
                removeFromParent(targetWebView);
            } else {
                finish();
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // After login, the page named by the result's "url" extra is loaded in the current
            // target view. A null result intent leaves the page as it is.
            case REQUEST_CODE_LOGIN:
                if (intent != null) {
                    url = (String) intent.getSerializableExtra("url");
                    loadUrlCustom(targetWebView, url);
                }
                break;
            case REQUEST_CODE_SPECIAL_INTENT:
                // On return from an external app that was started for a special scheme or a store
                // link, a target still showing such a page steps back. If it has no history and is
                // a child window, the window is closed instead.
                if (targetWebView.getUrl().contains("//play.google.com/store/apps/details")
                        || !targetWebView.getUrl().startsWith("https://") && !targetWebView.getUrl().startsWith("http://")) {
                    if (targetWebView.canGoBack()) {
                        targetWebView.goBack();
                    } else if (isChildWebView(targetWebView)) {
                        removeFromParent(targetWebView);
                    }

                }
                break;
            default:
                // do nothing
        }
    }

    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        // Only the two activation retry dialogs trigger work. Pressing OK reruns the chain from
        // the app member auth step.
        if (event.getId().equals(CONFIRM_ACTIVATE_CARD_APP_AUTH) ||
                event.getId().equals(CONFIRM_ACTIVATE_CARD_CUSTOMER_INFO)) {
            if (event.getResultCode() == Activity.RESULT_OK) {
               executeAppMemberAuth();
            }
        }
        // Every alert result that reaches this subscriber dismisses its dialog, whatever its id.
        event.getDialog().dismiss();
    }

    /**
     * Configures one WebView found under the given root, which is either the activity layout or an
     * inflated child window, and installs its clients. The final views captured here belong to
     * that same root, so each window updates only its own progress bar and buttons.
     */
    @SuppressLint("DefaultLocale")
    private void setUpWebView(final View webViewRootLayout) {
        final WebView webView = (WebView) webViewRootLayout.findViewById(R.id.webview_view);

        final TextView nowUpdateView = (TextView) webViewRootLayout.findViewById(R.id.webview_now_update);
        nowUpdateView.setVisibility(View.GONE);

        final ProgressBar progressBar = (ProgressBar) webViewRootLayout.findViewById(R.id.webview_progressbar);
        progressBar.setVisibility(View.GONE);

        final ImageView back = (ImageView) webViewRootLayout.findViewById(R.id.webview_back);
        final ImageView go = (ImageView) webViewRootLayout.findViewById(R.id.webview_go);

        // MixedContent設定(V5.0以上のみ利用可)
        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode allows HTTPS pages to load some HTTP subresources. The setting
            // exists only from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        final String userAgent = webView.getSettings().getUserAgentString();
        // The marker is appended only when it is missing, so calling this again on the same
        // settings does not repeat it.
        if (!userAgent.contains("taltario_app_20")) {
            webView.getSettings().setUserAgentString(userAgent + " taltario_app_20");
        }
        // JavaScriptの有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // jsAndroid is the name that the injected DOMContentLoaded script and page scripts call.
        // Each WebView gets its own bridge bound to that WebView.
        webView.addJavascriptInterface(new JavaScriptAndroid(webView), "jsAndroid");
        // Geolocationを有効に
        webView.getSettings().setGeolocationEnabled(true);
        // ユーザーがズームの拡大率を指定可能
        webView.getSettings().setBuiltInZoomControls(true);
        // ズーム時のコントローラー非表示
        webView.getSettings().setDisplayZoomControls(false);
        // ドメインストレージ
        webView.getSettings().setDomStorageEnabled(true);

        // キャッシュを使わない
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Together these route window.open to onCreateWindow below, which builds the child
        // windows.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // V5.0以上でサードパーティCookieを許可
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // プロモーション検索のみ画面拡大縮小を可能にする
        if (url.contains("https://app.coin.taltario.co.jp/code/search/index.html".replace("https://", ""))) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }

        // Webview生成時、内容等設定
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (Urls.isTestDomain()) {
                    // Credentials from Urls are supplied only when Urls.isTestDomain() is true.
                    handler.proceed(Urls.getTestUserID(), Urls.getTestPass());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // available Level 21+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Guarded for API 21+, because this callback and WebResourceRequest exist only
                    // from that level.
                    String errorMsg = "HTTP Error Status Code:" + errorResponse.getStatusCode();
                    errorMsg += " url:" + request.getUrl();
                    // Only the first HTTP 400 since the counter was last reset goes to
                    // Crashlytics, with its request headers. Other statuses only increase the
                    // counter. For example, two 400 responses after one navigation are recorded
                    // once.
                    if (errorResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST &&
                            recievedHttpErrorCount == 0 /* notify a once */) {
                        //  request headers information.
                        FirebaseCrashlytics.getInstance().log("E/WebViewActivity: HTTP Request Headers: " + request.getRequestHeaders());
                        FirebaseCrashlytics.getInstance().recordException(new Error(errorMsg));
                    }
                    recievedHttpErrorCount += 1;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Any resource error marks the whole load as failed for the page start and finish
                // handlers.
                isError = true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!isError) {
                    // ページ読み込み中は表示
                    nowUpdateView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    // 戻るボタンの状態を更新
                    final View dialogB = (View) webViewRootLayout.getParent();
                    if (view.canGoBack() || dialogB.getId() == R.id.webview_root) {
                        back.setEnabled(true);
                    } else {
                        back.setEnabled(false);
                    }

                    // 進むボタンの状態を更新
                    if (view.canGoForward()) {
                        go.setEnabled(true);
                    } else {
                        go.setEnabled(false);
                    }

                    // ログ連携
                    final String pageUrl = GoogleAnalyticsUtil.purgeProtocol(url);
                    // The URL without protocol feeds both trackers. For Leanplum the query is cut
                    // at the first "?", so for example "host/item/1?x=2" is sent as "host/item/1".
                    GoogleAnalyticsUtil.sendScreen((ShoppingSearchApplication) getApplication(), "webview_" + pageUrl);

                    Map<String, Object> params = new HashMap<>();
                    params.put("Url", pageUrl.split("\\?")[0]);
                    LeanplumAnalyiticsUtil.advanceTo("WebView", params);

                    // document.addEventListener("DOMContentLoaded"を登録
                    addedDOMContentLoadListener = false;
                    jsCallbackValue = "startd";
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Probes at most once at a time per resource load. A null jsCallbackValue marks a
                // probe in flight, and once a listener is added no further probes run until the
                // next onPageStarted.
                if (addedDOMContentLoadListener) {
                    return; // already add listenter.
                }
                if (jsCallbackValue == null) {
                    return; // js execute now
                }
                jsCallbackValue = null; // note js running.
                // Only the active target view is probed. For other views, jsCallbackValue stays
                // null.
                if (view == targetWebView) {
                    // Set callback to require evaluateJavascript running result.
                    ValueCallback<String> callback = new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            jsCallbackValue = value;
                            // evaluateJavascript returns the result JSON-encoded, for example
                            // "\"loading\"", so contains is used rather than equals. "loading" or
                            // "interactive" means the event may still come, so a listener is
                            // added. "complete" means it has passed, so the bridge is called
                            // directly. Any other value leaves the flag false, and the next
                            // resource load probes again.
                            if (value.contains("loading") || value.contains("interactive")) {
                                // ロード中にDOMContentLoadedを登録
                                addedDOMContentLoadListener = true;
                                targetWebView.evaluateJavascript(
                                        "document.addEventListener(\"DOMContentLoaded\", function(event) {jsAndroid.DOMContentLoaded(window.location.href);});",
                                        null // dont recive evaluateJavascript eval result
                                );
                            } else if (value.contains("complete")) {
                                // ロード済みにもかかわらず DOMContentLoaded イベントが発生しない場合の対処
                                addedDOMContentLoadListener = true;
                                targetWebView.evaluateJavascript(
                                        "jsAndroid.DOMContentLoaded(window.location.href);",
                                        null // dont recive evaluateJavascript eval result
                                );
                            }
                        }
                    };
                    // Evaluate load state of document.
                    targetWebView.evaluateJavascript("(function() { return document.readyState; })();",
                            callback);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                if (!isError) {
                    if (isBackAction) {
                        // 戻る動作を実行中なのに「about:blank」が割り込んできた場合は更に戻る
                        if (url.toLowerCase().equals("about:blank")) {
                            // performClick runs the back listener synchronously, which goes back
                            // again and sets isBackAction. The next lines clear the flags, and
                            // this page's UI updates are skipped.
                            back.performClick();
                            isBackAction = false;
                            isError = false;
                            return;
                        }
                    }
                    isBackAction = false;
                    // 読み込み終了後は非表示
                    nowUpdateView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    // 戻るボタンの状態を更新
                    final View dialogB = (View) webViewRootLayout.getParent();
                    if (view.canGoBack() || dialogB.getId() == R.id.webview_root) {
                        back.setEnabled(true);
                    } else {
                        back.setEnabled(false);
                    }

                    // 進むボタンの状態を更新
                    if (view.canGoForward()) {
                        go.setEnabled(true);
                    } else {
                        go.setEnabled(false);
                    }
                }
                // Cleared on every finish, so an error affects only the load in which it happened.
                isError = false;
            }

            // Both overloads share one handler: this string form for older API levels, and the
            // WebResourceRequest form below.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return handleShouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleShouldOverrideUrlLoading(view, url);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            // Asks on every request. The third argument false means the choice is not retained,
            // and the dialog cannot be cancelled, so the user must pick yes or no.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // 位置情報の利用はページごとにユーザに確認する
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(origin + "\nこのページに位置情報の利用を許可しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // webViewRootLayout is the root of the window that called window.open, so new
                // children nest inside it.
                return handleOnCreateWindow((ViewGroup) webViewRootLayout, view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Only attached windows are removed. removeFromParent also destroys the view and
                // retargets targetWebView.
                if (window.getParent() != null) {
                    removeFromParent(window);
                }
            }
        });
    }

    /**
     * Cancels any pending timeout on the old Handler, then creates a Handler on the calling
     * thread's looper and posts the Runnable 30 000 ms later.
     */
    private void startMeasuringLoadTime() {
        if (loadTimeoutHandler != null) {
            loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        }
        loadTimeoutHandler = new Handler();
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, 1000 * 30);
    }
    private void endMeasuringLoadTime() {
        if (loadTimeoutHandler != null) {
            loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        }
    }

    /**
     * With EventBus's default thread mode, this runs on the posting thread, which is the
     * JavaScript bridge's thread and not the UI thread. Handler.removeCallbacks may be called from
     * any thread.
     */
    @Subscribe
    public void DOMContentLoaded(DOMContentLoadedEvent ev) {
        endMeasuringLoadTime();
    }

    private void timeout() {
        // showIfCommittable is used because the timer fires regardless of whether the fragment
        // state allows a transaction at that moment.
        CommonAlertDialog.newDefaultAlert(WEBVIEW_PAGE_REQUEST_TIMEOUT, "", "アクセスの集中等によりページの読み込みに時間がかかっています。\nお待ちいただくか、しばらく時間を置いてから再度お試しください。", true).showIfCommittable(getSupportFragmentManager(), "CommonAlertDialog");
    }


    /**
     * Wires close, back, forward and share for the window rooted at webViewRootLayout. It runs
     * once for the activity layout and once per child window, and each call adds another share
     * overlay to the activity content.
     */
    private void setUpButtons(final View webViewRootLayout) {
        final WebView webView = (WebView) webViewRootLayout.findViewById(R.id.webview_view);

        // 「閉じる」ボタンを設定
        final View closeView = webViewRootLayout.findViewById(R.id.webview_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Close finishes the whole activity, including any child windows.
                finish();
            }
        });

        // 「戻る」ボタンを設定
        final ImageView back = (ImageView) webViewRootLayout.findViewById(R.id.webview_back);

        // 「進む」ボタンを設定
        final ImageView go = (ImageView) webViewRootLayout.findViewById(R.id.webview_go);

        // 最初は無効
        back.setEnabled(false);
        // Both buttons start disabled. onPageStarted and onPageFinished enable them from the
        // history state.
        go.setEnabled(false);
        // 「1つ前に戻る」
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view1) {
                // 戻る動作フラグを設定
                isBackAction = true;
                // Matches the back key, except that on a main view with no history this does
                // nothing instead of finishing the activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                    startMeasuringLoadTime();
                } else if (isChildWebView(webView)) {
                    // 小ウインドウの1ページ目の場合は webview の親ページを削除
                    removeFromParent(webView);
                }
            }
        });
        // 「次へ」ボタンを設定
        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 戻る動作フラグを解除
                isBackAction = false;
                if (webView.canGoForward()) {
                    webView.goForward();
                    startMeasuringLoadTime();
                }
            }
        });
        // 共有ボタンの処理
        final ImageView shareButton = (ImageView) webViewRootLayout.findViewById(R.id.webview_share);

        // Inflated with a null parent and then added over the whole content area by
        // addContentView, so while visible the overlay covers every window.
        final RelativeLayout shareView = (RelativeLayout) getLayoutInflater().inflate(R.layout.webshare, null);
        // クリックリスナーを登録
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareView.setVisibility(View.VISIBLE);
            }
        });
        // レイアウトを設定
        shareView.setVisibility(View.GONE);
        addContentView(shareView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 共有メニューの「アドレスをコピー」
        shareView.findViewById(R.id.view_webshare_copy_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu action hides the overlay again after it runs.
                copyAddress(webView);
                shareView.setVisibility(View.GONE);
            }
        });
        // 共有メニューの「ブラウザーで開く」
        shareView.findViewById(R.id.view_webshare_open_browser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrouwser(webView);
                shareView.setVisibility(View.GONE);
            }
        });
        // 共有メニューの「キャンセル」
        shareView.findViewById(R.id.view_webshare_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stops the view and detaches its clients before destroy(). Then, when the view's grandparent
     * has the id webview_root, it also destroys the webview_view found under that grandparent.
     */
    private void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        final ViewGroup parent = (ViewGroup) ((ViewGroup) webView.getParent()).getParent();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        if (parent != null && parent.getId() == R.id.webview_root) {
            destroyWebView((WebView) parent.findViewById(R.id.webview_view));
        }
    }

    /**
     * Decides each navigation. Returning true means the WebView does not load the URL itself.
     * Per-load state is reset first, and the navigating view becomes targetWebView, so later back,
     * timeout and activation steps act on the window where the link was clicked. The checks run in
     * order, and the first match wins.
     */
    @SuppressWarnings("deprecation")
    protected boolean handleShouldOverrideUrlLoading(final WebView view, final String url) {
        handledFlag = false;
        recievedHttpErrorCount = 0;
        isBackAction = false;
        isError = false;
        targetWebView = view;

        // mailtoリンクが押されたら
        if (url.startsWith("mailto:")) {
            // 別のアプリを立ち上げる
            try {
                // Mail links go to a mail app through ACTION_SENDTO. If no app can handle it, a
                // toast is shown, and in both cases the page never loads the link.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            } catch (final ActivityNotFoundException ex) {
                Toast.makeText(view.getContext(), "アプリが見つかりません", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // special schema
        if (url.startsWith("intent://")) {
            Intent intent = null;
            try {
                // A malformed intent URI leaves intent null, and the click is swallowed.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (final URISyntaxException ex) {
                // nop.
            }
            if (intent == null) {
                return true;
            }
            // Adding the browsable category and clearing the component and selector makes the
            // intent resolve by its action, data and categories instead of by an explicit target.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            // If no app handles it but a package is named, the store details page for that package
            // opens instead. For example, package "a.b" gives "...details?id=a.b".
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CODE_SPECIAL_INTENT);
            } else if (intent.getPackage() != null) {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent.getPackage())),
                        REQUEST_CODE_SPECIAL_INTENT);
            } else {
                Toast.makeText(view.getContext(), "アプリが見つかりません", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // その他スキームの場合はGooglePlayストアや外部ブラウザを起動する
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            try {
                // Other non-web schemes go to ACTION_VIEW. A failure is logged to Crashlytics with
                // this.url, the page the activity opened with, not the clicked URL.
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_CODE_SPECIAL_INTENT);
            } catch (final Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log("E/WebViewActivity: Failed to start intent. Url=" + this.url);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return true;
        }

        // Store links are also opened externally. onActivityResult later moves the view off such a
        // page.
        if (url.contains("//play.google.com/store/apps/details")) {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_CODE_SPECIAL_INTENT);
            return true;
        }

        // ログアウト処理
        if (!handledFlag && url.contains("www.taltario.co.jp/auth?logout")) {
            new Logout().logout((ShoppingSearchApplication) getApplication(), getSupportFragmentManager(), new Logout.LogoutCallback() {
                @Override
                public void callback() {
                    handledFlag = true;
                    loadUrlCustom(view, url);
                }

                @Override
                public void onCancel() {
                    // nop.
                }
            });
            return true;
        }

        // ログインしていない場合、ログインページを挟む
        if (url.contains("www.taltario.co.jp/auth")) {
            // Signed-out users are sent to LoginActivity with the current page from view.getUrl(),
            // not the clicked URL. Signed-in users let the WebView load the link itself, and no
            // load timer is started on that path.
            if (!((ShoppingSearchApplication) getApplication()).getGlobalData().isLogin()) {
                final Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.putExtra("URL", view.getUrl());
                startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
                return true;
            }
            return false;
        }

        // カード有効化を行うURLが押されたら(有効化用リンクのみ)
        if (!finishRegisterCustomerFlag && url.contains("www.taltario.co.jp/member/register-customer") && url.contains("op=registerComplete")) {
            // Query pairs are split on "&" without URL-decoding. For example,
            // "...?op=registerComplete&cardId=12&validationCode=ab" gives cardId "12" and
            // validationCode "ab". A missing pair leaves an empty string.
            String[] parameters = url.substring(url.indexOf("?") + 1).split("&");
            String cardId = "";
            String validationCode = "";
            for (String parameter : parameters) {
                if (parameter.startsWith("cardId=")) {
                    cardId = parameter.replace("cardId=", "");
                } else if (parameter.startsWith("validationCode=")) {
                    validationCode = parameter.replace("validationCode=","");
                }
            }
            executeActivateCard(cardId, validationCode);
            return true;
        }

        // UA計測
        final UrlInfo urlInfo = new UrlInfo(url);
        final String path = StringUtil.getExcludedHostPath(url);
        // Promo click tracking fires only for /item/ paths that
        // GoogleAnalyticsForWebView.isPromoUrl accepts.
        if (path.startsWith("/item/") && GoogleAnalyticsForWebView.isPromoUrl(urlInfo)) {
            GoogleAnalyticsForWebView.sendPromoClickTracking(urlInfo);
        }

        // Each link the WebView loads itself from this point restarts the 30-second timer.
        startMeasuringLoadTime();

        return false;
    }

    private void copyAddress(WebView webView) {
        // 端末のCLIPBOARDサービスを取得
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // 端末のCLIPBOARDにアドレスをコピー
        clipboardManager.setText(webView.getUrl());
    }

    private void openBrouwser(WebView webView) {
        // Passes the view's current URL to whatever app handles ACTION_VIEW for it.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
        startActivity(browserIntent);
    }

    /**
     * ログインしていなければログイン実行する
     * @return ログインが未実行の場合は「true」。実行済の場合は「false」
     */
    private boolean processAfterCheckLogin() {
        if (!((ShoppingSearchApplication) getApplication()).getGlobalData().isLogin()) {
            final Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            loginIntent.putExtra("URL", url);
            startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
            return true;
        }
        return false;
    }

    /**
     * Call webView.loadUrl with setting headers for new design LP-AB-Test.
     */
    private void loadUrlCustom(WebView webView, String targetUrl) {
        if (targetUrl.contains("www.taltario.co.jp")) {
            HashMap<String, String> headers = new HashMap<>();

            headers.put("X-Efs-Device-Div", "20");
            headers.put("X-APP-MODE", "ap");

            String subdomain = "https://";
            if (!targetUrl.startsWith("https://")) {
                subdomain = "http://";
            }
            HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "dview=ap");
            HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "ddevicediv=ap20");
            // Each A/B test cookie gets one value chosen from the app's variant flags. For test
            // 15, B is checked before C, so the control value is used only when neither is set.
            if (ShoppingSearchApplication.getApp().isLpABTestVar16B()) {
                HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test4_newdesign=20211221_newdesign_test");
            } else {
                HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test4_newdesign=20211221_newdesign_ctrl");
            }

            if (ShoppingSearchApplication.getApp().isLpABTestVar15B()) {
                HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test5_newdesign=20210705_newdesign_test1");

            } else if (ShoppingSearchApplication.getApp().isLpABTestVar15C()) {
                HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test5_newdesign=20210705_newdesign_test2");
            } else {
                HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test5_newdesign=20210705_newdesign_ctrl");
            }
            HttpUtil.setCookie(subdomain + "www.taltario.co.jp", "test12_newdesign=20200501_newdesign_ctrl");

            // Both branches start the load timer right after loadUrl.
            webView.loadUrl(targetUrl, headers);
            startMeasuringLoadTime();
        } else {
            webView.loadUrl(targetUrl);
            startMeasuringLoadTime();
        }
    }

    /**
     * カードを有効化する
     * @param cardId カードID
     * @param validationCode 認証コード
     */
    private void executeActivateCard(String cardId, String validationCode) {
        // Passes the stored auth token, the card id and the validation code to ActivateCardTask,
        // in the order card id, validation code, token. The result arrives in
        // activateCardTaskCallback.
        String authToken = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "auth_token");
        ActivateCardTask task = new ActivateCardTask("https://service-apl.taltario.co.jp/AP/ws/activateByCardId/v1", 180000, activateCardTaskCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cardId, validationCode, authToken});
    }

    // depends on login callback.
    private void executeAppMemberAuth() {
        // The response's result must parse to exactly "200", and its ssi value must be non-empty.
        // Each failure shows a retry dialog with its own code and still loads the completion page.
        AppMemberAuthTask task = new AppMemberAuthTask("https://www.taltario.co.jp/app/member/authenticate", 180000, new AppMemberAuthTask.AppMemberAuthTaskCallback() {
            @Override
            public void callback(AppMemberAuthData appMemberAuthData) {
                String resultJsonpString = appMemberAuthData.getResult();
                if (resultJsonpString != null && !resultJsonpString.isEmpty()) {
                    String result = AppAuthDataParser.parse(resultJsonpString);
                    if (result == null) {
                        CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_APP_AUTH, "", getString(R.string.msg_activate_card_app_auth_failed) + " (AC012)", true)
                                .show(getSupportFragmentManager(), "CommonAlertDialog");
                        finishRegisterCustomer();
                    } else if (!result.equals("200")) {
                        CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_APP_AUTH, "", getString(R.string.msg_activate_card_app_auth_failed) + " (AC013): " + result, true)
                                .show(getSupportFragmentManager(), "CommonAlertDialog");
                        finishRegisterCustomer();
                    } else {
                        // split(";") has length 0 only when ssi consists of nothing but
                        // semicolons. Otherwise its first segment becomes the cookie, for example
                        // "k=v" from "k=v; Path=/".
                        if (appMemberAuthData.getSsi() == null || appMemberAuthData.getSsi().isEmpty() || appMemberAuthData.getSsi().split(";").length == 0) {
                            CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_APP_AUTH, "", getString(R.string.msg_activate_card_app_auth_failed) + " (AC014)", true)
                                    .show(getSupportFragmentManager(), "CommonAlertDialog");
                            finishRegisterCustomer();
                            return;
                        }
                        // Set cookie.
                        HttpUtil.setCookie("https://www.taltario.co.jp", appMemberAuthData.getSsi().split(";")[0]);

                        executeGetCustomerInfo();
                    }

                } else {
                    CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_APP_AUTH, "", getString(R.string.msg_login_app_auth_failed) + " (AC011)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    finishRegisterCustomer();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // depends on app member auth callback.
    private void executeGetCustomerInfo() {
        // For a parsed User: the user is saved, Leanplum gets the visitor id only when it is
        // non-empty, and visitor_id_ga is stored even when the id is null or empty.
        final FrontApiGetTask task = new FrontApiGetTask("https://www.taltario.co.jp/api/v1/member/customerInfo/full/json", 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void onCancel() {
                finishRegisterCustomer();
            }
            @Override
            public void callback(String resultJsonpString) {
                if (resultJsonpString != null && !resultJsonpString.isEmpty()) {
                    final User user = CustomerInfoParser.parse(resultJsonpString);
                    if (user != null) {
                        ((ShoppingSearchApplication) getApplication()).getGlobalData().saveUser(user);
                        // set visitor_id to leanplum.
                        String visitorId = user.getVisitorId();
                        if (visitorId != null && visitorId.length() > 0) {
                            Leanplum.setUserId(visitorId);
                            Leanplum.forceContentUpdate();
                        }

                        PreferencesHelper.commitString(getApplicationContext(), "visitor_id_ga", user.getVisitorId());
                        // ...next execute get keyword history.
                        executeShareKeywordHistory();

                    } else {
                        CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_CUSTOMER_INFO, "", getString(R.string.msg_activate_card_get_customer_info_failed) + " (AC022)", true)
                                .show(getSupportFragmentManager(), "CommonAlertDialog");
                        finishRegisterCustomer();
                    }

                } else {
                    CommonAlertDialog.newDefaultAlert(CONFIRM_ACTIVATE_CARD_CUSTOMER_INFO, "", getString(R.string.msg_activate_card_get_customer_info_failed) + " (AC021)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    finishRegisterCustomer();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // depends on get customer info callback.
    private void executeShareKeywordHistory() {
        // The outcome of the keyword-history share only reaches the log. Success and failure both
        // end in finishRegisterCustomer.
        final String url = KeywordSearch.getShareKeywordHistoryUrl((ShoppingSearchApplication) getApplication());
        final GetJsonTask task = new GetJsonTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void onCancel() {
                finishRegisterCustomer();
            }
            @Override
            public void callback(final String resultJsonpString) {
                if (resultJsonpString != null) {
                    final String json = HttpUtil.jsonpToJson(resultJsonpString);
                    final String result = SuggestParser.parseSaveLogResult(json);
                    // Any result other than "1", including a null from the parser, is logged as a
                    // failure.
                    if (!"1".equals(result)) {
                        Log.e("NSSApp", "WebViewActivity - callback: キーワード検索履歴共有失敗");
                    }
                } else {
                    Log.e("NSSApp", "WebViewActivity - callback: キーワード検索履歴共有失敗");
                }
                finishRegisterCustomer();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 登録完了を実行
     */
    private void finishRegisterCustomer() {
        // Ends every activation path. It dismisses the loading view, sets the flag that stops
        // handleShouldOverrideUrlLoading from starting activation again, and loads the completion
        // page directly in the current target, without the custom headers.
        dismissLoadingView();

        finishRegisterCustomerFlag = true;
        targetWebView.loadUrl("https://www.taltario.co.jp/member/register-customer?op=registerComplete");
    }

    private void logoutOfWeb() {
        // Called only after a failed or empty activation response.
        HttpUtil.removeCookie("https://www.taltario.co.jp", "ssi");
        HttpUtil.removeCookie("https://www.taltario.co.jp", "dsi");
    }

    /**
     * window.openメソッド処理。
     * WebViewを小ウインドウ風にインフレート追加し、WebViewTransportに設定する。
     */
    private boolean handleOnCreateWindow(final ViewGroup rootLayout, final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        // The child reuses the activity layout. It is inflated detached, added on top inside the
        // parent window's root, and becomes targetWebView immediately.
        final ViewGroup windowViewGroup = (ViewGroup) ViewGroup.inflate(rootLayout.getContext(), R.layout.activity_webview, null);
        rootLayout.addView(windowViewGroup);

        targetWebView = (WebView) windowViewGroup.findViewById(R.id.webview_view);
        final WebView child = targetWebView;
        // 背面のWebViewにタップが伝わらないようにする
        windowViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        // setUpWebView on the child installs the same clients, so a child can open further
        // children of its own.
        setUpButtons(windowViewGroup);
        setUpWebView(windowViewGroup);

        // Handing the child to the WebViewTransport and sending the message routes the new
        // window's content into it. Returning true reports that the window was created.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * view を親 web view から削除
     */
    private void removeFromParent(WebView view) {
        // Removes the view's container from its grandparent, then destroys the view. targetWebView
        // then points at the first webview_view still under that grandparent, which is the window
        // beneath.
        final View viewParent = (View) view.getParent(); // LinearLayout
        final ViewGroup grandParent = (ViewGroup) viewParent.getParent(); // parent of LinearLayout
        grandParent.removeView(viewParent);
        view.stopLoading();
        view.destroy();
        targetWebView = (WebView) grandParent.findViewById(R.id.webview_view);
    }

    /**
     * webview が小さく表示されるものかを判定する
     *
     * @return webview が小ウインドウかを返す
     */
    private boolean isChildWebView(WebView view) {
        // True when the view's grandparent has the id webview_root, the nesting a child window
        // gets from handleOnCreateWindow. False if either ancestor is missing.
        final View viewParent = (View) view.getParent();
        return viewParent != null
                && viewParent.getParent() != null
                && ((View) viewParent.getParent()).getId() == R.id.webview_root;
    }

    /**
     * Posted by the JavaScript bridge when a page reports DOMContentLoaded. The activity's
     * subscriber uses it only to cancel the load timeout.
     */
    public static class DOMContentLoadedEvent {
        /** Page URL */
        private String url = "";

        public DOMContentLoadedEvent(final String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class JavaScriptAndroid {
        private Handler handler;
        private WebView webView;

        public JavaScriptAndroid(WebView aWebView) {
            // A main-looper Handler, so posts from the bridge thread run on the UI thread, as
            // WebView calls require.
            handler = new Handler(Looper.getMainLooper());
            webView = aWebView;
        }

        @JavascriptInterface
        public void DOMContentLoaded(final String url) {
            // The event goes out before the null check, so the timeout is cancelled even when the
            // URL is null.
            EventBus.getDefault().post(new DOMContentLoadedEvent(url));
            if (url == null) {
                return;
            }
            final UrlInfo urlInfo = new UrlInfo(url);
            // E-commerce tracking and the watch-history read run only for URLs that need them.
            // Both touch the WebView, which is why they are posted to the main thread.
            if (GoogleAnalyticsForWebView.needsECTrackingUrl(urlInfo)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GoogleAnalyticsForWebView.evaluateJsAndTracking(webView, url);
                    }
                });
            }
            if (url.contains("/readhistory")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getWatchHistoryAvailableFromLocalStrage(webView);
                    }
                });
            }
        }

        @JavascriptInterface
        public void track(final String targetUrl) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GoogleAnalyticsForWebView.evaluateJsAndTracking(webView, targetUrl);
                }
            });
        }

        @JavascriptInterface
        public void getWatchHistoryAvailable() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getWatchHistoryAvailableFromLocalStrage(webView);
                }
            });
        }

        /**
         * Reads a localStorage flag and stores it as a Boolean tag on the WebView, which onPause
         * copies into global data. After formatRecievedValue, any value other than exactly "true"
         * or "false" leaves the tag as it was.
         */
        private void getWatchHistoryAvailableFromLocalStrage(final WebView webView) {
            webView.evaluateJavascript("(function() { return localStorage.getItem(\"nol.readhistory.record-flag\"); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        String retValue = GoogleAnalyticsForWebView.formatRecievedValue(value);
                        if ("true".equals(retValue) || "false".equals(retValue)) {
                            webView.setTag(R.id.watch_history_available_flag, Boolean.valueOf(retValue));
                        }
                    }
                });
        }
    }
}
