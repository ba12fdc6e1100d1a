/*
 * Root of the catalogue tab. It inflates an empty container and, after the activity is created,
 * adds a WebViewFragment opened at the catalogue order page.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.Urls;

/**
 * Root container for the catalogue tab; it hosts a WebViewFragment of the catalogue order page.
 */
public class CatalogOrderRootFragment extends BaseRootFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the layout provides only the fragment_layout container that
        // the child goes into.
        return inflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page URL is passed the same way WebViewTransition passes it.
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(WebViewFragment.ARG_KEY_REQUEST_URL, Urls.CATALOGUE_URL);
        webViewFragment.setArguments(args);

        // Using the child manager keeps the page inside this tab rather than among the activity's
        // own fragments.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_layout, webViewFragment)
                .commit();
    }
}
