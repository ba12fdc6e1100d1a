/*
 * An auto-complete text field whose suggestion drop-down can be held open and which remembers the
 * text watcher last added to it. While ignoreDismissFlag is true, every dismissDropDown call does
 * nothing, so the caller must clear the flag before the list can close.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import jp.co.taltario.R;

public class KeywordAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private boolean ignoreDismissFlag;

    private TextWatcher textWatcher;

    public KeywordAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoCompleteTextViewStyle);
    }

    public KeywordAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void dismissDropDown() {
        if (ignoreDismissFlag) {
            return;
        }
        super.dismissDropDown();
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Only one watcher is remembered. Adding a second replaces the stored one, and removing
        // any watcher clears the stored reference, even when a different watcher was stored.
        this.textWatcher = watcher;
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        this.textWatcher = null;
        super.removeTextChangedListener(watcher);
    }

    public TextWatcher getTextWatcher() {
        return this.textWatcher;
    }

    /**
     * @return {@link #ignoreDismissFlag}
     */
    public boolean isIgnoreDismissFlag() {
        return ignoreDismissFlag;
    }

    /**
     * @param ignoreDismissFlag ignoreDismissFlagを設定する
     */
    public void setIgnoreDismissFlag(boolean ignoreDismissFlag) {
        this.ignoreDismissFlag = ignoreDismissFlag;
    }

}
