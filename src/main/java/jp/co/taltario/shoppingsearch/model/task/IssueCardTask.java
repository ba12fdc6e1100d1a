/*
 * Sends a card-issue request as a POST of a small XML document and hands the raw response body to
 * a callback on the UI thread. The document carries a fixed store id and the authenticated token
 * passed as the task's first argument. onPreExecute cancels the task when the network check fails.
 * doInBackground makes the request, with at most two attempts when I/O fails, and onPostExecute
 * forwards the result, which is null on an HTTP error or other failure. The static parse method
 * turns a response of that shape into a card id, guarded by the response's own status code.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;

import org.xmlpull.v1.XmlPullParser;

public class IssueCardTask extends AsyncTask<String, Void, String> {

    /**
     * With the loop condition failureCountEof <= MAX_RETRY_COUNT, a value of 1 allows two attempts
     * in total: the first one plus one retry.
     */
    private static final int MAX_RETRY_COUNT = 1;// 通信エラー発生時の最大リトライ回数

    private String url = "";
    private int timeOut = 0;
    private IssueCardTaskCallback callback;

    /**
     * Counts attempts that failed with EOFException or IOException in this task instance; it
     * starts at 0 and also decides whether the Connection: close header is sent.
     */
    private int failureCountEof;// 通信エラー発生回数

    /**
     * Receives the doInBackground result on the UI thread: the response body, an empty string if
     * both attempts failed with I/O errors, or null on an HTTP error or unexpected failure.
     */
    public interface IssueCardTaskCallback {
        void callback(String postResult);
    }

    public IssueCardTask(String url, int timeOut, IssueCardTaskCallback callback) {
        this.url = url;
        this.timeOut = timeOut;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The context comes from the application; if it is null the network check is skipped and
        // the request still runs.
        Context context = ShoppingSearchApplication.getContext();
        if (context != null) {
            if (!SystemManager.checkNetwork(context)) {
                Toast.makeText(context, context.getString(R.string.msg_connect_network_failed),
                        Toast.LENGTH_SHORT).show();
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the callback
                // is not invoked in the no-network case; the isCancelled check below guards
                // doInBackground.
                this.cancel(false);
            }
        }
    }

    @Override
    protected String doInBackground(final String... tokens) {

        if (isCancelled()) {
            return null;
        }

        HttpURLConnection connection = null;
        StringBuilder stringBuilder = new StringBuilder();
        // Loops until a successful read breaks out, an HTTP error or unexpected throwable returns
        // null, or failureCountEof exceeds MAX_RETRY_COUNT; in the last case the loop falls
        // through and the method returns whatever stringBuilder holds.
        while (failureCountEof <= MAX_RETRY_COUNT) {
            BufferedReader bufferedReader;
            // At least one argument is required; the token is read outside the try, so a call with
            // no arguments throws out of doInBackground.
            String token = tokens[0];

            InputStream is = null;
            try {

                // コネクションを確立
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();

                // タイムアウト時間
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(timeOut);
                connection.setReadTimeout(timeOut);
                // Only on a retry, a Connection: close header is sent, marking that exchange as
                // non-persistent.
                if (failureCountEof > 0) {
                    connection.setRequestProperty("Connection", "close");
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml");

                // パラメータをセット
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                StringBuilder paramBuf = new StringBuilder();
                // Builds the body; for token abc it is
                // <in><storeId>NNN</storeId><authenticatedToken>abc</authenticatedToken></in>,
                // with the token inserted as given.
                paramBuf.append("<in>");
                paramBuf.append("<storeId>");
                paramBuf.append("NNN");
                paramBuf.append("</storeId>");
                paramBuf.append("<authenticatedToken>");
                paramBuf.append(token);
                paramBuf.append("</authenticatedToken>");
                paramBuf.append("</in>");

                // データ出力
                writer.write(paramBuf.toString());
                // The body must be fully written and the writer closed before getResponseCode,
                // which completes the request and reads the status line.
                writer.flush();

                // ストリーム、ライターを閉じる
                writer.close();

                // 接続
                connection.connect();

                // 接続ステータスを取得
                final int responseCode = connection.getResponseCode();
                // Any status other than 200 ends the task with null at once, logged locally and to
                // Crashlytics; it does not count as a retryable failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("NSSApp", "IssueCardTask - doInBackground: HTTP Response Code=" + responseCode);
                    FirebaseCrashlytics.getInstance().log("E/IssueCardTask: HTTP Response Code=" + responseCode + " Url=" + url);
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
                // readLine strips line terminators, so a multi-line response is joined into one
                // line before it reaches the callback.
                while (null != (line = bufferedReader.readLine())) {
                    stringBuilder.append(line);
                }
                is.close();
                // A successful read leaves the loop at once, so failureCountEof keeps its value.
                break;

            } catch (EOFException ee) {
                FirebaseCrashlytics.getInstance().log("E/IssueCardTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(ee);
                ee.printStackTrace();
                failureCountEof++;
                // リトライ
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log("E/IssueCardTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                failureCountEof++;
                // リトライ
            } catch (Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("E/IssueCardTask: Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            } finally {
                // Closes the response stream on every exit from an attempt; if closing fails, the
                // method returns null even after a successful read.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    @Override
    public void onPostExecute(String postResult) {
        // Exceptions thrown by the callback are caught and printed, so they do not escape the
        // UI-thread dispatch.
        try {
            callback.callback(postResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * カードID発行のレスポンスXMLをパースします。
     *
     * @param xmlParam XML文字列
     * @return カードID
     */
    public static String parse(String xmlParam) {
        XmlPullParser parser = Xml.newPullParser();// XMLPullParserインスタンスを生成
        // Keeps the text of the last statusCode and cardId elements found anywhere in the
        // document, whatever their nesting.
        String statusCode = null;
        String cardId = null;

        try {
            parser.setInput(new StringReader(xmlParam));// 解析対象を設定

            // イベントタイプ判定
            int eventType = parser.getEventType();
            // Only START_TAG events are handled; nextText leaves the parser on the element's end
            // tag, so the following next() continues after that element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // タグ名取得
                        String tag = parser.getName();

                        // nextText throws when the element holds child elements; that exception,
                        // like a null or malformed input, lands in the catch and returns null.
                        if (tag.equals("statusCode")) {
                            statusCode = parser.nextText();
                        }
                        else if (tag.equals("cardId")) {
                            cardId = parser.nextText();
                        }
                        break;
                }
                eventType = parser.next();// 次に進める
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // parse成否を判定
        if (!String.valueOf(HttpURLConnection.HTTP_OK).equals(statusCode)) {
            Log.w("NSSApp", "IssueCardTask - parse: 結果ステータスコード=" + statusCode);
            cardId = null;
        }

        return cardId;
    }

}
