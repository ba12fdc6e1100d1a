/*
 * Saves a search condition as a new my-search entry. The dialog shows the condition's text and
 * lets the user toggle its display flag and type a name. On save it checks the name length, fills
 * in a default name when the field is blank, resets the page to 1 and stores the condition through
 * MySearchHelper.add. On success it sends an analytics event, notifies the fragment in
 * R.id.fragment_layout if that fragment implements OnMySearchAddedListener, shows a toast and
 * dismisses; on failure it shows an alert and stays open.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.MySearchHelper;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;

public class MySearchAddDialog extends CommonDialog {

	public static MySearchAddDialog newInstance(final SearchCondition condition) {
		final MySearchAddDialog dialog = new MySearchAddDialog();
		final Bundle args = new Bundle();

		args.putInt("LAYOUT", R.layout.dialog_my_search_add_and_rename);
		args.putSerializable("SEARCH_CONDITION", condition);

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Guards the save button against re-entry; each return path in the save handler after the flag
	 * is set clears it again.
	 */
	private boolean processingFlag;

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (null == getArguments()) {
			throw new IllegalArgumentException("Arguments is null.");
		}

		final SearchCondition condition = (SearchCondition) getArguments().getSerializable("SEARCH_CONDITION");

		final TextView titleView = view.findViewById(R.id.my_search_dialog_title);
		titleView.setText(R.string.my_search_dialog_title_add);

		final View contentLabelView = view.findViewById(R.id.my_search_dialog_content_label);
		// The rename dialog uses the same layout and shows this label; adding hides it.
		contentLabelView.setVisibility(View.GONE);

		final TextView contentTextView = view.findViewById(R.id.my_search_dialog_content_text);
		contentTextView.setText(condition.extendConditionToString());

		final TextView cancelButton = view.findViewById(R.id.my_search_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final ImageView displayStatusView = view.findViewById(R.id.my_search_dialog_display_status);
		// A new entry starts as displayed, and the flag and the checkbox image are set together so
		// they match.
		condition.setDisplayFlag(true);
		setDisplayStatusImageOn(displayStatusView);

		displayStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object tag = v.getTag();
				// The view's tag, not its image, records the current state;
				// setDisplayStatusImageOn and Off keep both in step.
				if ("on".equals(tag)) {
					condition.setDisplayFlag(false);
					setDisplayStatusImageOff(displayStatusView);
				}
				else {
					condition.setDisplayFlag(true);
					setDisplayStatusImageOn(displayStatusView);
				}
			}
		});

		final TextView saveButton = view.findViewById(R.id.my_search_dialog_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (processingFlag) {
					return;
				}

				processingFlag = true;

				final EditText editText = view.findViewById(R.id.my_search_dialog_name_edit);
				// 名称の文字数が16byteを超えている際は、アラートを表示する。
				if (StringUtil.getByteLength(editText.getText().toString()) > 16) {
					CommonAlertDialog.newDefaultAlert("err_add_my_search_name_length", "",
		        			getContext().getString(R.string.msg_my_search_name_length))
		        			.show(getFragmentManager(), "CommonAlertDialog");

					processingFlag = false;
					return;
				}
				// テキスト入力があったら値を挿入
				if (!editText.getText().toString().isEmpty()) {
					condition.setName(editText.getText().toString());
				}
				else {
					condition.setName(MySearchHelper.createDefaultName(ShoppingSearchApplication.getContext()));
				}
				// 追加したマイサーチ条件は1ページ目を表示する
				condition.setPage(1);

				// A null return means the entry was stored; any other value is the message to show
				// the user.
				final String errMsg = MySearchHelper.add(ShoppingSearchApplication.getContext(), condition);
				if (null != errMsg) {
					// エラー。エラーダイアログ表示
					final DialogFragment dialog = CommonAlertDialog.newDefaultAlert("err_add_my_search", "", errMsg);
		        	dialog.show(getFragmentManager(), "CommonAlertDialog");

		        	processingFlag = false;

		        	return;
				}

				if (getActivity() != null) {
					// GoogleAnalyticsに送信するされる情報のパスの整形
					String actionPath = GoogleAnalyticsUtil.purgeProtocol(condition.getUrl());
					GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication) getActivity().getApplication(), "my_search", "save", actionPath);
				}

				// Only the fragment currently in R.id.fragment_layout is notified; if it does not
				// implement the listener, the save still completes.
				final Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_layout);
				if (fragment != null && fragment instanceof OnMySearchAddedListener) {
					final OnMySearchAddedListener listener = (OnMySearchAddedListener) fragment;
					listener.onMySearchAdded();
				}

				Toast.makeText(getContext(), getString(R.string.msg_my_search_add_succeeded), Toast.LENGTH_LONG).show();

				processingFlag = false;

				dismiss();
			}
		});
	}

	/**
	 * The click handler reads the "on" and "off" tags set here to decide the next state.
	 */
	private void setDisplayStatusImageOn(final ImageView displayStatusView) {
		displayStatusView.setImageResource(R.drawable.check_on);
		displayStatusView.setTag("on");
	}

	private void setDisplayStatusImageOff(final ImageView displayStatusView) {
		displayStatusView.setImageResource(R.drawable.check_off);
		displayStatusView.setTag("off");
	}

	/**
	 * Lets the hosting fragment react after an entry is added.
	 */
	public interface OnMySearchAddedListener
	{
		void onMySearchAdded();
	}
}
