/*
 * Logs the user out by wiping the locally stored user, ids, token and site cookies, then
 * rebuilding a session through four asynchronous requests. Each request is started from the
 * success callback of the one before it: auth token, then card id, then app member authentication,
 * then customer info. The caller's callback and fragment manager are kept in fields that those
 * later callbacks read, so a second logout call on the same instance replaces them for any chain
 * still running. Any fetch or parse failure shows an alert dialog with its own code and stops the
 * chain. Only the final customer-info step calls callback().
 */
package jp.co.taltario.shoppingsearch.model;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.parser.AppAuthDataParser;
import jp.co.taltario.shoppingsearch.model.parser.CustomerInfoParser;
import jp.co.taltario.shoppingsearch.model.task.AppMemberAuthTask;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.IssueAuthTokenTask;
import jp.co.taltario.shoppingsearch.model.task.IssueCardTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;

/**
 * ログアウト
 */
public class Logout {

    /**
     * Outcome hooks for a logout. callback() runs only after customer info has been fetched and
     * saved. onCancel() runs when there is no application or network, or when the customer-info
     * task reports a cancel.
     */
    public interface LogoutCallback {

        void callback();

        void onCancel();

    }

    /**
     * Set on each logout call and read later from the asynchronous callbacks, both to show error
     * dialogs and to report the outcome.
     */
    private LogoutCallback callback;
    private FragmentManager fragmentManager;

    /**
     * ログアウト
     *
     * @param application
     */
    public void logout(ShoppingSearchApplication application, FragmentManager fragmentManager, LogoutCallback callback) {

        this.callback = callback;
        this.fragmentManager = fragmentManager;

        // The network check comes before anything is cleared, so an offline attempt leaves the
        // stored user, ids, cookies and token untouched.
        if (application == null || !SystemManager.checkNetwork(application)) {
            //ネットワーク接続不可
            Toast.makeText(application, application.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            callback.onCancel();
            return;
        }

        //ユーザー情報削除
        application.getGlobalData().deleteUser();

        //visitor_id_guestをクリア
        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "visitor_id_guest", null);

        //card_idをクリア
        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "card_id", null);

        //COOKIEをクリア
        HttpUtil.removeCookie("https://www.shop.example", "ssi");
        // The ssi cookie removed here is set again by executeAppMemberAuth from the authentication
        // response before customer info is requested.
        HttpUtil.removeCookie("https://www.shop.example", "dsi");

