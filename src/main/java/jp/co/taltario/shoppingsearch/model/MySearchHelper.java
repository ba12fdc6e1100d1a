/*
 * Keeps the user's saved search conditions as a single JSON list in named preferences. Every
 * change reads the whole list through getList, edits it in memory, writes it back and sets the
 * global mySearchUpdated flag. The rules enforced are at most MAX_COUNT entries and at most
 * MAX_MYSEARCH_TOP entries with the display flag set. add, update and remove return null on
 * success or a localized message string on rejection. remove writes through commitList, while the
 * other writers use applyList.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

/**
 * マイ検索のヘルパー
 */
public class MySearchHelper {

    /**
     * Caps the list size in add and also bounds the numbering tried by createDefaultName.
     */
    public static final int MAX_COUNT = 20;
    public static final int MAX_NAME_LENGTH = 8;
    public static final int MAX_MYSEARCH_TOP = 8;

    public static final String DEFAULT_NAME_PREFIX = "マイ検索";

    public static List<SearchCondition> getList(Context context) {

        List<SearchCondition> mySearchList;

        String mySearchJson = PreferencesHelper.getStringFromNamed(context, "my_search_list", "my_search_list");

        //変換
        Gson gson = new Gson();
        Type listType = new TypeToken<List<SearchCondition>>() {
        }.getType();
        // For a missing or empty stored string Gson returns null, which is replaced by an empty
        // list, so callers always get a mutable list.
        mySearchList = gson.fromJson(mySearchJson, listType);
        if (mySearchList == null) {
            mySearchList = new ArrayList<>();
        }

        return mySearchList;
    }

    public static void applyList(Context context, List<SearchCondition> mySearchList) {
        String mySearchJson;

        Gson gson = new Gson();
        mySearchJson = gson.toJson(mySearchList);
        PreferencesHelper.applyStringToNamed(ShoppingSearchApplication.getContext(), "my_search_list", "my_search_list", mySearchJson);
    }

    public static void commitList(Context context, List<SearchCondition> mySearchList) {
        String mySearchJson;

        Gson gson = new Gson();
        mySearchJson = gson.toJson(mySearchList);
        PreferencesHelper.commitStringToNamed(ShoppingSearchApplication.getContext(), "my_search_list", "my_search_list", mySearchJson);
    }

    public static String add(Context context, SearchCondition searchCondition) {

        List<SearchCondition> mySearchList = getList(context);

        // New entries go to the front, index 0, so the list runs newest first. A full list rejects
        // the add before the display limit is checked.
        if (mySearchList.size() < MAX_COUNT) {

            //マイ検索TOP表示アイコンの数をチェック
            if (searchCondition.isDisplayFlag() && countDisplayStateCount(mySearchList) >= MAX_MYSEARCH_TOP) {
                return context.getString(R.string.msg_my_search_max_display);
            }

            //新しい検索条件を追加
            mySearchList.add(0, searchCondition);

            //保存
            applyList(context, mySearchList);
            ((ShoppingSearchApplication) context.getApplicationContext()).getGlobalData().setMySearchUpdated(true);

            return null;
        } else {
            return context.getString(R.string.msg_my_search_delete_failed);
        }
    }

    public static String update(Context context, int position, SearchCondition searchCondition) {

        List<SearchCondition> mySearchList = getList(context);

        // Only the upper bound is checked here. A position at or past the size returns the failure
        // message.
        if (position < mySearchList.size()) {

            //表示フラグがfalse -> trueの場合、表示アイコンの数をチェック
            SearchCondition existSearchCondition = mySearchList.get(position);
            // The limit applies only when the flag turns from false to true. Replacing a displayed
            // entry with another displayed one is allowed even when 8 are already displayed,
            // because the count does not grow.
            if (searchCondition.isDisplayFlag() && !existSearchCondition.isDisplayFlag() && countDisplayStateCount(mySearchList) >= MAX_MYSEARCH_TOP) {
                return context.getString(R.string.msg_my_search_max_display);
            }

            //検索条件を置き換え
            mySearchList.set(position, searchCondition);

            //更新
            applyList(context, mySearchList);
            ((ShoppingSearchApplication) context.getApplicationContext()).getGlobalData().setMySearchUpdated(true);

            return null;
        } else {
            return context.getString(R.string.msg_my_search_rename_failed);
        }
    }

    public static String remove(Context context, int position) {

        List<SearchCondition> mySearchList = getList(context);

        if (position < mySearchList.size()) {

            //選択要素を削除
            mySearchList.remove(position);

            //保存
            commitList(context, mySearchList);
            ((ShoppingSearchApplication) context.getApplicationContext()).getGlobalData().setMySearchUpdated(true);

            return null;
        } else {
            return context.getString(R.string.msg_my_search_delete_failed);
        }
    }

    public static void clear(Context context) {
        // Stores an empty JSON list rather than removing the key. getList then returns an empty
        // list.
        applyList(context, new ArrayList<SearchCondition>());
        ((ShoppingSearchApplication) context.getApplicationContext()).getGlobalData().setMySearchUpdated(true);
    }

    public static int countDisplayStateCount(List<SearchCondition> mySearchList) {
        int count = 0;
        for (SearchCondition condition : mySearchList) {
            if (condition.isDisplayFlag()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps the original order, newest first, and returns a new list. The input list is not
     * modified.
     */
    public static List<SearchCondition> filterDisplayList(List<SearchCondition> mySearchList) {
        List<SearchCondition> filteredList = new ArrayList<>();
        for (SearchCondition searchCondition : mySearchList) {
            if (searchCondition.isDisplayFlag()) {
                filteredList.add(searchCondition);
            }
        }
        return filteredList;
    }

    //同じ検索条件があるか
    public static boolean existsMySearch(Context context, SearchCondition condition) {
        List<SearchCondition> mySearchList = getList(context);
        for (SearchCondition each : mySearchList) {
            // Matching uses SearchCondition.isSameCondition, not equals, so a condition can count
            // as a duplicate even when it is a different object.
            if (SearchCondition.isSameCondition(each, condition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * マイ検索のデフォルト名の作成
     */
    public static String createDefaultName(Context context) {

        //現在のマイ検索リストを取得
        List<SearchCondition> mySearchList = getList(context);
        List<String> nameList = new ArrayList<>();
        for (SearchCondition searchCondition : mySearchList) {
            nameList.add(searchCondition.getName());
        }

        //名前を作成
        for (int i = 0; i < MAX_COUNT; i++) {
            String name = DEFAULT_NAME_PREFIX + (i + 1);
            if (!nameList.contains(name)) {
                return name;
            }
        }

        return DEFAULT_NAME_PREFIX;
    }

}
