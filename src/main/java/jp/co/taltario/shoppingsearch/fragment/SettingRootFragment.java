/*
 * Root of the setting tab. It inflates an empty container and, once the activity exists, adds
 * InboxFragment to it through the child fragment manager. Every show or hide of this tab is
 * broadcast on the default EventBus with the hidden flag, so fragments inside it can react without
 * holding a reference to this root.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.event.SettingRootFragmentHiddenChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Root container for the setting (notification) tab; it hosts a single InboxFragment.
 */
public class SettingRootFragment extends BaseRootFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inbox is the only child; no back stack entry is recorded for it.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_layout, new InboxFragment())
                .commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // InboxFragment and FavoriteSelectionFragment refresh when the setting tab is shown.
        EventBus.getDefault().post(new SettingRootFragmentHiddenChangedEvent(hidden));
    }
}
