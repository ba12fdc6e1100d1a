/*
 * Shows a web page full screen inside a CommonDialog, with a loading view that stays up until the
 * page is ready. onViewCreated configures the WebView, shows the loader and starts the load.
 * WebViewClient callbacks and a JavaScript bridge then hide the loader on page finish, load error
 * or the page's DOMContentLoaded, whichever comes first. Any navigation the page starts is handed
 * to WebViewTransition, and the dialog then closes and tears the WebView down. The loader and
 * WebView state is shared through instance fields that these callbacks update.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.HttpUtil;

public class DebugItemReviewDialog extends CommonDialog {
    public static final String ARG_URL = "URL";

    private WebView webView;
    private boolean isError;

    /**
     * 0 at first, 1 once readyState was seen as interactive, 2 once complete was seen after that;
     * it only moves forward and is only logged.
     */
    private int loadState;  // WebViewのロード状態
    private boolean evaluatedJSFlag;
    private boolean addedDOMContentLoadListener;

    public static DebugItemReviewDialog newInstance(String url) {
        DebugItemReviewDialog fragment = new DebugItemReviewDialog();
        Bundle args = new Bundle();
        // Makes CommonDialog inflate the review layout instead of its default.
        args.putInt(LAYOUT, R.layout.dialog_item_review);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null) {
            throw new IllegalArgumentException("Arguments is null.");
        }

        String url = getArguments().getString(ARG_URL);
        // A missing URL still opens the dialog: a toast is shown and an empty string is loaded.
        if (url == null) {
            Toast.makeText(getContext(), "レビューが見つかりませんでした。", Toast.LENGTH_LONG).show();
            url = "";
        }

        setPopupListener(view, url);

        // WebView Start
        webView = (WebView) view.findViewById(R.id.webview_view);
        setUpWebView(webView);
        webView.setVisibility(View.VISIBLE);
        View loading = view.findViewById(R.id.common_loading);
        loading.setVisibility(View.VISIBLE);
        loadUrlCustom(webView, url);
    }

    /**
     * The WebView is destroyed before dismiss, so its loading and callbacks stop before the dialog
     * goes away.
     */
    private void close() {
        // 閉じたとき処理
        destroyWebView();
        dismiss();
    }

    private void setPopupListener(final View view, final String url) {
        // 閉じるボタン押下
        view.findViewById(R.id.close_item_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Webviewを破棄
     */
    private void destroyWebView() {
        if (webView != null) {
            // 停止する。
            webView.stopLoading();

            // クライアントを設定しない。
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);

            // 破棄する。
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Webviewの初期設定
     */
    private void setUpWebView(final WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ネットワークのJavaScriptを読み込ませるようにする
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // UserAgentの変更
        String ua = webView.getSettings().getUserAgentString();
        // The check keeps the marker from being appended a second time when the agent string
        // already carries it.
        if (!ua.contains("shop_app_20")) {
            webView.getSettings().setUserAgentString(ua + " shop_app_20");
        }

        // JavaScript is needed both for the evaluateJavascript polling and for the jsAndroid
        // bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);             // ズーム
        webView.getSettings().setDisplayZoomControls(false);            // ズームのボタン
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // キャッシュを利用しない

        final OnDOMContentsLoadedCallback onDOMContentsLoadedCallback =
                new OnDOMContentsLoadedCallback() {
                    @Override
                    public void callback() {
                        // webView here is the captured method parameter, not the field, so it
                        // still refers to the WebView after destroyWebView nulls the field.
                        WebView local = webView;
                        if (local == null) {
                            local = (WebView) getView().findViewById(R.id.webview_view);
                        }
                        local.setVisibility(View.VISIBLE);
                        dismissLoadingView();
                    }
                };
        // The name jsAndroid must match the object the injected script calls.
        webView.addJavascriptInterface(
                new JavaScriptAndroid(webView, onDOMContentsLoadedCallback),
                "jsAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                isError = true;
                dismissLoadingView();
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset for each page so the DOMContentLoaded hook is injected again after every
                // new page start.
                addedDOMContentLoadListener = false;
                evaluatedJSFlag = false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // evaluateJavascript needs API 19. Every resource load polls document.readyState
                // until the hook has been added for this page.
                if (Build.VERSION.SDK_INT >= 19 && !addedDOMContentLoadListener) {
                    view.evaluateJavascript("(function() { return document.readyState; })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // The result arrives JSON-encoded, for example with surrounding
                            // quotes, hence contains rather than equals. Seeing interactive then
                            // complete moves loadState from 0 to 1 to 2; if complete is seen
                            // first, it stays at 0.
                            if (loadState == 0 && value.contains("interactive")) {
                                loadState = 1;
                            } else if (loadState == 1 && value.contains("complete")) {
                                loadState = 2;
                            }
                            Log.d("NSSApp", "ItemReviewDialog - onReceiveValue: value=" + value + " loadState=" + loadState);
                            if (!addedDOMContentLoadListener
                                    && (value.contains("interactive"))) {
                                // Set before loading the script so later poll results for the same
                                // page do not inject a second listener.
                                addedDOMContentLoadListener = true;
                                // The injected listener calls the page's reviewListview, logs any
                                // error to the console, and then notifies Android through
                                // jsAndroid.onDOMContentLoaded.
                                String script = "javascript:document.addEventListener(\"DOMContentLoaded\", function(event) {"
                                        + "try{"
                                        + "reviewListview();"
                                        + "}catch(e){console.log(e);}"
                                        + "jsAndroid.onDOMContentLoaded(window.location.href);"
                                        + "});";
                                view.loadUrl(script);
                            }
                        }
                    });
                    evaluatedJSFlag = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs even if the DOMContentLoaded hook never fires, so the loader is hidden once
                // the page finishes.
                view.setVisibility(View.VISIBLE);
                dismissLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return handleShouldOverrideUrlLoading(url);
            }

            // The string overload serves older API levels and this one serves API 24 and later;
            // both go through the same handler.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleShouldOverrideUrlLoading(url);
            }

        });
    }

    /**
     * Every link followed inside the page leaves this dialog: the URL is passed to the app's
     * screen transition, then close destroys the WebView.
     */
    protected boolean handleShouldOverrideUrlLoading(final String url) {
        // アプリ内画面遷移
        new WebViewTransition(url).next(this);
        close();
        return false;
    }


    // URLからロード
    private void loadUrlCustom(WebView webView, String url) {
        // URL判定を入れる
        String lowerUrl = url;
        if (lowerUrl.indexOf("www.shop.example") > -1) {
            Map<String, String> reqheader = new HashMap<>();
            reqheader.put("X-Efs-Device-Div", "20");
            reqheader.put("X-APP-MODE", "ap");

            String schema = "http://";
            // The cookie URL takes the same scheme as the page, and falls back to http for
            // anything not starting with https.
            if (url.startsWith("https://")) {
                schema = "https://";
            }
            // Cookies are set before loadUrl starts the request.
            HttpUtil.setCookie(schema + "www.shop.example", "dview=ap");
            HttpUtil.setCookie(schema + "www.shop.example", "ddevicediv=ap20");
            webView.loadUrl(url, reqheader);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * ローディング画像を消す
     */
    public void dismissLoadingView() {
        // Called from the error, page-finished and DOMContentLoaded paths; calls after the first
        // just set GONE again.
        View loading = getView().findViewById(R.id.common_loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    public interface OnDOMContentsLoadedCallback {
        void callback();
    }

    public static class JavaScriptAndroid {
        private Handler handler;
        OnDOMContentsLoadedCallback callback;
        public JavaScriptAndroid(WebView view, OnDOMContentsLoadedCallback callback) {
            // Bound to the thread that constructs the bridge, the UI thread in setUpWebView, so
            // posted work runs there.
            handler = new Handler();
            this.callback = callback;
        }

        @JavascriptInterface
        public void onDOMContentLoaded(String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("NSSApp", "JavaScriptAndroid - run: DOMロード完了");
                    if (callback != null) {
                        callback.callback();
                    }
                }
            });
        }
    }
}
