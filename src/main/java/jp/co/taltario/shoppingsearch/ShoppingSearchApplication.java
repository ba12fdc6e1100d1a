/*
 * Sets up process-wide state when the app starts. onCreate stores this instance in a static field
 * for getContext and getApp, then creates GlobalData. It starts Leanplum, moves old preferences
 * and resets the saved watch history, and only then loads preference flags and the user into
 * GlobalData. The Leanplum callback copies the static @Variable values into per-instance fields,
 * which the isLpABTestVarNNB methods and the analytics builders read. Trackers and the Retrofit
 * service are created lazily on first request, and each process-level ON_START triggers a
 * PriceNoteApi request.
 */
package jp.co.taltario.shoppingsearch;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.api.ApiService;
import jp.co.taltario.shoppingsearch.api.PriceNoteApi;
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.UserHelper;
import jp.co.taltario.shoppingsearch.model.entity.RankingCategory;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.ShopInfoWeb;
import jp.co.taltario.shoppingsearch.model.entity.StartupCheckData;
import jp.co.taltario.shoppingsearch.model.entity.User;

/**
 * Implementing LifecycleObserver lets onCreate register this object with ProcessLifecycleOwner, so
 * onMoveToForeground fires for the whole process rather than per activity.
 */
public class ShoppingSearchApplication extends MultiDexApplication implements LifecycleObserver {

    // GA - プロパティID
    private final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    // Adjust - AppToken
    private final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    // Application
    private static Context context;

    // Leanplum - ABテスト用変数
    public final static int LP_TEST_04_B = 1;
    @Variable
    public static int lpABTestVar04 = 0;
    /**
     * Stays 0 until the first variablesChanged callback, and is assigned only while
     * lpVariableChanged is false, so the group is fixed for the rest of the process.
     */
    private int lpABTestVar04Local = 0;
    public int getLpABTestVar04() {
        return this.lpABTestVar04Local;
    }
    public boolean isLpABTestVar04B() {
        // True only when the server value is exactly 1; the default 0 or any other number counts
        // as the control group.
        return lpABTestVar04Local == LP_TEST_04_B;
    }
    public final static int LP_TEST_05_B = 1;
    @Variable
    public static int lpABTestVar05 = 0;
    private int lpABTestVar05Local = 0;
    public int getLpABTestVar05() { return lpABTestVar05Local; }
    public boolean isLpABTestVar05B() {
        return lpABTestVar05Local == LP_TEST_05_B;
    }
    public final static int LP_TEST_06_B = 1;
    @Variable
    public static int lpABTestVar06 = 0;
    private int lpABTestVar06Local = 0;
    public int getLpABTestVar06() { return lpABTestVar06Local; }
    public boolean isLpABTestVar06B() {
        return lpABTestVar06Local == LP_TEST_06_B;
    }
    public final static int LP_TEST_07_B = 1;
    @Variable
    public static int lpABTestVar07 = 0;
    private int lpABTestVar07Local = 0;
    public int getLpABTestVar07() { return lpABTestVar07Local; }
    public boolean isLpABTestVar07B() {
        return lpABTestVar07Local == LP_TEST_07_B;
    }

    public final static int LP_TEST_08_B = 1;
    @Variable
    public static int lpABTestVar08 = 0;
    private int lpABTestVar08Local = 0;
    public int getLpABTestVar08() { return lpABTestVar08Local; }
    public boolean isLpABTestVar08B() {
        return lpABTestVar08Local == LP_TEST_08_B;
    }

    public final static int LP_TEST_09_B = 1;
    @Variable
    public static int lpABTestVar09 = 0;
    private int lpABTestVar09Local = 0;
    public int getLpABTestVar09() { return lpABTestVar09Local; }
    public boolean isLpABTestVar09B() {
        return lpABTestVar09Local == LP_TEST_09_B;
    }

    public final static int LP_TEST_10_B = 1;
    @Variable
    public static int lpABTestVar10 = 0;
    private int lpABTestVar10Local = 0;
    public int getLpABTestVar10() { return lpABTestVar10Local; }
    public boolean isLpABTestVar10B() {
        return lpABTestVar10Local == LP_TEST_10_B;
    }

    public final static int LP_TEST_11_B = 1;
    @Variable
    public static int lpABTestVar11 = 0;
    private int lpABTestVar11Local = 0;
    public int getLpABTestVar11() { return lpABTestVar11Local; }
    public boolean isLpABTestVar11B() {
        return lpABTestVar11Local == LP_TEST_11_B;
    }

