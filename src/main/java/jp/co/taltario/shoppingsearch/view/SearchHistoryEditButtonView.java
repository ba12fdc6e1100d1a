/*
 * A text button whose label follows its editable flag: the header_menu_edit string when the flag
 * is off, and getEditingLabel's text when it is on. The constructor turns the flag off, so a new
 * button starts with the edit label.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import jp.co.taltario.R;

/**
 * ヘッダー右側の編集ボタン
 * Shows "編集" and, while editable, the label from getEditingLabel.
 */
public class SearchHistoryEditButtonView extends AppCompatTextView {

    private boolean editable;

    public SearchHistoryEditButtonView(Context context) {
        super(context);
        setEditable(false);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setText(editable ? getEditingLabel() : getContext().getString(R.string.header_menu_edit));
    }

    /**
     * 編集中に表示する文言
     */
    protected String getEditingLabel() {
        return "完了";
    }
}
