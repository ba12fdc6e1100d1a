/*
 * Keeps the app's settings in the default SharedPreferences and in a few named preference files,
 * reading and writing them through static methods keyed by the string constants declared here.
 * Writes to the default file each use a fresh editor from editCommon and are committed
 * synchronously; applyStringToNamed is the only asynchronous write. Migration from older settings
 * takes two steps: existsOldData checks for leftover data, and copyAndRemoveOldPreferencesIfExists
 * converts old values into the current keys, commits them, and only then deletes the old files and
 * keys through removeUnused.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SharedPreferenceのアクセス処理はこのクラスに集約する
 */
public class PreferencesHelper {

    public static final String PREF_AUTH_TOKEN = "auth_token";

    /**
     * 旧アプリで使用されていたデータファイル・キー
     */
    private static final String OLD_PREF_FILENAME_SEARCH_HISTORY = "setSearchHistory";
    /**
     * Each of these old names is either cleared as a whole named file or removed as a key of the
     * default file by removeUnused. Some are read first as a named file whose value sits under a
     * key equal to the file name.
     */
    private static final String OLD_PREF_FILENAME_WATCH_HISTORY = "setWatchHistory";
    private static final String OLD_PREF_FILENAME_USER_SHOW_MODE = "user_show_mode";
    private static final String OLD_PREF_KEY_A_OR_B = "setAorB";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_FILENAME_REMINDER = "setReminder";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_TUTORIAL_KEY = "preference_tutorial";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_APP_START_TIME_KEY = "prefarence_app_start";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_USER_POLICY_ACCEPTED_KEY = "pref_userpolicy";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_SAVE_WATCH_HISTORY_FLAG = "setting_watchhistory";
    private static final String OLD_VERSION_LESS_THAN_REVISION_PREF_RECIEVE_NOTIFICATION = "setting_reminder";

    /**
     * 商品一覧の表示モード
     */
    public static final String PREF_ITEM_LIST_VIEW_MODE = "item_list_view_mode";
    /**
     * These are the only values migration writes under PREF_ITEM_LIST_VIEW_MODE. Old mode 1 maps
     * to normal and old mode 2 maps to detail.
     */
    public static final String ITEM_LIST_VIEW_MODE_NORMAL = "mode_normal";
    public static final String ITEM_LIST_VIEW_MODE_DETAIL = "mode_detail";

    public static final String PREF_USER_INFO = "user_info";
    public static final String PREF_INBOX_VIEWED_DATE = "inbox_viewed_date";

    public static final String PREF_LAST_START_UP_DATE = "lastDate"; // 最終起動日付
    public static final String PREF_FIRST_START_UP_DATE = "startDate"; // 初回起動日付
    public static final String PREF_FIRST_START_UP_FLAG = "startFlg"; // 初回起動フラグ
    public static final String PREF_LAST_LOGIN_DATE = "lastLoginDate"; // 最終ログイン日付
    public static final String PREF_FIRST_LOGIN_DATE = "startLoginDate"; // 初回ログイン日付
    public static final String PREF_FIRST_LOGIN_FLAG = "startLoginFlg"; // 初回ログインフラグ

    public static final String PREF_UUID = "uuid";

    // チュートリアル表示済みフラグ
    public static final String PREF_TUTORIAL_WATCHED_FLAG = "tutorial_watched_flag";

    public static final String PREF_DEVICE_USER_ID = "duid";

    // お知らせ既読リスト
    public static final String PREF_NEWS_READ_LIST = "news_read_list";
    public static final String PREF_FAVORITE_EXPANDED_SHOP_ID_LIST =
            "favorite_expanded_shop_id_list"; // お気に入り レジストリ取得用キー（展開中）
    public static final String PREF_FAVORITE_COLLAPSED_SHOP_ID_LIST =
            "favorite_collapsed_shop_id_list"; // お気に入り レジストリ取得用キー（折りたたみ中）

    // キーワード検索履歴一時保存
    public static final String PREF_KEYWORD_SEARCH_HISTORY = "keyword_search_history";

    // 保存済み検索条件一覧
    public static final String PREF_MY_SEARCH_LIST = "my_search_list";

    // 店舗一覧
    public static final String PREF_SHOP_LIST =  "shop_list";

    // 値下げお知らせ最終リクエスト日付
    public static final String PREF_PRICE_DOWN_OSHIRESE_LAST_REQUEST_DATE = "price_down_oshirase_last_request_date";

    public static final String PREF_SEARCH_HISTORY_SIZE_GROUP = "search_history_size_group";

    // タイムセールID
    public static final String PREF_TIME_SALE_ID = "time_sale_id";

    public static final String PREF_VISITOR_ID_GA = "visitor_id_ga";
    public static final String PREF_VISITOR_ID_GUEST = "visitor_id_guest";

    // 店舗情報格納用
    public static final String PREF_SHOP_INFO_MAP = "shop_info_map";

