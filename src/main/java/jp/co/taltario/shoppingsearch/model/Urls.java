/*
 * Collects the host names, endpoint URLs and URL templates the app calls, plus helpers that edit a
 * URL's query string and turn URLs into paths. The hosts come from private getters that return the
 * release hosts. isTestDomain returns false, so the test-host branch is never taken and both
 * basic-auth helpers leave their input unchanged. Many constants are built from DOMAIN,
 * COIN_DOMAIN, RECOMMEND_DOMAIN or SERVICE_DOMAIN, which method calls set during class
 * initialization. addParamString, which relies on removeRefParamString, is the entry point that
 * RefParamManager uses to attach tracking parameters.
 */
package jp.co.taltario.shoppingsearch.model;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 各サーバーのURLを定義します。
 */
public class Urls {
	
	public static final String HTTPS = "https://";

	// サーバードメイン名は全て以下の関数経由で取得します。
	private static final String TEST_USER = "TEST_USER_PLACEHOLDER";
	private static final String TEST_PASS = "TEST_PASS_PLACEHOLDER";

	/**
	 * Matched as a substring by setBasicAuthForTest and addBasicAuthToUrlForTest to recognize URLs
	 * on the test host.
	 */
	private static final String DOMAIN_TEST = "efs-test-origin.shop.example";
	private static final String DOMAIN_RELEASE = "www.shop.example";
	/**
	 * This is not a compile-time constant, so static fields are set in text order. Any field built
	 * from DOMAIN must be declared below this line, or it is built with "null" in place of the
	 * host.
	 */
	public static final String DOMAIN = getDomain();
	private static String getDomain() {
		return DOMAIN_RELEASE;
	}
	
	public static String getBaseUrl() {
		// Gives the scheme and host with no trailing slash, so any path appended to it must start
		// with "/".
		return HTTPS + getDomain();
	}
	
	/**
	 * Always false, so getRecommendDomain returns the release host and both basic-auth helpers
	 * skip their work.
	 */
	public static boolean isTestDomain() {
		return false;
	}
	
	/**
	 * Returns the test account constant unchanged; addBasicAuthToUrlForTest reads the same fields
	 * directly.
	 */
	public static String getTestUserID() {
		return TEST_USER;
	}
	
	public static String getTestPass() {
		return TEST_PASS;
	}
	
	//レコメンド用URL
    private static final String RECOMMEND_DOMAIN_TEST = "recommend-test.vendor.example";
    private static final String RECOMMEND_DOMAIN_RELEASE = "gapi.shop.example";
    public static final String RECOMMEND_DOMAIN = getRecommendDomain();
    private static String getRecommendDomain() {
    	// Runs once, while RECOMMEND_DOMAIN is being initialized, so the recommend URLs below are
    	// fixed to whichever host it returns at that moment.
    	if(isTestDomain()) {
    		return RECOMMEND_DOMAIN_TEST;
    	} else {
    		return RECOMMEND_DOMAIN_RELEASE;
    	}
    }
    /**
     * The upper-case words TIMESTAMP, ITEM_CODE and CATEGORY_ID are literal tokens, not
     * %-specifiers. String.format leaves them untouched, so they have to be replaced as plain
     * text.
     */
    public static final String RECOMMEND_URL = HTTPS + RECOMMEND_DOMAIN + "/efs_mreco?callback=callback_mreco_TIMESTAMP&api_id=NR001&title_id=title001&sales_sku_item_cd=ITEM_CODE&category_cd=CATEGORY_ID&num=12";
    /**
     * Follows the same token scheme as RECOMMEND_URL, with SKU_COLOR standing in the sku
     * parameter.
     */
    public static final String RECOMMEND_BY_ONLY_IMAGE_URL = HTTPS + RECOMMEND_DOMAIN + "/efs_mreco_gazo?callback=callback_mreco_TIMESTAMP&api_id=NR007&gazo_reco_sku=SKU_COLOR&title_id=title007&deduplication_flg=0&same_flg=1&same_next_flg=1&step_cut=0&num=15";
    /**
     * Uses ITEM_CODE for the product number and a different callback name; its tokens also have to
     * be replaced as text.
     */
    public static final String RECOMMEND_WITH_IMAGE_URL = HTTPS + RECOMMEND_DOMAIN + "/d3?callback=callback_mreco_d3_TIMESTAMP&api_id=NR009&gazo_reco_hinban=ITEM_CODE&title_id=title007&deduplication_flg=0&same_flg=1&same_next_flg=1&step_cut=0&num=15";
    
