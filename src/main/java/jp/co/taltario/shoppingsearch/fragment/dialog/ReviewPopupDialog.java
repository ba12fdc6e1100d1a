/*
 * Extends PopupDialog with a yes button and a no button for asking about a review. Both buttons
 * first store the current app version under last_reviewed_version, and then yes opens the store
 * listing through a market intent while no opens the contact page through WebViewTransition with a
 * reference parameter added. onViewCreated calls the parent first so that the image download and
 * back button are set up before the review buttons are wired.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;

/**
 * レビューポップアップダイアログを表示するクラスです。
 */
public class ReviewPopupDialog extends PopupDialog {

	/**
	 * ReviewPopupDialog表示用Fragmentを生成して返します。
	 */
	public static ReviewPopupDialog newInstance(int layout, String image_url, String url) {
		// Builds the same arguments as PopupDialog.newInstance, but creates this subclass so that
		// its onViewCreated also adds the review listeners.
		ReviewPopupDialog dialog = new ReviewPopupDialog();
		Bundle args = new Bundle();
		args.putInt("LAYOUT", layout);
		args.putString(ARG_IMAGE_URL, image_url);
		args.putString(ARG_URL, url);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setReviewListener(view);
	}

	/**
	 * レビューポップアップダイアログのボタンにリスナーを追加する。
	 */
	private void setReviewListener(View view) {
		// 「はい」ボタンのリスナー
		view.findViewById(R.id.review_yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 現在のバージョンをSharedPreferencesに保存
				saveLastReviewdVersion();

				// ストアへ移動
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.taltario"));
				// Without this catch, a device with no app for market links would crash on the
				// tap. The empty handler still lets the dialog dismiss, and the version has
				// already been saved by then.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app on the device handles the store link.
				}

				dismiss();
			}

		});

		// 「いいえ」ボタンのリスナー
		view.findViewById(R.id.review_no).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 現在のバージョンをSharedPreferencesに保存
				saveLastReviewdVersion();

				// お問い合わせフォームへ移動
				String url = RefParamManager.addRefDefault("https://www.shop.example/cs/");
				// The contact page opens inside the app through WebViewTransition rather than
				// through an external intent.
				new WebViewTransition(url).next(ReviewPopupDialog.this);

				dismiss();
			}

		});
	}

	/**
	 * 現在のバージョンをSharedPreferencesに保存。
	 */
	private void saveLastReviewdVersion() {
		// Stores the version name reported by SystemManager for the application context, so the
		// value written is the version installed when the button was tapped.
		String versionName = SystemManager.getVersionName(ShoppingSearchApplication.getContext());
		PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "last_reviewed_version", versionName);
	}
}
