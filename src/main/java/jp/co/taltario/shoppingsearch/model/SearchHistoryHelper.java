/*
 * Keeps the search history as a list of SearchCondition objects that Gson turns into one JSON
 * string, stored in a single named preference entry that every method here reads or replaces as a
 * whole. add and remove do their read-modify-write inside an AsyncTask on a background thread. add
 * puts the newest entry first and caps the list at 100 entries, while clear overwrites the entry
 * on the calling thread.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

/**
 * 検索履歴に単一エントリを追加または削除します。<br>
 */
public class SearchHistoryHelper {
	private static final int MAX_HISTORY_COUNT = 100;
	
	public static List<SearchCondition> getList(Context context) {

		String json = PreferencesHelper.getStringFromNamed(
				context,
				"search_history_size_group",
				"search_history_size_group");

		// Gson returns null for a null or empty JSON string, and the next check turns that null
		// into an empty list.
		List<SearchCondition> results = new Gson().fromJson(json,new TypeToken<List<SearchCondition>>() {}.getType());

		if (results == null) {
			results = new ArrayList<SearchCondition>();
		}

		return results;
	}
	
	public static void applyList(Context context, List<SearchCondition> conditions) {
		String json = new Gson().toJson(conditions);
		// The context argument is not used here; the application context is passed instead.
		PreferencesHelper.applyStringToNamed( ShoppingSearchApplication.getContext(), 
				"search_history_size_group", 
				"search_history_size_group", json );
	}
	
	public static void commitList(Context context, List<SearchCondition> conditions) {
		String json = new Gson().toJson(conditions);
		PreferencesHelper.commitStringToNamed( ShoppingSearchApplication.getContext(),
				"search_history_size_group", "search_history_size_group", json );
	}

	/**
	 * 履歴条件に新しい条件を加えます。履歴条件は前方から追加されていき、100個以上になった場合は101個目以降は省略されます。
	 * @param context
	 * @param searchCondition
	 */
	public static void add(final Context context, final SearchCondition searchCondition) {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				List<SearchCondition> results = getList(context);
				
				results.add(0, searchCondition);
				if (results.size() > MAX_HISTORY_COUNT) {
					// Only one entry is added per call, so removing index 100 drops the oldest
					// entry and keeps exactly 100.
					results.remove(MAX_HISTORY_COUNT);
				}
				
				applyList(context, results);
				
				return null;
			}
		}.execute();
	}

	public static void remove(final Context context, final int position) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void ... params) {
				List<SearchCondition> results = getList(context);
				// A position at or past the end of the list changes nothing and writes nothing.
				if( position < results.size() ) {
					results.remove(position);
					commitList(context, results);
				}
				return null;
			}
		}.execute();
	}
	
	public static void clear(Context context) {
		applyList(context,new ArrayList<SearchCondition>());
	}
}
