/*
 * Root container for the home tab. It inflates a layout holding a child container and places a
 * HomeFragment there, keeping a public reference so other code can reach that screen. Each time
 * this root is shown or hidden, it posts a HomeRootFragmentHiddenChangedEvent carrying the hidden
 * flag on the default EventBus.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.event.HomeRootFragmentHiddenChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class HomeRootFragment extends BaseRootFragment {
    public HomeFragment homeFragment = new HomeFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The prebuilt instance is added only on first creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_layout, homeFragment)
                    .commit();
        } else if (getChildFragmentManager().findFragmentById(R.id.fragment_layout) instanceof HomeFragment) {
            // After a state restore the child manager recreates the child, so the field is
            // re-pointed to that instance instead of the fresh one built at construction.
            homeFragment = (HomeFragment) getChildFragmentManager().findFragmentById(R.id.fragment_layout);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        EventBus.getDefault().post(new HomeRootFragmentHiddenChangedEvent(hidden));
    }
}
