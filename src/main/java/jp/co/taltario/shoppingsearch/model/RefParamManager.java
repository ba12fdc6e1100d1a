/*
 * Builds URLs that carry a "ref=" tracking parameter. The constants hold the ref values, and each
 * static helper passes a URL and one parameter to Urls.addParamString, which strips any earlier
 * ref parameter, appends the new one to the query and puts the anchor back at the end.
 * addRefDefault and addRef append an underscore and the app version name, read through
 * SystemManager.getVersionName with the application context. The push, news and deep-link helpers
 * add fixed values with no version, and a private helper turns a date-time string into a compact
 * year-month-day form.
 */
package jp.co.taltario.shoppingsearch.model;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;

public class RefParamManager {
	
	//Ref
   	public final static String REF_DEFAULT = "ref=app_search";
	
	public final static String REF_TOP_HISTORY = "ref=app_search_top_history";
	public final static String REF_TOP_OKINIIRI = "ref=app_search_top_okiniiri";
	/**
	 * Ends in an underscore, and addRef adds its own "_" before the version name, so passing this
	 * value unchanged to addRef yields a doubled underscore.
	 */
	public final static String REF_TOP_RANKING = "ref=app_search_top_ranking_";
	public final static String REF_TOP_PICKUP = "ref=app_search_top_pickup_banner";
	public final static String REF_FIRST_DOWNLOAD = "ref=app_search_top_keyvisual_banner_initdl";
    public final static String REF_TOP_KEYVISUAL_BANNER = "ref=app_search_top_keyvisual_banner";
    public final static String REF_TOP_KEYVISUAL_BANNER_MAIN_PTN_02B = "ref=app_search_top_main_keyvisual_banner";
    public final static String REF_TOP_KEYVISUAL_BANNER_SUB_PTN_02B = "ref=app_search_top_sub_keyvisual_banner";
    /**
     * Uses the key "rm" rather than "ref", so Urls.removeRefParamString leaves it in place when a
     * ref parameter is added later.
     */
    public final static String REF_RECOMMEND_RM = "rm=app_tp_item1_";
    public final static String REF_RECOMMENT_HISTORY = "ref=app_search_top_recommend_history";
    public final static String REF_RECOMMENT_OSUSUME = "ref=app_search_top_recommend_osusume";
    
	public final static String REF_RESULT_BIG_KEYWORD = "ref=app_search_result_big_keyword";
	public final static String REF_RESULT_SMALL_KEYWORD = "ref=app_search_result_small_keyword";
	public final static String REF_RESULT_BIG_SHIBORIKOMI = "ref=app_search_result_big_shiborikomi";
	public final static String REF_RESULT_SMALL_SHIBORIKOMI = "ref=app_search_result_small_shiborikomi";
	public final static String REF_RESULT_BIG_CATEGORY = "ref=app_search_result_big_category";
	public final static String REF_RESULT_SMALL_CATEGORY = "ref=app_search_result_small_category";
	
	public final static String REF_ITEM_DETAIL = "ref=app_search_item_detail";
	
	public final static String REF_CATALOG = "ref=app_search_catalog_order";
	public final static String REF_CART = "ref=app_search_cart";
	public final static String REF_HISTORY = "ref=app_search_history";
	public final static String REF_MYPAGE = "ref=app_search_setting_mypage";
	public final static String REF_TOP_MYSEARCH_RESULT_BIG = "ref=app_search_top_mysearch_result_big";
   	public final static String REF_TOP_MYSEARCH_RESULT_SMALL = "ref=app_search_top_mysearch_result_small";
   	public final static String REF_RIREKISEARCH_RESULT_BIG = "ref=app_search_rirekisearch_result_big";
   	public final static String REF_RIREKISEARCH_RESULT_SMALL = "ref=app_search_rirekisearch_result_small";
   	public final static String REF_MYSEARCH_RESULT_BIG = "ref=app_search_mysearch_result_big";
   	public final static String REF_MYSEARCH_RESULT_SMALL = "ref=app_search_mysearch_result_small";
   	
   	
   	/**
   	 * バージョン情報をのせたRefを付与したURLを返します。
   	 * 
   	 * @param url
   	 */
   	static public String addRefDefault(String url){
   		// With a version name of "1.0" the parameter becomes "ref=app_search_1.0".
   		String param =  REF_DEFAULT + "_" + SystemManager.getVersionName( ShoppingSearchApplication.getContext());
    	
    	// Any ref= parameter already in the URL is dropped first, so repeated calls leave only the
    	// latest ref.
    	return Urls.addParamString(url, param);
   	}
   	
   	
	/**
	 * バージョン情報をのせたRefを付与したURLを返します。
	 *
	 * @param url
	 */
	static public String addRef(String url, String ref){
		// A null ref is concatenated as the text "null", which gives "null_" followed by the
		// version name.
		String param =  ref + "_" + SystemManager.getVersionName( ShoppingSearchApplication.getContext());

		return Urls.addParamString(url, param);
	}

   	
   	
   	/**
   	 * Push通知のURLに付与するRefを返します。
   	 * 
   	 * @param url
   	 */
   	static public String addRefForPushNotification(String url){
   		return Urls.addParamString(url, "ref=app_search_push");
   	}
   	

   	/**
   	 * お知らせのURLに付与するRefを返します。
   	 * 
   	 * @param url
   	 */
   	static public String addRefForNews(String url){
   		return Urls.addParamString(url, "ref=app_search_oshirase");
   	}
   	
   	
   	/**
   	 * Deep linkのURLに付与するRefを返します。
   	 * 
   	 * @param url
   	 */
   	static public String addRefForDeepLink(String url){
   		return Urls.addParamString(url, "ref=app_search_deeplink");
   	}
	
	
	/**
	 * Expects a date and a time separated by a space, with a date in a form such as yyyy-MM-dd,
	 * and returns that date as yyMMdd. Any input it cannot parse gives an empty string.
	 */
	private static String formatDateForNews(String dateTime){
		String date = "";
		if(dateTime != null){
			String[] dateHour = dateTime.split(" ");
			// Input with no space, meaning no time part, leaves the empty result.
			if(dateHour.length > 1){
				String[] divDate = dateHour[0].split("-");
				if(divDate.length == 0){
					divDate = dateHour[0].split("/");
				}
				if(divDate.length > 2){
					// Drops the first two characters of the year, so a four-digit year keeps only
					// its last two. A year part shorter than two characters makes substring throw.
					date = divDate[0].substring(2) + divDate[1] + divDate[2];
				}
			}
		}
		return date;
	}
}
