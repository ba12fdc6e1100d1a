/*
 * Calls a member-authentication endpoint with GET, sending the WebView's cookies for the shop site
 * plus fixed app headers. It packs any ssi session cookie from the response and the response body
 * into an AppMemberAuthData for the callback. Each I/O failure raises a per-task failure counter
 * and triggers another attempt, up to two attempts in all, while a non-200 status or any other
 * exception ends the task with null at once. As in the other tasks, onPreExecute cancels when
 * offline, and a cancelled task never reaches onPostExecute.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.AppMemberAuthData;

//会員認証APIタスク
public class AppMemberAuthTask extends AsyncTask<Void, Void, AppMemberAuthData> {

    //呼び出し元に返す処理コールバック IF
    public interface AppMemberAuthTaskCallback {
        void callback(AppMemberAuthData c);
    }

    /**
     * The loop allows attempts while the failure count is at most this value, so 1 means one first
     * try plus one retry.
     */
    private static final int MAX_RETRY_COUNT = 1;

    private String url = "";
    private int timeOut = 0;
    private AppMemberAuthTaskCallback callback;


    /**
     * Lives on the instance because an AsyncTask executes only once, so the count starts at zero
     * for every request.
     */
    private int failureCountEof;

    /**
     * 会員認証APIタスク コンストラクタ
     * @param u URL
     * @param t タイムアウト
     * @param c コールバック
     */
    public AppMemberAuthTask(String u, int t, AppMemberAuthTaskCallback c) {
        url = u;
        timeOut = t;
        callback = c;
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        if (context != null) {
            boolean f = SystemManager.checkNetwork(context);
            if (f == false) {
                Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
                this.cancel(false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected AppMemberAuthData doInBackground(Void... params) {

        if (isCancelled()) return null;

        AppMemberAuthData result = doProcess();
        return result;
    }

    @Override
    public void onPostExecute(AppMemberAuthData result) {

        try {
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressWarnings("deprecation")
    private AppMemberAuthData doProcess() {

        // Set only after a body has been fully read, so when both attempts fail with I/O errors
        // the method returns null.
        AppMemberAuthData result = null;

        //レスポンス本文のバッファ(試行ごとに空にして使う)
        StringBuilder sb = new StringBuilder();

        boolean retryMode = true;
        // Trace: first attempt throws IOException, count becomes 1, and 1 <= 1 allows a retry; a
        // second failure makes it 2 and the loop exits.
        while (failureCountEof <= MAX_RETRY_COUNT && retryMode) {

            InputStream is=null;
            try {
                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection)u.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(timeOut);
                con.setReadTimeout(timeOut);

                //再試行時は接続を使い回さない
                if (failureCountEof > 0) {
                    // Forces a fresh connection on the retry, so a pooled connection that just
                    // failed is not picked up again.
                    con.setRequestProperty("Connection", "close");
                }

                String cookie = CookieManager.getInstance().getCookie("https://www.shop.example");
                con.setRequestProperty("Cookie", cookie);
                con.setRequestProperty("X-APP-MODE", "ap");
                con.setRequestProperty("X-Efs-Device-Div", "20");

                Urls.setBasicAuthForTest(con);

                con.connect();

                int status = con.getResponseCode();
                //会員情報取得APIの場合はステータスに関わらず成功とする
                if (status != 200 && url.indexOf("/api/v1/member/customerInfo/") == -1) {
                    Log.w("NSSApp","AppMemberAuthTask - doInBackground: HTTP Response Code=" + status + " url=" + url);

                    //firebase
                    FirebaseCrashlytics.getInstance().log("E/AppMemberAuthTask: HTTP Response Code=" + status + " Url=" + url);
                    FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));

                    return null;
                }

                AppMemberAuthData data = new AppMemberAuthData();

                Map<String, List<String>> map = con.getHeaderFields();
                // getHeaderFields keys the status line under null; calling equalsIgnoreCase on the
                // literal keeps that null key harmless.
                for (String key : map.keySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(key)) {
                        for (String cookieJson : map.get(key)) {
                            if (cookieJson != null && cookieJson.contains("ssi=")) {
                                // If several Set-Cookie headers contain "ssi=", each overwrites
                                // the last, so the final one is kept, stored as the whole header
                                // value.
                                data.setSsi(cookieJson);
                            }
                        }
                    }
                }

                // Clears text left over from an attempt that failed partway through reading.
                sb.setLength(0);
                is = status < 400 ? con.getInputStream() : con.getErrorStream();
                // For status 400 or above, reachable only on customer-info URLs, the error stream
                // may be null; the body then stays empty.
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    is.close();
                }
                // An empty string means no body was read, not that the request failed.
                data.setResult(sb.toString());
                result = data;

                //成功の場合だけリトライなし
                retryMode = false;

            } catch (EOFException e) {
                //firebase
                FirebaseCrashlytics.getInstance().log("E/AppMemberAuthTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
                retryMode = true;
                // EOFException is an IOException and is handled the same way; it only needs its
                // own clause because it must come before the broader one.
                failureCountEof ++;

            } catch (IOException e) {
                //firebase
                FirebaseCrashlytics.getInstance().log("E/AppMemberAuthTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
                retryMode = true;
                failureCountEof ++;

            } catch (Exception e) {
                e.printStackTrace();

                //firebase
                FirebaseCrashlytics.getInstance().log("E/AppMemberAuthTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                // Failures other than I/O, such as a malformed URL or a runtime error, are not
                // retried.
                retryMode = false;
                return null;

            } catch(Throwable t) {
                FirebaseCrashlytics.getInstance().log("E/AppMemberAuthTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();

                retryMode = false;
                return null;

            } finally {
                try{
                    if( is != null ) is.close();
                }
                catch( Exception e ){
                    e.printStackTrace();

                    //firebase
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // A return inside finally overrides the pending outcome, so a failed close
                    // ends the whole method with null even after a successful read.
                    return null;
                }
            }

        }

        return result;
    }

}
