/*
 * Shows an image that is downloaded in the background, and when a link URL is given, makes that
 * image open the link with a reference parameter added. newInstance packs the layout, image URL
 * and link URL into the arguments, and onViewCreated reads them, starts GetImageTask and then
 * wires the buttons through setPopupListener. The loading indicator is made visible first and is
 * hidden only when a bitmap arrives.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;

/**
 * ポップアップダイアログを表示するクラスです。
 */
public class PopupDialog extends CommonDialog {

	/**
	 * These keys are also used by ReviewPopupDialog.newInstance, so both dialogs store and read
	 * their arguments under the same names.
	 */
	public static final String ARG_IMAGE_URL = "IMAGE_URL";
	public static final String ARG_URL = "URL";

	/**
	 * PopupDialog表示用Fragmentを生成して返します。
	 */
	public static PopupDialog newInstance(int layout, String image_url, String url) {
		PopupDialog dialog = new PopupDialog();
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
		if (getArguments() == null) {
			throw new IllegalArgumentException("Arguments is null.");
		}
		String image_url = getArguments().getString(ARG_IMAGE_URL);
		String url = getArguments().getString(ARG_URL);

		view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);

		// 別スレッドで画像を取得・表示させる
		final ImageView image = (ImageView) view.findViewById(R.id.review_img);
		image.setTag(image_url);
		// THREAD_POOL_EXECUTOR lets the download run in parallel with other AsyncTasks instead of
		// waiting behind them on the default serial executor.
		new GetImageTask(image_url, image, 180000, new GetImageTask.GetImageTaskCallback() {
			@Override
			public void callback(Bitmap bmp) {
				// A null bitmap leaves both the empty image and the visible indicator in place,
				// with no error shown.
				if (bmp != null) {
					image.setImageBitmap(bmp);
					view.findViewById(R.id.indicator).setVisibility(View.GONE);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		setPopupListener(view, url);
	}

	/**
	 * ポップアップダイアログのボタンにリスナーを追加する。
	 */
	private void setPopupListener(View view, final String url) {
		// ダイアログを閉じるボタンにリスナーを設定する。
		view.findViewById(R.id.review_button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		// A null or empty link leaves the image without a click listener, and the back button
		// dismisses the dialog in either case.
		if (url != null && !url.isEmpty()) {
			// リンク先URLが設定されていれば、画像にリンクを追加
			view.findViewById(R.id.review_img).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 参照パラメータを付与する
					final String url_ref = RefParamManager.addRefDefault(url);
					// WebViewの表示を行う。
					new WebViewTransition(url_ref).next(PopupDialog.this);

					dismiss();
				}
			});
		}
	}

}
