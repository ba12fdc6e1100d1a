/*
 * Base full-screen popup that other dialogs extend. It removes the window title and background,
 * blocks cancelling, applies a custom window animation, and inflates the layout id passed under
 * LAYOUT or a default layout. Subclasses choose their content by putting LAYOUT in the arguments
 * before showing.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.taltario.R;

/**
 * 共通ポップアップAPI
 */
public class CommonDialog extends DialogFragment {

    public static final String TAG = "CommonDialog";

    public static final String LAYOUT = "LAYOUT";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before any content is attached, which holds because
        // onCreateDialog runs before onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling is blocked at both dialog and fragment level, so subclasses must provide
        // their own close control.
        setCancelable(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_CustomDialog;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            int layoutId = getArguments().getInt(LAYOUT);
            // getInt returns 0 when LAYOUT is absent, so a missing, zero or negative id falls back
            // to dialog_common.
            if (layoutId > 0) {
                return inflater.inflate(layoutId, container);
            }
        }
        return inflater.inflate(R.layout.dialog_common, container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Run once the dialog exists, to stretch its window over the whole screen; the transparent
        // background lets the layout draw its own.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * ポップアップ表示
     */
    public void show(FragmentManager manager) {
        // Always uses TAG, so every subclass shown this way shares one fragment tag.
        super.show(manager, TAG);
    }

}