        //auth_tokenをクリア
        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "auth_token", null);

        //auth_token取得 -> IC取得 -> アプリ認証 -> 会員情報取得
        executeIssueAuthTokenTask();

        //GoogleAnalytics計測
        GoogleAnalyticsUtil.sendEvent(application, "login", "logout", "");

    }

    /**
     * auth_token取得
     */
    private void executeIssueAuthTokenTask() {

        IssueAuthTokenTask task = new IssueAuthTokenTask("https://service-apl.shop.example/AP/ws/issueAuthToken/v1", 180000,
                new IssueAuthTokenTask.IssueAuthTokenTaskCallback() {
                    @Override
                    public void callback(String resultString) {

                        String authToken;
                        // A null response and an unparseable response are reported as two separate
                        // failures, each with its own code suffix. Either one ends the chain
                        // before the card step.
                        if (resultString == null) {
                            //取得失敗
                            CommonAlertDialog.newDefaultAlert("err_auth_task", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_failed) + " (LO011)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }
                        //解析
                        authToken = IssueAuthTokenTask.parse(resultString);
                        if (authToken == null) {
                            //解析失敗
                            CommonAlertDialog.newDefaultAlert("err_parse_task", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_failed) + " (LO012)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }

                        //保存
                        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "auth_token", authToken);

                        //COOKIEに設定
                        HttpUtil.setCookie("https://www.shop.example", "authenticatedToken=" + authToken);

                        //IC取得
                        executeIssueCardTask(authToken);
                    }
                });

        //開始
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
    }

    /**
     * IC取得
     *
     * @param authToken
     */
    private void executeIssueCardTask(String authToken) {

        IssueCardTask task = new IssueCardTask("https://service-apl.shop.example/AP/ws/issueDigitalCard/v1", 180000,
                new IssueCardTask.IssueCardTaskCallback() {
                    @Override
                    public void callback(String resultString) {

                        String cardId;
                        // The same split as the token step: a failed fetch and a failed parse each
                        // show their own dialog and return, so authentication is never attempted
                        // without a card id.
                        if (resultString == null) {
                            //取得失敗
                            CommonAlertDialog.newDefaultAlert("err_issue_card_task", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_failed) + " (LO016)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }
                        //解析
                        cardId = IssueCardTask.parse(resultString);
                        if (cardId == null) {
                            //解析失敗
                            CommonAlertDialog.newDefaultAlert("err_parse_card_task", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_failed) + " (LO017)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }

                        //保存
                        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "card_id", cardId);

                        //アプリ認証
                        executeAppMemberAuth();
                    }
                });

        //開始
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
    }

    /**
     * アプリ認証
     */
    private void executeAppMemberAuth() {

        // Dumps the current cookies to the log, labelled as the state just before app
        // authentication.
        HttpUtil.printAllCookies("アプリ認証前");   //TAG:COOKIE出力

        AppMemberAuthTask task = new AppMemberAuthTask("https://www.shop.example/app/member/authenticate", 180000,
                new AppMemberAuthTask.AppMemberAuthTaskCallback() {
                    @Override
                    public void callback(AppMemberAuthData appAuthData) {

                        String result;

                        // A null or empty result is treated as a failed request. A result that
                        // does not parse to a status is a separate failure with its own code.
                        result = appAuthData.getResult();
                        if (result == null || result.isEmpty()) {
                            //取得失敗
                            CommonAlertDialog.newDefaultAlert("app_auth_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_app_auth_failed) + " (LO021)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }

                        //resultの解析
                        String status = AppAuthDataParser.parse(result);
                        if (status == null) {
                            CommonAlertDialog.newDefaultAlert("app_auth_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_app_auth_failed) + " (LO022)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }

                        //OKチェック
                        if (status.equals("200")) {

                            //ssiをCOOKIEにセット

                            if (appAuthData.getSsi() == null || appAuthData.getSsi().isEmpty() || appAuthData.getSsi().split(";").length == 0) {
                                CommonAlertDialog.newDefaultAlert("app_auth_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_app_auth_failed) + " (LO024)")
                                        .show(fragmentManager, "CommonAlertDialog");
                                return;
                            }

                            // Only the first segment is set as the cookie: for a value "a=b;
                            // Path=/" the string "a=b" is set.
                            HttpUtil.setCookie("https://www.shop.example", appAuthData.getSsi().split(";")[0]);

                            //会員情報取得
                            executeGetCustomerInfo();

                        } else {
                            //アプリ認証失敗
                            CommonAlertDialog.newDefaultAlert("app_auth_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_app_auth_failed) + " (LO023): " + status)
                                    .show(fragmentManager, "CommonAlertDialog");
                        }
                    }
                });

        //開始
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 会員情報取得
     */
    private void executeGetCustomerInfo() {

        FrontApiGetTask execTask = new FrontApiGetTask("https://www.shop.example/api/v1/member/customerInfo/full/json",
                180000,
                new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void onCancel() {
                        // A cancel of the customer-info task is passed straight to the caller. No
                        // dialog is shown.
                        callback.onCancel();
                    }

                    @Override
                    public void callback(String jsonData) {

                        //TAG:COOKIE出力
                        HttpUtil.printAllCookies("会員情報取得後");

                        // Null or empty JSON is treated as a failed fetch. A body that does not
                        // parse to a User is a separate failure with its own code.
                        if (jsonData == null || jsonData.isEmpty()) {
                            //会員情報取得失敗
                            CommonAlertDialog.newDefaultAlert("get_customer_info_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_get_customer_info_failed) + " (SP031)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }
                        User user;

                        user = CustomerInfoParser.parse(jsonData);
                        if (user == null) {
                            //会員解析失敗
                            CommonAlertDialog.newDefaultAlert("parse_customer_info_error", "", ShoppingSearchApplication.getContext().getString(R.string.msg_logout_get_customer_info_failed) + " (SP032)")
                                    .show(fragmentManager, "CommonAlertDialog");
                            return;
                        }

                        //会員情報保存
                        if (user.getCustomerId() == null) {
                            //未ログイン
                            if (PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest") == null) {
                                //ゲストIDがない場合のみ保存
                                PreferencesHelper.commitString(
                                        ShoppingSearchApplication.getContext(),
                                        "visitor_id_guest",
                                        user.getVisitorId());
                            }
                        } else {
                            //ログイン
                            ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getGlobalData().saveUser(user);
                        }

                        //visitor_id_gaを保存
                        PreferencesHelper.commitString(
                                ShoppingSearchApplication.getContext(),
                                "visitor_id_ga",
                                user.getVisitorId());

                        // The only place the chain reports success. It is reached only after every
                        // earlier step has succeeded.
                        callback.callback();
                    }
                });

        //実行
        execTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
