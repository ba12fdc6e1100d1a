/*
 * Sets this list's height to the total height of all its rows. Each row is measured by asking the
 * adapter for a fresh view at its natural size. Padding, dividers and an optional extra amount are
 * added, and the sum is written into the layout params height.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListViewの高さを計算するためのListView
 */
public class HeightCalculableListView extends ListView {

	public HeightCalculableListView(Context context) {
		super(context);
	}

	public HeightCalculableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeightCalculableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListViewHeightBasedOnChildren(int remainder) {
		ListAdapter adapter = getAdapter();

		if (adapter == null)
			return;

		// Worked example: padding 8 and 8, three rows of 100, divider 2 and remainder 10 give 16 +
		// 300 + 4 + 10 = 330.
		int totalHeight = getPaddingTop() + getPaddingBottom();

		for (int i = 0; i < adapter.getCount(); i++) {
			totalHeight += getChildHeight(i);
		}

		// With an empty adapter, count minus one is -1, so this term subtracts one divider height.
		setListViewHeight(totalHeight
				+ (getDividerHeight() * (adapter.getCount() - 1))
				+ remainder);
	}

	public void setListViewHeightBasedOnChildren() {
		setListViewHeightBasedOnChildren(0);
	}

	/**
	 * Layout params must already be set, as they are once the view sits in a parent layout.
	 * Otherwise params is null.
	 */
	public void setListViewHeight(int height) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = height;
		this.setLayoutParams(params);
	}

	public int getChildHeight(int position) {
		int height = 0;

		ListAdapter adapter = this.getAdapter();

		if (adapter == null) {
			return 0;
		}

		// Passing null as convertView makes the adapter build a new row view on every call.
		View child = adapter.getView(position, null, this);

		if (child instanceof ViewGroup) {
			child.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// A spec of 0 means UNSPECIFIED with size 0, so the row reports its unconstrained natural
		// size.
		child.measure(0, 0);

		height = child.getMeasuredHeight();

		return height;
	}
}
