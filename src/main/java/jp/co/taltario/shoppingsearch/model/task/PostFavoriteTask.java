/*
 * Posts a favorite-item request as a form-encoded body holding a single item id, with the shop's
 * WebView cookies and fixed app headers, and hands the raw JSON response to a callback. When
 * offline, onPreExecute shows a toast, cancels the task and calls onCancel. Otherwise
 * doInBackground makes one attempt and returns the body, or null on a non-200 status or any
 * exception. The parameter name in the body depends on which endpoint url names, and the static
 * parse extracts the statusCode field from the response.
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
import jp.co.taltario.shoppingsearch.model.Urls;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFavoriteTask extends AsyncTask<String, Void, String> {

    private String url = "";
    private int timeOut = 0;
    private PostFavoriteTaskCallback callback;

    /**
     * onCancel is called from onPreExecute on the no-network path; callback is reached only
     * through onPostExecute of a task that was not cancelled.
     */
    public interface PostFavoriteTaskCallback {
        void onCancel();

        void callback(String postResult);
    }

    public PostFavoriteTask(String url, int timeOut, PostFavoriteTaskCallback callback) {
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
                // Needed because a cancelled task runs onCancelled instead of onPostExecute, so
                // callback would not fire.
                callback.onCancel();
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // Guards the path where onPreExecute has already cancelled the task.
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
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            CookieManager cm = CookieManager.getInstance();
            // The cookies come from the WebView cookie store for the shop origin, so this request
            // carries what WebViews hold for it.
            String ssoid = cm.getCookie("https://www.shop.example");
            connection.setRequestProperty("Cookie", ssoid);
            connection.setRequestProperty("X-APP-MODE", "ap");
            connection.setRequestProperty("X-Efs-Device-Div", "20");
            // Urls.setBasicAuthForTest runs on every request; it and all headers come before
            // getOutputStream, because request properties cannot be set once the connection is
            // open.
            Urls.setBasicAuthForTest(connection);

            // パラメータをセット
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));

            // Only params[0] is used and it is appended to the body unchanged; with no argument,
            // the index exception is caught below and the task returns null.
            String fid = params[0];

            // お気に入り解除APIは複数指定用のパラメータ名を使う
            String sendParam = "fid=";
            // The plural name fids is chosen only when url equals the disfavorite endpoint
            // exactly; any other url, including that endpoint with other query parameters, sends
            // fid. For id 123 the body is fids=123 or fid=123.
            if (url != null && url.equals("https://www.shop.example/member/api/favorite-item?op=disfavorite")) {
                sendParam = "fids=";
            }
            // データ出力
            writer.write(sendParam + fid);
            writer.flush();

            // ストリーム、ライターを閉じる
            writer.close();

            // 接続
            connection.connect();

            // 接続ステータスを取得
            final int responseCode = connection.getResponseCode();
            // A status other than 200 is logged with the URL and ends the task with null, the same
            // result as a thrown exception.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FirebaseCrashlytics.getInstance().log("E/PostFavoriteTask: HTTP Response Code=" + responseCode + " Url=" + url);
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
            // Lines are appended without terminators, so the returned body is one line, and an
            // empty body gives an empty string.
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/PostFavoriteTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // Closes the stream on every exit; a failure while closing makes the result null.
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
     * お気に入りレスポンスをパースします。
     *
     * @param jsonResult JSON文字列
     * @return 結果ステータスコード文字列
     */
    public static String parse(String jsonResult) {
        // Returns null for null input, the statusCode string when present, and an empty string
        // when the body is not a JSON object or has no statusCode key; {"statusCode":"200"} gives
        // "200".
        if (jsonResult == null) {
            return null;
        }

        String statusCode = "";

        try {
            JSONObject root = new JSONObject(jsonResult);
            statusCode = root.getString("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
            return statusCode;
        }
        return statusCode;
    }
}
