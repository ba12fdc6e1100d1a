/*
 * Reuses the parent facet row and adds a drawable to the left of the text, sized to the colour
 * chip dimension.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.Facet;

/**
 * Facet list with an icon (a colour chip) left of each name; icons is parallel to the facet list
 * and may hold null where no chip exists.
 */
public class ExtendedSearchSelectionIconListAdapter extends ExtendedSearchSelectionListAdapter {
    private List<Drawable> icons;

    public ExtendedSearchSelectionIconListAdapter(Context context, List<Facet> list, List<Drawable> icons) {
        super(context, list);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // icons must be at least as long as the facet list, or get throws
        // IndexOutOfBoundsException.
        Drawable icon = icons.get(position);
        // Chips drawn in code have no intrinsic size, so every icon gets the colour chip size.
        if (icon != null) {
            int size = view.getResources().getDimensionPixelSize(R.dimen.item_color_image_height);
            // setCompoundDrawables draws with the bounds set here, not intrinsic ones, so unsized
            // icons would not show.
            icon.setBounds(0, 0, size, size);
        }
        TextView textView = (TextView) view.findViewById(R.id.list_text);
        // A null icon clears any drawable the recycled row had before.
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(view.getResources().getDimensionPixelSize(R.dimen.color_chip_padding));
        return view;
    }
}
