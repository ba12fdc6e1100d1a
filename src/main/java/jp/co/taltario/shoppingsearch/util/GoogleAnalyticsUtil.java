/*
 * Holds the screen names used for Analytics hits, along with helpers that send hits. Screen views,
 * events and exceptions all go through the application's tracker, with screen views and events
 * built from its getScreenViewBuilder and getEventBuilder. The other helpers are plain string
 * checks: spotting utm campaign parameters and stripping the scheme from a URL.
 * GOOGLE_ANALYTICS_TIMESALE_ITEM carries a literal @1 marker that nothing in this class
 * substitutes.
 */
package jp.co.taltario.shoppingsearch.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;

/**
 * Google Analyticsトラッキングクラス
 */
public class GoogleAnalyticsUtil {

	/* --------------------------------------------------------------------------------
	 * firstView
	 * --------------------------------------------------------------------------------
	 */
	/** スプラッシュ **/
	public final static String GOOGLE_ANALYTICS_SPLASH = "splash";

	/** アプリ利用規約 **/
	public final static String GOOGLE_ANALYTICS_TERM_OF_USE = "term_of_use";

	/** アプリチュートリアル **/
	public final static String GOOGLE_ANALYTICS_APPLICATION_TUTORIAL = "application_tutorial";

	/* --------------------------------------------------------------------------------
	 * navigationDrawer
	 * --------------------------------------------------------------------------------
	 */
	/** トップページ **/
	public final static String GOOGLE_ANALYTICS_TOP = "top";

	/** マイサーチ **/
	public final static String GOOGLE_ANALYTICS_MY_SEARCH = "my_search";

	/** 通知一覧 **/
	public final static String GOOGLE_ANALYTICS_NOTIFICATION = "notification";

	/** 設定 **/
	public final static String GOOGLE_ANALYTICS_SETTING = "setting";

	/** インスタグラム **/
	public final static String GOOGLE_ANALYTICS_INSTAGRAM = "instagram";

	/* --------------------------------------------------------------------------------
	 * top
	 * --------------------------------------------------------------------------------
	 */
	/** 検索バー ⇒ 商品検索 */
	public final static String GOOGLE_ANALYTICS_ITEM_LIST = "item_list";

	/** 検索バー ⇒ 検索履歴選択 */
	public final static String GOOGLE_ANALYTICS_SEARCH_HISTORY = "search_history";

	/** 検索バー ⇒ 詳細検索 */
	public final static String GOOGLE_ANALYTICS_SEARCH_ADVANCED_SEARCH = "advanced_search";

	/** 検索バー ⇒ カテゴリ一覧 */
	public final static String GOOGLE_ANALYTICS_CATEGORY = "category";

	/* --------------------------------------------------------------------------------
	 * advanced_search
	 * --------------------------------------------------------------------------------
	 */
	/** 詳細検索 カテゴリ選択画面 */
	public final static String GOOGLE_ANALYTICS_SEARCH_ADVANCED_SEARCH_CATEGORY = "advanced_search_category";

	/** 詳細検索 価格絞り込み画面 */
	public final static String GOOGLE_ANALYTICS_SEARCH_ADVANCED_SEARCH_PRICE = "advanced_search_price";

	/** 詳細検索 その他オプション画面 */
	public final static String GOOGLE_ANALYTICS_SEARCH_ADVANCED_SEARCH_OPTION = "advanced_search_option";

	/* --------------------------------------------------------------------------------
	 * category
	 * --------------------------------------------------------------------------------
	 */
	/** カテゴリ検索 */
	public final static String GOOGLE_ANALYTICS_CATEGORY_SEARCH = "category_search";

	/** マイサーチリスト */
	public final static String GOOGLE_ANALYTICS_MY_SEARCH_LIST = "my_search_list";

	/* --------------------------------------------------------------------------------
	 * my search
	 * --------------------------------------------------------------------------------
	 */
	/** ログイン */
	public final static String GOOGLE_ANALYTICS_LOGIN = "login";

	/** マイサーチ チュートリアル */
	public final static String GOOGLE_ANALYTICS_MY_SEARCH_TUTORIAL = "my_search_tutorial";

	/** 商品チェックリスト */
	public final static String GOOGLE_ANALYTICS_CHECKED_ITEM_LIST = "checked_item_list";

	/* --------------------------------------------------------------------------------
	 * timesale
	 * --------------------------------------------------------------------------------
	 */
	/** TimeSale */
	public final static String GOOGLE_ANALYTICS_TIMESALE = "timesale";

	/** 開催前 */
	public final static String GOOGLE_ANALYTICS_TIMESALE_BEFORESALE = "timesale_beforesale";

	/** 開催中 */
	public final static String GOOGLE_ANALYTICS_TIMESALE_ONSALE = "timesale_onsale";

