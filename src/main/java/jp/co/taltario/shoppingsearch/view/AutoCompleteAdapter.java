package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.SearchKeyword;

/**
 * Adapter for keyword autocomplete; the last entry of the list is treated as a fixed
 * search-history row rather than a keyword.
 */
public class AutoCompleteAdapter extends ArrayAdapter<SearchKeyword>
        implements SpinnerAdapter {

    private LayoutInflater inflater;
    private List<SearchKeyword> keywordList;
    private View.OnClickListener onSearchHistoryClickListener;

    /**
     * Text returned for any chosen suggestion, so picking a row puts this constant in the edit
     * field instead of the keyword.
     */
    public static final String SELECTED_RESULT_KEY = " ";

    public AutoCompleteAdapter(Context context,
            List<SearchKeyword> items,
            View.OnClickListener onSearchHistoryClickListener) {
        // keywordList keeps its own copy of the full list, so clear() and add() in publishResults
        // change only the adapter's storage and each filter pass starts from every keyword.
        super(context, R.layout.keyword_history, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.keywordList = new ArrayList<>(items);
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        if (v == null) {
            v = inflater.inflate(R.layout.keyword_history, parent, false);
            vh = new ViewHolder();
            vh.image = (ImageView) v.findViewById(R.id.history_image);
            vh.text = (TextView) v.findViewById(R.id.history_text);
            vh.category = (TextView) v.findViewById(R.id.history_category);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        // ポジションを基に展開するアイテムを取得
        // The listener is set or removed on every bind, so a recycled view carries it only at the
        // last position.
        if (getCount() - 1 != position) {
            v.setOnClickListener(null);
            v.setClickable(false);
            v.setBackgroundResource(R.drawable.selector_list_background);
            vh.image.setVisibility(View.GONE);
            vh.text.setTextColor(Color.parseColor("#000000"));

            SearchKeyword item = getItem(position);
            if (item != null) {
                vh.text.setText(item.getKeyword());
                // getCategoryName() must not be null here; an empty name clears the text so a
                // recycled row shows no stale category.
                if (item.getCategoryName().length() > 0) {
                    vh.category.setText(item.getCategoryName());
                } else {
                    vh.category.setText(null);
                }
            }
        } else {
            // リストの最後のItemにはClickListener登録。
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onSearchHistoryClickListener != null) {
                        onSearchHistoryClickListener.onClick(v);
                    }
                }
            });
            // アダプタのItemがデフォルトItemであれば、
            // 便宜上のSearchEventHistory項目を指定を表示しておく。
            v.setBackgroundResource(R.drawable.selector_light_gray_background);
            vh.image.setVisibility(View.VISIBLE);
            vh.text.setTextColor(Color.parseColor("#726F6F"));
            // The history row ignores its item and always shows the fixed label.
            vh.text.setText(v.getContext().getString(R.string.keyword_history));
            vh.category.setText(null);
        }
        return v;
    }

    private class ViewHolder {
        ImageView image;
        TextView text;
        TextView category;
    }

    @Override
    public Filter getFilter() {
        return textFilter;
    }
    Filter textFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive prefix test against the full keywordList, which only
            // this filter reads. The history row (the last entry) is not matched and stays last.
            if (constraint != null) {
                ArrayList<SearchKeyword> filtered = new ArrayList<>();
                int historyRow = keywordList.size() - 1;
                for (SearchKeyword keyword: keywordList.subList(0, historyRow)) {
                    if (keyword.getKeyword().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        filtered.add(keyword);
                    }
                }
                FilterResults filterResults = new FilterResults();
                // count is taken before the history row is added: it counts matching keywords only.
                filterResults.count = filtered.size();
                filtered.add(keywordList.get(historyRow));
                filterResults.values = filtered;
                return filterResults;
            }
            // A null constraint yields empty results with count 0, which publishResults leaves as
            // is.
            return new FilterResults();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<SearchKeyword> filtered = (ArrayList<SearchKeyword>) results.values;
            // Zero matching keywords keep the previous list on screen instead of emptying it.
            if (results != null && results.count > 0) {
                AutoCompleteAdapter.this.clear();
                for (SearchKeyword item :filtered) {
                    AutoCompleteAdapter.this.add(item);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public String convertResultToString(Object resultValue) {
            //定数でAutoCompleteEditTextの表示に使う値を変更。
            return SELECTED_RESULT_KEY;
        }
    };
}