    // 閲覧履歴ドメイン
	public static final String BROWSING_DOMAIN = "browsing.shop.example";
	// 閲覧履歴DELETE
	public static final String WATCH_HISTORY_DELETE_URL = HTTPS + BROWSING_DOMAIN + "/delete?tan=%1$s&user=%2$s&loginflg=%3$d&item_no=%4$s";
	// 閲覧履歴SHARE
	public static final String WATCH_HISTORY_SHARE_URL = HTTPS + BROWSING_DOMAIN + "/share?tan=%1$s&user=%2$s";
	// 閲覧履歴ALLDELETE
	public static final String WATCH_HISTORY_DELETE_ALL_URL = HTTPS + BROWSING_DOMAIN + "/alldelete?tan=%1$s&user=%2$s&loginflg=%3$d";
	// 閲覧履歴SELECT
	public static final String WATCH_HISTORY_URL = HTTPS + BROWSING_DOMAIN + "/select?tan=%1$s&user=%2$s&loginflg=%3$d&num=%4$d";
	// 閲覧履歴ADD
	public static final String WATCH_HISTORY_ADD_URL = HTTPS + BROWSING_DOMAIN + "/streams/history_stream/record";

	
	// 閲覧カテゴリー履歴ドメイン
	public static final String CATEGORY_HISTORY_DOMAIN = "cate-hist.shop.example";
	// 閲覧カテゴリー履歴ADD
	public static final String CATEGORY_HISTORY_ADD_URL = HTTPS + CATEGORY_HISTORY_DOMAIN + "/streams/history_stream/record"; 
	
	
	
   	//サジェスト用ドメイン
  	public static final String SUGGEST_DOMAIN = "keyword.shop.example";
  	/**
  	 * Ends with "?", so query text can be appended directly with no further separator.
  	 */
  	public static final String SUGGEST_URL =  HTTPS + SUGGEST_DOMAIN + "/autocomplete_dev?";

  	public static final String SAVE_KEYWORD_HISTORT_URL = HTTPS + SUGGEST_DOMAIN.replace("_dev", "") + "/save_log_dev?";
  	public static final String SHARE_KEYWORD_HISTORT_URL = HTTPS + SUGGEST_DOMAIN.replace("_dev", "") + "/dev_share_dev?";


    
    // タイムセール
    public static final String TIME_SALE_GET_CATEGORY_LIST_URL = "https://www.shop.example/api/v1/item/search/json?page=1&areaid=%s";
    public static final String TIME_SALE_GET_INFO_URL = "https://timesale.shop.example/v3/get_timesale_info.php?areaid=%s";
    public static final String TIME_SALE_GET_DEVICE_ID_URL = "https://timesale.shop.example/v3/get_device_id.php";
    /**
     * The positional specifiers %1$s and %2$s take the uuid and the area id in that order, and the
     * page size is fixed at 200.
     */
    public static final String TIME_SALE_GET_SALE_URL = "https://timesale.shop.example/v3/get_timesale_list.php?uuid=%1$s&areaid=%2$s&limit=200";
    public static final String TIME_SALE_GET_BEFORE_SALE_URL = "https://timesale.shop.example/v3/get_beforesale_list.php?uuid=%1$s&areaid=%2$s&limit=200";
    public static final String TIME_SALE_WATCHLIST_GET_URL = "https://timesale.shop.example/v3/get_watch_list.php?uuid=%1$s&areaid=%2$s&limit=200";
    public static final String TIME_SALE_WATCHLIST_ADD_URL = "https://timesale.shop.example/v3/add_watch_list.php";
    public static final String TIME_SALE_WATCHLIST_DELETE_URL = "https://timesale.shop.example/v3/remove_watch_list.php";
    public static final String TIME_SALE_INFO_PAGE_URL = "https://app.coin.shop.example/search/timesale/info.html";


