/*
 * Shows the bundled licenses HTML asset in a dialog WebView, under a header title and a back
 * control that dismisses it. onViewCreated starts the load, then applies the shared settings and a
 * WebViewClient through setUpWebViewCommon. That client's URL hooks hand any tapped link to
 * WebViewTransition instead of letting the WebView follow it.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;

/**
 * オープンライセンス表示用ポップアップダイアログクラス
 *
 */
public class LicenseWebDialog extends CommonDialog {

	/**
	 * Only the layout id is passed, because the page to show is fixed in onViewCreated.
	 */
	public static LicenseWebDialog newInstance() {
		final LicenseWebDialog dialog = new LicenseWebDialog();
		final Bundle args = new Bundle();
		args.putInt("LAYOUT", R.layout.dialog_licenses_webview);

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Lets the back key cancel the dialog as well as the back control.
		setCancelable(true);

		final WebView webView = view.findViewById(R.id.webview_view);
		webView.setWebChromeClient(new WebChromeClient());

		webView.loadUrl("file:///android_asset/licenses.html");

		final TextView titleView = view.findViewById(R.id.header_title);
		titleView.setText(R.string.header_title_license);

		view.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setUpWebViewCommon(webView);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setUpWebViewCommon(final WebView webView) {
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Used to decode the asset when the page declares no charset of its own.
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Both shouldOverrideUrlLoading overloads route to the same handler, so link handling is
		// the same on old and new API levels.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@TargetApi(23)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleShouldOverrideUrlLoading(view, url);
			}
			@TargetApi(24)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleShouldOverrideUrlLoading(view, request.getUrl().toString());
			}
		});
	}

	/**
	 * Returning true tells the WebView the URL is handled, so the license page stays in place
	 * while WebViewTransition acts on the link.
	 */
	protected boolean handleShouldOverrideUrlLoading(WebView webView, String url) {
		WebViewTransition transition = new WebViewTransition(url);
		transition.next(this);
		return true;
	}
}
