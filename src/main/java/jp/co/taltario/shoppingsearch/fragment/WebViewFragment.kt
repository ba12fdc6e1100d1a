/*
 * Shows web pages in a fragment that holds one root ObservableWebView plus child WebViews opened
 * as popup windows, each wrapped in its own SwipeRefreshLayout and stacked in the webviewsRoot
 * container, with targetWebView always pointing at the topmost one. Every navigation passes
 * through handleShouldOverrideUrlLoading, which hands mail, intent, store and unknown-scheme links
 * to other apps and lets http(s) pages load after logout, login and registration-complete checks.
 * Each load starts a 30-second timeout that is cleared when page script reports DOMContentLoaded
 * through the jsAndroid bridge and an EventBus event. A registration-complete page starts a chain
 * of background tasks (card activation, app member authentication, customer info, keyword history
 * sharing), and every path through the chain ends in finishRegisterCustomer.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.leanplum.Leanplum

import java.net.URISyntaxException

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.activity.LoginActivity
import jp.co.taltario.shoppingsearch.activity.WebViewActivity
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog
import jp.co.taltario.shoppingsearch.model.KeywordSearch
import jp.co.taltario.shoppingsearch.model.Logout
import jp.co.taltario.shoppingsearch.model.PreferencesHelper
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData
import jp.co.taltario.shoppingsearch.model.entity.UrlInfo
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent
import jp.co.taltario.shoppingsearch.model.parser.AppAuthDataParser
import jp.co.taltario.shoppingsearch.model.parser.CustomerInfoParser
import jp.co.taltario.shoppingsearch.model.parser.LoginDataParser
import jp.co.taltario.shoppingsearch.model.parser.SuggestParser
import jp.co.taltario.shoppingsearch.model.task.ActivateCardTask
import jp.co.taltario.shoppingsearch.model.task.AppMemberAuthTask
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask
import jp.co.taltario.shoppingsearch.model.task.LoginTask
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsForWebView
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil
import jp.co.taltario.shoppingsearch.util.HttpUtil
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil
import jp.co.taltario.shoppingsearch.util.StringUtil
import jp.co.taltario.shoppingsearch.util.UrlUtil
import jp.co.taltario.shoppingsearch.view.CartIconView
import jp.co.taltario.shoppingsearch.view.FavoriteIconView
import jp.co.taltario.shoppingsearch.view.ObservableWebView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Web画面表示のFragment
 */
open class WebViewFragment : BaseFragment(), OnBackKeyListener {

    /** メインのWebView */
    private var rootWebView: ObservableWebView? = null

    /** 背面ボタンなどから操作対象となるWebView */
    protected var targetWebView: ObservableWebView? = null

    /** WebView等を格納するコンテナ */
    protected var targetSwipeRefreshLayout: SwipeRefreshLayout? = null

    /** 参照するUrl */
    private var requestUrl: String = ""

    /**
     * リクエストエラーが発生した回数
     */
    var receivedHttpErrorCount: Int = 0

    /**
     * Set to true once onLoadResource has either injected the DOMContentLoaded listener or called
     * the bridge directly for the current page; onPageStarted resets it to false, so the injection
     * happens at most once per page start.
     */
    var addedDOMContentLoadListener: Boolean = false

    /**
     * ページ表示タイムアウトの処理
     */
    private var loadTimeoutHandler: Handler? = null

    /** ログアウト済みかどうか */
    private var isProcessedLogout = false

    /**
     * ページを最初の取得データに戻してWebViewの履歴をクリアしたかどうかを表すフラグ
     */
    var needsClearHistory: Boolean = false

    /**
     * 会員登録完了処理済みかどうか
     */
    private var isRegisteredCustomer = false

    /**
     * WebViewの初期化が完了したかどうか
     */
    private var isWebViewInitialized = false

    /**
     * document.readyStateの取得結果（nullの間は取得処理中）
     */
    var jsCallbackValue: String? = null

    /**
     * ページ表示タイムアウトの処理
     */
    private val loadTimeoutRunnable = Runnable { this.timeout() }

    /**
     * スワイプリフレッシュが有効であることを表すフラグ
     */
    protected var isSwipeRefreshEnable: Boolean = false

    /**
     * Reuses rootView when it was already inflated, so a fragment coming back from the back stack
     * keeps the same view tree and its WebViews instead of building new ones.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = rootView ?: inflater.inflate(R.layout.fragment_webview_root, null)
        return rootView
    }

    /**
     * Reads the URL argument on every view creation but builds and loads the WebView only on the
     * first one, because isWebViewInitialized stays true for the life of the fragment instance.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHeaderTitle("")

        // 引数を取得
        requestUrl = arguments?.getString(ARG_KEY_REQUEST_URL) ?: ""

        // 参照元無しURLであれば参照元URLを付与する
        if (UrlUtil.isNoReferrerUrl(requestUrl)) {
            requestUrl = UrlUtil.generateAddReferrerUrl(requestUrl, "")
        }

        // WebViewの初期化が完了していなければ初期化を行う
        if (!isWebViewInitialized) {
            // The elvis operator keeps an existing WebView; a new one is configured by
            // setUpWebView inside createObservableWebView. With no context, everything stays null
            // and the safe calls below do nothing.
            rootWebView = rootWebView ?: context?.let { createObservableWebView(it) }
            // targetWebView starts out as the root; handleOnCreateWindow and removeFromParent
            // later move it between child windows and the root.
            targetWebView = targetWebView ?: rootWebView
            targetSwipeRefreshLayout = context?.let { createSwipeRefreshLayout(it) }

            // Reloads targetWebView as it is at the moment of the swipe and clears the spinner
            // right away, without waiting for the page to finish.
            targetSwipeRefreshLayout?.setOnRefreshListener {
                targetWebView?.reload()
                targetSwipeRefreshLayout?.isRefreshing = false
            }
            targetSwipeRefreshLayout?.addView(targetWebView)
            requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)
                .addView(targetSwipeRefreshLayout)

            // loadUrlCustom also adds the shop headers and cookies when they apply and starts the
            // load timeout.
            targetWebView?.let {
                loadUrlCustom(it, requestUrl)
            }
        }

        // Set after the block so that a later onViewCreated, called when the view is recreated,
        // neither adds a second container nor reloads the page.
        isWebViewInitialized = true
    }

    /**
     * EventBus throws if the same subscriber registers twice, so registration is checked first;
     * this subscription delivers dialog results and DOMContentLoaded events until onPause.
     */
    override fun onResume() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onResume()