    public static final String TALTARIO_APPS = "https://www.shop.example/s/all/PL10FA204_001_App/";
	public static final String GOOGLE_PLAY_SHOPPING_SEARCH_URL = "market://details?id=jp.co.taltario";
	public static final String GOIKEN_URL = "https://www.shop.example/koe/";
	public static final String QALIST_URL = "https://www.shop.example/item/%s?qDisp=custom&temp=qalist";
	public static final String TOKUTEI_URL = "https://www.shop.example/userguide/about/tokutei.html";
	public static final String OTOIAWASE_URL = "http://qa.shop.example/";
	public static final String REVIEW_OPINION_URL = "https://www.shop.example/cs/";

    // coinドメイン
    private static final String COIN_DOMAIN_TEST = "apptest.coin.shop.example";
    private static final String COIN_DOMAIN_RELEASE = "app.coin.shop.example";
    /**
     * Like DOMAIN, set by a method call during class initialization, so any field that uses it
     * must be declared below it.
     */
    public static final String COIN_DOMAIN = getCoinDomain();

    // coinドメインのベースURL
    public static String getBaseCoinUrl() {
        return "https://" + getCoinDomain();
    }

    private static String getCoinDomain() {
        return COIN_DOMAIN_RELEASE;
    }
    
    //商品詳細APIのURL
    public static final String ITEM_DETAIL_URL = HTTPS + DOMAIN + "/api/v1/item/detail/ITEM_CODE/json";
    //商品検索APIのURL
    public static final String ITEM_SEARCH_URL = HTTPS + DOMAIN + "/api/v1/item/search/json?sicd=ITEM_CODE";
    //商品ランキング取得APIのURL
    public static final String ITEM_RANKING_GET_URL = HTTPS + DOMAIN + "/api/v1/item/search/json?areaid=sp%s_RI";
    //商品ランキング画面
    public static final String ITEM_RANKING_URL = HTTPS + DOMAIN + "%srank-item/";
    //商品詳細画面
	public static final String ITEM_DETAIL_PAGE_URL = HTTPS + DOMAIN + "/item/ITEM_CODE";
    //レビュー一覧画面のクエリパラメータ
    public static final String ITEM_REVIEW_PARAMS = "qDisp=custom&temp=reviewlist"; 
    //商品詳細のバナー
    public static final String ITEM_DETAIL_BANNER_URL = HTTPS + COIN_DOMAIN + "/NSS/Common/ObiBanner/v2/ObiBanner.php";
    //商品の価格説明
    public static final String ITEM_PRICE_NOTE_URL = HTTPS + COIN_DOMAIN + "/NSS/Common/PriceNote.json";
    //アプリのStoreレビュー
    public static final String REVIEW_URL = HTTPS + COIN_DOMAIN + "/NSS/Common/Popup.json";
    //起動チェック
    public static final String STARTUP_CHECK_DATA_URL = HTTPS + COIN_DOMAIN + "/NSS/Android/InitializeCheck.php";
    // お知らせ情報
    public static final String NEWS_URL = HTTPS + COIN_DOMAIN + "/NSS/Android/Oshirase.php";
    //アプリ改定値下げお知らせ情報
    public static final String PRICE_DOWN_OSHIRASE_URL = HTTPS + DOMAIN + "/userinfo/";
	//アプリ案内URL
	public static final String ABOUT_APP_URL = TALTARIO_APPS +"shopping/";

	public static final String USER_GUIDE_URL = "https://www.shop.example/s/all/PL18MI107/";
    //カタログ請求URL
    public static final String CATALOGUE_URL = HTTPS + DOMAIN + "/catalog/order/";
    //アプリ登録周りの設定で表示するWEBページ「利用規約」
    public static final String SETTING_USERPOLICY_URL = "https://app.coin.shop.example/code/search/index.html";
    //アプリ利用上の注意
    public static final String NOTES_ABOUT_ORDER_URL = HTTPS + DOMAIN + "/appliget/?param=%s";
    //アプリ会員登録：送信
    public static final String LOGIN_WEB_PATH = DOMAIN + "/auth";
    //アプリ会員登録:ログアウト
	public static final String LOGOUT_WEB_PATH = DOMAIN + "/auth?logout";
	/**
	 * The web paths above carry no scheme; this one adds HTTPS in front of LOGOUT_WEB_PATH to make
	 * a full URL.
	 */
	public static final String LOGOUT_WEB_URL = HTTPS + LOGOUT_WEB_PATH;
    //アプリ会員登録：画面戻り
    public static final String REGISTER_CUSTOMER_URL = HTTPS + DOMAIN + "/member/register-customer?transitionTo=/app/&appNo=20";
    // 確認画面遷移後に表示される完了画面のホスト名
    // 会員情報の更新時に使用する
    public final static String CUSTOMER_REGISTER_COMPLETE_PATH = DOMAIN + "/member/register-customer";

