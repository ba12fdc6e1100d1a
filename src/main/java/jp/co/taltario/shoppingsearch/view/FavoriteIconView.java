/*
 * Header view that inflates view_favorite_icon into itself; attachToRoot is true, so the layout's
 * views become its children.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.taltario.R;

/**
 * ヘッダーのお気に入りアイコン
 */
public class FavoriteIconView extends ConstraintLayout {

    public FavoriteIconView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_favorite_icon, this, true);
    }
}
