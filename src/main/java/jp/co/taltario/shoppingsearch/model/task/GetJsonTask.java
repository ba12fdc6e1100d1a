/*
 * Fetches a URL with a plain GET on a background thread and hands the body, as one string, to a
 * callback on the main thread. First onPreExecute checks the network. When offline it shows a
 * toast, cancels the task and calls onCancel, and doInBackground then returns at once. Otherwise
 * doInBackground checks the status and reads the body, logging failures to Crashlytics, and
 * onPostExecute passes the body or null to the callback. As with any AsyncTask, each instance can
 * be executed only once.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;

//JSON(JSONP) GETタスク
public class GetJsonTask extends AsyncTask<String, Void, String> {

    //呼び出し元に返す処理コールバック IF
    public interface GetJsonTaskCallback {
        void callback(String result);

        void onCancel();
    }

    private String url = "";
    /**
     * In milliseconds, used for both the connect and the read timeout. For HttpURLConnection, 0
     * means waiting without limit.
     */
    private int timeOut = 0;
    private GetJsonTaskCallback callback;

    /**
     * JSON GETタスク コンストラクタ
     * @param u URL
     * @param t タイムアウト
     * @param c コールバック
     */
    public GetJsonTask(String u, int t, GetJsonTaskCallback c) {
        url = u;
        timeOut = t;
        callback = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        // With no Context the check is skipped and the request is tried anyway.
        if (context != null && !SystemManager.checkNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            this.cancel(false);
            // A cancelled AsyncTask never reaches onPostExecute, so onCancel is called here.
            callback.onCancel();
        }
    }

    /**
     * Returns the body, or null for a status other than 200 or any error. Unlike FrontApiGetTask
     * no cookies or app headers are sent.
     */
    @Override
    protected String doInBackground(String... params) {

        // True when onPreExecute cancelled the task. Returning here skips the request, and
        // onPostExecute is not called for a cancelled task.
        if (isCancelled()) return null;

        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);

            int status = con.getResponseCode();
            // Only 200 counts as success. A 204 or any other 2xx also gives null.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w("NSSApp", "GetJsonTask - doInBackground: HTTP Response Code=" + status + " url=" + url);
                FirebaseCrashlytics.getInstance().log("E/GetJsonTask: HTTP Response Code=" + status + " Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error: status=" + status));
                return null;
            }

            is = con.getInputStream();
            // The body is decoded as UTF-8 whatever charset the response declares.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // readLine strips line terminators and the lines are joined with nothing between them,
            // so "a\nb" comes back as "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/GetJsonTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty 200 body gives "" rather than null, so callers can tell an empty answer from a
        // failure.
        return sb.toString();
    }

    @Override
    public void onPostExecute(String result) {
        // An exception thrown by the callback is caught and printed here instead of propagating
        // out of the main-thread callback.
        try {
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