    public static final String PREF_CARD_ID = "card_id";
    /**
     * Migration writes this flag and PREF_SAVE_WATCH_HISTORY_FLAG as booleans. The result is true
     * only when the old string value was exactly "on".
     */
    public static final String PREF_RECIEVE_NOTIFICATION_FLAG =
            "recieve_notification_flag"; //プッシュ通知
    public static final String PREF_SAVE_WATCH_HISTORY_FLAG = "save_watch_history_flag"; //閲覧履歴保存

    public static final String PREF_LAST_REVIEWED_VERSION = "last_reviewed_version"; // 最後にレビューを促したアプリのバージョン
    public static final String PREF_APP_STATE_VERSION = "app_state_version"; // アプリ利用状態更新を最後に行ったバージョン

    public static final String PREF_SEARCH_HISTORY = "search_history"; // 検索履歴
    public static final String PREF_WATCH_HISTORY = "watch_history"; // 閲覧履歴

    /**
     * Migration can set this to true but never writes false.
     */
    public static final String PREF_USER_POLICY_ACCEPTED_FLAG =
            "user_policy_accepted_flag"; // ユーザー規約へ同意済みフラグ

    /**
     * Each call returns a new editor, so changes made on it are kept only if that same editor is
     * committed or applied.
     */
    private static SharedPreferences.Editor editCommon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Returns null when the key is absent. A key stored with a different type makes getString
     * throw ClassCastException.
     */
    public static String getString(Context context, String keyName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(keyName, null);
    }

    /**
     * commit blocks the calling thread until the write is done, and its boolean result is not
     * passed back to the caller.
     */
    public static void commitString(Context context, String keyName, String value) {
        SharedPreferences.Editor editor = editCommon(context);
        editor.putString(keyName, value);
        editor.commit();
    }

    /**
     * An absent key reads as false, so only contains can tell "unset" apart from a stored false.
     */
    public static boolean getBoolean(Context context, String keyName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(keyName, false);
    }

    public static void commitBoolean(Context context, String keyName, boolean flag) {
        SharedPreferences.Editor editor = editCommon(context);
        editor.putBoolean(keyName, flag);
        editor.commit();
    }

    /**
     * An absent key reads as 0.0f.
     */
    public static float getFloat(Context context, String keyName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(keyName, 0.0f);
    }

    public static void commitFloat(Context context, String keyName, float value) {
        SharedPreferences.Editor editor = editCommon(context);
        editor.putFloat(keyName, value);
        editor.commit();
    }