    // 注文履歴のlanding url
    public static final String TALTARIO_ORDER_HISTORY_URL = HTTPS + DOMAIN + "/member/order";
    // マイページのlanding url
    public static final String MY_PAGE_URL = HTTPS + DOMAIN + "/member/";
    // 顧客ステータスAPI ログイン時の認証
    public static final String APP_MEMBER_AUTH_URL = HTTPS + DOMAIN + "/app/member/authenticate";
    // ポイント履歴
    public static final String CUSTOMER_POINT_HISTORY_URL = HTTPS + DOMAIN + "/member/point-history";
    //会員情報取得
    public static final String CUSTOMER_INFO_PATH = "/api/v1/member/customerInfo/";
    /**
     * Joins the scheme, the host and CUSTOMER_INFO_PATH, which already begins and ends with "/",
     * then adds a "full/json" suffix.
     */
    public static final String CUSTOMER_INFO_FULL_URL = HTTPS + DOMAIN + CUSTOMER_INFO_PATH + "full/json";
    //会員情報入力画面に遷移する際のURL
    public static final String CUSTOMER_INFO_INPUT_URL = HTTPS + DOMAIN + "/member/register-customer?op=inputProfile&mid=";
    //会員情報変更 → 会員情報編集画面（変更画面）へ遷移
    public static final String TALTARIO_MEMBER_INFO_URL = HTTPS + DOMAIN + "/member/update-customer?transitionTo=/member/";
    //パスワード変更 → パスワード変更画面（変更前入力画面）へ遷移（パスワードの変更はWeb）
    public static final String TALTARIO_CHANGE_PASSWORD_URL = HTTPS + DOMAIN + "/member/update-password";
    //メールアドレス変更 → メールアドレス変更画面（変更前入力画面）
    public static final String TALTARIO_CHANGE_MAIL_URL = HTTPS + DOMAIN + "/member/change-email-input";
    //パスワード再発行 → パスワード再発行画面（Web）へ遷移
    public static final String PASSWORD_RESET_URL = HTTPS + DOMAIN + "/member/password-reset";
    // お気に入り登録済みかを確認する
    public static final String IS_FAVORITE_URL = HTTPS + DOMAIN + "/member/api/favorite-item?op=isFavorited";
    //お客様のお気に入りを取得する
    public static final String GET_FAVORITE_URL = HTTPS + DOMAIN + "/member/api/favorite-item?op=getItem";
    //お客様のお気に入りを取得する comment:コード一覧（お気に入り存在確認用）
    public static final String GET_FAVORITE_CODE_URL = HTTPS + DOMAIN + "/member/api/favorite-item?op=getItemCodeList&fdv=01";
    //お客様のお気に入りを追加する
    public static final String ADD_FAVORITE_URL = HTTPS + DOMAIN + "/member/api/favorite-item?op=favorite";
    //お客様のお気に入りを削除する
    public static final String REMOVE_FAVORITE_URL = HTTPS + DOMAIN + "/member/api/favorite-item?op=disfavorite";
    
    //カート内商品画面URL
    public static final String CART_URL = HTTPS + DOMAIN + "/order/cart";
    //カート内の商品を取得する
    public static final String CART_GET_URL = HTTPS + DOMAIN + "/order/api/cart?op=display";
    //カート内の商品を削除する
    public static final String CART_DELETE_URL = HTTPS + DOMAIN + "/order/api/cart?op=delete";
    //カート内に商品を追加する
    public static final String CART_ADD_URL = HTTPS + DOMAIN + "/order/api/cart?op=add";

