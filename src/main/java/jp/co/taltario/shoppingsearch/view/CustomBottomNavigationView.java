/*
 * Bottom navigation bar with helpers that keep every label visible and check a menu item by its
 * position.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class CustomBottomNavigationView extends BottomNavigationView {

    public CustomBottomNavigationView(Context context) {
        super(context);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * ShiftModeの無効化用です。
     * 現在はメニューViewを取得するのみで、何も変更しません。
     */
    public void disableShiftMode() {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) getChildAt(0);
    }

    /**
     * TextViewを常にDisplayさせます
     */
    public void displayTextViewAlways() {
        // LABELED shows the label of every item, not only the selected one.
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
    }

    /**
     * 指定Indexのアイテム=ID Menu を選択状態にします
     * @param index
     */
    public void select(int index) {
        // index counts menu items in menu order, starting at 0.
        getMenu().getItem(index).setChecked(true);
    }
}
