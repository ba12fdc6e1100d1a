/*
 * Posts a login request as an XML body built from a mail address, a password and an authenticated
 * token, and delivers the raw response text to a callback on the UI thread. onPreExecute checks
 * the network; when it is unavailable, it shows a toast, cancels the task and calls onCancel, so
 * the caller still learns that the request will not run. doInBackground makes one attempt with no
 * retry and returns null on any non-200 status or exception. onPostExecute passes the result,
 * possibly null, to callback.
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
import jp.co.taltario.shoppingsearch.util.StringUtil;

public class LoginTask extends AsyncTask<String, Void, String> {

    private String url = "";
    private int timeOut = 0;
    private LoginTaskCallback callback;

    /**
     * onCancel is called synchronously from onPreExecute on the no-network path; callback is
     * called from onPostExecute with the response body or null, and is not reached once the task
     * was cancelled.
     */
    public interface LoginTaskCallback {
        void onCancel();

        void callback(String postResult);
    }

    public LoginTask(String url, int timeOut, LoginTaskCallback callback) {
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
                // Needed because a cancelled AsyncTask runs onCancelled instead of onPostExecute,
                // so callback would never fire for this request.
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
        // The arguments are positional: mail address, password, token; with fewer than three, the
        // exception is thrown before the try and is not caught here.
        String mailAddress = params[0];
        String password = params[1];
        String token = params[2];

        InputStream is = null;
        try {
            // コネクションを確立
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();

            // タイムアウト時間
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");

            // パラメータをセット
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            StringBuilder paramBuf = new StringBuilder();
            // The body has the shape
            // <in><storeId>NNN</storeId><authenticatedToken>…</authenticatedToken><mailAddress>…</mailAddress><password>…</password></in>,
            // with the mail address and password passed through StringUtil.escapeForXml.
            paramBuf.append("<in>");
            paramBuf.append("<storeId>");
            paramBuf.append("NNN");
            paramBuf.append("</storeId>");
            paramBuf.append("<authenticatedToken>");
            paramBuf.append(token);
            paramBuf.append("</authenticatedToken>");
            paramBuf.append("<mailAddress>");
            paramBuf.append(StringUtil.escapeForXml(mailAddress));
            paramBuf.append("</mailAddress>");
            paramBuf.append("<password>");
            paramBuf.append(StringUtil.escapeForXml(password));
            paramBuf.append("</password>");
            paramBuf.append("</in>");

            // データ出力
            writer.write(paramBuf.toString());
            // Headers are all set before getOutputStream, which opens the connection; the writer
            // is closed before the status is read.
            writer.flush();

            // ストリーム、ライターを閉じる
            writer.close();

            // 接続
            connection.connect();

            // 接続ステータスを取得
            final int responseCode = connection.getResponseCode();
            // A non-200 status is reported to Crashlytics with the URL and ends the task with
            // null, the same result as a network exception, so the result alone does not tell the
            // two apart.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FirebaseCrashlytics.getInstance().log("E/LoginTask: HTTP Response Code=" + responseCode + " Url=" + url);
                // Crashlyticsへレスポンスコードを送信
                FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));
                return null;
            }

            // レスポンスデータを取得
            is = connection.getInputStream();

            // 読み取りバッファを生成
            bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // レスポンス文字列を取得
            String line;
            stringBuilder = new StringBuilder();
            // Lines are appended without their terminators, so the returned body is a single line,
            // and an empty body gives an empty string rather than null.
            while (null != (line = bufferedReader.readLine())) {
                stringBuilder.append(line);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/LoginTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // Closes the stream on every exit; a failure while closing turns the result into null.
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
        // Exceptions from the callback are caught and printed so they do not escape onPostExecute.
        try {
            callback.callback(postResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
