/*
 * Root of the my page tab: an empty container into which MyPageFragment is added as the first
 * child once the activity has been created.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.taltario.R;

/**
 * Root container for the my page tab; MyPageFragment is the first child, so its back stack
 * listener sees this root's child fragment manager.
 */
public class MyPageRootFragment extends BaseRootFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adding through getChildFragmentManager keeps the child and its later transactions scoped
        // to this tab.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_layout, new MyPageFragment())
                .commit();
    }
}
