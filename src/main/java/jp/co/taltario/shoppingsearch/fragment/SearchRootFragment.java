/*
 * Hosts the search tab's child fragments in fragment_layout, starting with a SearchFragment, and
 * posts each hidden change over EventBus so the child search screens can cancel or refresh their
 * work.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Root fragment of the search tab.
 */
public class SearchRootFragment extends BaseRootFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_root, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fm = getChildFragmentManager();
		// Added only when no child is present yet; a restored root keeps its restored
		// SearchFragment.
		if (fm.findFragmentById(R.id.fragment_layout) == null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fragment_layout, new SearchFragment());
			transaction.commit();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// SearchFragment cancels its keyword search on hidden, and SearchHistoryFragment reloads
		// when shown.
		EventBus.getDefault().post(new SearchRootFragmentHiddenChangedEvent(hidden));
	}
}
