/*
 * Runs the app's startup sequence behind an animated splash logo and opens MainActivity only when
 * every step succeeds. onCreate checks the network, records launch dates, installs the security
 * provider on API levels below 21, and then calls the startup-check API. That API's success
 * callback starts a chain of asynchronous tasks: auth token, card ID, member authentication,
 * customer info and, if not yet stored, a duid read from a hidden WebView. Each step starts the
 * next from its own callback, and values persisted through PreferencesHelper let later launches
 * skip steps already done. Every failure shows a CommonAlertDialog whose result returns through
 * EventBus to onAlertResultEvent, which uses the dialog id to open the store, retry, restart or
 * finish.
 */
package jp.co.taltario.shoppingsearch.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.StartCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.api.InitializeCheckApi;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData;
import jp.co.taltario.shoppingsearch.model.entity.StartupCheckData;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.parser.AppAuthDataParser;
import jp.co.taltario.shoppingsearch.model.parser.CustomerInfoParser;
import jp.co.taltario.shoppingsearch.model.parser.StartupCheckDataParser;
import jp.co.taltario.shoppingsearch.model.task.AppMemberAuthTask;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.IssueAuthTokenTask;
import jp.co.taltario.shoppingsearch.model.task.IssueCardTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsForWebView;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.LaunchChecker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the provider-install listener so that installIfNeededAsync reports back either to
 * onProviderInstalled, which resumes the startup chain, or to onProviderInstallFailed.
 */
public class SplashActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener{

    /**
     * Request code given to the Play services error dialog; onActivityResult matches it to
     * schedule a provider install retry in onResume.
     */
    public static final int ERROR_DIALOG_REQUEST_CODE = 1;
    public static final String ARG_START_FROM = "START_FROM";
    public static final String START_FROM_NOTIFICATION = "notification";
    /**
     * Dialog ids that onAlertResultEvent treats specially; any other dialog id makes that handler
     * dismiss the dialog and finish the activity.
     */
    private static final String ALERT_INIT_FAILED = "alert_init_failed";
    private static final String ALERT_VERSION_UP = "alert_version_up";
    private static final String ALERT_LEANPLUM_VARIABLES_NOT_CHANGED = "leanplum_variables_not_changed";
    private Handler delayStartHandler;
    private Runnable startActivityRunnable;
    /**
     * Push URL; transition fills it from the launching intent's "url" extra while it is still null
     * and, if one is found, forwards it to MainActivity.
     */
    private String urlFromPush;

    /**
     * Set by onActivityResult when the Play services dialog returns, and consumed once by
     * onResume.
     */
    private boolean retryProviderInstall;
    private boolean lpVariablesChangedFlag;

    /**
     * MainActivity intent built by transition; startMainActivity works on the reference it is
     * passed rather than on this field.
     */
    private Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // ロゴにアニメーションをかける
        View logo = findViewById(R.id.logo);
        logo.setAlpha(0);
        // Fades the logo from transparent to opaque over 800 ms while the startup requests run.
        logo.animate().alpha(1).setDuration(800);

