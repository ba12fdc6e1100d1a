/*
 * Creates a WebView inside a given parent, configures it and loads one URL; dismiss later tears it
 * down. dismiss uses the view that open creates, so open must come first, and dismiss works once
 * per open. Requests to the shop host get extra headers and cookies. Navigation stays inside the
 * WebView because the override hook returns false unless a subclass changes it.
 */
package jp.co.taltario.shoppingsearch.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.taltario.shoppingsearch.util.HttpUtil;

/**
 * レビュー描画用WebViewCreator
 */
public class ReviewWebViewCreator {

    /** システムエラーフラグ */
    private boolean isError;

    /**
     * Null before open and after dismiss.
     */
    private WebView webView;

    /** WebViewの親 */
    private ViewGroup parentView;

    /** 開くURL */
    private String url;

    /**
     * コンストラクタ
     * @param parentView WebViewの親
     * @param url 開くURL
     */
    public ReviewWebViewCreator(ViewGroup parentView, String url) {
        this.parentView = parentView;
        this.url = url;
    }

    public void open() {
        // Built with the parent's context.
        webView = new WebView(parentView.getContext());
        parentView.addView(webView);

        // 基本的にWebViewは親のViewをいっぱいに覆うようにする
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Set after addView, so these replace the default parameters the parent assigned.
        webView.setLayoutParams(layoutParams);

        // cookieを設定して、url読み込み
        setUpWebView();
        // Settings and the client must be in place before loading; otherwise the first request
        // would go out with the default user agent and without the client's callbacks.
        loadUrlCustom(url);
    }

    /**
     * WebViewを閉じる
     */
    public void dismiss() {
        // Loading is stopped and the view detached before the clients are cleared and destroy is
        // called; the field is then nulled so the destroyed view is not reused.
        webView.stopLoading(); // Webの読み込みを停止する
        parentView.removeView(webView); // WebViewを削除
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    /**
     * WebViewの設定
     */
    private void setUpWebView() {
        // Mixed-content mode exists from API 21; compatibility mode lets some insecure
        // subresources load on secure pages.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        String userAgent = webView.getSettings().getUserAgentString();

        // WEBサーバ側に正しくUAを渡すために一応追記
        if (!userAgent.contains("shop_app_20")) {
            // The contains check keeps the marker from being appended more than once.
            userAgent += " shop_app_20";
            webView.getSettings().setUserAgentString(userAgent);
        }

        // その他の設定
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Caching is off, so every load fetches fresh content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            /** {@inheritDoc} */
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
                // エラーフラグを立てる
                isError = true;
            }

            /** {@inheritDoc} */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            /** {@inheritDoc} */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            /** {@inheritDoc} */
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route to one hook, so old and new API levels behave alike.
                return handleShouldOverrideUrlLoading(url);
            }

            /** {@inheritDoc} */
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleShouldOverrideUrlLoading(request.getUrl().toString());
            }
        });
    }

    /**
     * URLによる処理の分岐 WebView共通処理
     */
    protected boolean handleShouldOverrideUrlLoading(String url) {
        // Returning false lets the WebView load every URL itself; a subclass can override this to
        // intercept URLs.
        return false;
    }

    /**
     * urlを読み込む
     *
     * @param url urlを読み込む
     */
    private void loadUrlCustom(String url) {
        // Matches the host text anywhere in the URL, not only in its host part.
        if (url.indexOf("www.shop.example") > -1) {
            Map<String, String> customHeaders = null;
            customHeaders = new HashMap<>();
            customHeaders.put("X-Efs-Device-Div", "20");
            customHeaders.put("X-APP-MODE", "ap");

            // The cookie origin uses the URL's scheme: https for https URLs, http for anything
            // else.
            String host = "http://";
            if (url.startsWith("https://")) {
                host = "https://";
            }

            // cookieにdview=ap、ddevicediv=ap20を追加
            HttpUtil.setCookie(host + "www.shop.example", "dview=ap");
            HttpUtil.setCookie(host + "www.shop.example", "ddevicediv=ap20");

            // Only shop URLs get the device and mode headers plus the two cookies; other URLs load
            // plainly.
            webView.loadUrl(url, customHeaders);
        } else {
            webView.loadUrl(url);
        }
    }
}
