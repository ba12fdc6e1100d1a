/*
 * Shows a list of facets, each with a checkbox drawn by a TransitionDrawable. getView sets the
 * checkbox state instantly from each facet's selected flag. onItemClickListener flips that flag on
 * the Facet object itself and animates the change. Because the caller's list is kept by reference,
 * selections are visible to the caller without any copying.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.Facet;

public class ExtendedSearchSelectionListAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List<Facet> list;

    /**
     * Caches the two child views on the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView checkbox;
    }

    public ExtendedSearchSelectionListAdapter(Context context, List<Facet> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_extended_search_selection, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.list_text);
            viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Facet facet = (Facet) getItem(position);
        viewHolder.textView.setText(facet.getName());

        // The checkbox drawable must be a TransitionDrawable. startTransition(0) jumps straight to
        // the selected layer and resetTransition returns to the first layer, so recycled rows
        // never animate.
        TransitionDrawable drawable = (TransitionDrawable) viewHolder.checkbox.getDrawable();
        if (facet.isSelected()) {
            drawable.startTransition(0);
        } else {
            drawable.resetTransition();
        }

        return convertView;
    }

    /**
     * This is not an AdapterView.OnItemClickListener override; the caller must forward clicks
     * here, and parent is unused. The given view must be the row for this position.
     * reverseTransition(100) animates back from the selected layer over 100 ms.
     */
    public void onItemClickListener(AdapterView<?> parent, View view, int position) {
        Facet facet = list.get(position);
        facet.setSelected(!facet.isSelected());

        TransitionDrawable drawable = (TransitionDrawable) ((ImageView) view.findViewById(R.id.checkbox)).getDrawable();
        if (facet.isSelected()) {
            drawable.startTransition(100);
        } else {
            drawable.reverseTransition(100);
        }
    }
}
