/*
 * Handles the result of an add-favorite request made from the home screen. On success it shows a
 * short confirmation toast. On failure it unchecks the favorite toggle and shows the supplied
 * error message.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;

class FavoriteAddCallback implements FavoriteApi.AddFavoriteCallbackListener {

    final HomeFragment homeFragment;

    final ToggleButton favoriteButton;

    @Override
    public void success() {
        // getActivity returns null once the fragment is detached, so the toast is skipped in that
        // case.
        Context context = homeFragment.getActivity();
        if (context != null) {
            Toast.makeText(context,
                context.getResources().getString(R.string.msg_favorite_add_succeeded),
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void failed(String errorMessage) {
        // Reverts the toggle so it no longer shows the item as added. This runs even when no
        // activity is attached.
        favoriteButton.setChecked(false);
        FragmentActivity activity = homeFragment.getActivity();
        if (activity != null) {
            android.widget.Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    FavoriteAddCallback(HomeFragment homeFragment, ToggleButton toggleButton) {
        super();
        this.homeFragment = homeFragment;
        favoriteButton = toggleButton;
    }
}
