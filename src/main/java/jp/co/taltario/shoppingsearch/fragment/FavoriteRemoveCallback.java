/*
 * Handles the result of a remove-favorite request made from the home screen. On success it shows a
 * short deletion toast. On failure it puts the toggle back to checked and shows the supplied error
 * message.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;

class FavoriteRemoveCallback implements FavoriteApi.RemoveFavoriteCallbackListener {

    final HomeFragment homeFragment;

    final ToggleButton favoriteButton;

    @Override
    public void success() {
        // getActivity returns null once the fragment is detached, so the toast is skipped in that
        // case.
        Context context = homeFragment.getActivity();
        if (context != null) {
            Toast.makeText(context,
                context.getResources().getString(R.string.msg_favorite_delete_succeeded),
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void failed(String errorMessage) {
        // Reverts the toggle so it still shows the item as a favorite. This runs even when no
        // activity is attached.
        favoriteButton.setChecked(true);
        FragmentActivity activity = homeFragment.getActivity();
        if (activity != null) {
            android.widget.Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    FavoriteRemoveCallback(HomeFragment homeFragment,  ToggleButton toggleButton) {
        super();
        this.homeFragment = homeFragment;
        favoriteButton = toggleButton;
    }
}
