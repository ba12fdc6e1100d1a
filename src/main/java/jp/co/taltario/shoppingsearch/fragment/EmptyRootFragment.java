/*
 * A root fragment whose view is a bare View made from its context, with no layout or content.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyRootFragment extends BaseRootFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = new View(this.getContext());
        return v;
    }
}
