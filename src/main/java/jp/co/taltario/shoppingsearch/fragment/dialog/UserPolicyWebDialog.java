/*
 * Shows the terms page in a WebView at 90 percent initial scale, with a close button that
 * dismisses the dialog. Once the activity is created, the dialog sends a screen view to Google
 * Analytics and advances the Leanplum state.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;

/**
 * 会員規約確認用Webビューダイアログクラスです。
 */
public class UserPolicyWebDialog extends CommonDialog {

	public static UserPolicyWebDialog newInstance() {
		UserPolicyWebDialog dialog = new UserPolicyWebDialog();
		Bundle args = new Bundle();
		args.putInt("LAYOUT", R.layout.dialog_user_policy_web);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		WebView wv_user_policy = view.findViewById(R.id.user_policy_webview);

		wv_user_policy.setWebChromeClient(new WebChromeClient());
		// setInitialScale takes a percentage, so 90 draws the page at 90 percent of its size.
		wv_user_policy.setInitialScale(90);
		wv_user_policy.loadUrl("https://app.terms.example/code/search/index.html");

		view.findViewById(R.id.user_policy_web_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The analytics calls run after super and use getActivity, so they need the dialog to be
		// attached to an activity.
		super.onActivityCreated(savedInstanceState);

		//GoogleAnalyticsを使ってPVの送信を行う
		GoogleAnalyticsUtil.sendScreen((ShoppingSearchApplication) getActivity().getApplication(), "term_of_use");

		// Leanplum： 会員規約画面に遷移したことを登録する
		LeanplumAnalyiticsUtil.advanceTo("TermOfUse");
	}
}
