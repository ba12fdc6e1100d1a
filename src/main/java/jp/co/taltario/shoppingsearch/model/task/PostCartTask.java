/*
 * Adds an item to the cart by posting a JSON body with the shop's WebView cookies and two fixed
 * app headers, then returns the raw JSON response to a callback. onPreExecute cancels the task and
 * calls onCancel when the network check fails. Otherwise doInBackground makes a single attempt and
 * yields null on a non-200 status or any exception, and onPostExecute forwards the result. The
 * static methods parse and parseMessage read the status code and the first error message from that
 * response text.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCartTask extends AsyncTask<String, Void, String> {

    private String url = "";
    private int timeOut = 0;
    private PostCartTaskCallback callback;

    /**
     * onCancel runs from onPreExecute when no network is available; callback runs afterwards only
     * for a task that was not cancelled.
     */
    public interface PostCartTaskCallback {
        void onCancel();

        void callback(String postResult);
    }

    public PostCartTask(String url, int timeOut, PostCartTaskCallback callback) {
        this.url = url;
        this.timeOut = timeOut;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        if (context != null) {
            if (!SystemManager.checkNetwork(context)) {
                Toast.makeText(context, context.getString(R.string.msg_connect_network_failed),
                        Toast.LENGTH_SHORT).show();
                this.cancel(false);
                // Without this call the caller would hear nothing, because a cancelled task skips
                // onPostExecute.
                callback.onCancel();
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {

        if (isCancelled()) {
            return null;
        }

        HttpURLConnection connection;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder = new StringBuilder();

        InputStream is = null;
        try {
            // コネクションを確立
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();

            // タイムアウト時間
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // The Cookie header is copied from the WebView cookie store for the shop origin, so
            // the request carries the same cookies that WebViews hold for it.
            CookieManager cm = CookieManager.getInstance();
            String ssoid = cm.getCookie("https://www.shop.example");
            connection.setRequestProperty("Cookie", ssoid);
            connection.setRequestProperty("X-APP-MODE", "ap");
            // Every request property has to be set before getOutputStream opens the connection.
            connection.setRequestProperty("X-Efs-Device-Div", "20");

            // パラメータをセット
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));

            // params[0] is sent as ssc and params[1] as amnt, both as strings; ("A1", "2") gives
            // {"ssc":"A1","amnt":"2"}, and with fewer than two arguments the exception is caught
            // below and the task returns null.
            String ucd = params[0];
            String amnt = params[1];

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ssc", ucd);
            jsonObject.put("amnt", amnt);// 商品数

            // データ出力
            writer.write(jsonObject.toString());
            writer.flush();

            // ストリーム、ライターを閉じる
            writer.close();

            // 接続
            connection.connect();

            // 接続ステータスを取得
            final int responseCode = connection.getResponseCode();
            // A status other than 200 ends the task with null; with 200, the body's own statusCode
            // and error fields are left for parse and parseMessage.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FirebaseCrashlytics.getInstance().log("E/PostCartTask: HTTP Response Code=" + responseCode + " Url=" + url);
                // Crashlyticsへレスポンスコードを送信
                FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));
                return null;
            }

            // レスポンスデータを取得
            is = connection.getInputStream();

            // 読み取りバッファを生成
            bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // JSON文字列を取得
            String line;
            stringBuilder = new StringBuilder();
            // Lines are joined without terminators; the JSON parser ignores that whitespace, so
            // the result still parses.
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/PostCartTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // Closes the stream on every exit; a failure here makes the result null.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void onPostExecute(String postResult) {
        try {
            // Exceptions from the callback are caught and printed so they do not escape
            // onPostExecute.
            callback.callback(postResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * カート加算のレスポンスをパースします。
     *
     * @param jsonResult JSON文字列
     * @return 結果ステータスコード文字列
     */
    public static String parse(String jsonResult) {
        // Null input, as delivered after a failed request, returns null; a body that is not a JSON
        // object or lacks a statusCode key returns an empty string. Callers can thus tell a failed
        // request from an unreadable response.
        if (jsonResult == null) {
            return null;
        }

        String statusCode = "";

        try {
            JSONObject root = new JSONObject(jsonResult);
            // getString throws JSONException when the key is absent, which is how the missing-key
            // case reaches the empty-string return.
            statusCode = root.getString("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
            return statusCode;
        }
        return statusCode;
    }

    /**
     * カート加算のレスポンスをパースします。
     *
     * @param jsonResult JSON文字列
     * @return エラーメッセージ
     */
    public static String parseMessage (String jsonResult) {
        // Null input, as from a failed request, returns null, as in parse.
        if (jsonResult == null) {
            return null;
        }

        String errorMessage = "";

        try {
            JSONObject root = new JSONObject(jsonResult);
            // Only the first entry of the error array is read:
            // {"error":[{"errorMessage":"A"},{"errorMessage":"B"}]} yields A. No error key, an
            // empty array, an entry without errorMessage or malformed JSON yields an empty string.
            if (root.has("error")) {
                JSONArray error = root.getJSONArray("error");
                if (error != null && error.length() > 0) {
                    JSONObject errorInfo = error.getJSONObject(0);
                    errorMessage = errorInfo.getString("errorMessage");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return errorMessage;
        }
        return errorMessage;
    }
}
