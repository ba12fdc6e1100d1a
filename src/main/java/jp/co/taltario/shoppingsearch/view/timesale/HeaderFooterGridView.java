/*
 * Extends GridView so that header and footer rows of full width can sit above and below the items.
 * setAdapter wraps the given adapter in HeaderFooterViewGridAdapter, which maps each grid position
 * to a header row, an item, a filler that pads a row, or a footer row, using the column count that
 * onMeasure passes in. Header and footer views live in FullWidthFixedViewLayout containers inside
 * headerViewInfos and footerViewInfos. The wrapper reads these lists directly, so every add or
 * remove calls notifyDataSetChanged to lay the grid out again. Headers may be added before
 * setAdapter; notifyDataSetChanged then does nothing, and the wrapper sees them once it is
 * created.
 */
package jp.co.taltario.shoppingsearch.view.timesale;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ヘッダー・フッターを追加できるGridView
 * Like ListView's headers and footers, each one takes a whole row: it sits in the row's first
 * cell, stretched to the grid's width, and the other cells of the row are invisible fillers.
 * The adapter given to setAdapter is wrapped, so positions count the header rows first
 * (headerCount * numColumns cells), then the items, padded to a full row, then the footer rows.
 */
public class HeaderFooterGridView extends GridView {

    /**
     * One header or footer: its container, the object that getItem returns for its first cell, and
     * whether a tap on that cell counts.
     */
    private static class FixedViewInfo {
        FullWidthFixedViewLayout viewContainer;
        Object data;
        boolean isSelectable;
    }

    private final List<FixedViewInfo> headerViewInfos = new ArrayList<>();
    private final List<FixedViewInfo> footerViewInfos = new ArrayList<>();

