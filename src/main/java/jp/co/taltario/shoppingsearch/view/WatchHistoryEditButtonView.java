/*
 * The edit button of its parent with a different label while editable; the flag and the label
 * shown when not editable come from SearchHistoryEditButtonView.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;

/**
 * 閲覧履歴の編集ボタン
 * While editing, a tap on it asks to clear the whole history, so its label says so.
 */
public class WatchHistoryEditButtonView extends SearchHistoryEditButtonView {

    public WatchHistoryEditButtonView(Context context) {
        super(context);
    }

    @Override
    protected String getEditingLabel() {
        return "すべて削除";
    }
}
