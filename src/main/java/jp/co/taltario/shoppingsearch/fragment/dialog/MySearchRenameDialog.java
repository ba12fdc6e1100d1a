/*
 * Renames an existing my-search entry, picked by its list position, and lets the user change its
 * display flag. The dialog shows the current name, and the checkbox starts from the stored flag.
 * On save it checks the name length, keeps the old name when the field is blank, and writes the
 * condition through MySearchHelper.update. On success it notifies the fragment in
 * R.id.fragment_layout if that fragment implements OnMySearchRenamedListener and closes; on
 * failure it shows an alert and stays open.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.MySearchHelper;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.util.StringUtil;

public class MySearchRenameDialog extends CommonDialog {

	/**
	 * position tells MySearchHelper.update which stored entry to replace, and condition carries
	 * the current values.
	 */
	public static MySearchRenameDialog newInstance(final int position, final SearchCondition condition) {
		final MySearchRenameDialog dialog = new MySearchRenameDialog();
		final Bundle args = new Bundle();

		args.putInt("LAYOUT", R.layout.dialog_my_search_add_and_rename);
		args.putInt("POSITION", position);
		args.putSerializable("SEARCH_CONDITION", condition);

		dialog.setArguments(args);
		return dialog;
	}

	private boolean processingFlag;

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (null == getArguments()) {
			throw new IllegalArgumentException("Arguments is null.");
		}

		// Bundle.getInt returns 0 when the key is missing, which would point at the first entry.
		final int position = getArguments().getInt("POSITION");
		final SearchCondition condition = (SearchCondition) getArguments().getSerializable("SEARCH_CONDITION");

		final TextView titleView = view.findViewById(R.id.my_search_dialog_title);
		titleView.setText(R.string.my_search_dialog_title_rename);

		final View contentLabelView = view.findViewById(R.id.my_search_dialog_content_label);
		contentLabelView.setVisibility(View.VISIBLE);

		final TextView contentTextView = view.findViewById(R.id.my_search_dialog_content_text);
		contentTextView.setText(condition.getName());

		final TextView cancelButton = view.findViewById(R.id.my_search_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final ImageView displayStatusView = view.findViewById(R.id.my_search_dialog_display_status);
		// The checkbox starts from the saved flag, whereas the add dialog forces it on.
		if (condition.isDisplayFlag()) {
			setDisplayStatusImageOn(displayStatusView);
		}
		else {
			setDisplayStatusImageOff(displayStatusView);
		}

		displayStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object tag = v.getTag();
				if ("on".equals(tag)) {
					// Toggling changes the condition object at once, but nothing is stored until a
					// save succeeds.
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
				// Ignores taps while a save is running; each return path below clears the flag
				// again.
				if (processingFlag) {
					return;
				}

				processingFlag = true;

				final EditText editText = view.findViewById(R.id.my_search_dialog_name_edit);
				// 名称の文字数が16byteを超えている際は、アラートを表示する。
				if (StringUtil.getByteLength(editText.getText().toString()) > 16)
				{
					CommonAlertDialog.newDefaultAlert("err_update_mysearch", "",
		        			getContext().getString(R.string.msg_my_search_name_length))
		        			.show(getFragmentManager(), "CommonAlertDialog");

					processingFlag = false;
					return;
				}
				// A blank field keeps the existing name, so a save can change only the display
				// flag.
				if (!editText.getText().toString().isEmpty()) {
					condition.setName(editText.getText().toString());
				}

				// null means the update succeeded; any other value is the error message to show.
				final String errMsg = MySearchHelper.update(ShoppingSearchApplication.getContext(), position, condition);
				if (null != errMsg) {
					// エラー。エラーダイアログ表示
					final DialogFragment dialog = CommonAlertDialog.newDefaultAlert("err_update_mysearch", "", errMsg);
		        	dialog.show(getFragmentManager(), "CommonAlertDialog");

		        	processingFlag = false;

		        	return;
				}

				// Only the fragment currently in R.id.fragment_layout is notified, and only if it
				// implements the listener.
				final Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_layout);
				if (fragment != null && fragment instanceof OnMySearchRenamedListener) {
					final OnMySearchRenamedListener listener = (OnMySearchRenamedListener) fragment;
					listener.onMySearchRenamed();
				}

				processingFlag = false;

				dismiss();
			}
		});
	}

	private void setDisplayStatusImageOn(final ImageView displayStatusView) {
		displayStatusView.setImageResource(R.drawable.check_on);
		displayStatusView.setTag("on");
	}

	private void setDisplayStatusImageOff(final ImageView displayStatusView) {
		displayStatusView.setImageResource(R.drawable.check_off);
		displayStatusView.setTag("off");
	}

	public interface OnMySearchRenamedListener
	{
		void onMySearchRenamed();
	}
}
