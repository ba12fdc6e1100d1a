/*
 * Shows a list of strings in a spinner, inflating one spinner_row_simple row per item and setting
 * its text.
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

/**
 * スピナーリスト用アダプター
 */
public class SpinnerListAdapter extends BaseAdapter {

	private List<String> list;
	private LayoutInflater inflater;

	public SpinnerListAdapter(Context context, List<String> list) {

		this.list = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		String item = (String)getItem(position);
		// Views are not recycled; each call inflates a new row.
		view = inflater.inflate(R.layout.spinner_row_simple, parent, false);
		TextView textView = (TextView) view.findViewById(R.id.spinner_text);
		textView.setText(item);

		return view;
	}
}
