/*
 * Runs a GET against the shop's front API with the WebView cookies and app headers, and returns
 * the response body text to a JSON callback. Before starting, it shows the loading view when the
 * application context is a BaseActivity. When offline it cancels and calls the callback's onCancel
 * directly. Retries follow the same rule as the member-auth task: I/O failures are retried once,
 * while a non-200 status on URLs other than customer-info, or any other exception, ends the task
 * with null.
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

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.BaseActivity;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.Urls;

//フロントAPI GETタスク
public class FrontApiGetTask extends AsyncTask<Void, Void, String> {

    private static final int MAX_RETRY_COUNT = 1;

    private String url = "";
    private int timeOut = 0;
    private GetJsonTask.GetJsonTaskCallback callback;


    private int failureCountEof;

    /**
     * フロントAPI GETタスク コンストラクタ
     * @param u URL
     * @param t タイムアウト
     * @param c コールバック
     */
    public FrontApiGetTask(String u, int t, GetJsonTask.GetJsonTaskCallback c) {
        url = u;
        timeOut = t;
        callback = c;
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        // The loading view is shown only when the application context is a BaseActivity; nothing
        // here hides it again.
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showLoadingView();

        if (context != null) {
            boolean f = SystemManager.checkNetwork(context);
            if (f == false) {
                Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
                this.cancel(false);
                // onPostExecute never runs for a cancelled task, so this is the caller's only
                // notice that the request was dropped.
                callback.onCancel();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected String doInBackground(Void... params) {

        if (isCancelled()) return null;

        String result = doProcess();
        return result;
    }

    @Override
    public void onPostExecute(String result) {

        try {
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String doProcess() {

        //試行ごとにバッファを空にしてから読み込む
        StringBuilder sb = new StringBuilder();

        boolean retryMode = true;

        while (failureCountEof <= MAX_RETRY_COUNT && retryMode) {

            InputStream is = null;
            // Emptied at the start of each attempt, so a retry does not append to text from the
            // failed one.
            sb.setLength(0);
            try {
                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(timeOut);
                con.setReadTimeout(timeOut);

                //再試行時は接続を使い回さない
                if (failureCountEof > 0) {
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
                    Log.w("NSSApp","FrontApiGetTask - doInBackground: HTTP Response Code=" + status + " url=" + url);

                    // Both branches log and record the same thing; a 503 is not treated
                    // differently.
                    if (503 == status) {
                        //firebase
                        FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: HTTP Response Code=" + status + " Url=" + url);
                        FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error: status=" + status));
                    }
                    else {
                        //firebase
                        FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: HTTP Response Code=" + status + " Url=" + url);
                        FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error: status=" + status));
                    }

                    return null;
                }

                is = (status >= 400) ? con.getErrorStream() : con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                is.close();

                //成功の場合だけリトライなし
                retryMode = false;

            } catch (EOFException e) {
                //firebase
                FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
                retryMode = true;
                failureCountEof ++;

            } catch (IOException e) {
                //firebase
                FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
                retryMode = true;
                failureCountEof ++;

            } catch (Exception e) {
                e.printStackTrace();

                //firebase
                FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);

                retryMode = false;
                return null;

            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().log("E/FrontApiGetTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();

                retryMode = false;
                return null;

            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    //firebase
                    FirebaseCrashlytics.getInstance().recordException(e);

                    return null;
                }
            }

        }

        // Even when both attempts fail with I/O errors, this returns a string rather than null:
        // whatever the last attempt had read before failing, or an empty string if it failed
        // before reading.
        return sb.toString();
    }

}