        // 起動時の初期化処理
        onCreateProcessPre();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard skips registration when onStart runs again for an instance that is already
        // registered, because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so returning from the Play services dialog
        // retries the install here. The flag is cleared either way so that later resumes do not
        // retry again.
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        retryProviderInstall = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // イベントを受け取らないようにする
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            retryProviderInstall = true;
        }
    }

    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        // The dialog id decides the outcome. Version-up opens the store listing and finishes;
        // init-failed reruns the startup check; the Leanplum confirm restarts or quits; every
        // other id, which includes all error alerts, dismisses and finishes.
        if (event.getId().equals(ALERT_VERSION_UP)) {  // バージョンが古い場合はMarketに飛ばす
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.taltario")));
            event.getDialog().dismiss();
            finish();
        } else if (event.getId().equals(ALERT_INIT_FAILED)) {  // 店舗情報取得時の初期化処理に失敗した場合は再度起動処理を行う
            // The activity is not finished here; onCreateProcess sends a fresh startup-check
            // request and runs the whole chain again.
            onCreateProcess();
        } else if (event.getId().equals(ALERT_LEANPLUM_VARIABLES_NOT_CHANGED)) {  // LeanplumのVariables値が取得できなかった場合、アプリを再起動または終了
            event.getDialog().dismiss();
            if (event.getResultCode() == DialogInterface.BUTTON_POSITIVE) {
                // The restart works as follows: a one-shot PendingIntent wraps the original launch
                // intent, and an exact alarm is set for the current time. The alarm therefore
                // fires at once and relaunches this activity with the same action, data and
                // extras, while finish closes this instance.
                Intent i = getIntent();
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                        i, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
                finish();
            } else {
                // The negative button quits without scheduling a relaunch.
                finish();
            }
        } else {
            // その他のアラートの場合はアラートを閉じてアプリを終了させる
            event.getDialog().dismiss();
            finish();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Google Play Service インストール関連

    @Override
    public void onProviderInstalled() {
        // Upgradeが完了
        onCreateProcess();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        Log.w("NSSApp", "SplashActivity - onProviderInstallFailed: errorCode=" + errorCode);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // A user-resolvable error shows the Play services dialog, whose result arrives in
        // onActivityResult under ERROR_DIALOG_REQUEST_CODE. Cancelling that dialog, like an
        // unresolvable error, leads to the err_cannot_use_app alert; that id gets no special
        // handling, so its result finishes the activity.
        if (apiAvailability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            apiAvailability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }

    // 起動時のProviderインストールに失敗した場合
    private void onProviderInstallerNotAvailable() {
        String title = "";
        String message = "恐れ入りますがこの端末では当アプリをご利用いただけません。";
        String id = "err_cannot_use_app";
        CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 初期化処理

    /**
     * 起動時の初期化処理
     */
    private void onCreateProcessPre() {
        // ネットワーク接続チェック
        if (!SystemManager.checkNetwork(this)) {
            // ネットワークの接続設定をしてくれるように促すアラートを表示
            alertNetwork();
            // Without a network the chain stops here. The network alert's id falls into the
            // default branch of onAlertResultEvent, so its result finishes the activity rather
            // than retrying.
            return;
        }

        // 日付保存
        saveStartDate();

        // Provider と Google Play Service のインストール。
        // Android 5.0 以上の端末はインストールスキップ
        if (Build.VERSION.SDK_INT<21) {
            // Below API 21 the provider is installed first, and onCreateProcess is reached only
            // through onProviderInstalled; newer levels skip straight to onCreateProcess.
            ProviderInstaller.installIfNeededAsync(this, this);
        } else {
            onCreateProcess();
        }
    }

    /**
     * 起動時の初期化処理
     */
    private void onCreateProcess() {
        // 初期化処理を実行
        // 取得項目は、店舗情報と、ランキングカテゴリ情報と、メンテナンス情報と、アプリ最低バージョン情報
        InitializeCheckApi.getSharedInstance().request(new InitializeCheckApi.CallbackListener() {
            // Stores shop data and ranking categories, then stops at the first failed check, in
            // the order shop list, minimum version, maintenance. After that it picks the point
            // where the auth chain starts.
            @Override
            public void success(String str) {
                StartupCheckData startCheckData = StartupCheckDataParser.parse(str);
                // A startup response that cannot be parsed stops the chain with code SP002; a
                // failed request is reported as SP001 below.
                if (startCheckData == null) {

                    String title = "";
                    String message = getString(R.string.msg_start_up_failed) + " (SP002)";
                    String id = "err_parse_startup_check";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }

                // 店舗コード一覧&店舗詳細情報を格納
                ((ShoppingSearchApplication) getApplication()).getGlobalData().initShop(startCheckData.getShopMap(), startCheckData.getShopCodes());

                // 初期化に失敗（APIの応答がおかしい場合。処理継続不可）
                if (!((ShoppingSearchApplication) getApplication()).getGlobalData().hasShopList()) {
                    // The shop data is stored before this check so that hasShopList judges what
                    // the response actually held. An empty result shows the init-failed dialog,
                    // whose result reruns onCreateProcess.
                    alertIfInitFailed();
                    return;
                }

                // 最新ランキングカテゴリ情報を保存
                ((ShoppingSearchApplication) getApplication()).getGlobalData().setRankingCategories(startCheckData.getRankingCategories());

                // まずバージョンチェック
                if (alertIfLessVersion(startCheckData)) {
                    // Version is checked before maintenance, so an outdated app always gets the
                    // version-up dialog, even while maintenance is active.
                    return;
                }

                // メンテナンスチェック
                if (alertIfMaintenanceExists(startCheckData)) {
                    return;
                }

                // 現在利用中のアプリバージョンをapp_state_versionとして登録。
                String appVerStr = SystemManager.getVersionName(getApplicationContext());
                String appStateVersion = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "app_state_version");
                // app_state_version is written only when it differs from the running version name,
                // for example after an update, so an unchanged version causes no commit.
                if (!appVerStr.equals(appStateVersion)) {
                    PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "app_state_version", appVerStr);
                }

                // 認証トークンがPreferencesに保存されているかチェック
                // 認証トークンがPreferencesに保存されていればその値をCookieにセット
                String authToken = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "auth_token");
                // The chain's entry point depends on what is already persisted. No token starts at
                // token issue; a token without a card ID starts at card issue; both present go
                // straight to member authentication. Each task commits its result before starting
                // the next, so a launch that fails midway resumes from the missing value the next
                // time.
                if (authToken == null) {
                    //認証トークンがPreferencesに保存されていない場合
                    // 認証トークン発行タスクを実行
                    executeIssueAuthTokenTask();
                } else {
                    // Cookieに認証トークンのセット
                    HttpUtil.setCookie("https://www.shop.example", "authenticatedToken=" + authToken);
                    // 次の提示デジタルカード取得タスク
                    // カードIDがPreferenceで管理されているかチェック
                    String cardId = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "card_id");
                    if (cardId == null) {
                        // カードIDがPreferenceで管理されていない
                        executeIssueCardTask(authToken);
                    } else {
                        // カードIDがPreferenceで管理されている場合
                        executeAppMemberAuth();
                    }
                }
            }

            @Override
            public void failed() {
                String title = "";
                String message = getString(R.string.msg_start_up_failed) + " (SP001)。アクセスが集中してつながりにくい場合がございます。恐れ入りますがしばらく時間を置いてから再度お試しください。";
                String id = "err_startup_check";
                CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
            }
        });
    }

    /**
     * @param startupCheckData メンテナンス情報
     * @return メンテナンス中の場合true
     */
    private boolean alertIfMaintenanceExists(StartupCheckData startupCheckData) {
        if (startupCheckData.isMaintenance()) {
            // A null maintenance title becomes an empty string. The id "maintenance" gets no
            // special handling in onAlertResultEvent, so this dialog's result finishes the
            // activity.
            String title = startupCheckData.getMaintenanceTitle() != null ? startupCheckData.getMaintenanceTitle() : "";
            String message = startupCheckData.getFormatedMaintenanceDetail();
            String id = "maintenance";
            CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
            return true;
        }
        return false;
    }

    /**
     * @param startupCheckData 起動チェック情報
     * @return アプリバージョンが古いときtrue
     */
    private boolean alertIfLessVersion(StartupCheckData startupCheckData) {
        // Both version strings are parsed as Float and compared numerically. For example, a local
        // "2.5" against a minimum "2.6" gives 2.5 < 2.6, so the version-up dialog is shown and the
        // true return stops the startup chain.
        Float localVersion = Float.valueOf(SystemManager.getVersionName(getApplicationContext()));
        Float webVersion = Float.valueOf(startupCheckData.getMinimumVersion());

        if (localVersion < webVersion) {
            String title = getString(R.string.version_up_title);
            String message = getString(R.string.version_up_message);
            String id = ALERT_VERSION_UP;
            CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 初期化に失敗（APIの応答がおかしい場合。処理継続不可）
     */
    private void alertIfInitFailed() {
        String title = "初期化エラー。";
        String message = "アプリの初期化に失敗しました。再度初期化処理を実行します。";
        String id = ALERT_INIT_FAILED;
        CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
    }

    /**
     * ネットワークの接続設定をしてくれるように促すアラートを表示
     */
    private void alertNetwork() {
        String title = "";
        String message = getString(R.string.msg_connect_network_failed);
        String id = "alert_network_connection";
        CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
    }

    /**
     * 日付保存
     */
    private void saveStartDate() {
        // Preferenceを取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();

        // 現在の日付を取得
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        String dateStr = sdf.format(new Date());

        // 取得値にfalseの値を用意
        boolean startFlg = pref.getBoolean("startFlg", false);
        // startFlg and startDate are written only on the very first launch, while lastDate is
        // overwritten on every launch that passes the network check. For example, the first launch
        // sets startDate and lastDate to the same timestamp; later launches change only lastDate.
        if (startFlg == false) {
            // 初回起動フラグ保存, 初回起動日保存
            ed.putBoolean("startFlg", true);
            ed.putString("startDate", dateStr);
        }
        // 現在の日付を保存
        ed.putString("lastDate", dateStr);

        // apply writes the edits without blocking the main thread.
        ed.apply();
    }

    /**
     * 認証トークン発行タスクを実行
     */
    private void executeIssueAuthTokenTask() {
        // On success the token is committed and set as the authenticatedToken cookie before card
        // issue starts, so the following requests carry it.
        IssueAuthTokenTask task = new IssueAuthTokenTask("https://service-apl.shop.example/AP/ws/issueAuthToken/v1", 3 * 60 * 1000, new IssueAuthTokenTask.IssueAuthTokenTaskCallback() {
            @Override
            public void callback(String str) {
                // A missing response (SP011) and an unparsable one (SP012) have separate codes;
                // both stop the chain.
                if (str == null) {
                    String title = "";
                    String message = getString(R.string.msg_start_up_failed) + " (SP011)";
                    String id = "err_auth_task";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // JSON形式のレスポンスをパース
                String authToken = IssueAuthTokenTask.parse(str);
                if (authToken == null) {
                    String title = "";
                    String message = getString(R.string.msg_start_up_failed) + " (SP012)";
                    String id = "err_parse_task";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // 認証トークンをPreferencesで管理（保存）
                PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "auth_token", authToken);
                // Cookieに認証トークンをセット
                HttpUtil.setCookie("https://www.shop.example", "authenticatedToken=" + authToken);
                // 次の提示デジタルカード取得タスク
                executeIssueCardTask(authToken);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
    }

    /**
     * 提示デジタルカード取得タスク実行
     */
    private void executeIssueCardTask(final String authToken) {
        // The stored or freshly issued auth token is the task's argument. SP016 marks no response
        // and SP017 an unparsable one; on success the card ID is committed before member
        // authentication starts.
        final IssueCardTask task = new IssueCardTask("https://service-apl.shop.example/AP/ws/issueDigitalCard/v1", 3 * 60 * 1000, new IssueCardTask.IssueCardTaskCallback() {
            @Override
            public void callback(String str) {
                if (str == null) {
                    String title = "";
                    String message = getString(R.string.msg_start_up_failed) + " (SP016)";
                    String id = "err_issue_card_task";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // JSON形式のレスポンスをパース
                String strCardID = IssueCardTask.parse(str);
                if (strCardID == null) {

                    String title = "";
                    String message = getString(R.string.msg_start_up_failed) + " (SP017)";
                    String id = "err_parse_card_task";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // 提示デジタルカードID格納（保存）
                PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "card_id", strCardID);
                // 次のアプリ会員認証APIタスク
                executeAppMemberAuth();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
    }

    /**
     * アプリ会員認証APIタスク
     */
    private void executeAppMemberAuth() {
        // Succeeds only if the result is non-empty, parses, equals the string "200" and comes with
        // a usable ssi value. Each failure has its own code, SP021 to SP024, and stops the chain.
        AppMemberAuthTask appMemberAuth = new AppMemberAuthTask("https://www.shop.example/app/member/authenticate", 3 * 60 * 1000, new AppMemberAuthTask.AppMemberAuthTaskCallback() {
            @Override
            public void callback(AppMemberAuthData loadData) {
                String authRet = loadData.getResult();
                if (authRet == null || authRet.isEmpty()) {
                    String title = "";
                    String message = "起動時の認証に失敗しました (SP021)。アクセスが集中してつながりにくい場合がございます。恐れ入りますがしばらく時間を置いてから再度お試しください。";
                    String id = "app_auth_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                String ret = AppAuthDataParser.parse(authRet);
                // 認証結果チェック
                if (ret == null) {
                    String title = "";
                    String message = "起動時の認証に失敗しました (SP022)";
                    String id = "app_auth_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                if (!ret.equals("200")) {
                    String title = "";
                    String message = "起動時の認証に失敗しました (SP023): " + ret;
                    String id = "app_auth_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // SSIをCookieとしてセット
                if (loadData.getSsi() == null || loadData.getSsi().isEmpty() || loadData.getSsi().split(";").length == 0) {
                    String title = "";
                    String message = "起動時の認証に失敗しました (SP024)";
                    String id = "app_auth_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // Only the first ';'-separated segment becomes the cookie, so "SSI=abc; Path=/"
                // becomes "SSI=abc". The preceding check rejects values made only of semicolons,
                // such as ";;", which split into an empty array.
                String ssi = loadData.getSsi().split(";")[0];

                HttpUtil.setCookie("https://www.shop.example", ssi);
                // 会員情報更新
                executeGetCustomerInfo();
            }
        });
        appMemberAuth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 会員情報更新
     */
    private void executeGetCustomerInfo() {
        FrontApiGetTask task = new FrontApiGetTask("https://www.shop.example/api/v1/member/customerInfo/full/json", 3 * 60 * 1000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String str) {
                // SP031 marks an empty or missing body and SP032 a body that cannot be parsed into
                // a User.
                if (str == null || str.isEmpty()) {
                    String title = "";
                    String message = "会員情報が取得できませんでした(SP031)。アクセスが集中してつながりにくい場合がございます。恐れ入りますがしばらく時間を置いてから再度お試しください。";
                    String id = "get_customer_info_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }
                // customerIdの取得
                // ログインしている場合は会員情報、ログインしていない場合はvisitor_idを取得
                User user = CustomerInfoParser.parse(str);
                if (user == null) {
                    String title = "";
                    String message = "会員情報が取得できませんでした(SP032)";
                    String id = "parse_customer_info_error";
                    CommonAlertDialog.newDefaultAlert(id, title, message).show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                    return;
                }

                // A null customer ID marks a guest, whose visitor ID is stored only the first time
                // and never overwritten. A member is saved to the global data, and a non-empty
                // member visitor ID becomes the Leanplum user ID.
                if (user.getCustomerId() == null) {
                    // 非会員の場合
                    String visitor = PreferencesHelper.getString(getApplicationContext(), "visitor_id_guest");
                    if (visitor == null) {
                        PreferencesHelper.commitString(getApplicationContext(), "visitor_id_guest", user.getVisitorId());
                    }
                } else {
                    // 会員になってる場合
                    ((ShoppingSearchApplication) getApplication()).getGlobalData().saveUser(user);

                    // visitorIdがあれば、LeanplumのユーザーIDとして設定
                    String visitor = user.getVisitorId();
                    if (visitor != null && visitor.length() > 0) {
                        Leanplum.setUserId(visitor);
                    }
                }

                // Unlike the guest key, visitor_id_ga is overwritten on every launch with the
                // current visitor ID, whether member or guest.
                PreferencesHelper.commitString(getApplicationContext(), "visitor_id_ga", user.getVisitorId());

                // duid取得
                if (PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid") == null) {
                    // The duid is read through the hidden WebView only once and then cached, so
                    // later launches go straight to transition.
                    getDuidAndTransition();
                } else {
                    transition();
                }

            }

            @Override
            public void onCancel() {

            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 遷移
     */
    private void transition() {
        // The launch source starts as ICON and is then refined. A VIEW intent whose URI is not the
        // member registration link is forwarded with its data and action (UNKNOWN). A registration
        // link with op=inputProfile opens the profile page with its mid (MAIL). Every other case
        // falls through to the push and default path.
        Intent intent = getIntent();
        nextIntent = new Intent(this, MainActivity.class);
        nextIntent.putExtra("FROM", "splash");
        LaunchChecker.setLaunchFrom(LaunchChecker.LaunchFrom.ICON);

        // URLからの起動
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null || !"member".equals(uri.getHost()) || !"/register-customer".equals(uri.getPath())) {
                LaunchChecker.setLaunchFrom(LaunchChecker.LaunchFrom.UNKNOWN);

                // 会員登録以外のURLの場合
                nextIntent.setData(getIntent().getData());
                nextIntent.setAction(getIntent().getAction());
                nextIntent.putExtra("FROM", "splash");
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP); //既存のActivity利用チェック

                startMainActivity(nextIntent);
                return;
            }

            // 会員登録URLの場合
            LaunchChecker.setLaunchFrom(LaunchChecker.LaunchFrom.MAIL);
            String op = uri.getQueryParameter("op");
            String mid = uri.getQueryParameter("mid");

            // URLによって処理分岐
            if ("inputProfile".equals(op)) {
                // 情報入力ページ
                String url = "https://www.shop.example/member/register-customer?op=inputProfile&mid="+mid;
                nextIntent.putExtra("FROM", "splash_register_customer");
                // The registration URL passes through RefParamManager.addRefDefault before
                // MainActivity is asked to open it.
                nextIntent.putExtra("OPEN_REQUEST_URL", RefParamManager.addRefDefault(url));
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP); //既存のActivity利用チェック

                // A registration link whose op is not inputProfile does not return here. It keeps
                // the MAIL source and continues to the push check below, which can still replace
                // that source with PUSH.
                startMainActivity(nextIntent);
                return;
            }
        }

        // Push通知時
        // 情報が含まれている場合はMainActivityへ渡す
        if (urlFromPush == null) {
            urlFromPush = getIntent().getStringExtra("url");
        }
        if (urlFromPush != null) {
            LaunchChecker.setLaunchFrom(LaunchChecker.LaunchFrom.PUSH);
            nextIntent.putExtra("FROM", "splash_push");
            nextIntent.putExtra("OPEN_REQUEST_URL", urlFromPush);
        }
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking a
        // new one.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP); //既存のActivity利用チェック

        startMainActivity(nextIntent);
    }

    private void startMainActivity(final Intent nextIntent) {
        // LeanplumのVariables値が取得できた後に画面遷移
        Leanplum.addStartResponseHandler(new StartCallback() {
            @Override
            public void onResponse(boolean b) {
                // The transition waits for Leanplum's start response and then for the
                // application's variables-changed flag. If the flag is already set, MainActivity
                // starts at once; the isFinishing check stops a late callback from starting it
                // after this activity has begun closing.
                if (((ShoppingSearchApplication) getApplication()).getLpVariableChanged()) {
                    if (nextIntent != null && !isFinishing()) {
                        startActivity(nextIntent);
                        finish();
                    }
                } else {
                    // Otherwise the flag is polled on the main thread. The first check runs
                    // immediately and each miss reposts after 500 ms, so the 21st miss, after
                    // twenty waits or about 10 seconds, shows the restart-or-quit confirm handled
                    // in onAlertResultEvent.
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        int count = 0;

                        @Override
                        public void run() {
                            count++;
                            if (((ShoppingSearchApplication) getApplication()).getLpVariableChanged()) {
                                if (nextIntent != null && !isFinishing()) {
                                    startActivity(nextIntent);
                                    finish();
                                }
                            } else if (count > 20) {
                                handler.removeCallbacks(this);
                                if (nextIntent != null && !isFinishing()) {
                                    CommonAlertDialog dialog = CommonAlertDialog.newDefaultConfirm(ALERT_LEANPLUM_VARIABLES_NOT_CHANGED,
                                            "",
                                            "接続できませんでした。アプリを再起動します。",
                                            "終了");
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    // The dialog is added through a transaction committed with
                                    // commitAllowingStateLoss, so it does not throw if the
                                    // activity state has already been saved when polling gives up.
                                    ft.add(dialog, null);
                                    ft.commitAllowingStateLoss();
                                }
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the duid that the loaded site keeps in localStorage. A zero-size WebView with
     * JavaScript and DOM storage enabled loads the site with extra headers and cookies; when the
     * page finishes, a script reads the stored item and the callback saves it and continues to
     * transition.
     */
    private void getDuidAndTransition() {
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                final ValueCallback<String> callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        // The hidden WebView is detached once the value arrives, whether or not it
                        // is usable.
                        if (SplashActivity.this.getWindow().getDecorView().findViewById(R.id.splash_web_view) != null) {
                            ((ViewGroup)SplashActivity.this.getWindow().getDecorView()).removeView(view);
                        }

                        // evaluateJavascript returns its result JSON-encoded, so a stored string
                        // arrives wrapped in quotes and a missing item arrives as "null". The
                        // length check also rejects an empty quoted string. formatRecievedValue is
                        // applied before the value is committed.
                        if (value != null && value.length() > 2 && !"null".equals(value)) {
                            value = GoogleAnalyticsForWebView.formatRecievedValue(value);
                            PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "duid", value);
                            transition();
                        } else {
                            Log.e("NSSApp", "SplashActivity - onReceiveValue: duidをストレージから取得失敗");

                            CommonAlertDialog.newDefaultAlert("err_get_duid_failed", "", "アプリを開始できませんでした。しばらくしてから再度お試しください。")
                                    .show(getSupportFragmentManager(), CommonAlertDialog.class.getSimpleName());
                        }
                    }
                };

                webView.evaluateJavascript("javascript:localStorage.getItem('duid');", callback);
            }
        });

        HashMap<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put("X-Efs-Device-Div", "20");
        additionalHttpHeaders.put("X-APP-MODE", "ap");

        // The cookies are set before loadUrl so that the very first page request already carries
        // them.
        HttpUtil.setCookie("https://www.shop.example", "dview=ap");
        HttpUtil.setCookie("https://www.shop.example", "ddevicediv=ap20");

        // Zero width and height keep the WebView out of sight while it still loads the page and
        // runs script.
        webView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        webView.setId(R.id.splash_web_view);

        // Any WebView left over from an earlier call is removed by its fixed id, so only one
        // hidden WebView is attached to the decor view at a time.
        View oldWebView = getWindow().getDecorView().findViewById(R.id.splash_web_view);

        if (oldWebView != null) {
            ((ViewGroup)getWindow().getDecorView()).removeView(oldWebView);
        }

        ((ViewGroup)getWindow().getDecorView()).addView(webView);
        webView.loadUrl("https://www.shop.example/", additionalHttpHeaders);
    }
}