    public final static int LP_TEST_12_B = 1;
    @Variable
    public static int lpABTestVar12 = 0;

    public final static int LP_TEST_13_B = 1;
    @Variable
    public static int lpABTestVar13 = 0;
    private int lpABTestVar13Local = 0;
    public int getLpABTestVar13() { return lpABTestVar13Local; }
    public boolean isLpABTestVar13B() {
        return false;
    }

    public final static int LP_TEST_14_B = 1;
    @Variable
    public static int lpABTestVar14 = 0;
    /**
     * Unlike tests 04 to 13, tests 14, 15 and 16 are copied on every variablesChanged callback, so
     * their groups can change while the process runs.
     */
    private int lpABTestVar14Local = 0;
    public int getLpABTestVar14() { return lpABTestVar14Local; }
    public boolean isLpABTestVar14B() {
        return lpABTestVar14Local == LP_TEST_14_B;
    }

    public final static int LP_TEST_15_B = 1;
    /**
     * Test 15 has three groups: 0 or any unlisted value is control, 1 is B and 2 is C, and each
     * maps to its own label in analytics dimension 15.
     */
    public final static int LP_TEST_15_C = 2;
    @Variable
    public static int lpABTestVar15 = 0;
    private int lpABTestVar15Local = 0;
    public int getLpABTestVar15() { return lpABTestVar15Local; }
    public boolean isLpABTestVar15B() {
        return lpABTestVar15Local == LP_TEST_15_B;
    }
    public boolean isLpABTestVar15C() {
        return lpABTestVar15Local == LP_TEST_15_C;
    }

    public final static int LP_TEST_16_B = 1;
    @Variable
    public static int lpABTestVar16 = 0;
    /**
     * Its B or control state becomes the label sent in analytics dimension 14.
     */
    private int lpABTestVar16Local = 0;
    public int getLpABTestVar16() { return lpABTestVar16Local; }
    public boolean isLpABTestVar16B() {
        return lpABTestVar16Local == LP_TEST_16_B;
    }


