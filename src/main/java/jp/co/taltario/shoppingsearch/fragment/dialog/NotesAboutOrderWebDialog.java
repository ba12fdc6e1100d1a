/*
 * Shows a dialog whose WebView loads a shop page selected by an item code, and hands any
 * navigation the page starts to WebViewTransition before closing itself. newInstance packs the
 * layout and item code into the fragment arguments, and onViewCreated reads them back, wires the
 * close button, prepares the WebView and loads the URL. setUpWebView has to run before loadUrl so
 * that the user agent, JavaScript setting and WebViewClient are already in place for the first
 * request. The webView field is shared between onViewCreated and destroyWebView, which stops,
 * unhooks and destroys the view and then sets the field to null.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;

/**
 * ご注文上の注意表示用WEBビューダイアログクラスです。
 */
public class NotesAboutOrderWebDialog extends CommonDialog {
	/** WEBビュー */
	private WebView webView;
	/** エラーフラグ */
	private boolean isError;

	/**
	 * Builds the dialog through arguments rather than constructor parameters, because the system
	 * re-creates a fragment with its no-argument constructor and restores only its arguments.
	 */
	public static NotesAboutOrderWebDialog newInstance(String itemCode) {
		NotesAboutOrderWebDialog dialog = new NotesAboutOrderWebDialog();
		Bundle args = new Bundle();
		args.putInt("LAYOUT", R.layout.dialog_notes_about_order);
		args.putString("ITEM_CODE", itemCode);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Missing arguments are a programming error and fail at once, while a missing item code is
		// only reported to the user.
		if (getArguments() == null) {
			throw new IllegalArgumentException("Arguments is null.");
		}
		String itemCode = getArguments().getString("ITEM_CODE");
		// A null item code shows a toast, and the page still loads with an empty string, so the
		// URL ends in an empty param value.
		if (itemCode == null) {
			Toast.makeText(getContext(), "指定の商品がありません。", Toast.LENGTH_LONG).show();
			itemCode = "";
		}
		
		// ダイアログを閉じるボタンにリスナーを設定する。
		view.findViewById(R.id.close_notes_dialog).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		webView = (WebView) view.findViewById(R.id.webview_view);
		
		// WebViewを準備する。
		setUpWebView(webView);
		
        // The item code is substituted as the param query value, so an item code of A123 requests
        // the page with param=A123.
        final String url = String.format("https://www.shop.example/appliget/?param=%s", itemCode);

		// WebViewにURLを読み込ませる。
		webView.loadUrl(url);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * WEBビューの破棄を行い、ダイアログを閉じます。
	 */
	private void close() {
		// WebViewを破棄する。
		destroyWebView();

		// destroyWebView leaves webView null, so a second call to close skips the teardown and
		// only dismisses again.
		dismiss();
	}
	
	/**
	 * WEBビューを破棄します。
	 */
	private void destroyWebView() {
		// WebViewが有効な場合はWebViewを破棄する。
		if (webView != null) {
			// WebViewの読み込みを停止する。
			webView.stopLoading();
			// WebChromeClientを無効化する。
			webView.setWebChromeClient(null);
			// WebViewClientを無効化する。
			webView.setWebViewClient(null);
			// WebViewを破棄する。
			webView.destroy();
			// WebViewをNULLにする。
			webView = null;
		}
	}
	
	/**
	 * WebViewを準備します。
	 * 
	 * @param webView WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(final WebView webView) {

		// WebViewのUser Agentを補正する。
		String ua = webView.getSettings().getUserAgentString();
		// The contains check keeps the token from being added twice when the settings already
		// carry it, for example when the same WebView is set up again.
		if (!ua.contains("taltario_app_20")) {
			// WebViewのUserAgentを加工する。
			webView.getSettings().setUserAgentString(ua + " taltario_app_20");
		}

		// JavaScriptを使用する。
		webView.getSettings().setJavaScriptEnabled(true);
		// WebViewでズームを使用する。
		webView.getSettings().setBuiltInZoomControls(true);
		// WebViewでズームコントロールを表示しない。
		webView.getSettings().setDisplayZoomControls(false);
		// HTML5のLocal Storage機能を利用する。
		webView.getSettings().setDomStorageEnabled(true);
		// キャッシュを利用しない。
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// WebViewClientを設定する。
		webView.setWebViewClient(new WebViewClient() {
			// API 24 and later call this request-based overload, and older versions call the
			// String overload below, so both route to the same handler.
			@TargetApi(24)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				return handleShouldOverrideUrlLoading(uri.toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleShouldOverrideUrlLoading(url);
			}
		});
	}

	/**
	 * 読み込もうとしたURLを画面遷移で開き、ダイアログを閉じます。
	 * @param url 読み込もうとしたURL
	 * @return 常にfalse
	 */
	protected boolean handleShouldOverrideUrlLoading(String url) {
		// The transition receives this dialog before close destroys the WebView and dismisses the
		// dialog, and false is returned in every case.
		new WebViewTransition(url).next(NotesAboutOrderWebDialog.this);
		close();
		return false;
	}
}