    //お問い合わせ画面
    public static final String CONTACT_FORM_URL = HTTPS + DOMAIN + "/toiawase/form/?item=K1";
    //配送情報
    public static final String DELIVERY_URL = HTTPS + DOMAIN + "/userguide/a_otodoke/";
    //日時指定配送について
    public static final String ABOUT_DATE_TIME_SPECIFIED_DELIVERY_URL = HTTPS + DOMAIN + "/userguide/a_otodoke/#otodoke_speed";
    //コンビニ受取について
    public static final String ABOUT_CONVENIENCE_STORE_DELIVERY_URL = HTTPS + DOMAIN + "/userguide/a_otodoke/#s-receipt";
    //配送料金について
    public static final String DELIBERY_FEE_URL = HTTPS + DOMAIN + "/userguide/a_soryo/";
    //採寸方法(女性下着)
    public static final String NUDE_SIZE_INNER_URL = HTTPS + DOMAIN + "/userguide/chumon/size_kagu/apparel/ladies_p.html#p03";
    //採寸方法(デフォルト)
    public static final String NUDE_SIZE_DEFAULT_URL = HTTPS + DOMAIN + "/userguide/chumon/size_kagu/apparel/index_p.html";
    //採寸方法(指輪)
    public static final String NUDE_SIZE_FINGER_RING_URL = HTTPS + DOMAIN + "/userguide/chumon/size_kagu/ring_p.html";

    //ホットワード
    public static final String HOT_WORDS_URL = "https://hotword.shop.example/select?datetime=%s";

    // キービジュアル
    public static final String KEY_VISUAL_URL = HTTPS + COIN_DOMAIN + "/NSS/Common/KeyVisual/v3/KeyVisual.php";
    
    // サービス連携
    private static final String SERVICE_DOMAIN_TEST = "service-apl-test.shop.example";
    private static final String SERVICE_DOMAIN_RELEASE = "service-apl.shop.example";

    // サービス連携
    public static final String SERVICE_DOMAIN = getServiceDomain();

    /**
     * Returns only the release service host; SERVICE_DOMAIN and the login and card URLs below are
     * built from it once.
     */
    private static String getServiceDomain() {
        return SERVICE_DOMAIN_RELEASE;
    }

    // ログイン機能
    public static final String LOGIN_URL = HTTPS + SERVICE_DOMAIN + "/AP/ws/activateByPassword/v1";

    // デジタルカード有効化機能
    public static final String ACTIVATE_DIGITAL_CARD_URL = HTTPS + SERVICE_DOMAIN + "/AP/ws/activateByCardId/v1";
    // 認証トークン発行機能
    public static final String ISSUE_AUTH_TOKEN_URL = HTTPS + SERVICE_DOMAIN + "/AP/ws/issueAuthToken/v1";
    // デジタルカード発行機能
    public static final String ISSUE_CARD_URL = HTTPS + SERVICE_DOMAIN + "/AP/ws/issueDigitalCard/v1";

