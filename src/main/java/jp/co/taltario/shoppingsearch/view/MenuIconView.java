/*
 * Header menu icon that inflates view_menu_icon into itself and tracks whether the menu is open.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.taltario.R;

/**
 * ヘッダーのメニューアイコン
 * It reads "メニュー" while the menu is closed and "閉じる" while it is open.
 */
public class MenuIconView extends ConstraintLayout {

    /**
     * Starts false. Until setOpen is first called, the label is whatever the layout holds.
     */
    private boolean open;

    public MenuIconView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_menu_icon, this, true);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        // The field and the label change together, so isOpen always matches the text after any
        // setOpen call.
        this.open = open;
        ((TextView) findViewById(R.id.menu_icon_text)).setText(open ? "閉じる" : "メニュー");
    }
}