        // Only the item detail activity gets its header buttons and back button rebuilt on every
        // resume.
        if (activity is ItemDetailActivity) {
            initHeaderNavigationRightViews()
            setUpBackButton()
        }
    }

    override fun onPause() {
        super.onPause()

        // While paused, dialog results and DOMContentLoaded events posted on the bus are not
        // delivered to this fragment.
        EventBus.getDefault().unregister(this)
    }

    override fun processFragmentAppeared() {
        super.processFragmentAppeared()
        // Resetting the counter lets the first HTTP 400 after each appearance be reported again;
        // clearing isRegisteredCustomer lets the registration-complete page start the activation
        // chain again.
        receivedHttpErrorCount = 0
        isRegisteredCustomer = false

        // Below API 21 cookie persistence goes through CookieSyncManager, so syncing runs only
        // while the fragment is shown; newer versions skip this.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync()
        }
        setUpBackButton()
        // Posts the same value the scroll-up callback posts, so the tab is in its scroll-up state
        // whenever the fragment appears.
        EventBus.getDefault().post(ScrollToHideTabEvent(false))
        hideHeaderIconsArea()
    }

    override fun processFragmentDisappeared() {
        super.processFragmentDisappeared()
        // Cancels any pending timeout so the timeout dialog cannot appear after the user has left
        // this screen.
        endMeasuringLoadTime()

        // The tag is set only by the bridge's localStorage check, and only to a Boolean, so when
        // no check has run the saved global value is left unchanged.
        val tag = targetWebView?.getTag(R.id.watch_history_available_flag)
        if (tag is Boolean) {
            val app = ShoppingSearchApplication.getApp()
            app.globalData.saveWatchHistoryValid(tag)
        }

        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().stopSync()
        }
    }

    /**
     * ヘッダータイトルの設定
     */
    override fun setHeaderTitle(title: String?) {
        // Inside the item detail activity the header title view is written directly; every other
        // host uses the base class behaviour.
        when (activity) {
            is ItemDetailActivity -> (findCommonViewById(R.id.header_title) as TextView?)?.text = title
            else                  -> super.setHeaderTitle(title)
        }
    }

    /**
     * ヘッダー右側に配置するViewの生成
     */
    private fun initHeaderNavigationRightViews() {
        // Existing items are removed first so that repeated onResume calls do not stack duplicate
        // buttons.
        val headerNavigationRightItems = findCommonViewById(R.id
            .header_navigation_right_items) as LinearLayout
        headerNavigationRightItems.removeAllViews()

        // On this path the activity is always ItemDetailActivity, so the favorite button is
        // skipped and the list holds only the cart button.
        val views = customizeHeaderNavigationRightViews()
        // The list is empty when the fragment has no context, leaving the header area cleared.
        if (views.isNullOrEmpty()) {
            return
        }

        for (view in views) {
            headerNavigationRightItems.addView(view)
        }
    }

    /**
     * Builds the favorite button (for hosts other than ItemDetailActivity) and the cart button,
     * each sending an analytics tap event before acting; returns an empty list without a context.
     */
    override fun customizeHeaderNavigationRightViews(): List<View> {
        val views: MutableList<View> = ArrayList()

        context?.let { context ->
            if (activity !is ItemDetailActivity) {
                // お気に入りボタン
                FavoriteIconView(context).apply {
                    setOnClickListener {
                        GoogleAnalyticsUtil.sendEvent(
                            ShoppingSearchApplication.getApp(),
                            "navigation",
                            "tap",
                            "favorite"
                        )
                        // The from argument tells FavoriteFragment that it was opened from the
                        // navigation bar.
                        replaceFragment(FavoriteFragment().apply {
                            arguments = Bundle().apply { putString("from", "navigation") }
                        })
                    }
                }.let { views.add(it) }
            }

            // カートボタン
            CartIconView(context).apply {
                setOnClickListener {
                    GoogleAnalyticsUtil.sendEvent(
                        ShoppingSearchApplication.getApp(),
                        "navigation",
                        "tap",
                        "cart"
                    )
                    // The cart page loads in whichever window is current and goes through
                    // loadUrlCustom, so it gets the app headers and cookies like any other shop
                    // page.
                    targetWebView?.let {
                        loadUrlCustom(it, "https://www.shop.example/order/cart")
                    }

                }
            }.let { views.add(it) }
        }
        return views
    }

    /**
     * 物理戻るボタン
     */
    override fun onBackPressed() {
        // The hardware back key follows the same order as the on-screen back button.
        clickBackButton()
    }

    /**
     * 戻るボタンの制御
     */
    open fun setUpBackButton() {

        // The button is disabled only when the current view is the root WebView with no history
        // and no fragment to pop, which is exactly the case in which clickBackButton would finish
        // the activity.
        if (isVisibleToUser()) {
            targetWebView?.let {
                val canNotBackCurrent = it == rootWebView &&
                    !it.canGoBack() && !canGoBackFragment()

                if (canNotBackCurrent) {
                    setBackButtonEnabled(false)
                } else {
                    setBackButtonEnabled(true)
                    setOnBackClickListener { clickBackButton() }
                }
            }
        } else {
            // When the fragment is not visible, only the item detail activity updates the back
            // button; other hosts keep whatever state they had.
            when (activity) {
                // 商品ページから遷移したときだけ戻る制御
                is ItemDetailActivity -> {
                    targetWebView?.let {
                        val canNotBackCurrent = it == rootWebView &&
                            !it.canGoBack() && !canGoBackFragment()
                        if (canNotBackCurrent) {
                            setBackButtonEnabled(false)
                        } else {
                            setBackButtonEnabled(true)
                            setOnBackClickListener { clickBackButton() }
                        }
                    }
                }
            }
        }
    }

    /**
     * 戻るボタンをクリックした時の処理
     */
    private fun clickBackButton() {

        // Back works in this order: web history of the current window, then closing a child
        // window, then popping the fragment back stack, and finally finishing the activity. For
        // example, in a popup with no history the first press removes that popup and the root
        // becomes current again.
        targetWebView?.let {
            if (it.canGoBack()) {
                it.goBack()
                // Recomputed at once; onPageStarted recomputes it again once the back navigation
                // actually begins.
                setUpBackButton()

            } else if (it != rootWebView) {
                // removeFromParent destroys the child window and retargets to the last remaining
                // container.
                removeFromParent(it)
                setUpBackButton()
            } else {
                if (canGoBackFragment()) {
                    fragmentManager?.let { manager ->
                        manager.popBackStack()
                        // The loading view is dismissed so that it does not stay visible over the
                        // screen revealed by the pop.
                        dismissLoadingView()
                    }

                } else {
                    // Reached only from the root window with no history and nothing to pop.
                    activity?.finish()
                }
            }
        }
    }

    /**
     * When the login screen returns data, the page named by its url extra is loaded in the current
     * window; results without data and results for START_ACTIVITY_REQUEST_CODE_OTHER are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == START_ACTIVITY_REQUEST_CODE_LOGIN && data != null) {
            requestUrl = data.getSerializableExtra("url") as String
            loadUrlCustom(targetWebView!!, requestUrl)
        }
    }

    /**
     * ダイアログのリザルト処理
     */
    @Subscribe
    fun onAlertResultEvent(event: CommonAlertDialog.CommonAlertDialogOnResultEvent) {
        // A positive answer on either registration error dialog retries from app member
        // authentication, not from card activation, since the card was already activated by then.
        if ((event.id == ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH
                || event.id == ALERT_DIALOG_ID_ACTIVATE_CARD_CUSTOMER_INFO)
            && event.resultCode == Activity.RESULT_OK
        ) {
            executeAppMemberAuth()
        }
        // Every dialog result this fragment receives is dismissed here, including the page timeout
        // dialog, whatever its id.
        event.dialog.dismiss()
    }

    /**
     * WebView設定
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(webView: ObservableWebView) {

        // プログレスバーの表示を初期化
        val webViewProgressBar = requireView().findViewById<ProgressBar>(R.id.webViewProgressBar)
        // The bar stays hidden until loadStartNavigation shows it when a page starts.
        webViewProgressBar?.let { it.visibility = View.GONE }

        // タイトルバーの初期化
        setHeaderTitle("")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the compatibility mode lets a secure page load some insecure
            // subresources instead of blocking them all.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // アプリにフラグをつける
        webView.settings.apply {
            // The contains check keeps the marker from being appended more than once to the user
            // agent string.
            if (!userAgentString.contains("shop_app_20")) {
                userAgentString = "$userAgentString shop_app_20"
            }
        }

        // JavaScriptの有効化
        webView.settings.javaScriptEnabled = true
        // Each WebView gets its own bridge instance bound to itself, so calls from page script act
        // on the window that made them.
        webView.addJavascriptInterface(JavaScriptAndroidFragment(webView), "jsAndroid")

        // 位置情報利用の有効化
        webView.settings.setGeolocationEnabled(true)

        //ズーム機能を有効化
        webView.settings.builtInZoomControls = true

        //ズームボタンを無効化
        webView.settings.displayZoomControls = false

        //ローカルストレージの利用を有効化
        webView.settings.domStorageEnabled = true

        // キャッシュの利用を無効化
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // ポップアップを許可
        webView.settings.setSupportMultipleWindows(true)

        // JavaScriptからのウィンドウ自動オープンを許可
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        // ThirdParty Cookieのサポートを有効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are enabled per WebView from API 21 onward.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }

        //coinサイトの場合はWebViewの設定変更
        val coinSearchHost = "https://app.coin.shop.example/code/search/index.html".replace("https://", "")
        // The scheme is stripped so the match works whether requestUrl starts with http or https;
        // because it tests the fragment's requestUrl, popup windows from such a page get the same
        // viewport settings.
        if (requestUrl.contains(coinSearchHost)) {
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true
        }

        // クロームクライアントを登録する
        webView.webChromeClient = object : WebChromeClient() {

            // プログレスの進捗度をパーセントで取得
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is looked up on every progress step; newProgress runs from 0 to 100.
                val webViewProgressBar = requireView().findViewById<ProgressBar>(R.id
                    .webViewProgressBar)
                webViewProgressBar?.let { it.progress = newProgress }
                Log.d("webViewProgressBar", "progress: $newProgress")
            }

            // 位置情報利用の許可確認
            override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                            callback: GeolocationPermissions.Callback) {
                // The dialog cannot be cancelled, so the callback is always invoked; the last
                // argument false means the decision is not remembered and the page will ask again.
                AlertDialog.Builder(requireContext())
                    .setMessage("$origin\nこのページに位置情報の利用を許可しますか？")
                    .setPositiveButton("はい") { _, _ -> callback.invoke(origin, true, false) }
                    .setNegativeButton("いいえ") { _, _ -> callback.invoke(origin, false, false) }
                    .setCancelable(false)
                    .show()
            }

            override fun onCreateWindow(view: WebView,
                                        isDialog: Boolean,
                                        isUserGesture: Boolean,
                                        resultMsg: Message): Boolean {
                // Called for popups only because setSupportMultipleWindows(true) is set; it
                // delegates to an open method so subclasses can change how child windows are made.
                return handleOnCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            // 子Windowを閉じる処理
            override fun onCloseWindow(view: WebView) {
                super.onCloseWindow(view)
                // Page script closing its window removes and destroys that child's container.
                removeFromParent(view)
            }
        }

        // webViewScrollChanged登録
        webView.setOnScrollChangedCallback(object : ObservableWebView.OnScrollChangedCallback {

            override fun onScrollChanged(view: WebView, l: Int, t: Int, oldl: Int, oldt: Int) {}

            override fun onTouchToScrollDown(view: WebView) {
                // Only the current window drives the tab; scrolling in a window that is not
                // current is ignored.
                if (view == targetWebView) {
                    EventBus.getDefault().post(ScrollToHideTabEvent(true))
                }
            }

            override fun onTouchToScrollUp(view: WebView) {
                if (view == targetWebView) {
                    EventBus.getDefault().post(ScrollToHideTabEvent(false))
                }
            }
        })

        // webViewクライアントを登録する
        webView.setWebViewClient(object : WebViewClient() {

            // Network-level load errors get no handling here.
            override fun onReceivedError(view: WebView,
                                         request: WebResourceRequest,
                                         error: WebResourceError) {
                // 何もせずreturn
            }

            // Counts HTTP errors from API 21 on, and only the first 400 since the last reset is
            // sent to Crashlytics along with its request headers. Any status counts, so after a
            // 404 at count 0 a following 400 sees count 1 and is not reported.
            override fun onReceivedHttpError(view: WebView,
                                             request: WebResourceRequest,
                                             errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    var message = "HTTP Error Status Code:" + errorResponse.statusCode
                    message += " url:" + request.url

                    // 400エラーは最初の1回だけ送信する
                    if (errorResponse.statusCode == 400) {
                        if (receivedHttpErrorCount == 0) {
                            FirebaseCrashlytics.getInstance()
                                .log("E/WebViewFragment: HTTP Request Headers: " + request.requestHeaders)
                            FirebaseCrashlytics.getInstance().recordException(Error(message))
                        }
                    }

                    // Reset by processFragmentAppeared and by every navigation in
                    // handleShouldOverrideUrlLoading.
                    receivedHttpErrorCount++
                }
            }

            // A small state machine: onPageStarted sets jsCallbackValue to a non-null value, a
            // resource load then starts one readyState query and sets it to null, and the callback
            // stores the reply. So at most one query is in flight, and nothing more happens once
            // the listener is added.
            override fun onLoadResource(view: WebView, url: String) {
                if (addedDOMContentLoadListener) {
                    return
                }
                if (jsCallbackValue == null) {
                    return
                }
                // Cleared before the query so that resource loads arriving while it is pending
                // return early.
                jsCallbackValue = null
                // Only the current window is tracked; loads in other windows leave the state
                // untouched.
                if (view === targetWebView) {
                    val callback = ValueCallback<String> { response ->
                        jsCallbackValue = response
                        // The reply is JSON-encoded (with quotes), so contains is used. For
                        // "loading" or "interactive" a listener is added. For any other reply,
                        // such as a null document state, the flag stays false and the next
                        // resource load queries again, since jsCallbackValue is non-null again.
                        if (response.contains("loading") || response.contains("interactive")) {
                            addedDOMContentLoadListener = true
                            targetWebView?.evaluateJavascript(
                                "document.addEventListener(\"DOMContentLoaded\", " +
                                    "function(event) {" +
                                    "jsAndroid.DOMContentLoaded(window.location.href);" +
                                "});", null)
                            // WebViewClient#onPageFinished 時にDOMが構築できている保証がない為、すでにドキュメントロードが終わっている場合は即時呼び出し
                        } else if (response.contains("complete")) {
                            addedDOMContentLoadListener = true
                            targetWebView?.evaluateJavascript(
                                "jsAndroid.DOMContentLoaded(window.location.href);", null)
                        }
                    }

                    // ページ遷移途中のドキュメントロード状況の取得
                    targetWebView?.evaluateJavascript(
                        "(function() { return document.readyState; })();", callback)
                }
            }

            // Runs at the start of each main-frame load and resets per-page state: history
            // clearing, progress UI, back button, analytics and the readyState state machine.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // 履歴クリアが必要な場合はクリアする
                if (needsClearHistory) {
                    needsClearHistory = false
                    // Set by goBackFirstPage so that the entries from before the reload are
                    // dropped once the reload starts.
                    view.clearHistory()
                }

                // プログレスバーの表示状態を切り替え
                loadStartNavigation()

                // 戻るボタンの制御
                setUpBackButton()

                // ページ遷移データ測定を送信
                val afterProtocol = GoogleAnalyticsUtil.purgeProtocol(url)
                // The screen name is the URL without its scheme, prefixed with webview_.
                GoogleAnalyticsUtil.sendScreen(ShoppingSearchApplication.getApp(),
                    "webview_" + afterProtocol)

                // Only the part before the first question mark goes to Leanplum; for example
                // a/b?c=1 becomes a/b.
                val excludeQuery = afterProtocol.split("?").toTypedArray()
                val contextData = HashMap<String, String>()
                contextData["Url"] = excludeQuery[0]
                LeanplumAnalyiticsUtil.advanceTo("WebView", contextData)

                // Together with the next line this makes onLoadResource query readyState again for
                // the new page; any non-null value would work.
                addedDOMContentLoadListener = false
                jsCallbackValue = "startd"
            }

            // After the progress UI is reset, the page's totalCartCount global is read. The reply
            // has its quotes stripped and is parsed, and anything that is not a positive integer
            // becomes an empty badge: "3" gives "3", while "0" or a missing value gives "".
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // プログレスバーの表示状態を切り替え
                loadFinishNavigation()

                //カート内商品数を取得しヘッダーバーに表示
                val callback = ValueCallback<String> { response ->
                    val cartBadgeNumber = response.replace("\"".toRegex(), "").toIntOrNull() ?: 0
                     val nextCartBadgeNumber = if(cartBadgeNumber > 0) cartBadgeNumber.toString()
                     else ""
                    EventBus.getDefault().post(CartBadgeChangeEvent(nextCartBadgeNumber))
                }
                targetWebView?.evaluateJavascript(
                    "(function() { return totalCartCount; })();", callback)

                // 戻るボタンの制御
                setUpBackButton()
            }

            // String-based callback used by platform versions before API 24.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleShouldOverrideUrlLoading(view, url)
            }

            // Request-based callback used from API 24; both variants share one handler.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView,
                                                  request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return handleShouldOverrideUrlLoading(view, url)
            }
        })
    }

    /**
     * ナビゲーション開始時の処理
     */
    open fun loadStartNavigation() {

        // プログレスバーの表示状態を切り替え
        val webViewProgressBar = requireView().findViewById<ProgressBar>(R.id.webViewProgressBar)
        // Open so that subclasses can change the loading UI; the header shows a loading title
        // until loadFinishNavigation clears it.
        webViewProgressBar?.visibility =  View.VISIBLE
        setHeaderTitle("読み込み中...")
    }

    /**
     * ナビゲーション終了時の処理
     */
    open fun loadFinishNavigation() {

        // プログレスバーの表示状態を切り替え
        val webViewProgressBar = requireView().findViewById<ProgressBar>(R.id.webViewProgressBar)
        // Hides the bar and clears the loading title set in loadStartNavigation.
        webViewProgressBar?.visibility =  View.GONE
        setHeaderTitle("")
    }

    /**
     * コンテナから履歴を削除して最初に読み込んだURLに戻る
     */
    fun goBackFirstPage() {
        // Removes every SwipeRefreshLayout in the root's grandparent except the root's own
        // container, makes the root current again, and, if it has history, reloads requestUrl with
        // its history cleared both now and, through needsClearHistory, when the reload starts.
        rootWebView?.let {

            // メインのウェブビュー以外を破棄
            if (it.parent?.parent is ViewGroup) {
                val parent = it.parent.parent as ViewGroup
                // Iterates over a copied list, so removing views does not disturb the loop.
                for (view in parent.children.toList()) {
                    // Skips the root's own container and any child that is not a
                    // SwipeRefreshLayout.
                    if (it.parent == view || view !is SwipeRefreshLayout) {
                        continue
                    }
                    parent.removeView(view)
                }
            }

            // ページの更新時にメインのWebViewのコンテナを参照するようにする
            targetWebView = it
            if (it.canGoBack()) {
                loadUrlCustom(it, requestUrl)
                it.clearHistory()
                needsClearHistory = true
            } else {
                // With no history there is nothing to reload; only the back button state is
                // refreshed.
                setUpBackButton()
            }
        }
    }

    /**
     * WebViewにURLをロード
     * 特定のドメインの場合はロード用のCookie、メッセージヘッダーの設定を行う
     */
    protected fun loadUrlCustom(webView: WebView, url: String) {

        // Shop pages get two app headers and a set of cookies. The headers from loadUrl apply only
        // to this request, which is why app-initiated shop loads go through this method.
        if (url.contains("www.shop.example")
        ) {
            // アプリ用のカスタムヘッダー
            val hashHeaders = HashMap<String, String>().apply {
                put("X-Efs-Device-Div", "20")
                put("X-APP-MODE", "ap")
            }

            //ドメイン判定
            val urlPrefix = if (url.startsWith("https://")) "https://" else "http://"
            val cookieUrl = urlPrefix + "www.shop.example"
            // Cookies are written before loadUrl is called so that the first request can carry
            // them.
            HttpUtil.setCookie(cookieUrl, "dview=ap")
            HttpUtil.setCookie(cookieUrl, "ddevicediv=ap20")
            val app = ShoppingSearchApplication.getApp()
            // One A/B value is chosen from each flag; in the second group isLpABTestVar15B wins
            // over isLpABTestVar15C, and the control value is used when neither is set.
            if (app.isLpABTestVar16B) HttpUtil.setCookie(cookieUrl, "test4_newdesign=20211221_newdesign_test")
            else HttpUtil.setCookie(cookieUrl, "test4_newdesign=20211221_newdesign_ctrl")
            if (app.isLpABTestVar15B) HttpUtil.setCookie(cookieUrl, "test5_newdesign=20210705_newdesign_test1")
            else if (app.isLpABTestVar15C) HttpUtil.setCookie(cookieUrl, "test5_newdesign=20210705_newdesign_test2")
            else HttpUtil.setCookie(cookieUrl, "test5_newdesign=20210705_newdesign_ctrl")
            HttpUtil.setCookie(cookieUrl, "test12_newdesign=20200501_newdesign_ctrl")

            // ロード時のパラメータセット
            webView.loadUrl(url, hashHeaders)


        } else {
            // Pages on other hosts load with no extra headers or cookies.
            webView.loadUrl(url)

        }

        // ページ表示時間のカウント開始
        startMeasuringLoadTime()
    }

    /**
     * URLを処理する
     *
     * @param url WebViewに読み込むurl
     * @return true WebViewでの読み込みを中断する場合はtrue, そのまま読み込む場合はfalse
     */
    open fun handleShouldOverrideUrlLoading(view: WebView, url: String): Boolean {

        // Both flags are reset on each navigation, so the error report and the logout handling
        // apply anew to every page.
        isProcessedLogout = false
        receivedHttpErrorCount = 0

        // The order matters: a store link is checked before the http check, so an https URL with
        // the store details path opens externally instead of loading in the WebView.
        return when {
            isOpenMailerUrl(url) -> {
                openMailer(url)
            }
            isOpenApplicationUrl(url) -> {
                openApplication(url)
            }
            isOpenGooglePlayStoreUrl(url) -> {
                openGooglePlayStore(url)
            }
            isHttpProtocolUrl(url) -> {
                processHttpProtocolUrl(view, url)
            }
            else ->
                processUnknownProtocolUrl(url)
        }
    }

    /**
     * メーラーを起動するURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    private fun isOpenMailerUrl(url: String): Boolean {
        // Only URLs that start with the mailto scheme go to the mail app.
        return url.startsWith("mailto:")
    }

    /**
     * アプリケーションを起動するURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    private fun isOpenApplicationUrl(url: String): Boolean {
        // Only intent-scheme URLs are sent to openApplication.
        return url.startsWith("intent://")
    }

    /**
     * Google Play ストアを起動するURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    private fun isOpenGooglePlayStoreUrl(url: String): Boolean {
        // Matches the store path anywhere in the URL, whatever the scheme or host prefix.
        return url.contains("//play.google.com/store/apps/details")
    }

    /**
     * httpプロトコル(http://, https://)のURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    protected fun isHttpProtocolUrl(url: String): Boolean {
        // The check is case-sensitive, so an upper-case scheme falls through to
        // processUnknownProtocolUrl.
        return url.startsWith("http://") || url.startsWith("https://")
    }

    /**
     * ログインページのURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    protected fun isLoginPageUrl(url: String): Boolean {
        // This also matches logout URLs, which is why processHttpProtocolUrl checks logout first.
        return url.contains("www.shop.example/auth")
    }

    /**
     * ログアウトページのURLか否か
     *
     * @param url WebViewに読み込むurl
     * @return true 合致したら true を返す, 合致しなければ false を返す
     */
    private fun isLogoutPageUrl(url: String): Boolean {
        // Matches only the auth path with a query starting with logout.
        return url.contains("www.shop.example/auth?logout")
    }

    /**
     * 会員登録完了ページのURLか否か
     *
     * @param url WebViewに読み込みのurl
     *
     * @return true 条件に合致したら true を返す, 合致しなければ false を返す
     */
    private fun isCompleteRegisterCustomerPageUrl(url: String): Boolean {
        // Both the registration path and the completion operation must appear somewhere in the
        // URL.
        return url.contains("www.shop.example/member/register-customer") && url.contains("op=registerComplete")
    }

    /**
     * メーラーを起動して新規メール作成画面を開く
     *
     * @param url WebViewに読み込むurl
     * @return true 常にtrue
     */
    private fun openMailer(url: String): Boolean {
        // インテント作成
        try {
            // A missing mail app only shows a toast; returning true keeps the WebView from loading
            // the mailto URL.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "アプリが見つかりません", Toast.LENGTH_SHORT).show()
        }

        return true
    }

    /**
     * URLに従ったアプリを起動する
     *
     * @param url WebViewに読み込むurl
     * @return true 見つかった場合は一度処理を中断して外部アプリを起動するため常にtrue
     */
    private fun openApplication(url: String): Boolean {

        // インテント作成
        var intent: Intent? = null

        try {
            // A malformed URI leaves intent null, so nothing is launched, yet true is still
            // returned and the WebView does not load the URL.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector means the intent is resolved only through its
            // action, data and browsable category, never sent to a component named by the page.
            intent.component = null
            intent.selector = null
        } catch (e: URISyntaxException) {
        }

        // インテント実行
        if (intent != null) {

            // If no activity can handle the intent, the store page for its package opens instead;
            // with no package set, only a toast is shown.
            if (context?.packageManager != null && intent.resolveActivity(requireContext().packageManager) != null) {
                startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE_OTHER)
            } else {
                // 起動できなかったときはマーケットを開く
                val pkg = intent.`package`
                if (pkg != null) {
                    // For example, a package p gives the store details URL ending in id=p.
                    var uriStr = "https://play.google.com/store/apps/details?id="
                    uriStr += intent.`package`
                    startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)),
                        START_ACTIVITY_REQUEST_CODE_OTHER)
                } else {
                    Toast.makeText(context, "アプリが見つかりません", Toast.LENGTH_SHORT).show()
                }
            }
        }

        return true
    }

    /**
     * Google Play ストアを起動する
     *
     * @param url WebViewに読み込むurl
     * @return true 常にtrue
     */
    private fun openGooglePlayStore(url: String): Boolean {
        // Opens the store link with a view intent, and returning true stops the WebView from
        // loading it.
        startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            START_ACTIVITY_REQUEST_CODE_OTHER)
        return true
    }

    /**
     * httpプロトコルのURLに応じた処理を行う
     *
     * @param url WebViewに読み込むurl
     * @return true アプリ側で処理した場合はtrue, WebViewで読み込む場合はfalseを返す
     */
    private fun processHttpProtocolUrl(webView: WebView, url: String): Boolean {

        // A logout URL is intercepted once: Logout runs, and its callback marks logout as done and
        // loads the same URL with the app headers. Cancelling leaves the current page as it is.
        if (isLogoutPageUrl(url) && !isProcessedLogout) { // ログアウト処理
            Logout().apply {
                logout(ShoppingSearchApplication.getApp(), fragmentManager,
                    object : Logout.LogoutCallback {
                        override fun callback() {
                            isProcessedLogout = true
                            loadUrlCustom(webView, url)
                        }

                        override fun onCancel() {}
                    })
            }

            return true

        }
        // For logged-out users, login pages open LoginActivity with the current page URL;
        // logged-in users fall through and the page loads normally.
        if (isLoginPageUrl(url)) { // ログイン処理

            val app = ShoppingSearchApplication.getApp()
            if (!app.globalData.isLogin) {

                val intent = Intent(activity, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("URL", webView.url)
                startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE_LOGIN)

                return true
            }
        }

        // The completion page starts card activation only once per appearance. For example, a
        // query of op=registerComplete&cardId=12&validationCode=ab splits into three parts, giving
        // cardId 12 and validationCode ab.
        if (isCompleteRegisterCustomerPageUrl(url) && !isRegisteredCustomer) {
            // With no question mark, indexOf returns -1, so the whole URL is split.
            val params = url.substring(url.indexOf("?") + 1).split("&")
            var cardId = ""
            var validationCode = ""
            for (param: String in params) {
                if (param.startsWith("cardId=")) {
                    cardId = param.replace("cardId=", "")
                } else if (param.startsWith("validationCode=")) {
                    validationCode = param.replace("validationCode=", "")
                }
            }
            executeActivateCard(cardId, validationCode)

            return true
        }

        // Product pages under /item/ that are promotion URLs send a promotion click before
        // loading.
        UrlInfo(url).apply {
            val excludeProtocolUrl = StringUtil.getExcludedHostPath(url)
            //商品詳細ページへのアクセスかつプロモーションURLの場合
            if (excludeProtocolUrl.startsWith("/item/")
                &&
                GoogleAnalyticsForWebView.isPromoUrl(this)
            ) {
                //プロモーショントラッキング
                GoogleAnalyticsForWebView.sendPromoClickTracking(this)
            }
        }

        // ページ表示時間のカウント開始
        startMeasuringLoadTime()

        // False lets the WebView load the http(s) URL itself.
        return false
    }

    /**
     * 未知のプロトコルのURLを外部アプリで開く
     *
     * @param url WebViewに読み込むurl
     * @return true 常にtrue
     */
    private fun processUnknownProtocolUrl(url: String): Boolean {

        // Any failure to launch, not only a missing handler, is logged to Crashlytics, and true is
        // still returned so the WebView does not try the URL.
        try {
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                START_ACTIVITY_REQUEST_CODE_OTHER)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance()
                .log("E/WebViewFragment: Failed to start intent. url=$url")
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return true
    }

    /**
     * ページ表示時間のカウント開始
     */
    private fun startMeasuringLoadTime() {
        //タイムアウト対応
        if (loadTimeoutHandler != null) loadTimeoutHandler!!.removeCallbacks(loadTimeoutRunnable)
        // Handler() binds to the calling thread's looper. Since the old callback is removed first,
        // only one timeout is ever pending: a load at 0 s followed by another at 10 s fires at 40
        // s.
        loadTimeoutHandler = Handler()
        val timeoutMilliSecond = 30000
        loadTimeoutHandler!!.postDelayed(loadTimeoutRunnable, timeoutMilliSecond.toLong())
    }

    /**
     * ページ表示時間の計測終了
     */
    private fun endMeasuringLoadTime() {
        // Does nothing when no load has started yet.
        if (loadTimeoutHandler != null) loadTimeoutHandler!!.removeCallbacks(loadTimeoutRunnable)
    }

    /**
     * ページ表示終了検知時
     */
    @Subscribe
    fun domContentLoaded(event: WebViewActivity.DOMContentLoadedEvent) {
        // Any window's bridge can end the timeout, and only while the fragment is registered on
        // the bus.
        endMeasuringLoadTime()
    }

    /**
     * ページ表示タイムアウト時の処理
     * 30秒経っても読み込み終わらない場合実行
     */
    private fun timeout() {
        //アラート表示
        if (fragmentManager != null) {
            // The literal id equals ALERT_DIALOG_ID_REQUEST_TIMEOUT, and the dialog is skipped
            // when the fragment has no fragment manager.
            CommonAlertDialog.newDefaultAlert("webview_page_request_timeout", "",
                "アクセスの集中等によりページの読み込みに時間がかかっています。\nお待ちいただくか、しばらく時間を置いてから再度お試しください。",
                true)
                .showIfCommittable(fragmentManager, "CommonAlertDialog")
        }
    }

    /**
     * createWebViewの実装
     */
    open fun handleOnCreateWindow(webView: WebView,
                                  isDialog: Boolean,
                                  isUserGesture: Boolean,
                                  resultMsg: Message): Boolean {

        // 子WebViewを生成
        targetWebView = context?.let { createObservableWebView(it) }
        // The new child becomes current at once, so back, refresh and the cart button act on it.
        targetSwipeRefreshLayout = context?.let { createSwipeRefreshLayout(it) }

        // 親WebViewのコンテナとして子を登録
        targetSwipeRefreshLayout?.addView(targetWebView)
        // Added after the existing containers, so in the RelativeLayout it is drawn above them.
        requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)
            .addView(targetSwipeRefreshLayout)

        // WebViewを差し込んでいく
        val transport = resultMsg.obj
        // The platform passes a WebViewTransport in the message; handing it the new WebView and
        // sending the message lets the popup content load there.
        if (transport is WebView.WebViewTransport) {
            transport.webView = targetWebView
            resultMsg.sendToTarget()
        }

        // Returns true so the platform treats the window as created.
        return true
    }

    /**
     * WebViewをコンテナから削除
     * オリジナルWebViewは削除しない(WebChromeClientのonCloseWindowに連動させる)
     */
    private fun removeFromParent(webView: WebView) {

        // WebViewのコンテナを取得
        val eWebView = webView.parent as ViewGroup

        // WebViewのコンテナのコンテナを参照
        val webViews = eWebView.parent as ViewGroup

        // コンテナが複数ある時だけコンテナを消す
        if (webViews.children.count() > 1) {
            // The container is removed and its WebView destroyed only when webViewsRoot has more
            // than one child, so closing the root never removes it. With the root and one child,
            // the child is destroyed and the root becomes current.
            webViews.removeView(eWebView)
            // Loading is stopped before destroy so that no callbacks run for the removed view.
            webView.stopLoading()
            webView.destroy()
        }
        // 現時点を再度再設定
        targetSwipeRefreshLayout =
            webViews.children.last() as SwipeRefreshLayout
        // Retargets to the last child of the last remaining container, which is the topmost
        // window.
        targetWebView = (targetSwipeRefreshLayout as? ViewGroup)?.children?.last()
            as ObservableWebView
    }

    /**
     * カードの有効化を行う
     *
     * @param cardId         カードID
     * @param validationCode 認証コード
     */
    private fun executeActivateCard(cardId: String, validationCode: String) {

        // The stored auth token goes to ActivateCardTask together with the card id and validation
        // code, and the result is handled by activateCardTaskCallback.
        val app = ShoppingSearchApplication.getApp()
        val authToken = PreferencesHelper.getString(app, "auth_token")

        ActivateCardTask(
            "https://service-apl.shop.example/AP/ws/activateByCardId/v1",
            180000,
            activateCardTaskCallback
        ).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            cardId,
            validationCode,
            authToken
        )
    }

    /**
     * アプリログイン処理を行う
     */
    private fun executeAppMemberAuth() {
        // Runs on the thread pool. The result is parsed into a state: an empty result gives AC011,
        // a null state AC012, a state other than "200" AC013 with that state, and "200" without a
        // usable ssi gives AC014. Each failure dialog uses the id that onAlertResultEvent retries
        // on.
        AppMemberAuthTask(
            "https://www.shop.example/app/member/authenticate",
            180000,
            object : AppMemberAuthTask.AppMemberAuthTaskCallback {
                override fun callback(appMemberAuthData: AppMemberAuthData) {
                    val result = appMemberAuthData.result
                    if (result != null && result.isNotEmpty()) {
                        val state = AppAuthDataParser.parse(result)

                        if (state == null) {
                            // With no fragment manager the dialog is skipped, but
                            // finishRegisterCustomer still runs.
                            val fragmentManager = fragmentManager
                            if (fragmentManager != null) {
                                CommonAlertDialog.newDefaultAlert(
                                    ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH,
                                    "",
                                    getString(R.string.msg_activate_card_app_auth_failed)
                                        + " (AC012)",
                                    true)
                                    .show(fragmentManager, "CommonAlertDialog")
                            }
                            finishRegisterCustomer()
                            return
                        }

                        if (state == "200") {
                            // アプリ内認証が正常終了した場合、認証後のCookieを保存しておく

                            // 「ssi」を抽出してCookieに保存
                            if (appMemberAuthData.ssi != null
                                && appMemberAuthData.ssi!!.isNotEmpty()
                            ) {
                                // Only the part before the first semicolon is stored; for example,
                                // ssi=abc; Path=/ gives ssi=abc.
                                val cookieInList = appMemberAuthData.ssi!!
                                    .split(";")
                                    .toTypedArray()
                                if (cookieInList.isNotEmpty()) {
                                    HttpUtil.setCookie("https://www.shop.example", cookieInList[0])
                                    // Success continues the chain; the return skips the AC014
                                    // failure below.
                                    executeGetCustomerInfo()
                                    return
                                }
                            }
                            val fragmentManager = fragmentManager
                            if (fragmentManager != null) {
                                CommonAlertDialog.newDefaultAlert(
                                    ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH,
                                    "",
                                    getString(R.string.msg_activate_card_app_auth_failed)
                                        + " (AC014)",
                                    true)
                                    .show(fragmentManager, "CommonAlertDialog")
                            }
                            finishRegisterCustomer()
                        } else {
                            val fragmentManager = fragmentManager
                            if (fragmentManager != null) {
                                CommonAlertDialog.newDefaultAlert(
                                    ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH,
                                    "",
                                    getString(R.string.msg_activate_card_app_auth_failed) +
                                        " (AC013): " + state,
                                    true)
                                    .show(fragmentManager, "CommonAlertDialog")
                            }
                            finishRegisterCustomer()
                        }
                    } else {
                        val fragmentManager = fragmentManager
                        if (fragmentManager != null) {
                            CommonAlertDialog.newDefaultAlert(
                                ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH,
                                "",
                                getString(R.string.msg_login_app_auth_failed) + " (AC011)",
                                true)
                                .show(fragmentManager, "CommonAlertDialog")
                        }
                        finishRegisterCustomer()
                    }

                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * APIからユーザー情報を取得する.
     */
    private fun executeGetCustomerInfo() {

        // An empty reply gives AC021 and an unparseable one AC022, both with the customer-info
        // dialog id that onAlertResultEvent retries from app member authentication. On success the
        // user is saved, linked to Leanplum, and keyword sharing follows.
        FrontApiGetTask(
            "https://www.shop.example/api/v1/member/customerInfo/full/json",
            180000,
            object : GetJsonTask.GetJsonTaskCallback {

                override fun callback(jsonStr: String) {
                    if (jsonStr.isEmpty()) {
                        val fragmentManager = fragmentManager
                        if (fragmentManager != null) {
                            CommonAlertDialog.newDefaultAlert(
                                ALERT_DIALOG_ID_ACTIVATE_CARD_CUSTOMER_INFO,
                                "",
                                getString(R.string.msg_activate_card_get_customer_info_failed) +
                                    " (AC021)",
                                true)
                                .show(fragmentManager, "CommonAlertDialog")
                        }
                        finishRegisterCustomer()
                        return
                    }

                    val user = CustomerInfoParser.parse(jsonStr)
                    if (user == null) {
                        val fragmentManager = fragmentManager
                        if (fragmentManager != null) {
                            CommonAlertDialog.newDefaultAlert(
                                ALERT_DIALOG_ID_ACTIVATE_CARD_CUSTOMER_INFO,
                                "",
                                getString(R.string.msg_activate_card_get_customer_info_failed) +
                                    " (AC022)",
                                true).show(fragmentManager, "CommonAlertDialog")
                        }
                        finishRegisterCustomer()
                        return
                    }

                    // ユーザー情報の保存
                    val app = ShoppingSearchApplication.getApp()
                    app.globalData.saveUser(user)

                    // リーンプラムとの紐付け
                    val visitorId = user.visitorId
                    if (visitorId != null && visitorId.isNotEmpty()) {
                        // The user id is set before forceContentUpdate so that the reloaded
                        // content is for this user; an empty or null visitorId skips both calls.
                        Leanplum.setUserId(visitorId)
                        // コンテンツの再読み込み
                        Leanplum.forceContentUpdate()
                    }

                    // ビジターIDの保存
                    PreferencesHelper.commitString(
                        ShoppingSearchApplication.getApp(),
                        "visitor_id_ga",
                        user.visitorId
                    )

                    // 共有キーワードを実行する。
                    executeShareKeywordHistory()
                }

                override fun onCancel() {
                    finishRegisterCustomer()
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * キーワード検索履歴を共有する
     */
    private fun executeShareKeywordHistory() {
        // The reply is JSONP, converted to JSON before parsing; any state other than "1", or a
        // null reply, is only logged, and the chain ends either way.
        val url = KeywordSearch.getShareKeywordHistoryUrl(ShoppingSearchApplication.getApp())
        GetJsonTask(
            url,
            180000,
            object : GetJsonTask.GetJsonTaskCallback {

                override fun callback(result: String?) {
                    if (result != null) {
                        val responseJsonStr = HttpUtil.jsonpToJson(result)
                        val state = SuggestParser.parseSaveLogResult(responseJsonStr)
                        if ("1" != state) {
                            Log.e(
                                "NSSApp",
                                "WebViewActivity - callback: キーワード検索履歴共有失敗"
                            )
                        }
                    } else {
                        Log.e("NSSApp", "WebViewActivity - callback: キーワード検索履歴共有失敗")
                    }
                    finishRegisterCustomer()
                }

                override fun onCancel() {
                    finishRegisterCustomer()
                }

            }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * 会員登録処理が終了した
     */
    private fun finishRegisterCustomer() {
        // Every end of the activation chain, whether it succeeds, fails or is cancelled, arrives
        // here.
        dismissLoadingView()
        // Set before the reload so that the completion page does not start the chain again.
        isRegisteredCustomer = true
        // Uses plain loadUrl, so this reload gets no app headers or cookies from loadUrlCustom and
        // starts no load timeout.
        targetWebView?.loadUrl("https://www.shop.example/member/register-customer?op=registerComplete")
    }

    /**
     * カード有効化処理のコールバック
     */
    private val activateCardTaskCallback = object : LoginTask.LoginTaskCallback {

        // An empty reply or an unauthenticated result shows a login-failed dialog, clears the web
        // session cookies and ends the chain. Otherwise the new token and card id are stored, the
        // token is set as a cookie, the login date is saved and app member authentication follows.
        override fun callback(jsonStr: String) {

            if (jsonStr.isEmpty()) {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    CommonAlertDialog.newDefaultAlert(
                        "activate_card_error",
                        "",
                        getString(R.string.msg_login_failed)
                    ).show(fragmentManager, "CommonAlertDialog")
                }
                // Removes the web session cookies so the page does not stay logged in after a
                // failed activation.
                logoutOfWeb()
                finishRegisterCustomer()
                return
            }

            val loginData = LoginDataParser.parse(jsonStr)

            // 認証が無効だった場合は、メッセージを表示して終了
            if (!loginData.isAuthenticated) {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    CommonAlertDialog.newDefaultAlert(
                        "activate_card_invalid",
                        "",
                        getString(R.string.msg_login_failed)
                    ).show(fragmentManager, "CommonAlertDialog")
                }
                logoutOfWeb()
                finishRegisterCustomer()
                return
            }

            GoogleAnalyticsUtil.sendEvent(
                ShoppingSearchApplication.getApp(),
                "login",
                "login",
                ""
            )

            // The new token replaces the one read in executeActivateCard.
            PreferencesHelper.commitString(
                ShoppingSearchApplication.getContext(),
                "auth_token",
                loginData.newAuthenticatedToken
            )
            PreferencesHelper.commitString(
                ShoppingSearchApplication.getContext(),
                "card_id",
                loginData.cardId
            )

            // ログイン情報をCookieに設定
            var cookieNameAndValue = "authenticatedToken="
            // The cookie is written before app member authentication, which runs next.
            cookieNameAndValue += loginData.newAuthenticatedToken
            HttpUtil.setCookie("https://www.shop.example", cookieNameAndValue)

            // ログイン日時を保存
            LoginActivity.saveLoginDate()

            // アプリ内会員認証を行う
            executeAppMemberAuth()
        }

        // Cancelling the task still reloads the completion page through finishRegisterCustomer.
        override fun onCancel() {
            finishRegisterCustomer()
        }

    }

    /**
     * WebView上のログインセッション情報の削除
     */
    private fun logoutOfWeb() {
        // Only the two session cookies are removed; the app headers and device cookies set by
        // loadUrlCustom remain.
        HttpUtil.removeCookie("https://www.shop.example", "ssi")
        HttpUtil.removeCookie("https://www.shop.example", "dsi")
    }

    /**
     * WebViewConnector
     * @param webView WebView
     */
    class JavaScriptAndroidFragment(private val webView: WebView) {
        /**
         * JavaScript interface methods run on a WebView background thread, so work that touches
         * the WebView is posted to the main looper.
         */
        private val handler: Handler = Handler(Looper.getMainLooper())

        @JavascriptInterface
        fun DOMContentLoaded(url: String?) {
            // The event is posted before the null check, so the load timeout ends even when the
            // page reports no URL.
            EventBus.getDefault().post(WebViewActivity.DOMContentLoadedEvent(url))

            url ?: return

            // Tracking runs only for URLs that needsECTrackingUrl accepts.
            if (GoogleAnalyticsForWebView.needsECTrackingUrl(UrlInfo(url))) {
                handler.post {
                    GoogleAnalyticsForWebView.evaluateJsAndTracking(
                        webView,
                        url
                    )
                }
            }

            // Pages whose URL contains /readhistory have their watch-history flag read from
            // localStorage.
            if (url.contains("/readhistory")) {
                handler.post { getWatchHistoryAvailableFromLocalStrage(jsWebView = webView) }
            }

        }

        /**
         * Lets page script ask for tracking of a given URL; it runs on the main thread like the
         * other calls.
         */
        @JavascriptInterface
        fun track(targetUrl: String?) {
            handler.post {
                GoogleAnalyticsForWebView.evaluateJsAndTracking(
                    webView, targetUrl
                )
            }
        }

        /**
         * Lets page script ask for the watch-history flag to be read again on the main thread.
         */
        @JavascriptInterface
        fun watchHistoryAvailable() {
            handler.post { getWatchHistoryAvailableFromLocalStrage(jsWebView = webView) }
        }

        private fun getWatchHistoryAvailableFromLocalStrage(jsWebView: WebView) {
            // The evaluated value comes back JSON-encoded. After formatRecievedValue, only exactly
            // true or false is stored as a Boolean tag, which processFragmentDisappeared later
            // saves; any other value leaves the tag unchanged.
            val callback = ValueCallback<String> { response ->
                GoogleAnalyticsForWebView.formatRecievedValue(response)?.let {
                    if ("true" == it || "false" == it) {
                        jsWebView.setTag(
                            R.id.watch_history_available_flag,
                            it.toBoolean()
                        )
                    }
                }
            }

            // Reads the record-flag key from the page's localStorage in the bridge's own WebView.
            jsWebView.evaluateJavascript(
                "(function() { return localStorage.getItem(\"" +
                    "nol.readhistory.record-flag" + "\"); })();",
                callback
            )
        }
    }

    /**
     * ObservableWebViewの生成
     */
    protected fun createObservableWebView(context: Context): ObservableWebView {
        // Every WebView built here, root or popup, fills its parent and gets the full setup from
        // setUpWebView.
        return ObservableWebView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            setUpWebView(this)
        }
    }

    /**
     * SwipeRefreshLayoutの生成
     */
    protected fun createSwipeRefreshLayout(context: Context): SwipeRefreshLayout {
        return SwipeRefreshLayout(context).apply {
            // The flag is read only at creation, so changing isSwipeRefreshEnable later does not
            // affect existing containers.
            isEnabled = isSwipeRefreshEnable
        }
    }

    /**
     * The request codes tell login results apart from other launches in onActivityResult; the two
     * registration dialog ids are the ones onAlertResultEvent retries on.
     */
    companion object {

        /** リクエストコード（ログイン画面用） */
        const val START_ACTIVITY_REQUEST_CODE_LOGIN = 1
        /** リクエストコード（その他インテント用） */
        const val START_ACTIVITY_REQUEST_CODE_OTHER = 4

        /** ダイアログID（会員登録APIエラー）：WEB認証 */
        const val ALERT_DIALOG_ID_ACTIVATE_CARD_APP_AUTH = "confirm_activate_card_app_auth"
        /** ダイアログID（会員登録APIエラー）：ユーザー情報取得 */
        const val ALERT_DIALOG_ID_ACTIVATE_CARD_CUSTOMER_INFO =
            "confirm_activate_card_customer_info"

        /** ダイアログID：ページ読み込みタイムアウト */
        const val ALERT_DIALOG_ID_REQUEST_TIMEOUT = "webview_page_request_timeout"

        /** 引数用のキー（参照先Url） */
        const val ARG_KEY_REQUEST_URL = "arg_key_request_url"
    }
}
