/*
 * Shows the price-down page in a WebView with pull-to-refresh, and puts cart and favorite icons in
 * the header. The page is loaded again each time the root fragment becomes visible, so returning
 * to the tab reloads it. Link taps outside the login page and new-window requests leave this
 * WebView through WebViewTransition. The header icons either start a WebView transition or replace
 * the current fragment with FavoriteFragment.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.transition.WebViewTransition
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil
import jp.co.taltario.shoppingsearch.view.CartIconView
import jp.co.taltario.shoppingsearch.view.FavoriteIconView

/**
 * 値下げのページを表示するフラグメント
 */
class PriceDownOshiraseFragment : WebViewFragment() {

    /**
     * ページが作成された際に呼び出される
     * 画面の初期化処理を行う
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 画面をpull-to-refreshできるようにする
        this.isSwipeRefreshEnable = true
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * ページが追加され表示された際に呼び出される
     */
    override fun processFragmentAppeared() {
        super.processFragmentAppeared()

        this.setHeaderTitle("値下げ")
    }

    /**
     * 子フラグメントの画面が表示されたり隠されたりした際に呼び出される
     */
    override fun onRootFragmentHiddenChanged(hidden: Boolean) {
        super.onRootFragmentHiddenChanged(hidden)

        // 画面が表示されたとき
        if (!hidden) {
            this.targetWebView?.let {
                this@PriceDownOshiraseFragment.loadUrlCustom(it, "https://www.shop.example/userinfo/")
            }
        }
    }

    /**
     * Webページ内のリンクをユーザーがタップした際にWebViewで開くか処理をするか決める
     * オーバーライドした場合はtrueを返す、デフォルトリンクを開く場合はfalseを返す
     *
     * @param view WebViewインスタンス
     * @param url リンク先のURL
     */
    override fun handleShouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning true means this WebView does not follow the link; a login page URL or a
        // non-http scheme goes to the base handling instead.
        if (!isLoginPageUrl(url) && isHttpProtocolUrl(url)) {
            // ログインページではなく、httpかhttpsのURLは新しいwebViewを開く
            WebViewTransition(url).next(this)
            return true
        }
        return super.handleShouldOverrideUrlLoading(view, url)
    }

    /**
     * 新規WebViewを開いてきたときに新規windowのURLを取得する
     *
     * @param webView インスタンスになります。
     * @param isDialog ダイアログを開くかのブール値になります。
     * @param isUserGesture ブールのTrueに対して、ユーザージェスチャーによって引き起こされたかどうかを確認します。
     * @param resultMsg 唯一のメッセージ送信に使用するメッセージになります。
     */
    override fun handleOnCreateWindow(
        webView: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message): Boolean {

        // Not attached to any layout; it exists only to learn the first URL of the new window.
        val newWebView = WebView(this.requireActivity())
        newWebView.webViewClient = object : WebViewClient() {
            // Only the first onPageStarted in the popup starts a transition; later redirects are ignored.
            private var transitionStarted = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (transitionStarted) return
                transitionStarted = true
                val transition = WebViewTransition(url)
                transition.next(this@PriceDownOshiraseFragment)
            }
        }
        // The cast expects the message to carry a WebViewTransport; sending it attaches newWebView
        // as the new window.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Left empty, so nothing extra runs when a load starts or finishes on this page.
     */
    override fun loadStartNavigation(){

    }

    override fun loadFinishNavigation(){

    }

    /**
     * ヘッダーナビゲーション右側に表示するViewを作成して返す。
     *
     * @return ヘッダーナビゲーションに表示するViewリスト
     */
    override fun customizeHeaderNavigationRightViews(): MutableList<View> {
        val viewList = mutableListOf<View>()

        val context = this.context
        // Without a context, for example when detached, the list stays empty and no icons are
        // shown.
        if (context != null) {
            // カートアイコン
            val cartIconView = CartIconView(context)
            cartIconView.setOnClickListener {
                GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "cart")
                WebViewTransition("https://www.shop.example/order/cart").next(this@PriceDownOshiraseFragment)
            }
            // ブックマークアイコン
            val favoriteIconView = FavoriteIconView(context)
            favoriteIconView.setOnClickListener {
                GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "favorite")
                val fragment = FavoriteFragment()
                val bundle = Bundle().apply { putString ("from", "navigation") }
                fragment.arguments = bundle
                this@PriceDownOshiraseFragment.replaceFragment(fragment)
            }
            // Favorite is added first, then cart; the header receives the icons in this list
            // order.
            viewList.add(favoriteIconView)
            viewList.add(cartIconView)
        }
        return viewList
    }
}
