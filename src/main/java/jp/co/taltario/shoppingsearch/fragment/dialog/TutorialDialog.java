/*
 * Runs a first-launch tutorial followed by a terms-acceptance screen inside one dialog view. The
 * current step is kept in the root view's id, which the next button moves through view_tutorial1,
 * view_tutorial2 and view_tutorial5. The last step then either dismisses the dialog or switches to
 * the terms screen, depending on whether the terms were already accepted. When
 * tutorial_watched_flag is already set, the steps are skipped and displayStartView shows the terms
 * screen at once. Tapping agree stores user_policy_accepted_flag, sends a Leanplum event and
 * dismisses the dialog.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.leanplum.Leanplum;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;

public class TutorialDialog extends CommonDialog {

	public static TutorialDialog newInstance() {
		TutorialDialog dialog = new TutorialDialog();
		Bundle args = new Bundle();
		args.putInt("LAYOUT", R.layout.dialog_tutorial);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Needs the fragment to be attached, because getActivity supplies the context for the
		// preference lookup.
		if (PreferencesHelper.getBoolean(getActivity().getApplicationContext(), "tutorial_watched_flag")) {
			displayStartView(view);
		} else {
			view.findViewById(R.id.view_guide_skip).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayStartView(view);
				}
			});

			setOnNext(view);

			ImageView imgView_guide_indicator = view.findViewById(R.id.view_guide_indicator);
			// Sets the indicator to the first step's image. This branch does not change the main
			// image.
			imgView_guide_indicator.setImageResource(R.drawable.step01_ptn_02b);
		}

		// The flag is written on every creation whichever branch ran, so a user who closes the
		// dialog partway through the steps goes straight to the terms screen next time.
		PreferencesHelper.commitBoolean(getActivity().getApplicationContext(), "tutorial_watched_flag", true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//GoogleAnalyticsを使ってPVの送信を行う
		GoogleAnalyticsUtil.sendScreen((ShoppingSearchApplication) getActivity().getApplication(), "application_tutorial");

		// Leanplum： チュートリアル画面に遷移したことを登録する
		LeanplumAnalyiticsUtil.advanceTo("ApplicationTutorial");
	}

	/**
	 * ダイアログ上の「次へ」ボタンをクリックした際の動作を以下に記述する
	 */
	private void setOnNext(final View view) {
		view.findViewById(R.id.view_guide_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imgView_guide1_image = view.findViewById(R.id.view_guide1_image);
				ImageView imgView_guide_indicator = view.findViewById(R.id.view_guide_indicator);

				// The switch reads the id of the dialog root view rather than the tapped button v,
				// so the step sequence only starts if that root's id is view_tutorial1.
				switch (view.getId()) {
					case R.id.view_tutorial1:
						imgView_guide1_image.setImageResource(R.drawable.tutorial2);
						imgView_guide_indicator.setImageResource(R.drawable.step02_ptn_02b);

						// Moving the id forward is what makes the next tap take the following
						// case: the first tap goes from view_tutorial1 to view_tutorial2, and the
						// second tap goes from there to view_tutorial5.
						view.setId(R.id.view_tutorial2);
						break;
					case R.id.view_tutorial2:
						imgView_guide1_image.setImageResource(R.drawable.tutorial5);
						imgView_guide_indicator.setImageResource(R.drawable.step05_ptn_02b);

						ImageButton bt_view_guide_skip = view.findViewById(R.id.view_guide_skip);
						view.setId(R.id.view_tutorial5);
						// The skip button is hidden on the last step, so the only way forward is
						// next.
						bt_view_guide_skip.setVisibility(View.GONE);
						break;
					case R.id.view_tutorial5:
						// If the terms were already accepted, for example on an earlier launch,
						// the dialog simply closes instead of asking again.
						boolean isAgreed = PreferencesHelper.getBoolean(getActivity().getApplicationContext(), "user_policy_accepted_flag");
						if (isAgreed) {
							dismiss();
						} else {
							displayStartView(view);
						}
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 会員規約の同意を促す画面を表示します。
	 */
	private void displayStartView(View view) {
		ImageView imgView_guide1_image = view.findViewById(R.id.view_guide1_image);
		ImageView imgView_guide_indicator = view.findViewById(R.id.view_guide_indicator);
		ImageButton bt_view_guide_next = view.findViewById(R.id.view_guide_next);
		ImageButton bt_view_guide_skip = view.findViewById(R.id.view_guide_skip);

		imgView_guide1_image.setImageResource(R.drawable.user_policy);
		// The user_policy id matches no case in the next-button switch, so any later tap there
		// does nothing, and the next button is hidden as well.
		view.setId(R.id.user_policy);

		imgView_guide_indicator.setVisibility(View.GONE);

		bt_view_guide_next.setVisibility(View.GONE);
		bt_view_guide_skip.setVisibility(View.GONE);

		final TextView user_policy_link = view.findViewById(R.id.user_policy_link);
		user_policy_link.setVisibility(View.VISIBLE);
		user_policy_link.getPaint().setUnderlineText(true);

		String text = getString(R.string.user_policy_linktext);
		SpannableStringBuilder spannableString = new SpannableStringBuilder();
		spannableString.append(text);

		// The clickable span covers the whole link text, from 0 to its length, so a tap anywhere
		// on it opens the terms dialog.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				// 会員規約Webビューを表示する
				UserPolicyWebDialog.newInstance().show(getFragmentManager());
			}
		}, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		user_policy_link.setText(spannableString);
		// LinkMovementMethod is required for the ClickableSpan to receive taps, and without it the
		// text would only be drawn.
		user_policy_link.setMovementMethod(LinkMovementMethod.getInstance());

		ImageButton user_policy_agree = view.findViewById(R.id.user_policy_agree);
		user_policy_agree.setVisibility(View.VISIBLE);
		user_policy_agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The acceptance flag is written before dismissing, and a later pass through the
				// last tutorial step checks it.
				PreferencesHelper.commitBoolean(getActivity().getApplicationContext(), "user_policy_accepted_flag", true);
				Leanplum.track("Application Initialized");
				dismiss();
			}
		});
	}
}
