/*
 * Activates a member card by POSTing an XML document with the card ID, validation code and
 * authentication token, then hands the raw response text to a login callback on the UI thread.
 * onPreExecute checks the network first and cancels the task when offline. doInBackground does the
 * blocking HTTP work and returns null on cancellation, on a non-200 status, or on any exception.
 * Because AsyncTask skips onPostExecute for a cancelled task, the callback only runs when the
 * request was actually attempted, and it can still receive null.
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

//会員IDアクティベーションAPIタスク
public class ActivateCardTask extends AsyncTask<String, Void, String> {

    /**
     * Timeout in milliseconds, passed to setConnectTimeout and setReadTimeout, so neither
     * connecting nor reading the reply waits indefinitely.
     */
    private String url = "";
    private int timeOut = 0;
    /**
     * Reuses the login task's callback type; it receives the response body as one string, or null
     * on failure.
     */
    private LoginTask.LoginTaskCallback callback;

    /**
     * 会員IDアクティベーションAPIタスク コンストラクタ
     * @param u URL
     * @param t タイムアウト
     * @param c コールバック
     */
    public ActivateCardTask(String u, int t, LoginTask.LoginTaskCallback c) {
        url = u;
        timeOut = t;
        callback = c;
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // When no application context is available, the network check is skipped and the request
        // goes ahead anyway.
        Context context = ShoppingSearchApplication.getContext();
        if (context != null) {
            boolean f = SystemManager.checkNetwork(context);
            if (f == false) {
                Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
                // cancel(false) does not interrupt anything; it only sets the flag that
                // doInBackground checks before doing any work.
                this.cancel(false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected String doInBackground(String... params) {

        if (isCancelled()) return null;

        StringBuilder sb = new StringBuilder();

        // Callers must pass at least three strings in this order: card ID, validation code, token.
        // This indexing sits outside the try, so a shorter array throws out of doInBackground.
        String cardId = params[0];
        String validationCode = params[1];
        String authenticatedToken = params[2];

        InputStream is=null;
        try {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection)u.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml");

            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(con.getOutputStream()));
            // Each value is escaped before concatenation, so a card ID of "A&B" is sent as
            // "A&amp;B". A null value makes escapeXml return null, which concatenation writes as
            // the text "null".
            out.write("<in><storeId>NNN</storeId><authenticatedToken>"+escapeXml(authenticatedToken)+"</authenticatedToken><cardId>" + escapeXml(cardId) + "</cardId><validationCode>" + escapeXml(validationCode) + "</validationCode></in>");
            out.flush();
            out.close();

            con.connect();

            int status = con.getResponseCode();
            // Only exactly 200 counts as success; any other code, 204 included, is logged to
            // Crashlytics and yields null.
            if (status != 200) {
                FirebaseCrashlytics.getInstance().log("E/ActivateCardTask: HTTP Response Code=" + status + " Url=" + url);
                FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));
                return null;
            }


            is = con.getInputStream();
            // readLine drops line terminators, so a multi-line reply comes back joined into a
            // single line.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            is.close();


        } catch (Exception e) {
            e.printStackTrace();

            //firebase
            FirebaseCrashlytics.getInstance().log("E/ActivateCardTask: Url=" + url);
            FirebaseCrashlytics.getInstance().recordException(e);

            return null;
        }
        finally {
            try{
                if( is != null ) is.close();
            }
            catch( Exception e ){	e.printStackTrace(); return null;}
        }

        return sb.toString();
    }

    @Override
    public void onPostExecute(String result) {

        try {
            // Any exception thrown by the callback is caught and printed, so a failing caller
            // cannot crash the UI thread here.
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //XMLの特殊文字をエスケープする
    private static String escapeXml(String s) {
        // Null passes straight through, which is why a missing parameter shows up as "null" in the
        // request body.
        if (s == null) return null;
        // The ampersand is replaced first; otherwise the entities made by later replacements would
        // be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
