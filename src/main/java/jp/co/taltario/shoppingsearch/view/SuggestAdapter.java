/*
 * Backs a keyword auto-complete box with Suggest entries. Row 0 is always drawn as a grey "search
 * history" header, whatever item sits there. Other rows show the keyword and its category. When
 * the input is empty they also show a history icon and a close button that deletes the entry
 * locally and through SuggestApi. The filter matches keywords by prefix against a snapshot of all
 * suggestions. It then rewrites the adapter's contents, which is the same suggestList object
 * passed to ArrayAdapter. Touching any row hides the soft keyboard.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.api.SuggestApi;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.Suggest;

/**
 * サジェストリスト用アダプター
 */
public class SuggestAdapter extends ArrayAdapter<Suggest> implements SpinnerAdapter {

	private LayoutInflater inflater;
	private List<Suggest> suggestList;
	/**
	 * Null until the first filtering. It then holds a copy of the full suggestion set, which every
	 * later filter matches against. Deletions remove the entry from both lists.
	 */
	private List<Suggest> originalList;
	private View.OnClickListener onSearchHistoryClickListener;
	private KeywordAutoCompleteTextView keywordView;

	public SuggestAdapter(Context context, List<Suggest> suggestList, View.OnClickListener onSearchHistoryClickListener, KeywordAutoCompleteTextView keywordView) {

		super(context, R.layout.keyword_history, suggestList);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.suggestList = suggestList;
		this.onSearchHistoryClickListener = onSearchHistoryClickListener;
		this.keywordView = keywordView;
	}

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView image;
        TextView text;
        TextView category;
        ImageView close;
        ImageView arrow;
    }

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.keyword_history, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView)view.findViewById(R.id.history_image);
            holder.text = (TextView)view.findViewById(R.id.history_text);
            holder.category = (TextView)view.findViewById(R.id.history_category);
            holder.close = (ImageView)view.findViewById(R.id.list_close);
            holder.arrow = (ImageView)view.findViewById(R.id.list_arrow);
            view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Recycled views can move between header and normal positions, so each branch sets every
		// color and visibility it relies on.
		if (position != getSearchHistoryItemIndex(suggestList.size())) {
            // まず背景色を白色にする
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.text.setTextColor(Color.parseColor("#000000"));
            // 右端の矢印非表示
            holder.arrow.setVisibility(View.GONE);
            holder.category.setVisibility(View.VISIBLE);
            // 履歴部分。キーワードテキストを見て分岐処理を行う
            // キーワードテキストが空、すなわち０文字の場合
            final Suggest suggest = suggestList.get(position);
            // An empty input means history mode: the close button is shown and wired to delete
            // this row's entry.
            if (keywordView.getText().length() <= 0) {
                // 履歴画像とクローズボタンを表示する
                holder.image.setVisibility(View.VISIBLE);
                holder.close.setVisibility(View.VISIBLE);

                // 履歴リスト削除機能
                holder.close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        suggestList.remove(suggest);
                        if (originalList != null) {
                            originalList.remove(suggest);
                        }
                        notifyDataSetChanged();
                        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
                        String visitorId = "";
                        if (ShoppingSearchApplication.getApp().getGlobalData().isLogin()) {
                            visitorId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getVisitorId();
                        }
                        SuggestApi.getSharedInstance().deleteHistory(suggest.getDelKey(), suggest.getSelectCategoryCD(), duid, visitorId,
                                new SuggestApi.CallbackListener() {
                                    @Override
                                    public void success() {
                                    }

                                    @Override
                                    public void failed() {
                                    }
                                });
                    }
                });

            } else {
                // INVISIBLE keeps the close button's space while GONE drops the history icon. The
                // listener is cleared so a recycled row cannot delete an entry while text is
                // typed.
                holder.image.setVisibility(View.GONE);
                holder.close.setVisibility(View.INVISIBLE);
                holder.close.setOnClickListener(null);
            }
    		if (suggest != null) {
    			holder.text.setText(suggest.getDipsKeyword());
    			// カテゴリ名がある場合表示する
                if (suggest.getDispCategoryName() != null && suggest.getDispCategoryName().length() > 0) {
                    holder.category.setText(suggest.getDispCategoryName());
                } else {
                    holder.category.setText(null);

                }
    			holder.category.setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_green));
    		}
        } else {
            // 背景色をグレーにする
            view.setBackgroundColor(Color.parseColor("#f0f0f0"));
            holder.text.setTextColor(Color.parseColor("#726F6F"));
            // 履歴部分。テキストは「検索履歴」
            holder.text.setText(getContext().getString(R.string.keyword_history));
            holder.category.setText(null);
            holder.category.setVisibility(View.GONE);
            // 履歴画像は余白としたいので非表示にする
            holder.image.setVisibility(View.GONE);
            // 右端の矢印を表示する
            holder.arrow.setVisibility(View.VISIBLE);
            holder.close.setVisibility(View.GONE);
        }
        // Returning false lets the touch still reach the list's own item click handling after the
        // keyboard is hidden.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager inputManager = (InputMethodManager) ShoppingSearchApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(keywordView.getWindowToken(), 0);
                }
                return false;
            }
        });
		return view;
	}

    /**
     * Case-insensitive prefix match on the display keyword. For example, "sh" keeps "Shoes" and
     * "SHIRT" but drops "T-shirt".
     */
    private Filter textFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = null;
			ArrayList<Suggest> suggestFilterList = null;
            if (constraint != null) {
                // The snapshot is taken once, before publishResults starts replacing the adapter
                // contents, so later filters still see every suggestion.
                if (originalList == null) {
                    originalList = new ArrayList<Suggest>(suggestList);
                }
                suggestFilterList = new ArrayList<Suggest>();
                for (Suggest item : originalList) {
                    if (item.getDipsKeyword().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestFilterList.add(item);
                    }
                }

                // Now assign the values and count to the FilterResults object
                result = new FilterResults();
	            result.values = suggestFilterList;
	            result.count = suggestFilterList.size();
            } else {
                // 絞り込み条件がない場合は空の結果を返す
                result = new FilterResults();
            }
            return result;
        }
        @Override
        public String convertResultToString(Object resultValue) {
        	// 何も表示しない
            return " ";
        }
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
			ArrayList<Suggest> result = (ArrayList<Suggest>) results.values;
            // Only a non-empty result replaces the rows; zero matches leave the previous rows on
            // screen. The clear and add calls rewrite suggestList itself, while originalList keeps
            // the full set.
            if (results != null && results.count > 0) {
                // we have filtered results
                clear();
                for (Suggest item : result) {
                    add(item);
                }
                notifyDataSetChanged();
            }
        }
    };
    @Override
    public Filter getFilter() {
        return textFilter;
    }
	/**
	 * Always returns 0, whatever size is passed, so the history header is the first row.
	 */
	public static int getSearchHistoryItemIndex(int size) {
		// 検索履歴の見出し項目は常に先頭
		return 0;
	}
}
