/*
 * POSTs a JSON string and returns the response body, following the same three steps as
 * GetJsonTask. onPreExecute checks connectivity and cancels when offline, doInBackground does the
 * request, and onPostExecute hands the result to the callback. URL, timeout and callback are fixed
 * at construction. The request body comes from execute's first argument, so one task sends exactly
 * one body.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;

/**
 * Posts the JSON given as params[0] to the history stream and returns the raw response body.
 * Any failure yields null.
 */
public class PostCategoryHistoryTask extends AsyncTask<String, Void, String> {

    private String url = "";
    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private int timeOut = 0;
    private PostCategoryHistoryTaskCallback callback;

    public interface PostCategoryHistoryTaskCallback {
        void callback(String result);

        void onCancel();
    }

    public PostCategoryHistoryTask(String url, int timeOut, PostCategoryHistoryTaskCallback callback) {
        this.url = url;
        this.timeOut = timeOut;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        // With no Context the connectivity check is skipped and the POST is tried anyway.
        if (context != null && !SystemManager.checkNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            // cancel(false) does not interrupt the thread. It makes doInBackground return early
            // and stops onPostExecute from running, so onCancel on the next line is the caller's
            // only notice.
            this.cancel(false);
            callback.onCancel();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // Set when onPreExecute cancelled the task; no connection is opened.
        if (isCancelled()) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        InputStream is = null;
        try {
            // コネクションを確立
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // getOutputStream throws unless output has been enabled first, so this must come
            // before the write below.
            connection.setDoOutput(true);

            // データ出力
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            // Calling execute() with no argument throws ArrayIndexOutOfBoundsException here, and a
            // null argument throws NullPointerException. The catch below turns both into a null
            // result.
            writer.write(params[0]);
            writer.flush();
            // The body must be complete before getResponseCode, which sends the request and waits
            // for the answer.
            writer.close();

            // 接続ステータスを取得
            int responseCode = connection.getResponseCode();
            // Any status but 200 is a failure, so 201 or 204 also return null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FirebaseCrashlytics.getInstance().log("E/PostCategoryHistoryTask: HTTP Response Code=" + responseCode + " Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));
                return null;
            }

            // レスポンスデータを取得
            is = connection.getInputStream();
            // The response is read as UTF-8 regardless of the charset the server declares.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // Line terminators are dropped, so a multi-line body is joined into one line with
            // nothing in between.
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/PostCategoryHistoryTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A 200 with an empty body returns "", not null.
        return stringBuilder.toString();
    }

    @Override
    public void onPostExecute(String result) {
        try {
            // Exceptions from the callback are caught so they do not propagate out of
            // onPostExecute.
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
