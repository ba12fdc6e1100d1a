/*
 * Holds screen-name constants and reports screen views to Leanplum. Both advanceTo overloads move
 * the user to the Leanplum state "ScreenView" and pass the given screen name as that state's info
 * string. Only the second overload attaches a parameter map. The constants are plain names: the
 * timesale ones are lower snake case, and the timesale item name contains an "@1" placeholder
 * rather than a finished name.
 */
package jp.co.taltario.shoppingsearch.util;

import com.leanplum.Leanplum;

import java.util.Map;

public class LeanplumAnalyiticsUtil {

    public static final String LEANPLUM_ANALYTICS_TOP = "Top";
    public static final String LEANPLUM_ANALYTICS_MY_SEARCH_TUTORIAL = "MySearchTutorial";
    public static final String LEANPLUM_ANALYTICS_FAVORITE_TUTORIAL = "FavoriteTutorial";
    public static final String LEANPLUM_ANALYTICS_APPLICATION_TUTORIAL = "ApplicationTutorial";
    public static final String LEANPLUM_ANALYTICS_CHECKED_ITEM_LIST = "CheckedItemList";
    public static final String LEANPLUM_ANALYTICS_CATEGORY_SEARCH = "CategorySearch";
    public static final String LEANPLUM_ANALYTICS_ITEM_LIST = "ItemList";
    public static final String LEANPLUM_ANALYTICS_NOTIFICATION = "Notification";
    public static final String LEANPLUM_ANALYTICS_SETTING = "Setting";
    public static final String LEANPLUM_ANALYTICS_MY_SEARCH_LIST = "MySearchList";
    public static final String LEANPLUM_ANALYTICS_SEARCH_HISTORY = "SearchHistory";
    public static final String LEANPLUM_ANALYTICS_LOGIN = "Login";
    public static final String LEANPLUM_ANALYTICS_MY_SEARCH = "MySearch";
    public static final String LEANPLUM_ANALYTICS_FAVORITE_LIST = "FavoriteList";
    public static final String LEANPLUM_ANALYTICS_CATEGORY = "Category";
    public static final String LEANPLUM_ANALYTICS_SEARCH_ADVANCED_SEARCH = "AdvancedSearch";
    public static final String LEANPLUM_ANALYTICS_SEARCH_ADVANCED_SEARCH_CATEGORY = "AdvancedSearchCategory";
    public static final String LEANPLUM_ANALYTICS_SEARCH_ADVANCED_SEARCH_OPTION = "AdvancedSearchOption";
    public static final String LEANPLUM_ANALYTICS_SEARCH_ADVANCED_SEARCH_PRICE = "AdvancedSearchPrice";
    public static final String LEANPLUM_ANALYTICS_WEBVIEW = "WebView";
    public static final String LEANPLUM_ANALYTICS_TERM_OF_USE = "TermOfUse";

    /**
     * Key name only; nothing in this class reads it.
     */
    public static final String PARAM_URL = "Url";

    /**
     * Despite the parameter name, the argument is sent as the info of the fixed "ScreenView"
     * state, not as the state itself.
     */
    public static void advanceTo(String state) {
        Leanplum.advanceTo(  "ScreenView", state);
    }
    /**
     * Same event as the one-argument form, with the given map sent as event parameters.
     */
    public static void advanceTo(String screenName, Map<String, ?> params) {
        Leanplum.advanceTo("ScreenView", screenName, params);
    }


    public static final String LEANPLUM_ANALYTICS_TIMESALE = "timesale";
    public static final String LEANPLUM_ANALYTICS_TIMESALE_BEFORESALE = "timesale_beforesale";
    public static final String LEANPLUM_ANALYTICS_TIMESALE_ONSALE = "timesale_onsale";
    public static final String LEANPLUM_ANALYTICS_TIMESALE_WATCHLIST = "timesale_watchlist";
    public static final String LEANPLUM_ANALYTICS_TIMESALE_ITEM = "timesale_item_@1";
}
