/*
 * Keeps keyword search history as a JSON array of SearchKeyword under one key in a named
 * preferences store, converted both ways with Gson. Every change reads the whole list, edits it,
 * and writes the whole list back. add keeps the newest entry first and caps the list at
 * MAX_HISTORY_COUNT; remove writes through commitList, while add and clear write through
 * applyList.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.SearchKeyword;

public class KeywordSearchHistoryHelper {

    private static final int MAX_HISTORY_COUNT = 10;

    public static List<SearchKeyword> getList(Context context) {
        String json = PreferencesHelper.getStringFromNamed(context,
                "keyword_search_history", "keyword_search_history");

        // Gson returns null for a missing string, so an empty store yields a new empty list.
        List<SearchKeyword> list = new Gson().fromJson(json, new TypeToken<List<SearchKeyword>>() {}.getType());

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    public static void applyList(Context context, List<SearchKeyword> list) {
        PreferencesHelper.applyStringToNamed(context,
                "keyword_search_history", "keyword_search_history",
                new Gson().toJson(list));
    }

    public static void commitList(Context context, List<SearchKeyword> list) {
        PreferencesHelper.commitStringToNamed(context,
                "keyword_search_history", "keyword_search_history",
                new Gson().toJson(list));
    }

    public static void add(Context context, SearchKeyword searchKeyword) {
        List<SearchKeyword> list = getList(context);
        // The newest entry goes first. With 10 stored, adding makes 11, and index 10, the oldest,
        // is removed.
        list.add(0, searchKeyword);
        if (list.size() > MAX_HISTORY_COUNT) {
            list.remove(MAX_HISTORY_COUNT);
        }
        applyList(context, list);
    }

    public static void remove(Context context, int index) {
        List<SearchKeyword> list = getList(context);
        // An index past the end is ignored, and nothing is written.
        if (index < list.size()) {
            list.remove(index);
            commitList(context, list);
        }
    }

    public static void clear(Context context) {
        // Writes an empty JSON array rather than deleting the key.
        applyList(context, new ArrayList<SearchKeyword>());
    }
}