    /**
     * クエリストリングにパラメータを要素として追加します。
     * 既にクエリストリングが存在するURLの場合、パラメータをさらに追加します。
     * 既存のrefパラメータは取り除かれます。
     * @param urlString  ベースとなるURL
     * @param addedParam 追加するパラメータ
     * @return クエリストリングに要素を追加したURL
     */
	public static String addParamString(String urlString, String addedParam) {
    	
		// A null URL or a null parameter returns the URL as given, which may be null, and nothing
		// is appended.
		if(urlString ==null || addedParam == null) {
    		return urlString;
    	}
		
		// Worked example: "/p?a=1&ref=x#top" with "ref=y" loses "ref=x" here and becomes
		// "/p?a=1#top". The split then sets "top" aside, "?" is found so "&ref=y" is added, and
		// the anchor goes back on last, giving "/p?a=1&ref=y#top".
		String removedUrl = removeRefParamString(urlString);
		
		// Only the text between the first and second "#" is kept as the anchor; anything after a
		// second "#" is dropped.
		String[] urlAndAnchor = removedUrl.split("#");
		urlString = urlAndAnchor[0];
	
    	//クエリストリングが無い場合は先頭に"?"を追加し、
    	if(urlString.indexOf("?")>-1) {
    		// A URL that already holds "?" gets "&". A URL left with no query after ref removal
    		// gets "?", so "/p?ref=x" with "ref=y" becomes "/p?ref=y".
    		urlString += "&"+ addedParam;
    	} else {
    		urlString += "?"+ addedParam;
    	}
    	
    	// 最後にアンカーを付加
    	if(urlAndAnchor.length >1)urlString += "#"+urlAndAnchor[1];
    	
    	return urlString;
    	
    }

    
    /**
     * Needs a non-null URL, because indexOf is called on it directly; addParamString checks for
     * null before calling this.
     */
    public static String removeRefParamString (String urlString) {

        // Fast path: a URL containing neither "?ref=" nor "&ref=" is returned unchanged without
        // being parsed.
        if(urlString.indexOf("?ref=") > -1 || urlString.indexOf("&ref=") > -1) {
            
            String[] urlAndAnchor = urlString.split("#");
            
            String[] urlAndParam = urlAndAnchor[0].split("\\?");
            // Reached when "ref=" was found but no "?" comes before the anchor, for example a ref
            // that appears only in the fragment; the URL is then returned as is.
            if(urlAndParam.length <= 1) return urlString;
            
            String[] params =  urlAndParam[1].split("&");
            
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // rejects remove.
            List<String> paramList = new ArrayList<String>(Arrays.asList(params));

            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            for(int i = paramList.size()-1; i >= 0; i--) {
                // Matches only parameters named exactly ref, so "xref=1" and the "rm=" recommend
                // parameter stay.
                if(paramList.get(i).startsWith("ref=")) {
                    paramList.remove(paramList.get(i));
                }
            }
            
            // Rejoins the remaining parameters with "&", keeping their original order.
            final StringBuilder sb = new StringBuilder();
            
            for (int i = 0; i < paramList.size(); i++) {
                if (i != 0) {
                	sb.append('&');
                }
                sb.append(paramList.get(i));
            }
            
            String q = sb.toString();
            
            StringBuilder result = new StringBuilder();
            result.append(urlAndParam[0]);
            
            // If every parameter was a ref, the "?" is dropped as well, so "/p?ref=x#a" becomes
            // "/p#a".
            if(q.length() > 0) result.append("?").append(q);
            // The anchor is restored after the query, which is where addParamString expects to
            // find it.
            if(urlAndAnchor.length > 1) result.append("#").append(urlAndAnchor[1]);

            
            urlString = result.toString();
            
        }
        
        return urlString;
    }

	/**
     * テスト環境向けのBasic認証設定用です。現在は何も設定しません。
     * @param conn 対象の接続
     */
    public static void setBasicAuthForTest(HttpURLConnection conn) {
		// With isTestDomain returning false, the connection is never touched.
		if (Urls.isTestDomain()) {
			String url = conn.getURL().toString();
			if(url.indexOf(Urls.DOMAIN_TEST) > -1){
			}
		}
	}
    
    
    /**
     * テスト用ドメインのURLにBasic認証情報を付与します。
     */
    public static String addBasicAuthToUrlForTest(String url){
    	
		String result = url;	
		
		// The check for TEST_USER followed by ":" stops the credentials from being inserted twice.
		// A null URL comes back as null, because the isTestDomain check short-circuits the
		// condition before url is used.
		if (Urls.isTestDomain() && url.indexOf(Urls.DOMAIN_TEST) > -1 && url.indexOf(TEST_USER + ":") < 0){
		      // Inserts the user and password as userinfo in front of the host, in the standard
		      // user:password@host form, by rewriting every "://efs" occurrence.
		      result = url.replace("://efs", "://"+TEST_USER+":"+TEST_PASS+"@efs");
		}    	
		return result;
    }
    
    /**
     * URL文字列から対象のDOMAINを削除し、以降の文字列を返してきます。
     * 存在しない場合は文字列そのまま返します。
     */
	public static String getRelativePath(String domain, String url) {
    	if(url == null) return null;
    	
    	// Example: getRelativePath(DOMAIN, HTTPS + DOMAIN + "/member/") returns "/member/". The
    	// first occurrence of the domain anywhere in the URL is used, and an empty domain matches
    	// at index 0, so the whole URL comes back.
    	int index = url.indexOf(domain);
    	if(index >-1){
    		int length = domain.length();
    		String subStr = url.substring(index+length);
    		return subStr;
    	}else{
    		return url;
    	}
    }
}
