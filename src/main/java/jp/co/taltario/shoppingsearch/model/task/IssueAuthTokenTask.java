/*
 * Requests an authentication token on a background thread by POSTing an XML body that carries a
 * terminal notification id. onPreExecute cancels when the network check fails, doInBackground
 * makes up to two attempts and returns the raw response text or null, and onPostExecute hands that
 * text unparsed to the callback. The static parse method is separate: it turns such XML text into
 * the token, or into null unless the statusCode element is 200.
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

/**
 * 認証トークン発行を行うTask
 */
public class IssueAuthTokenTask extends AsyncTask<String, Void, String> {
    /**
     * Receives the raw response text, or null after an HTTP error or an unexpected failure.
     */
    private IssueAuthTokenTaskCallback  callback;
    private String                      url = "";
    private int                         timeOut = 0;

    /**
     * Counts I/O failures across attempts and is never reset; with MAX_RETRY_COUNT at 1 the loop
     * runs at counts 0 and 1, so at most two requests are made.
     */
    private int failureCountEof;
    private static final int MAX_RETRY_COUNT = 1;

    public interface IssueAuthTokenTaskCallback {
        void callback(String result);
    }

    public IssueAuthTokenTask(String url,
                              int    timeOut,
                              IssueAuthTokenTask.IssueAuthTokenTaskCallback callback) {
        this.url     = url;
        this.timeOut = timeOut;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = ShoppingSearchApplication.getContext();
        if (context != null && !SystemManager.checkNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            // No callback is invoked on this path, because AsyncTask skips onPostExecute for a
            // cancelled task, so the caller is not notified.
            this.cancel(false);
        }
    }

    @Override
    protected String doInBackground(String... bodyParam) {
        // A task cancelled in onPreExecute returns here before any request.
        if (isCancelled()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        LOOP:
        while (failureCountEof <= MAX_RETRY_COUNT) {
            InputStream is = null;
            try {
                URL servletUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) servletUrl.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(timeOut);
                urlConnection.setReadTimeout(timeOut);
                if (failureCountEof > 0) {
                    // On the retry, asks the server to close the connection after the exchange
                    // instead of keeping it alive for reuse.
                    urlConnection.setRequestProperty(
                            "Connection",
                            "close"
                    );
                }
                urlConnection.setRequestProperty("Content-Type", "text/xml");
                // Enables the request body, which must be fully written before getResponseCode
                // sends the request.
                urlConnection.setDoOutput(true);

                // The first execute argument is required; with none, the index error falls to the
                // Throwable branch and the task returns null.
                String terminalNotificationId = bodyParam[0];
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));

                String body = "<in>" +
                        "<storeId>NNN</storeId>" +
                        "<osDiv>02</osDiv>" +             //OS区分 Androidは"02"
                        "<terminalNotificationId>" + terminalNotificationId + "</terminalNotificationId>" +
                        "</in>";

                writer.write(body);
                writer.flush();
                writer.close();

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // HTTPレスポンスコードが200（成功）以外の場合は処理を行わない
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // A non-200 status ends the task with null and is not retried.
                    Log.e("NSSApp", "IssueAuthTokenTask - doInBackground: Http Response Code=" + responseCode);
                    String msg = "E/IssueAuthTokenTask: HTTP Response Code=" + responseCode + " Url=" + url;
                    FirebaseCrashlytics.getInstance().log(msg);
                    FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));
                    return null;
                } else {
                    is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;

                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                    is.close();
                    // On success, the labelled break leaves the loop with the response body in
                    // builder.
                    break LOOP;
                }

            } catch (EOFException e) {
                String msg = "E/IssueAuthTokenTask: Url=" + url;
                FirebaseCrashlytics.getInstance().log(msg);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                failureCountEof++;
            } catch (IOException e) {
                String msg = "E/IssueAuthTokenTask: Url=" + url;
                FirebaseCrashlytics.getInstance().log(msg);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // MalformedURLException and EOFException are both IOExceptions, so each is counted
                // and retried.
                failureCountEof++;
            } catch (Throwable t) {
                // Any other throwable ends the task with null without a retry.
                t.printStackTrace();
                String msg = "E/IssueAuthTokenTask: Url=" + url;
                FirebaseCrashlytics.getInstance().log(msg);
                FirebaseCrashlytics.getInstance().recordException(t);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // If close fails, null is returned, replacing any value from the try
                        // block.
                        return null;
                    }
                }
            }
        }

        // After two I/O failures builder is still untouched, so the text returned is empty rather
        // than null; the callback sees null only after an HTTP error or another exception.
        return builder.toString();
    }

    @Override
    public void onPostExecute(String result) {
        try {
            // The raw text goes to the callback unparsed, and exceptions from the callback are
            // printed and swallowed.
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得した文字列をXML形式で解析し認証トークンを抽出する
     *
     * @param result
     * @return 認証トークン
     */
    public static String parse(String result) {
        // Walks every event of the document and keeps the text of each statusCode and
        // authenticatedToken start tag; if a tag repeats, the last one wins.
        XmlPullParser parser = Xml.newPullParser();
        String statusCode = null;    //ステータスコード
        String authToken = null;   //認証トークン

        try {
            // A null result makes the StringReader constructor throw, and that failure, like any
            // parse error, returns null through the catch below.
            parser.setInput(new StringReader(result));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equals("statusCode")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() call below continues after that element.
                            statusCode = parser.nextText();
                        } else if (tagName.equals("authenticatedToken")) {
                            authToken = parser.nextText();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        //ステータスコードと認証トークンのXMLパース結果を返す(ステータスコードが200のときは認証トークンを返し、200以外はnull)
        if (!String.valueOf(HttpURLConnection.HTTP_OK).equals(statusCode)) {
            return null;
        } else {
            return authToken;
        }

    }
}