    private HeaderFooterViewGridAdapter wrapperAdapter;

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        // Headers carry no data and are always selectable.
        headerViewInfos.add(createFixedViewInfo(view, null, true));
        notifyDataSetChanged();
    }

    public void removeHeaderView(View view) {
        // Matches the view that was passed in, not its container; a view that was never added
        // changes nothing.
        removeFixedViewInfo(headerViewInfos, view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view, Object data, boolean isSelectable) {
        footerViewInfos.add(createFixedViewInfo(view, data, isSelectable));
        notifyDataSetChanged();
    }

    public int getHeaderViewCount() {
        return headerViewInfos.size();
    }

    /**
     * Lays the grid out again, e.g. after a header or footer changed its size.
     */
    public void notifyDataSetChanged() {
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new wrapper uses one column until the next onMeasure sets the real count. It also
        // observes the given adapter, whose changes then reach the grid.
        wrapperAdapter = new HeaderFooterViewGridAdapter(adapter);
        super.setAdapter(wrapperAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is only known after measuring.
        if (wrapperAdapter != null) {
            // setNumColumns refreshes only when the count actually changes, so measuring again
            // with the same columns does not trigger another layout.
            wrapperAdapter.setNumColumns(getNumColumns());
        }
    }

    private FixedViewInfo createFixedViewInfo(View view, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.viewContainer = new FullWidthFixedViewLayout(getContext());
        info.viewContainer.addView(view);
        info.data = data;
        info.isSelectable = isSelectable;
        return info;
    }

    private void removeFixedViewInfo(List<FixedViewInfo> infos, View view) {
        for (int i = 0; i < infos.size(); i++) {
            // Compares by identity with the container's only child, which is the view given to
            // createFixedViewInfo; only the first match is removed.
            if (infos.get(i).viewContainer.getChildAt(0) == view) {
                infos.remove(i);
                return;
            }
        }
    }

    /**
     * Holds a header or footer view and measures it as wide as the grid. Callers tell a tap on
     * a header from a tap on an item by this class's simple name.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {

        FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: a 1080 px grid with 24 px padding on each side gives 1032 px, whatever
            // width the cell's own spec offered; the height keeps the spec it was given.
            int targetWidth = HeaderFooterGridView.this.getMeasuredWidth()
                    - HeaderFooterGridView.this.getPaddingLeft()
                    - HeaderFooterGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Invisible cell that fills a row. GridView places the next row below the last cell of a
     * row, so a filler takes the height of the cell on its left.
     */
    private static class FillerView extends View {

        FillerView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cell on the left is the previous child, because a filler never sits in a row's
            // first column: that column holds a header, a footer or an item.
            ViewGroup parent = (ViewGroup) getParent();
            View leftCell = parent.getChildAt(parent.indexOfChild(this) - 1);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftCell.getMeasuredHeight());
        }
    }

    private class HeaderFooterViewGridAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        /**
         * Starts at 1, so cell counts can be computed before the first measure.
         */
        private int numColumns = 1;

        HeaderFooterViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Changes of the wrapped adapter are passed on to the grid.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        void setNumColumns(int numColumns) {
            if (numColumns >= 1 && this.numColumns != numColumns) {
                this.numColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int getHeaderCellCount() {
            return headerViewInfos.size() * numColumns;
        }

        /**
         * The items rounded up to whole rows, e.g. 5 items in 2 columns take 6 cells.
         */
        private int getItemCellCount() {
            return (adapter.getCount() + numColumns - 1) / numColumns * numColumns;
        }

        /**
         * The header or footer whose row holds the position, or null for an item or a filler
         * after the items.
         */
        private FixedViewInfo getFixedViewInfo(int position) {
            // Example with 2 headers, 3 columns, 4 items and 1 footer: cells 0-5 are header rows,
            // 6-9 are items, 10-11 are fillers that pad the items to 6 cells, and 12-14 are the
            // footer row. Position 10 gives footerPosition -2 and therefore null.
            if (position < getHeaderCellCount()) {
                return headerViewInfos.get(position / numColumns);
            }
            int footerPosition = position - getHeaderCellCount() - getItemCellCount();
            if (footerPosition >= 0) {
                return footerViewInfos.get(footerPosition / numColumns);
            }
            return null;
        }

        /**
         * The position in the wrapped adapter, or -1 when the position is not an item.
         */
        private int getAdapterPosition(int position) {
            // In that example, position 10 gives 4, which is past the wrapped adapter's count, so
            // -1 marks a filler.
            int adapterPosition = position - getHeaderCellCount();
            if (adapterPosition < 0 || adapterPosition >= adapter.getCount()) {
                return -1;
            }
            return adapterPosition;
        }

        @Override
        public int getCount() {
            // In the example: 6 + 6 + 3 = 15 cells.
            return getHeaderCellCount() + getItemCellCount() + footerViewInfos.size() * numColumns;
        }

        @Override
        public Object getItem(int position) {
            int adapterPosition = getAdapterPosition(position);
            if (adapterPosition >= 0) {
                return adapter.getItem(adapterPosition);
            }
            FixedViewInfo info = getFixedViewInfo(position);
            // Only the first cell of a header or footer row returns its data; the other cells of
            // that row and the fillers give null.
            return info != null && position % numColumns == 0 ? info.data : null;
        }

        @Override
        public long getItemId(int position) {
            int adapterPosition = getAdapterPosition(position);
            return adapterPosition >= 0 ? adapter.getItemId(adapterPosition) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because fillers and unselectable fixed cells are disabled, so the grid
            // consults isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int adapterPosition = getAdapterPosition(position);
            if (adapterPosition >= 0) {
                return adapter.isEnabled(adapterPosition);
            }
            FixedViewInfo info = getFixedViewInfo(position);
            return info != null && position % numColumns == 0 && info.isSelectable;
        }

        @Override
        public int getViewTypeCount() {
            // Fixed cells use a negative type that the grid's recycler skips, so only the wrapped
            // adapter's types need counting.
            return adapter.getViewTypeCount();
        }

        /**
         * Headers, footers and fillers are never recycled.
         */
        @Override
        public int getItemViewType(int position) {
            int adapterPosition = getAdapterPosition(position);
            return adapterPosition >= 0 ? adapter.getItemViewType(adapterPosition) : AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int adapterPosition = getAdapterPosition(position);
            if (adapterPosition >= 0) {
                // convertView is passed on only for items; because of their view type, fixed cells
                // never receive a recycled view.
                return adapter.getView(adapterPosition, convertView, parent);
            }
            FixedViewInfo info = getFixedViewInfo(position);
            if (info != null && position % numColumns == 0) {
                // The same container is returned on every call, so a header stays one view
                // instance across layouts.
                return info.viewContainer;
            }
            // A new filler is made on each call.
            return new FillerView(parent.getContext());
        }
    }
}
