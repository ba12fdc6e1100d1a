/*
 * Builds an alert from Bundle arguments that the static factories fill in. It reports the pressed
 * button by posting a CommonAlertDialogOnResultEvent on the default EventBus instead of calling a
 * listener. The caller picks a string id when creating the dialog, and that id is copied into
 * every event so a subscriber can tell which dialog answered. There is always an OK button, a
 * second button only when negative text is given, and an outside touch never closes it. Showing
 * through showIfCommittable turns a late show into a log line instead of an exception.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;

public class CommonAlertDialog extends DialogFragment {
    public static final String ID = "ID";
    public static final String TAG = "CommonAlertDialog";
    public static final String BACK_BUTTON_DISABLED = "BACK_BUTTON_DISABLED";
    /**
     * Default negative label, used by the three-argument newDefaultConfirm.
     */
    public static final String NEGATIVE_TEXT = "キャンセル";
    public static final String POSITIVE_TEXT = "OK";

    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String BUTTON_NEGATIVE = "BUTTON_NEGATIVE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String buttonId = null;
        String title = "";
        String message = "";
        String buttonNegative = null;
        Bundle args = getArguments();
        if (args != null) {
            // Arguments without an ID fail at once. When there are no arguments at all nothing
            // throws, the title and message stay empty and every event carries a null id.
            buttonId = args.getString(ID);
            if(buttonId == null) {
                throw new UnsupportedOperationException("IDが必要です");
            }

            title = args.getString(TITLE) != null ? args.getString(TITLE) : "";
            message = args.getString(MESSAGE) != null ? args.getString(MESSAGE) : "";
            // A missing or empty label leaves buttonNegative null, so newDefaultConfirm(id, t, m,
            // "") shows only the OK button.
            if (args.getString(BUTTON_NEGATIVE) != null && !args.getString(BUTTON_NEGATIVE).isEmpty() ) {
                buttonNegative = args.getString(BUTTON_NEGATIVE);
            }
        }
        // Copied into a final local so the anonymous button listeners can capture it.
        final String resultId = buttonId;

        builder.setTitle(title)
                .setMessage(message).setPositiveButton(POSITIVE_TEXT, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog interface travels with the event, and subscribers match on getId()
                // together with resultCode: BUTTON_POSITIVE here, BUTTON_NEGATIVE for the second
                // button.
                EventBus.getDefault().post(new CommonAlertDialogOnResultEvent(dialog, resultId, DialogInterface.BUTTON_POSITIVE));
            }
        }).setCancelable(false);

        if(buttonNegative != null) {
            builder.setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    EventBus.getDefault().post(new CommonAlertDialogOnResultEvent(dialog, resultId, DialogInterface.BUTTON_NEGATIVE));
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // With BACK_BUTTON_DISABLED true, the back key-up is consumed and the dialog stays.
        // Otherwise the fragment is dismissed directly, so closing with back never posts a result
        // event. Only ACTION_UP is acted on, so one press is handled once.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // 何もしない
                    if (CommonAlertDialog.this.getArguments() != null && CommonAlertDialog.this.getArguments().getBoolean(BACK_BUTTON_DISABLED)) {
                        return true;
                    } else {
                        // Dialogを閉じる
                        CommonAlertDialog.this.dismiss();
                    }
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Plain carrier object posted on EventBus; the dialog only writes it and never reads it back.
     */
    public static class CommonAlertDialogOnResultEvent {
        private DialogInterface dialog;
        private String id;
        private int resultCode;

        public CommonAlertDialogOnResultEvent(DialogInterface dialog, String id, int resultCode) {
            this.dialog = dialog;
            this.id = id;
            this.resultCode = resultCode;
        }

        public DialogInterface getDialog() {
            return dialog;
        }

        public void setDialog(DialogInterface dialog) {
            this.dialog = dialog;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

    }

    /**
     * Catches any IllegalStateException from show, such as one from committing after the host has
     * saved its state. It logs the exception at debug level and the dialog is simply not shown.
     */
    public void showIfCommittable(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // ここは場合によってはログを出すなど対応とする
            Log.d("NSSApp", TAG + " ", e);
        }
    }

    /**
     * No back-key flag is stored, so getBoolean yields false and the back key dismisses this
     * alert.
     */
    public static CommonAlertDialog newDefaultAlert(String id, String title, String message) {
        CommonAlertDialog result = new CommonAlertDialog();
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        result.setArguments(args);
        return result;
    }

    public static CommonAlertDialog newDefaultAlert(String id, String title, String message, boolean isBackKeyDisabled) {
        CommonAlertDialog result = new CommonAlertDialog();
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        // Passing true makes the key listener consume back, so only OK can close the alert.
        args.putBoolean(BACK_BUTTON_DISABLED, isBackKeyDisabled);
        result.setArguments(args);
        return result;
    }

    public static CommonAlertDialog newDefaultConfirm(String id, String title, String message, String buttonText) {
        CommonAlertDialog result = new CommonAlertDialog();
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(BUTTON_NEGATIVE, buttonText);
        result.setArguments(args);
        return result;
    }

    /**
     * Confirm whose negative button uses the default NEGATIVE_TEXT label.
     */
    public static CommonAlertDialog newDefaultConfirm(String id, String title, String message) {
        return newDefaultConfirm(id, title, message, NEGATIVE_TEXT);
    }
}
