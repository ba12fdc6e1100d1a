/*
 * Shows a list of ListItemSimple entries as setting rows. Section entries use the section layout
 * and are disabled; other entries use the simple row layout. Each row shows the item text.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.ListItemSimple;

public class SettingListAdapter extends BaseAdapter {

	private List<ListItemSimple> list;
	private LayoutInflater inflater;

	public SettingListAdapter(Context context, List<ListItemSimple> list) {
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ListItemSimple item = (ListItemSimple) getItem(position);

		// The layout is chosen per item and inflated fresh each time, so a recycled view of the
		// other kind is never reused.
		if(item.isSection()){
			view = inflater.inflate(R.layout.list_section, parent, false);
		} else {
			view = inflater.inflate(R.layout.list_row_simple, parent, false);
		}

		TextView textView = (TextView) view.findViewById(R.id.list_text);
		textView.setText(item.getText());

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean isEnabled = true;
		ListItemSimple item = (ListItemSimple) getItem(position);
		// Section headers return false here, so the list view does not treat them as clickable.
		if (item.isSection()) {
			isEnabled = false;
		}
		return isEnabled;
	}

}
