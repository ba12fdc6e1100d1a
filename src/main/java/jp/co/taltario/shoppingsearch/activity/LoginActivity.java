/*
 * Drives a member sign-in screen: login() checks the typed mail address and password, and then a
 * chain of background tasks runs, each one started from the callback of the one before it. The
 * order is password login, app member authentication, a customer-info fetch, and then sharing of
 * keyword history and browsing history. Each step saves what later steps need: the auth token and
 * card id go to preferences, and cookies for the shop site are set before the next request starts.
 * The loading overlay from BaseActivity stays up until the chain ends or fails. Failures in the
 * two middle steps show retry dialogs, and their answers come back through EventBus.
 */
package jp.co.taltario.shoppingsearch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.leanplum.Leanplum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData;
import jp.co.taltario.shoppingsearch.model.entity.LoginData;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.parser.AppAuthDataParser;
import jp.co.taltario.shoppingsearch.model.parser.CustomerInfoParser;
import jp.co.taltario.shoppingsearch.model.parser.LoginDataParser;
import jp.co.taltario.shoppingsearch.model.parser.SuggestParser;
import jp.co.taltario.shoppingsearch.model.task.AppMemberAuthTask;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.LoginTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * finishProcess reads this extra. A non-empty value makes the activity finish with RESULT_OK
     * even when no URL extra is present.
     */
    public static final String ARG_FROM = "FROM";
    public static final String ARG_FROM_REQUEST_CODE = "FROM_REQUEST_CODE";

    /**
     * Set to true when app member authentication starts, and set back to false only on the
     * customer-info success path. While it is true, both the back layout and the system back key
     * are ignored.
     */
    private boolean backButtonDisableFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This runs after setContentView so the overlay sits above the login layout.
        initLoadingView();

        //backボタン
        findViewById(R.id.login_back_layout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!backButtonDisableFlag) {
                    finish();
                }
            }
        });

        //背景タップでキーボードを非表示
        findViewById(R.id.login_list).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        EditText mailOrIdEditText = (EditText)findViewById(R.id.login_mail_or_id);
        EditText passwordEditText = (EditText)findViewById(R.id.login_password);
        // Only the password field gets the Done listener, so pressing Done there submits the form.
        // The mail field keeps its default IME behaviour.
        passwordEditText.setOnEditorActionListener(softKeyboardOnEditorActionListener);

        //ログインボタン
        findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                login();
            }
        });

        //パスワードを忘れた方
        findViewById(R.id.login_forget_password).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This button opens nothing itself. It hands the reset page address back to the
                // caller in the "url" extra, with the default ref parameter added by
                // RefParamManager, and then closes.
                Intent intent = new Intent();
                intent.putExtra("url", RefParamManager.addRefDefault("https://www.shop.example/member/password-reset"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        //新規会員登録
        findViewById(R.id.login_regist).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Works the same way as the password-reset button, but with the registration page
                // address.
                Intent intent = new Intent();
                intent.putExtra("url", RefParamManager.addRefDefault("https://www.shop.example/member/register-customer?transitionTo=/app/&appNo=20"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent from onStart, so the screen is reported again each time the activity becomes
        // visible.
        GoogleAnalyticsUtil.sendScreen((ShoppingSearchApplication) getApplication(), "login");

        // Leanplum Analytics
        LeanplumAnalyiticsUtil.advanceTo("Login");

        // The guard is needed because EventBus throws if a subscriber that is already registered
        // is registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Receives results from every CommonAlertDialog while the activity is started. Only the two
     * retry dialogs restart the chain, and only on RESULT_OK. A retry always resumes at app member
     * authentication, because the password login has already succeeded and its token is saved.
     */
    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        if (event.getId().equals(CONFIRM_LOGIN_APP_AUTH) || event.getId().equals(CONFIRM_LOGIN_CUSTOMER_INFO)) {
            if (event.getResultCode() == RESULT_OK) {
                executeAppMemberAuth();
            }
        }
        // Every dialog that arrives here is dismissed, including plain error alerts, whatever its
        // id or result.
        event.getDialog().dismiss();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so dialog results are not delivered while the
        // activity is stopped.
        super.onStop();
        //Unregister
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The overlay is hidden even when back is blocked, so a blocked back press clears the
        // spinner while the request keeps running.
        dismissLoadingView();
        if (!backButtonDisableFlag) {
            super.onBackPressed();
        }
    }

    private boolean mailOrIdStartEdit = false;
    private boolean passwordStartEdit = false;

    //ソフトキーボードのDone ボタンの挙動
    private final TextView.OnEditorActionListener softKeyboardOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only IME_ACTION_DONE is consumed. Returning false for any other action leaves it to
            // the framework's default handling.
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    final EditText passwordEditText = (EditText)findViewById(R.id.login_password);
                    final InputMethodManager inputMethodManager =
                            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    login();
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    private void login() {
        // The overlay is shown before validation, and each failing path in isInputValid hides it
        // again.
        showLoadingView();
        final EditText mailOrIdEditText = (EditText)findViewById(R.id.login_mail_or_id);
        final String mailOrId = mailOrIdEditText.getText().toString();
        final InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mailOrIdEditText.getWindowToken(), 0);

        final EditText passwordEditText = (EditText)findViewById(R.id.login_password);
        final String password = passwordEditText.getText().toString();

        if (isInputValid(mailOrId, password)) {
            //ログインタスク実行
            String token = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "auth_token");
            final LoginTask loginTask =
                    new LoginTask("https://service-apl.shop.example/AP/ws/activateByPassword/v1", 3 * 60 * 1000, loginTaskCallback);
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{mailOrId, password, token});
        } else {
            // isInputValid set errorString while it failed, so this alert shows the message for
            // the first rule that was broken.
            CommonAlertDialog.newDefaultAlert("login_input_error", "", errorString).show(getSupportFragmentManager(), "CommonAlertDialog");
        }
    }

    private final LoginTask.LoginTaskCallback loginTaskCallback = new LoginTask.LoginTaskCallback() {
        @Override
        public void onCancel() {
            dismissLoadingView();
        }

        @Override
        public void callback(final String loginData) {

            // A null or empty body is treated as a transport failure. It gets a different message
            // from a parsed response that the server rejected.
            if (loginData == null || loginData.isEmpty()) {
                CommonAlertDialog.newDefaultAlert("login_error", "", getString(R.string.msg_login_failed)).show(getSupportFragmentManager(), "CommonAlertDialog");
                dismissLoadingView();
                return;
            }

            LoginData login = LoginDataParser.parse(loginData);

            if (!login.isAuthenticated()) {
                CommonAlertDialog.newDefaultAlert("login_invalid", "", getString(R.string.msg_login_auth_invalid)).show(getSupportFragmentManager(), "CommonAlertDialog");
                dismissLoadingView();
                return;
            }

            // google analytics
            // 事象の送信
            GoogleAnalyticsUtil.sendEvent((ShoppingSearchApplication) getApplication(), "login", "login", "");

            // The new token replaces the saved one, so the next login() sends it as its third
            // parameter.
            PreferencesHelper.commitString(ShoppingSearchApplication.getContext(),
                    "auth_token", login.getNewAuthenticatedToken());

            PreferencesHelper.commitString(ShoppingSearchApplication.getContext()
                    , "card_id", login.getCardId());

            // manually set cookie
            HttpUtil.setCookie("https://www.shop.example"
                    ,"authenticatedToken=" + login.getNewAuthenticatedToken());

            // Login dates are recorded here, after a successful password login, so they are saved
            // even if a later step fails.
            saveLoginDate();
            executeAppMemberAuth();
        }
    };

    /**
     * Static and based on the application context, so it can be called without this activity.
     * startLoginDate is written only while preferences hold no value for it, so it keeps the first
     * login time. lastLoginDate is overwritten on every call with the same formatted time.
     */
    public static void saveLoginDate() {
        Context context = ShoppingSearchApplication.getContext();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        String currentTime = sdf.format(new Date());

        if (PreferencesHelper.getString(context, "startLoginDate") == null) {
            PreferencesHelper.commitString(context
                    , "startLoginDate"
                    , currentTime);
        }
        PreferencesHelper.commitString(context
                , "lastLoginDate"
                , currentTime);
    }

    /**
     * Holds the message for the most recent failed validation, for login() to show.
     */
    private String errorString = "";

    /**
     * The checks run in order and the first failure wins: an empty field, then a mail address that
     * is not single-byte, then a mail address without "@", then a password that is not
     * single-byte, then a password length outside 5 to 20. The single-byte test compares the char
     * count with the byte count in the default charset. For example, "abc" gives 3 and 3 and
     * passes, while "aé" gives 2 chars and 3 UTF-8 bytes and is rejected.
     */
    public boolean isInputValid(String mailOrId, String password) {
        if (mailOrId.length() == 0 || password.length() == 0) {
            dismissLoadingView();
            errorString = getString(R.string.msg_login_input_id);
            return false;
        }

        byte[] bytes = mailOrId.getBytes();
        if (mailOrId.length() != bytes.length) {
            dismissLoadingView();
            errorString = getString(R.string.msg_login_email_invalid);
            return false;
        }

        // Only the presence of "@" is checked, so "a@" passes this step.
        if (!mailOrId.contains("@")) {
            dismissLoadingView();
            errorString = getString(R.string.msg_login_email_not_mail);
            return false;
        }

        byte[] bytes2 = password.getBytes();
        if (password.length() != bytes2.length) {
            dismissLoadingView();
            errorString = getString(R.string.msg_login_password_invalid);
            return false;
        }

        // A 4-character password is rejected, lengths 5 and 20 are accepted, and 21 is rejected.
        if (password.length() < 5 || password.length() > 20) {
            dismissLoadingView();
            errorString = getString(R.string.msg_login_password_length);
            return false;
        }

        return true;
    }

    /**
     * Entered both after a successful password login and from a retry dialog. Back stays blocked
     * from here until customer info has been saved.
     */
    private void executeAppMemberAuth() {
        backButtonDisableFlag = true;

        final AppMemberAuthTask appMemberAuthTask = new AppMemberAuthTask("https://www.shop.example/app/member/authenticate", 3 * 60 * 1000, new AppMemberAuthTask.AppMemberAuthTaskCallback() {

            @Override
            public void callback(AppMemberAuthData appMemberAuthData) {
                final String json = appMemberAuthData.getResult();
                if (json == null || json.isEmpty()) {
                    // Each alert in this step uses CONFIRM_LOGIN_APP_AUTH as its id, so
                    // onAlertResultEvent can offer a retry of this step.
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_APP_AUTH
                            , ""
                            , getString(R.string.msg_login_app_auth_failed) + " (LI011)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;
                }

                // A null status means the body could not be parsed. Any other value except "200"
                // is shown with the code appended, for example "(LI013): 401".
                final String statusCode = AppAuthDataParser.parse(json);
                if (statusCode == null) {
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_APP_AUTH
                            , ""
                            , getString(R.string.msg_login_app_auth_failed) + " (LI012)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;

                } else if (!statusCode.equals("200")) {
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_APP_AUTH
                            , ""
                            , getString(R.string.msg_login_app_auth_failed) + " (LI013): " + statusCode, true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;

                }

                String ssi = appMemberAuthData.getSsi();
                // The ssi value must be present and non-empty before the cookie is taken from it.
                if (ssi == null || ssi.isEmpty() || ssi.split(";").length == 0) {
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_APP_AUTH
                            , ""
                            , getString(R.string.msg_login_app_auth_failed) + " (LI014)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;
                }

                Log.d("NSSApp", "LoginActivity - callback: ログイン後アプリ認証");
                // Only the part before the first ';' becomes the cookie, so "name=value; path=/"
                // sets "name=value".
                HttpUtil.setCookie("https://www.shop.example", ssi.split(";")[0]);

                executeGetCustomerInfo();
            }
        });

        appMemberAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void executeGetCustomerInfo() {
        // The next step runs only after authentication has succeeded and the ssi cookie is set.
        // Its alerts use CONFIRM_LOGIN_CUSTOMER_INFO, so a retry goes back through authentication.
        final FrontApiGetTask frontApiGetTask = new FrontApiGetTask("https://www.shop.example/api/v1/member/customerInfo/full/json"
                , 3 * 60 * 1000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void onCancel() {
                dismissLoadingView();
            }

            @Override
            public void callback(String json) {
                HttpUtil.printAllCookies("会員情報取得後");

                if (json == null || json.isEmpty()) {
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_CUSTOMER_INFO
                            , ""
                            , getString(R.string.msg_login_get_customer_info_failed) + " (LI021)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;
                }

                final User user = CustomerInfoParser.parse(json);
                if (user == null) {
                    CommonAlertDialog.newDefaultAlert(
                            CONFIRM_LOGIN_CUSTOMER_INFO
                            , ""
                            , getString(R.string.msg_login_get_customer_info_failed) + " (LI022)", true)
                            .show(getSupportFragmentManager(), "CommonAlertDialog");
                    dismissLoadingView();
                    return;
                }

                ((ShoppingSearchApplication)getApplication()).getGlobalData().saveUser(user);

                //Leanplum 設定
                String visitorId = user.getVisitorId();
                // The analytics user id is set only for a non-empty visitor id, but the preference
                // below is written with the visitor id even when it is null or empty.
                if (visitorId != null && visitorId.length() > 0) {
                    Leanplum.setUserId(visitorId);
                    Leanplum.forceContentUpdate();
                }

                PreferencesHelper.commitString(getApplicationContext(),
                        "visitor_id_ga", user.getVisitorId()
                );

                // The two share requests run independently of each other. Only the keyword-history
                // callback calls finishProcess, so the activity may close before the
                // browsing-history response arrives.
                executeShareKeywordHistory();
                String duid = PreferencesHelper.getString(
                        ShoppingSearchApplication.getContext(), "duid");
                shareWatchHistory(duid, visitorId);

                // Back is allowed again as soon as both share tasks have started, while they are
                // still running.
                backButtonDisableFlag = false;

            }
        });

        frontApiGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Any response, whether it succeeds or fails, ends in finishProcess, so a failed share never
     * blocks a finished login. A cancel only hides the overlay and leaves the activity open.
     */
    private void executeShareKeywordHistory() {
        final String url =
                KeywordSearch.getShareKeywordHistoryUrl((ShoppingSearchApplication) getApplication());
        final GetJsonTask getTask =
                new GetJsonTask(url, 3 * 60 * 1000, new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void onCancel() {
                        dismissLoadingView();
                    }

                    @Override
                    public void callback(String string) {
                        boolean result = false;
                        if (string != null) {
                            // The response comes as JSONP and is unwrapped before parsing. A
                            // save-log result of "1" counts as success.
                            string = HttpUtil.jsonpToJson(string);
                            result = "1".equals(SuggestParser.parseSaveLogResult(string));
                            if (!result) {
                                Log.e("NSSApp"
                                        , "LoginActivity - callback: キーワード検索履歴共有失敗"
                                );
                            }
                        } else {
                            Log.e("NSSApp"
                                    , "LoginActivity - callback: キーワード検索履歴共有失敗"
                            );
                        }
                        finishProcess();
                    }
                });
        getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , new String[0]
        );
    }

    /**
     * Chooses the result sent back to the caller. If the incoming intent has a non-empty "URL"
     * extra, that value is returned under the lower-case "url" key with RESULT_OK. Otherwise, if
     * FROM is non-empty, RESULT_OK is returned with no data. If neither is set, the activity
     * finishes without calling setResult, so the caller receives RESULT_CANCELED even though the
     * login succeeded.
     */
    private void finishProcess() {
        dismissLoadingView();
        Intent originalIntent = getIntent();
        String url = null;
        String from = null;

        if (originalIntent != null) {
            url = getIntent().getStringExtra("URL");
            from = getIntent().getStringExtra(ARG_FROM);
            getIntent().getIntExtra(ARG_FROM_REQUEST_CODE, 0);
        }

        if (url != null && url.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("url", url);
            setResult(RESULT_OK, intent);
            finish();
        } else if (from != null && from.length() > 0) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Both values are URL-encoded and placed into the query by position: %1$s takes the duid and
     * %2$s takes the visitor id. The outcome is only logged and never changes the screen.
     */
    private void shareWatchHistory(String duid, String visitorId) {

        String encodedTan = StringUtil.encodeUrl(duid);
        String encodedUser = StringUtil.encodeUrl(visitorId);
        String url = String.format("https://browsing.shop.example/share?tan=%1$s&user=%2$s", encodedTan, encodedUser);

        // 閲覧履歴共有
        final GetJsonTask getTask =
                new GetJsonTask(url, 3 * 60 * 1000, new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void callback(String json) {
                        if (json != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                JSONObject overview = jsonObject.getJSONObject("overview");
                                int serviceStatus = overview.getInt("service_status");

                                // A service_status other than 1 means the sharing service is
                                // stopped or in error. registration_result is read only when the
                                // service is running, and any value other than 1 there counts as a
                                // failed registration.
                                if (serviceStatus != 1) {
                                    // 停止中とエラー時
                                    Log.w("NSSApp"
                                            , "LoginActivity - callback: 閲覧履歴共有は停止中またはエラー"
                                    );
                                } else {
                                    // サービス稼働中
                                    int result = overview.getInt("registration_result");
                                    if (result != 1) {                                  // 失敗
                                        Log.w("NSSApp"
                                                , "LoginActivity - callback: 閲覧履歴共有失敗"
                                        );
                                    }
                                }
                            } catch (JSONException ex) {
                                // A malformed body, or a missing overview, service_status or
                                // registration_result field, ends up here and is only printed.
                                ex.printStackTrace();
                            }

                        } else {
                            Log.w("NSSApp"
                                    , "LoginActivity - callback: 閲覧履歴共有失敗"
                            );
                        }
                    }
                });
        getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , new String[0]
        );
    }

    /**
     * onAlertResultEvent matches dialog ids against these two values to decide whether a confirmed
     * alert restarts the chain.
     */
    public final static String CONFIRM_LOGIN_APP_AUTH = "confirm_login_app_auth";
    public final static String CONFIRM_LOGIN_CUSTOMER_INFO = "confirm_login_customer_info";
}