    // Leanplum - サーバー設定変数
    @Variable
    public static boolean includingTaxFlg = true;
    @Variable
    public static boolean saDivChangeFlg = false;
    /**
     * Each rank default holds a display name with empty magnification and shipping strings;
     * Leanplum may replace a whole map, and getCustomerRankMap picks one by its two-digit code.
     */
    @Variable
    public static Map<String, String> CustomerRank01 = new HashMap<String, String>() {{ put("name", "レギュラー"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank02 = new HashMap<String, String>() {{ put("name", "シルバー"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank03 = new HashMap<String, String>() {{ put("name", "ゴールド"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank04 = new HashMap<String, String>() {{ put("name", "ゴールドプラス"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank05 = new HashMap<String, String>() {{ put("name", "プラチナ"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank06 = new HashMap<String, String>() {{ put("name", "プラチナプラス"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank07 = new HashMap<String, String>() {{ put("name", "ダイヤモンド"); put("magnification", ""); put("shipping", ""); }};
    @Variable
    public static Map<String, String> CustomerRank08 = new HashMap<String, String>() {{ put("name", "ダイヤモンドプラス"); put("magnification", ""); put("shipping", ""); }};
    /**
     * Values are of mixed types (String image and link, Boolean isShow, Integer multiplier), so
     * readers must cast each key separately.
     */
    @Variable
    public static Map<String, Object> TopPointBanner = new HashMap<String, Object>() {{ put("image", ""); put("isShow", false); put("link", ""); put("multiplier", 0); }};

    // GA - Tracker
    private Tracker tracker;

    // Leanplum - サーバー設定変数UPDATEフラグ
    private boolean lpVariableChanged = false;
    /**
     * Turns true after the first Leanplum variables callback, so true means the Local A/B values
     * came from the server rather than defaults.
     */
    public boolean getLpVariableChanged() {
        return lpVariableChanged;
    }

    // グローバルデータ
    private GlobalData globalData;

    /**
     * Holds user and settings state in memory and mirrors each change into preferences through its
     * save methods; the shop data is also stored as Gson JSON so it can be rebuilt after a
     * restart.
     */
    public static class GlobalData {

        // ショップリスト
        private List<Shop> shopList;
        /**
         * Starts empty and the setter replaces null with an empty list, so getRankingCategories
         * never returns null.
         */
        private ArrayList<RankingCategory> rankingCategories = new ArrayList<>();

        private Map<String, ShopInfoWeb> shopInfoWebMap;

        // 検索履歴保存フラグ
        // trueの場合はenable
        private boolean watchHistoryValid;

        // プッシュ通知受信フラグ
        // trueの場合はrecieve
        private boolean notificationValid;

        // ユーザーデータ
        private User user;

        // マイ検索更新状態
        private boolean mySearchUpdated;

        // 商品一覧の表示形式
        private String itemViewMode;

        public ArrayList<RankingCategory> getRankingCategories() {
            return rankingCategories;
        }

        public void setRankingCategories(ArrayList<RankingCategory> rankingCategories) {
            this.rankingCategories = rankingCategories;
            if (rankingCategories == null) {
                this.rankingCategories = new ArrayList<>();
            }
        }

        /**
         * preferencesからフラグなどに関するデータを読み出してグローバルデータを初期化するヘルパーメゾット.
         */
        public void initData(Context context) {
            // 検索履歴保存フラグ初期化
            if(PreferencesHelper.contains(context, "save_watch_history_flag"))
               this.watchHistoryValid = PreferencesHelper.getBoolean(context, "save_watch_history_flag");
            else {
               // On first launch the missing key is written as true, so history saving is on by
               // default and later launches take the stored branch.
               PreferencesHelper.commitBoolean(context, "save_watch_history_flag", true);
               this.watchHistoryValid = true;
            }
            // プッシュ通知受信フラグ初期化
            if(PreferencesHelper.contains(context, "recieve_notification_flag"))
               this.notificationValid = PreferencesHelper.getBoolean(context, "recieve_notification_flag");
            else {
               PreferencesHelper.commitBoolean(context, "recieve_notification_flag", true);
               this.notificationValid = true;
            }
            // ユーザーデータ初期化
            this.user = UserHelper.getUserFromPreferences(context);
            // Falls back to a blank User so getUser is non-null after initData; isLogin then
            // depends only on that User's customer id.
            if (this.user == null) {
               this.user = new User();
            }

            // 商品一覧の表示形式
            this.itemViewMode = PreferencesHelper.getString(context, "item_list_view_mode");
            // When no view mode is stored, "mode_normal" is used and also saved, so the next
            // launch reads it back.
            if (this.itemViewMode == null) {
                this.itemViewMode = "mode_normal";
                PreferencesHelper.commitString(context, "item_list_view_mode", "mode_normal");
            }
        }

        /**
         * Rebuilds both the in-memory list and the map in shopCodes order. Codes missing from
         * shops, or whose code, name or area id is empty, are skipped. Example: codes [a, b, c]
         * with no b in the map and c's name empty yield a list holding only a.
         */
        public void initShop(HashMap<String, StartupCheckData.Shop> shops, ArrayList<String> shopCodes) {
            this.shopList = new ArrayList<>();
            this.shopInfoWebMap = new HashMap<>();

            for(String shopCode : shopCodes) {
                StartupCheckData.Shop shop = shops.get(shopCode);
                if (shop == null) {
                    continue;
                }
                if (shop.getShopCode().isEmpty() || shop.getName().isEmpty() || shop.getAreaId().isEmpty()) {
                    continue;
                }
                Shop slShop = new Shop(shop.getShopCode(), shop.getName(), shop.getIcon(), shop.getAreaId());
                this.shopList.add(slShop);

                ShopInfoWeb shopInfoWeb = new ShopInfoWeb(shop.getShopCode(), shop.getName(), shop.getPath(), shop.getAreaId());
                this.shopInfoWebMap.put(shop.getShopCode(), shopInfoWeb);
            }
            // Saving both here lets getShopList and getShopInfoWebMap restore the data from
            // preferences in a later process without calling initShop again.
            saveShopList(this.shopList);
            saveShopInfoWebMap(this.shopInfoWebMap);
        }

        /**
         * Overwrites the whole "shop_list" entry with the JSON of the given list; getApp must
         * already be set by onCreate.
         */
        public void saveShopList(List<Shop> shopList) {
            Gson gson = new Gson();
            String json = gson.toJson(shopList);
            PreferencesHelper.commitString(ShoppingSearchApplication.getApp(), "shop_list", json);
        }

        public List<Shop> loadShopList()
        {
            String json = PreferencesHelper.getString(ShoppingSearchApplication.getApp(), "shop_list");
            Type type = new TypeToken<List<Shop>>(){}.getType();
            Gson gson = new Gson();
            // Gson returns null for a null string, so with nothing saved this method returns null
            // and callers check for it.
            return gson.fromJson(json, type);
        }

        /**
         * Checks only the in-memory list; data saved in preferences but not yet loaded still gives
         * false.
         */
        public boolean hasShopList() {
            return this.shopList != null && !this.shopList.isEmpty();
        }

        /**
         * Reloads from preferences when the cache is null or empty, skips null entries and returns
         * a fresh list of new Shop objects, so adding or removing items in the result leaves the
         * cache unchanged.
         */
        public List<Shop> getShopList() {
            List<Shop> list = new ArrayList<>();
            if (this.shopList == null || this.shopList.isEmpty()) {
                this.shopList = loadShopList();
            }
            if (this.shopList == null) {
                return list;
            }
            for (int i = 0; i < this.shopList.size(); i++ ){
                Shop shop = this.shopList.get(i);
                if(shop != null) {
                    list.add(new Shop(shop));
                }
            }
            return list;
        }

        /**
         * Same loading rule as getShopList, but each returned Shop has setSale(true); for example,
         * cached [A, B] yields [A on sale, B on sale] while the cached entries stay as they are.
         */
        public List<Shop> getSaleShopList() {
            List<Shop> list = new ArrayList<>();
            if (this.shopList == null || this.shopList.isEmpty()) {
                this.shopList = loadShopList();
            }
            if (this.shopList == null) {
                return list;
            }
            // 各ショップのセール版を作る
            for (int i = 0; i < this.shopList.size(); i++) {
                Shop shop = this.shopList.get(i);
                if(shop != null) {
                    Shop saleShop = new Shop(shop);
                    saleShop.setSale(true);
                    list.add(saleShop);
                }
            }
            return list;
        }

        public void saveShopInfoWebMap(Map<String, ShopInfoWeb> shopInfoWebMap) {
            Gson gson = new Gson();
            String json = gson.toJson(shopInfoWebMap);
            PreferencesHelper.commitString(getApp(), "shop_info_map", json);
        }

        public Map<String, ShopInfoWeb> loadShopInfoWebMap() {
            String json = PreferencesHelper.getString(getApp(), "shop_info_map");
            Type type = new TypeToken<Map<String, ShopInfoWeb>>() {}.getType();
            Gson gson = new Gson();
            return gson.fromJson(json, type);
        }

        /**
         * Parses the "shop_info_map" JSON from preferences on every call instead of reading the
         * in-memory field, so it returns null until initShop has saved a map.
         */
        public Map<String, ShopInfoWeb> getShopInfoWebMap() {
            return loadShopInfoWebMap();
        }

        public boolean isWatchHistoryValid() {
            return watchHistoryValid;
        }

        /**
         * Writes the same key that initData reads, so the choice survives a restart.
         */
        public void saveWatchHistoryValid(boolean watchHistoryValid) {
            this.watchHistoryValid = watchHistoryValid;

            PreferencesHelper.commitBoolean(ShoppingSearchApplication.getContext(), "save_watch_history_flag", watchHistoryValid);
        }

        public boolean isNotificationValid() {
            return notificationValid;
        }

        public void saveNotificationValid(boolean notificationValid) {
            this.notificationValid = notificationValid;
            PreferencesHelper.commitBoolean(ShoppingSearchApplication.getContext(), "recieve_notification_flag", notificationValid);
        }

        public User getUser() {
            return user;
        }

        /**
         * Keeps the in-memory user and the stored copy in step; pass the full User, because it
         * replaces both.
         */
        public void saveUser(User user) {
            this.user = user;
            UserHelper.commitUserToPreferences(getContext(), user);
        }

        /**
         * Resets to a blank User rather than null so getUser stays non-null; it uses the outer
         * static context, which onCreate sets.
         */
        public void deleteUser() {
            this.user = new User();
            UserHelper.remove(context);

        }

        /**
         * ログインしているか
         * @return true : login  false : not login
         */
        public boolean isLogin() {
            // Login is judged only by a non-null customer id, so even an empty id counts as logged
            // in.
            return (this.user != null && this.user.getCustomerId() != null);
        }

        /**
         * 商品リストの表示形式を取得.
         */
        public String getItemViewMode() {
            return itemViewMode;
        }

        /**
         * 商品リストの表示形式を更新.
         */
        public void saveItemViewMode(String mode) {
            this.itemViewMode = mode;
            PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "item_list_view_mode", mode);
        }

        /**
         * マイ検索の内容が更新されたかどうか.
         */
        public boolean isMySearchUpdated() {
            return mySearchUpdated;
        }

        /**
         * マイ検索更新中フラグの設定.
         */
        public void setMySearchUpdated(boolean updated) {
            // Held only in memory, so the flag returns to false in every new process.
            mySearchUpdated = updated;
        }

    }

    // Global Data of Preferences
    public GlobalData getGlobalData() {
        // Null until onCreate assigns it, so calls made before the application is created get
        // null.
        return globalData;
    }

    /*
     * Get Tracker.
     */
    synchronized public Tracker getTracker() {
        // Synchronized so concurrent first calls cannot create two trackers; later calls return
        // the same instance.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(PROPERTY_ID);
        }
        return tracker;
    }

    // Retrofit - お気に入りAPI（WebView の Cookie を送る TaltarioServerHttpClient を使う）
    private ApiService apiService;

    synchronized public ApiService getApiService() {
        // Built once on the first call, so the base URL and HTTP client are read only then, and
        // later changes to Urls.getBaseUrl do not reach this service.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(Urls.getBaseUrl())
                    .client(TaltarioServerHttpClient.INSTANCE.getInstance())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    /*
     * Get Custom Screen ViewBuilder.
     */
    synchronized public HitBuilders.ScreenViewBuilder getScreenViewBuilder() {

        // Computed on each call, so every hit carries the current visitor id, login state and test
        // groups. Example: with test 15 set to 2, dimension 15 is the test2 label and dimension 14
        // reflects test 16.
        String visitorIdString = PreferencesHelper.getString(getContext(), "visitor_id_ga");
        String loginStatusString = getApp().getGlobalData().isLogin() ? "login" : "logout";
        String abTestVar16 = getApp().isLpABTestVar16B() ? "20211221_newdesign_test" : "20211221_newdesign_ctrl";
        String abTestVar15 = getApp().isLpABTestVar15B() ? "20210705_newdesign_test1" :
                getApp().isLpABTestVar15C() ? "20210705_newdesign_test2" : "20210705_newdesign_ctrl";
        return new HitBuilders.ScreenViewBuilder()
                // 「dimension3」インデックスに対して「visitor_id_ga」を設定
                .setCustomDimension(3, visitorIdString)
                .setCustomDimension(14, abTestVar16)
                .setCustomDimension(15, abTestVar15)
                .setCustomDimension(27, loginStatusString);
    }

    /*
     * Get Custom Event Builder.
     */
    synchronized public HitBuilders.EventBuilder getEventBuilder() {

        // Uses the same four dimension indexes and labels as getScreenViewBuilder; keep both in
        // step so screen and event hits can be compared.
        String visitorIdString = PreferencesHelper.getString(getContext(), "visitor_id_ga");
        String loginStatusString = getApp().getGlobalData().isLogin() ? "login" : "logout";
        String abTestVar16 = getApp().isLpABTestVar16B() ? "20211221_newdesign_test" : "20211221_newdesign_ctrl";
        String abTestVar15 = getApp().isLpABTestVar15B() ? "20210705_newdesign_test1" :
                getApp().isLpABTestVar15C() ? "20210705_newdesign_test2" : "20210705_newdesign_ctrl";
        return new HitBuilders.EventBuilder()
                // 「dimension3」インデックスに対して「visitor_id_ga」を設定
                .setCustomDimension(3, visitorIdString)
                .setCustomDimension(14, abTestVar16)
                .setCustomDimension(15, abTestVar15)
                .setCustomDimension(27, loginStatusString);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers for process lifecycle events; ON_START will then call onMoveToForeground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Must run before anything calls getContext or getApp, including the GlobalData save and
        // load methods.
        context = this;

        // データの初期化
        this.globalData = new GlobalData();

        // サーバー設定変数の取得/設定
        initLeanplum();

        // preferencesの移行
        if(PreferencesHelper.existsOldData(getApplicationContext())) {
            // Migration runs before initData, so the flags and user read there come from the moved
            // preferences.
            PreferencesHelper.copyAndRemoveOldPreferencesIfExists(getApplicationContext());
        }
        // 保存済みの検索履歴をクリーンアップ
        String watchHistory =  PreferencesHelper.getStringFromNamed(context,"watch_history","watch_history" );
        // Any saved watch history string is cleared on every launch, not just once.
        if( watchHistory != null && !watchHistory.isEmpty() ){
            PreferencesHelper.applyStringToNamed(context,"watch_history","watch_history","");
        }

        // globalDataの初期化
        this.globalData.initData(getApplicationContext());

        // Runs after initData, so the stored notification flag has already been loaded by then.
        setupNotification();

        // Lollipop未満ではCookieSyncManagerを生成する
        if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            // Below Lollipop WebView cookies need a CookieSyncManager instance, so one is created
            // at startup on those versions only.
            CookieSyncManager.createInstance( this.getContext() );
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        //ぷらいすのと連携
        PriceNoteApi.getSharedInstance().request(new PriceNoteApi.CallbackListener() {
            @Override
            public void success() {

            }

            @Override
            public void failed() {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the shared [Context] instance.
     */
    public static Context getContext() {
        return context;
    }
    public static ShoppingSearchApplication getApp() {
        // The cast works because context holds this application, but the result is null before
        // onCreate.
        return (ShoppingSearchApplication) getContext();
    }

    private void initLeanplum(){
        Leanplum.setApplicationContext(this);

        // Call this before calling `Leanplum.start`
        Parser.parseVariables(this);

        // The following line registers lifecycle callbacks, so that session remains active until an activity is running
        LeanplumActivityHelper.enableLifecycleCallbacks(this);
        Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");
        // Registered before Leanplum.start so the first variables delivery reaches this handler.
        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            public void variablesChanged() {

                // 変数を即時反映する
                if (!lpVariableChanged) {
                    // These copies run only on the first callback, so tests 04 to 13 keep their
                    // first-delivered groups for the whole process.
                    lpABTestVar04Local = lpABTestVar04;
                    lpABTestVar05Local = lpABTestVar05;
                    lpABTestVar06Local = lpABTestVar06;
                    lpABTestVar07Local = lpABTestVar07;
                    lpABTestVar08Local = lpABTestVar08;
                    lpABTestVar09Local = lpABTestVar09;
                    lpABTestVar10Local = lpABTestVar10;
                    lpABTestVar11Local = lpABTestVar11;

                    lpABTestVar13Local = lpABTestVar13;

                } else {
                    Log.d("NSSApp", "ShoppingSearchApplication - variablesChanged: Variablesはすでに取得済みです");
                }

                // Outside the guard, so these three values follow every later server update.
                lpABTestVar14Local = lpABTestVar14;

                lpABTestVar15Local = lpABTestVar15;
                lpABTestVar16Local = lpABTestVar16;

                // フラグ更新
                lpVariableChanged = true;
            }
        });

        Leanplum.start(this);

        /*================================================================
         * プッシュ通知時のアイコンを固定
         *================================================================*/
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            /**
             * コンパット通知タイプのカスタマイズ
             */
            @Override
            public void customize(NotificationCompat.Builder notification, Bundle extras) {
                // Only the compat builder gets the fixed small icon; the framework
                // Notification.Builder overload leaves the notification as Leanplum built it.
                notification.setSmallIcon(R.drawable.icon_notification);
            }

            /**
             * Androidの通知APIタイプのカスタマイズ
             */
            @Override
            public void customize(Notification.Builder builder, Bundle bundle, Notification.Style style) {

            }
        });
    }

    /**
     * Accepts only the two-digit codes "01" to "08"; any other code returns null, and a null rank
     * throws NullPointerException from the String switch.
     */
    public Map<String, String> getCustomerRankMap(String rank) {
        switch (rank) {
            case "01":
                return CustomerRank01;
            case "02":
                return CustomerRank02;
            case "03":
                return CustomerRank03;
            case "04":
                return CustomerRank04;
            case "05":
                return CustomerRank05;
            case "06":
                return CustomerRank06;
            case "07":
                return CustomerRank07;
            case "08":
                return CustomerRank08;
            default:
                return null;
        }
    }

    private void setupNotification() {
    }
}
