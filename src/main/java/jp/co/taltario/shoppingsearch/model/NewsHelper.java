/*
 * Records which news items have been read as a list of string keys, stored as JSON in named
 * preferences. Each key is a news item's delivered start joined with its URL. Keys are kept newest
 * first, and the list is trimmed to MAX_NEWS_COUNT each time a key is added.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.News;

public class NewsHelper {

    private static final int MAX_NEWS_COUNT = 100;

    public static List<String> getList(Context context) {

        List<String> newsList;

        String newsJson =
                PreferencesHelper.getStringFromNamed(
                        context,
                        "news_read_list",
                        "news_read_list");

        //変換
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // Gson returns null for a missing or empty stored string, so an empty list is substituted.
        newsList = gson.fromJson(newsJson, listType);
        if (newsList == null) {
            newsList = new ArrayList<>();
        }

        return newsList;
    }

    public static void applyList(Context context, List<String> newsList) {
        String newsJson;

        Gson gson = new Gson();
        newsJson = gson.toJson(newsList);

        PreferencesHelper.applyStringToNamed(
                ShoppingSearchApplication.getContext(),
                "news_read_list",
                "news_read_list",
                newsJson);
    }

    public static void commitList(Context context, List<String> newsList) {
        String newsJson;

        Gson gson = new Gson();
        newsJson = gson.toJson(newsList);

        PreferencesHelper.commitStringToNamed(
                ShoppingSearchApplication.getContext(),
                "news_read_list",
                "news_read_list",
                newsJson);
    }

    public static void addIfNotExists(Context context, String value) {

        List<String> newsList = getList(context);

        //存在しない場合は追加
        if (!newsList.contains(value)) {
            // A new key goes to the front. A key that is already present stays where it is and is
            // not moved forward.
            newsList.add(0, value);
        }

        //上限を超えた場合は古いものを削除
        if (newsList.size() > MAX_NEWS_COUNT) {
            newsList.remove(MAX_NEWS_COUNT);
        }

        //保存
        applyList(context, newsList);
    }

    public static void clear(Context context) {
        applyList(context, new ArrayList<String>());
    }

    public static String createNewsValue(News news) {

        if (news == null) {
            // A null news item yields the empty string, which is still stored if passed to
            // addIfNotExists.
            return "";
        }

        // The key is the delivered start followed directly by the URL, with no separator between
        // them.
        return news.getDeliveredStart() + news.getUrl();
    }

}