    /**
     * Only the default file is checked; keys in named files are not seen here.
     */
    public static boolean contains(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * Splits the stored value on commas and returns a mutable copy. A missing key or an empty
     * value gives [""], not an empty list. String.split drops trailing empty parts, so "a,b,"
     * reads back as [a, b], while ",a" reads back as ["", a].
     */
    public static ArrayList<String> getListFromCommmaString(Context context, String keyName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return new ArrayList<>(Arrays.asList(pref.getString(keyName, "").split(",")));
    }

    /**
     * Joins the elements with commas and no escaping, so ["a","b"] is stored as "a,b". An element
     * that contains a comma reads back as several elements. A null list writes nothing, and an
     * empty list stores "", which getListFromCommmaString returns as [""].
     */
    public static void commitCommaStringWithList(Context context, String keyName,
                                                 ArrayList<String> list) {
        if (list == null) {
            return;
        }
        int size = list.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) sb.append(",");
            sb.append(list.get(i));
        }
        commitString(context, keyName, sb.toString());
    }

    // 以下、名前付きSharedPreferenceへのアクセス用メソッド

    public static String getStringFromNamed(Context context, String namedKey, String keyName) {
        // The named file is opened in MODE_PRIVATE, and an absent key returns null.
        return context.getSharedPreferences(namedKey, Context.MODE_PRIVATE)
                .getString(keyName, null);
    }

    /**
     * apply queues the write and returns at once, while commitStringToNamed blocks until the write
     * finishes.
     */
    public static void applyStringToNamed(Context context, String namedKey, String keyName, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(namedKey, Context.MODE_PRIVATE)
                .edit();
        editor.putString(keyName, value);
        editor.apply();
    }

    public static void commitStringToNamed(Context context, String namedKey, String keyName, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(namedKey, Context.MODE_PRIVATE)
                .edit();
        editor.putString(keyName, value);
        editor.commit();
    }

    /**
     * Only two markers count as old data: the A/B key inside its same-named file, or the old
     * notification setting in the default file. Other old files on their own don't trigger
     * migration.
     */
    public static boolean existsOldData(Context context) {
        if (getStringFromNamed(context, OLD_PREF_KEY_A_OR_B, OLD_PREF_KEY_A_OR_B) != null) {
            return true;
        }
        return getString(context, OLD_VERSION_LESS_THAN_REVISION_PREF_RECIEVE_NOTIFICATION) !=
                null;
    }

    /**
     * All converted values go onto one editor. A current key is overwritten only when its old
     * source is present.
     */
    public static void copyAndRemoveOldPreferencesIfExists(Context context) {
        SharedPreferences newPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor newEdit = newPref.edit();

        // PREF_SAVE_WATCH_HISTORY_FLAG
        String s = newPref.getString(OLD_VERSION_LESS_THAN_REVISION_PREF_SAVE_WATCH_HISTORY_FLAG,
                null);
        // The old flag was a string. Any value other than "on" migrates as false, and an absent
        // key leaves the new flag untouched.
        if (s != null) {
            newEdit.putBoolean(PREF_SAVE_WATCH_HISTORY_FLAG, s.equals("on"));
        }

        // PREF_RECIEVE_NOTIFICATION_FLAG
        s = newPref.getString(OLD_VERSION_LESS_THAN_REVISION_PREF_RECIEVE_NOTIFICATION, null);
        if (s != null) {
            newEdit.putBoolean(PREF_RECIEVE_NOTIFICATION_FLAG, s.equals("on"));
        }

        // PREF_ITEM_LIST_VIEW_MODE
        int mode = context.getSharedPreferences(OLD_PREF_FILENAME_USER_SHOW_MODE, Context.MODE_PRIVATE)
                .getInt(OLD_PREF_FILENAME_USER_SHOW_MODE, 0);
        // The old file stores the mode under a key equal to its file name. A value of 0 (also the
        // absent default) or anything other than 1 or 2 leaves the current view mode unchanged.
        if (mode == 1) {
            newEdit.putString(PREF_ITEM_LIST_VIEW_MODE, ITEM_LIST_VIEW_MODE_NORMAL);
        } else if (mode == 2) {
            newEdit.putString(PREF_ITEM_LIST_VIEW_MODE, ITEM_LIST_VIEW_MODE_DETAIL);
        }

        // PREF_TUTORIAL_WATCHED_FLAG
        boolean b = context.getSharedPreferences(OLD_VERSION_LESS_THAN_REVISION_PREF_TUTORIAL_KEY,
                Context.MODE_PRIVATE)
                .getBoolean(OLD_VERSION_LESS_THAN_REVISION_PREF_TUTORIAL_KEY, false);
        // Only a true value is carried over, so an existing flag in the default file is never
        // reset to false.
        if (b) {
            newEdit.putBoolean(PREF_TUTORIAL_WATCHED_FLAG, true);
        }

        // PREF_USER_POLICY_ACCEPTED_FLAG
        b = context.getSharedPreferences(
                OLD_VERSION_LESS_THAN_REVISION_PREF_USER_POLICY_ACCEPTED_KEY, Context.MODE_PRIVATE)
                .getBoolean(OLD_VERSION_LESS_THAN_REVISION_PREF_USER_POLICY_ACCEPTED_KEY, false);
        if (b) {
            newEdit.putBoolean(PREF_USER_POLICY_ACCEPTED_FLAG, true);
        }

        // The commit comes before removeUnused so the old sources are deleted only after the
        // converted values have been written.
        newEdit.commit();

        removeUnused(context);
    }

    /**
     * 旧バージョンの設定ファイル・キーを削除する
     */
    private static void removeUnused(Context context) {
        // 古いバージョンのファイルを消す
        clearOldWithName(context, OLD_PREF_FILENAME_SEARCH_HISTORY);
        // clearOldWithName empties the whole named file, not just the key named after it.
        clearOldWithName(context, OLD_PREF_FILENAME_WATCH_HISTORY);
        clearOldWithName(context, OLD_VERSION_LESS_THAN_REVISION_PREF_FILENAME_REMINDER);
        clearOldWithName(context, OLD_PREF_FILENAME_USER_SHOW_MODE);
        clearOldWithName(context, OLD_VERSION_LESS_THAN_REVISION_PREF_TUTORIAL_KEY);
        clearOldWithName(context, OLD_VERSION_LESS_THAN_REVISION_PREF_APP_START_TIME_KEY);
        clearOldWithName(context, OLD_VERSION_LESS_THAN_REVISION_PREF_USER_POLICY_ACCEPTED_KEY);
        clearOldWithName(context, OLD_PREF_KEY_A_OR_B);

        // 古いバージョンで使用していたキーを消す
        SharedPreferences.Editor edit = editCommon(context);
        // These literal keys have no constant in this class and are only ever removed.
        edit.remove("app_state_review_count");
        edit.remove("app_state_review0427");
        edit.remove(OLD_VERSION_LESS_THAN_REVISION_PREF_SAVE_WATCH_HISTORY_FLAG);
        edit.remove("setting_first_time_top");
        edit.remove("setting_first_time_search");
        edit.remove(OLD_VERSION_LESS_THAN_REVISION_PREF_RECIEVE_NOTIFICATION);
        // A single commit removes all of the listed keys from the default file together.
        edit.commit();
    }

    /**
     * 名前付き設定ファイルから、ファイル名と同名のキーを消す
     */
    private static void removeOldWithName(Context context, String namedKey) {
        context.getSharedPreferences(namedKey, Context.MODE_PRIVATE).edit().remove(namedKey).commit();
    }

    /**
     * 名前付き設定ファイルの値を全て消す
     */
    private static void clearOldWithName(Context context, String namedKey) {
        // clear() on this editor marks every key of the named file for removal, and commit writes
        // that out synchronously.
        context.getSharedPreferences(namedKey, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
