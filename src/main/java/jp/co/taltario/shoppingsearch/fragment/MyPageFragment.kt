/*
 * Shows the member page in a WebView and switches between that page and a reload panel according
 * to the application's login flag. The same login check runs when the fragment appears and when
 * the parent back stack empties, through a listener registered in onViewCreated and removed in
 * onDestroyView. Http and https link taps outside the login page, and pages opened as new windows,
 * go to WebViewTransition instead of loading in place. The member page is loaded only while the
 * WebView has no URL, so returning to the tab keeps the current page.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.model.KeywordSearch
import jp.co.taltario.shoppingsearch.transition.WebViewTransition

/**
 * マイページを表示するフラグメント
 *
 */
class MyPageFragment : WebViewFragment() {

    /**
     * Replaced with a new instance each time processFragmentAppeared runs, and null until then.
     */
    private var keywordSearch: KeywordSearch? = null

    /**
     * Kept so that onDestroyView can unregister the exact listener instance that was added to
     * parentFragmentManager.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // 画面をpull-to-refreshできるようにする
        this.isSwipeRefreshEnable = true

        super.onViewCreated(view, savedInstanceState)

        // 再読込ボタン
        this.requireView().findViewById<Button>(R.id.reload_button).setOnClickListener {
            // Does nothing while targetWebView is null; otherwise it reloads the member top page
            // whatever URL is currently shown.
            this.targetWebView?.let {
                this@MyPageFragment.loadUrlCustom(it, "https://www.shop.example/member/")
            }
        }

        // 会員登録ボタン
        this.requireView().findViewById<Button>(R.id.membership_button).setOnClickListener {
            val transition = WebViewTransition("https://www.shop.example/member/register-customer?transitionTo=/app/&appNo=20")
            val fragmentActivity = this@MyPageFragment.requireActivity()
            // The registration transition only starts from an AppCompatActivity; for any other
            // host activity the click does nothing.
            if (fragmentActivity is AppCompatActivity) {
                transition.next(fragmentActivity)
            }
        }

        // Fragmentのバックスタックに変化があったときの処理を登録する
        val listener = FragmentManager.OnBackStackChangedListener {

            val fragmentManager = this@MyPageFragment.parentFragmentManager
            // Acts only once the last entry has been popped, that is, when the user is back on
            // this root page; changes that leave entries on the stack are ignored.
            if (fragmentManager.backStackEntryCount <= 0) {
                // 戻るボタンを押したときの挙動
                // ログイン状態を確認し、現在ログアウト状態で余計なページを表示している場合、
                // reload_viewレイアウトを上に表示してマイページタブ押下時に強制リロードをさせる

                val app = ShoppingSearchApplication.getApp()
                val gd = app.globalData
                if (!gd.isLogin) {
                    // マイページ画面からロード済みのログアウトページを消し表示
                    // reload_viewへの切り替え
                    this@MyPageFragment.requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)?.visibility = RelativeLayout.INVISIBLE
                    this@MyPageFragment.requireView().findViewById<ConstraintLayout>(R.id.reload_view)?.visibility = ConstraintLayout.VISIBLE

                } else {
                    // Logged in: the WebView area is restored and reload_view is set to GONE, so
                    // it takes no space, rather than INVISIBLE.
                    this@MyPageFragment.requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)?.visibility = RelativeLayout.VISIBLE
                    this@MyPageFragment.requireView().findViewById<ConstraintLayout>(R.id.reload_view)?.visibility = ConstraintLayout.GONE

                    // マイページが未読込の場合のみ読み込む
                    if (!isMyPageLoaded()) {
                        this@MyPageFragment.targetWebView?.let {
                            this@MyPageFragment.loadUrlCustom(it, "https://www.shop.example/member/")
                        }
                    }
                }
            }
        }
        this.backStackListener = listener
        this.parentFragmentManager.addOnBackStackChangedListener(listener)
    }

    override fun onDestroyView() {
        // Unregisters the listener added in onViewCreated. Without this, a later back stack change
        // would call requireView on a fragment with no view, which throws IllegalStateException.
        this.backStackListener?.let { this.parentFragmentManager.removeOnBackStackChangedListener(it) }
        this.backStackListener = null
        super.onDestroyView()
    }

    /**
     * ページが追加され表示された際に呼び出される
     */
    override fun processFragmentAppeared() {
        super.processFragmentAppeared()

        this.showHeaderIconsArea()
        this.setHeaderTitle("マイページ")
        this.initKeywordSearch()

        // 戻るボタンを非表示にする
        this.setBackButtonEnabled(false)

        val app = ShoppingSearchApplication.getApp()
        val gd = app.globalData
        // Repeats the back stack listener's login check, so the correct panel is shown every time
        // the page appears.
        if (!gd.isLogin) {
            // マイページ画面からロード済みのログアウトページを消し表示
            // reload_viewへの切り替え
            this@MyPageFragment.requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)?.visibility = RelativeLayout.INVISIBLE
            this@MyPageFragment.requireView().findViewById<ConstraintLayout>(R.id.reload_view)?.visibility = ConstraintLayout.VISIBLE

        } else {
            //マイページのトップにいる場合はリロードがかからないようにしたい
            this@MyPageFragment.requireView().findViewById<RelativeLayout>(R.id.webviewsRoot)?.visibility = RelativeLayout.VISIBLE
            this@MyPageFragment.requireView().findViewById<ConstraintLayout>(R.id.reload_view)?.visibility = ConstraintLayout.GONE

            if (!isMyPageLoaded()) {
                this@MyPageFragment.targetWebView?.let {
                    loadUrlCustom(it, "https://www.shop.example/member/")
                    // History is cleared only on this first load, when the WebView had no URL;
                    // later appearances keep the existing history.
                    it.clearHistory()
                }
            }
        }
    }

    /**
     * 子フラグメントの画面が表示されたり隠されたりした際に呼び出される
     */
    override fun onRootFragmentHiddenChanged(hidden: Boolean) {
        super.onRootFragmentHiddenChanged(hidden)
    }

    /**
     * 戻るボタンの有効無効表示を設定する
     */
    override fun setUpBackButton() {
        // 有効無効設定を上書き
        this.setBackButtonEnabled(false)
    }

    /**
     * Webページ内のリンクをユーザーがタップした際にWebViewで開くか処理をするか決める
     * オーバーライドした場合はtrueを返す、デフォルトリンクを開く場合はfalseを返す
     *
     * @param view WebViewインスタンス
     * @param url リンク先のURL
     */
    override fun handleShouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Example: a tap on an https product link opens a new screen through WebViewTransition,
        // and returning true stops this WebView from navigating. Login page URLs and non-http
        // schemes fall through to the base handling.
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
        // This popup WebView is never shown. It only captures the first URL the new window starts
        // loading and hands it to WebViewTransition.
        val newWebView = WebView(this.requireActivity())

        newWebView.webViewClient = object : WebViewClient() {

            var isTransition = false // 2回以上新しいテーブを開かないようにする

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (this.isTransition) return
                this.isTransition = true
                val transition = WebViewTransition(url)
                transition.next(this@MyPageFragment)
            }
        }

        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        // Setting the transport's WebView and sending the message is what lets the requested
        // window open; returning true tells WebView that a window was created.
        resultMsg.sendToTarget()

        return true
    }

    /**
     * ヘッダーナビゲーション右側に表示するViewを作成して返す。
     *
     * @return ヘッダーナビゲーションに表示するViewリスト
     */
    override fun customizeHeaderNavigationRightViews(): MutableList<View> {
        // An empty list puts no icons on the right of the header for this page.
        return mutableListOf()
    }

    override fun loadStartNavigation(){

    }

    override fun loadFinishNavigation(){

    }

    /**
     * キーワード検索バーを生成し、セットする
     */
    private fun initKeywordSearch() {

        // newKeywordSearch may return null; in that case init and setHint are both skipped.
        this.keywordSearch = this.newKeywordSearch(null, null)
        if (this.keywordSearch != null) {
            this.keywordSearch!!.init()
        }
        this.keywordSearch?.setHint("キーワードや商品番号から探す")
    }

    /**
     * マイページ画面がロード済みか否か
     * @return ロード済みの場合、true
     */
    private fun isMyPageLoaded() :Boolean {
        // The page counts as loaded only if the WebView exists and has a non-empty URL. Example: a
        // fresh WebView whose url is null yields false, so the member page gets loaded.
        return this.targetWebView?.let { webView ->
            webView.url?.let { url ->
                url.length > 0
            }
        } ?: false
    }
}
