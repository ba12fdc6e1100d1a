/*
 * Shows a product review page in a dialog WebView and keeps it hidden behind a loading indicator
 * until the page is ready. onViewCreated reads the URL argument, sets up the WebView and starts
 * the load. The WebViewClient polls document.readyState on each resource load and, once the page
 * reports complete, injects a script that strips the body down to the review element and then
 * calls back through the jsAndroid bridge. The bridge posts that call to the UI thread, where the
 * WebView is shown. Tapped links and the close button both end in close(), which tears the WebView
 * down before dismissing.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;

import java.util.HashMap;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.HttpUtil;

public class ItemReviewDialog extends CommonDialog {

	/**
	 * Packs the layout id and the review URL into the arguments that onViewCreated reads back.
	 */
	public static ItemReviewDialog newInstance(final String url) {
		final ItemReviewDialog dialog = new ItemReviewDialog();
		final Bundle args = new Bundle();
		args.putInt("LAYOUT", R.layout.dialog_item_review);
		args.putString(ARG_URL, url);
		dialog.setArguments(args);
		return dialog;
	}

	public static final String ARG_URL = "URL";

	private WebView webView;
	private boolean isError;
	/**
	 * Set once the cleanup script has been queued for the current page and cleared in
	 * onPageStarted, so each page gets at most one injection.
	 */
	private boolean addedDOMContentLoadListener;

	// ロード状態を管理する変数
	private static final int LoadState_Connected = 0; // Webサーバに接続完了
	private static final int LoadState_Interactive = 1; // ページ読み込み参加
	private static final int LoadState_Complete = 2; // ページ読み込み終了
	/**
	 * Moves only forward, from Connected to Interactive to Complete, as readyState polls come
	 * back; nothing here resets it between pages.
	 */
	private int loadState = LoadState_Connected;

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (null == getArguments()) {
			throw new IllegalArgumentException("Arguments is null.");
		}

		String url = getArguments().getString(ARG_URL);
		if(url == null) {
			Toast.makeText(getContext(), "レビューが見つかりませんでした。", Toast.LENGTH_LONG).show();
			// An empty URL fails the host check in loadUrlCustom, so it is loaded as a plain
			// request.
			url = "";
		}

		setPopupListener(view, url);

		webView = view.findViewById(R.id.webview_view);
		setUpWebView(webView);

		// The page stays hidden until onPageFinished or the DOM callback shows it; those and
		// onReceivedError hide the indicator.
		webView.setVisibility(View.INVISIBLE);
		view.findViewById(R.id.indicator_view).setVisibility(View.VISIBLE);

		loadUrlCustom(webView, url);
	}

	private void close() {
		// Destroying the WebView first stops loading and detaches its clients before the fragment
		// goes away.
		destroyWebView();
		dismiss();
	}

	private void setPopupListener(View view, final String baseUrl) {
		view.findViewById(R.id.close_item_review).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});
	}

	private void destroyWebView(){
		if (webView != null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void setUpWebView(final WebView webView) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		//UserAgentを設定する
		String CurrentUserAgentString = webView.getSettings().getUserAgentString();
		if (!CurrentUserAgentString.contains("taltario_app_20")) {
			webView.getSettings().setUserAgentString(CurrentUserAgentString + " taltario_app_20");
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		final OnDOMContentsLoadedCallback callback = new OnDOMContentsLoadedCallback() {
			@Override
			public void callback() {
				// DOMコンテンツが読み込まれたら表示する
				final WebView view = webView != null ? webView : (WebView) getView().findViewById(R.id.webview_view);
				view.setVisibility(View.VISIBLE);
				dismissLoadingView();
			}
		};
		// The injected script calls jsAndroid.onDOMContentLoaded, which runs the callback above on
		// the UI thread.
		webView.addJavascriptInterface(new JavaScriptAndroid(webView, callback), "jsAndroid");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			@TargetApi(23)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only the indicator is hidden here; the WebView stays invisible unless a later
				// page event shows it.
				isError = true;
				dismissLoadingView();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				addedDOMContentLoadListener = false;
			}

			@Override
			public void onLoadResource(final WebView view, final String url) {
				// evaluateJavascript needs API 19, so older devices skip the injection and rely on
				// onPageFinished to show the page.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
						!addedDOMContentLoadListener) {
					// The result comes back JSON-encoded, for example with surrounding quotes,
					// which is why contains is used rather than equals.
					view.evaluateJavascript("(function() { return document.readyState; })();", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							// A poll that reads complete while the state is still Connected does
							// not advance it, so Complete is reached only after an earlier poll
							// saw interactive.
							if (LoadState_Connected == loadState &&
									s.contains("interactive")) {
								loadState = LoadState_Interactive;
							} else if (LoadState_Interactive == loadState &&
									s.contains("complete")) {
								loadState = LoadState_Complete;
							}
							// The flag is checked again because several resource loads can queue
							// polls before the first answer arrives.
							if(loadState == LoadState_Complete && !addedDOMContentLoadListener){
								addedDOMContentLoadListener = true;
								StringBuilder sb = new StringBuilder();
								sb.append("javascript:");
								// The wrapper runs the function at once if the document has left
								// the loading state, otherwise on DOMContentLoaded.
								sb.append("(function(run){if(document.readyState==='loading'){document.addEventListener(\"DOMContentLoaded\", run);}else{run();}})(function(event) {");
								sb.append("var reviewElement = document.getElementById('item-review');");
								sb.append("while(document.body.firstChild){document.body.removeChild(document.body.firstChild);}");
								sb.append("document.body.appendChild(reviewElement);");
								sb.append("try{");
								//レビューへ移動ボタンを除去する
								sb.append("var a=document.getElementById('navi_reviews_detail');");
								sb.append("if(a != null){a.parentNode.removeChild(a);}");
								//はじめの一行を除去する
								sb.append("var b=document.getElementsByClassName('item-review_item')[0];");
								sb.append("if(b != null){b.parentNode.removeChild(b);}");
								//最後の点線を除去する
								sb.append("var c=document.getElementsByClassName('item-review_btm-text')[0];");
								sb.append("if(c != null){c.parentNode.removeChild(c);}");
								// Errors while removing the extra elements are only logged, so the
								// bridge call below still runs.
								sb.append("}catch(e){console.log(e);}");
								sb.append("jsAndroid.onDOMContentLoaded(window.location.href);");
								sb.append("});");
								// レビュー部分のみを残すスクリプトを登録する
								view.loadUrl(sb.toString());
							}
						}
					});
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// body表示
				view.setVisibility(View.VISIBLE);
				dismissLoadingView();
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleShouldOverrideUrlLoading(request.getUrl().toString());
			}

			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleShouldOverrideUrlLoading(url);
			}
		});
	}

	/**
	 * Hands the tapped URL to WebViewTransition with this dialog, then closes the dialog before
	 * returning false.
	 */
	protected boolean handleShouldOverrideUrlLoading(String url) {
		WebViewTransition transition = new WebViewTransition(url);
		transition.next(this);
		close();
		return false;
	}

	private void loadUrlCustom(final WebView webView, String url) {
		//当該ドメインへのリクエストのときのみ
		if (url.indexOf("www.taltario.co.jp") > -1) {
			//モバイルアプリのページを参照するためのヘッダーの付与
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("X-Efs-Device-Div", "20");
			headers.put("X-APP-MODE", "ap");

		/*
			Cookieを付与する
		*/
			String scheme = url.startsWith("https://") ? "https://" : "http://"; //URLのスキーマに合わせる
			HttpUtil.setCookie(
					scheme + "www.taltario.co.jp",
					"dview=ap"
			);
			HttpUtil.setCookie(
					scheme + "www.taltario.co.jp",
					"ddevicediv=ap20"
			);

		/*
			LoadURLする
		*/
			webView.loadUrl(url, headers);
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Looks the indicator up in the fragment's root view each time it is called.
	 */
	public void dismissLoadingView() {
		final View indicatior = getView().findViewById(R.id.indicator_view);
		if (indicatior != null){
			indicatior.setVisibility(View.GONE);
		}
	}

	/**
	 * for DOMContentsLoadedハンドリング用
	 */

	//run OnUiThread()
	public static class JavaScriptAndroid {
		/**
		 * Created in the constructor, so posts run on the thread that built the bridge, which is
		 * the UI thread during onViewCreated.
		 */
		private Handler handler;
		OnDOMContentsLoadedCallback callback;

		public JavaScriptAndroid(WebView webView, OnDOMContentsLoadedCallback callback) {
			handler = new Handler();
			this.callback = callback;
		}

		@JavascriptInterface
		public void onDOMContentLoaded(final String url) {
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

	public interface OnDOMContentsLoadedCallback {
		void callback();
	}
}