	/** 気になるリスト */
	public final static String GOOGLE_ANALYTICS_TIMESALE_WATCHLIST = "timesale_watchlist";

	/** アイテム @1 */
	public final static String GOOGLE_ANALYTICS_TIMESALE_ITEM = "timesale_item_@1";

    /* --------------------------------------------------------------------------------
     * 画面遷移以外
	 * --------------------------------------------------------------------------------
     */
	/** お気に入りリスト */
	public final static String GOOGLE_ANALYTICS_FAVORITE_LIST = "favorite_list";

	/** お気に入りタブ ⇒ チュートリアル */
	public final static String GOOGLE_ANALYTICS_FAVORITE_TUTORIAL = "favorite_tutorial";

	/** 商品詳細画面 */
	public final static String GOOGLE_ANALYTICS_ITEM_DETAIL = "item_detail";

	/** 商品詳細画面 ⇒ カートに追加（追加リスト） */
	public final static String GOOGLE_ANALYTICS_ADD_CART_LIST = "add_cart_list";

    /** ルーレット */
    public final static String GOOGLE_ANALYTICS_ROULETTE = "roulette";

    /** ルーレット結果 */
    public final static String GOOGLE_ANALYTICS_ROULETTE_RESULT = "roulette_result";

    /** ルーレット抽選 */
    public final static String GOOGLE_ANALYTICS_ROULETTE_LOT = "roulette_lot";

	/** WebViewの画面カテゴリ */
	public final static String GOOGLE_ANALYTICS_WEBVIEW = "webview";

	/**
	 * 【Google Analyticsトラッキング】
	 * 画面名を送る場合に使用する。
	 * キャンペーンパラメーター未設定
	 *
	 * @param app アプリケーション
	 * @param screenName スクリーン名称
	 */
	public static void sendScreen(ShoppingSearchApplication app, String screenName) {
		// Passing an empty string sends a plain screen view with no campaign data.
		sendScreen(app, screenName, "");
	}

	/**
	 * 【Google Analyticsトラッキング】
	 * 画面名を送る場合に使用する。
	 * キャンペーンパラメーター設定
	 *
	 * @param app アプリケーション
	 * @param screenName スクリーン名称
	 * @param campaignParams キャンペーンパラメーター
	 */
	public static void sendScreen(ShoppingSearchApplication app, String screenName, String campaignParams) {
		Tracker tracker = app.getTracker();
		// The screen name stays set on the tracker, so later hits from the same tracker, events
		// included, carry it as well.
		tracker.setScreenName(screenName);
		// setCampaignParamsFromUrl reads the utm_ parameters from the given URL and attaches them
		// to this hit only; a null or empty value skips that step.
		if (campaignParams != null && campaignParams.length() > 0) {
			tracker.send(
					app.getScreenViewBuilder()
							.setCampaignParamsFromUrl(campaignParams)
							.build()
			);
		} else {
			tracker.send(app.getScreenViewBuilder().build());
		}
	}

	/**
	 * 【Google Analyticsトラッキング】
	 * 一般的なイベントトラッキング
	 *
	 * @param app アプリケーション
	 * @param category カテゴリ
	 * @param action アクション
	 * @param label ラベル
	 */
	public static void sendEvent(ShoppingSearchApplication app, String category, String action, String label) {

		// Each call sends one event with all three fields set, and the screen name last set by
		// sendScreen goes along with it.
		app.getTracker().send(
				app.getEventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.build()
		);
	}

	/**
	 * 【Google Analyticsトラッキング】
	 * URLのキャンペーンパラメータ有無判定
	 * パラメータ（&utm_ または ?utm_）があった場合はtrue。
	 *
	 * @param params URLパラメータ
	 */
	public static Boolean hasCampaignParameter(String params) {
		// matches must cover the whole string, hence the .* on both sides, and the utm_ key must
		// follow ? or &. For example, /top?utm_source=mail gives true, while utm_source=mail on
		// its own gives false.
		return params.matches(".*(&utm_|\\?utm_).*");
	}

	/**
	 * プロトコル（http://, https://）を取り除いたURLに変更する。
	 *
	 * @param url ページURL
	 * @return プロトコルを取り除いたURL
	 */
	public static String purgeProtocol(String url) {
		// A null URL comes back as null.
		if (url == null) {
			return url;
		}
		url = url.replace("https://", "");
		url = url.replace("http://", "");
		return url;
	}

	/**
	 * 例外トラッキング
	 */
	public static void sendException(ShoppingSearchApplication app, String description, boolean isFatal) {
		// Built from a fresh ExceptionBuilder rather than from one of the application's builders.
		app.getTracker().send(new HitBuilders.ExceptionBuilder()
				.setDescription(description)
				.setFatal(isFatal).build());
	}
}
