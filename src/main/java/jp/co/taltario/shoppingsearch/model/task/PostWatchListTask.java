/*
 * Posts a single time-sale item to a watch-list add or remove endpoint in the background and hands
 * the raw response text to a caller-supplied callback. The constructor reads the flag and ids from
 * a Bundle. onPreExecute cancels the task and calls onCancel when no network is found.
 * doInBackground sends the JSON body and reads the reply, and onPostExecute passes that text on,
 * on the UI thread. A null result means failure, and getStatusCode lets the caller pull
 * status_code out of a reply.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostWatchListTask extends AsyncTask<TimeSaleItem, Void, String> {
    private int timeOut = 0;
    private String url = "";
    private String timeSaleId;
    private String areaId;
    private boolean deleteFlag;
    private PostWatchListTaskCallback callback;
    private String endDatetime;
    private int failureCountEof;
    private static final int MAX_RETRY_COUNT = 1;

    public static final String ARG_TIME_SALE_ID = "TIME_SALE_ID";
    public static final String ARG_AREA_ID = "AREA_ID";
    public static final String ARG_DELETE_FLAG = "DELETE_FLAG";


    /**
     * A missing DELETE_FLAG means add, and missing ids are stored as null. timeOut is in
     * milliseconds, and 0 makes HttpURLConnection wait without limit.
     */
    public PostWatchListTask(Bundle bundle, int timeOut,
                             PostWatchListTaskCallback callback) {

        this.deleteFlag = bundle.getBoolean(ARG_DELETE_FLAG, false);

        this.timeSaleId = bundle.getString(ARG_TIME_SALE_ID);
        this.areaId = bundle.getString(ARG_AREA_ID);
        this.timeOut = timeOut;
        this.callback = callback;
    }

    /**
     * Both methods run on the UI thread: onCancel from onPreExecute when no network is found, and
     * callback from onPostExecute with the response text, or null on failure.
     */
    public interface PostWatchListTaskCallback {
        public void callback(String result);

        public void onCancel();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = ShoppingSearchApplication.getContext();
        // A null context skips the check, so the request is still tried. cancel(false) makes
        // doInBackground return null and makes AsyncTask skip onPostExecute, which is why onCancel
        // is called here directly.
        if (context != null && !SystemManager.checkNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            this.cancel(false);
            callback.onCancel();
        }
    }

    @Override
    protected String doInBackground(TimeSaleItem... params) {
        StringBuilder result = new StringBuilder();

        if (this.isCancelled()) {
            return null;
        }

        InputStream is = null;
        BufferedReader br = null;
        // Only the first item is sent. It is read before the try, so calling execute with no items
        // throws instead of returning null.
        TimeSaleItem item = params[0];
        try {
            // deleteFlag alone chooses between the remove and add endpoints; the request body is
            // the same for both.
            String urlStr = deleteFlag ? "https://timesale.shop.example/v3/remove_watch_list.php" : "https://timesale.shop.example/v3/add_watch_list.php";
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");  // POSTを指定
            // Both connecting and reading the response are bounded by timeOut.
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Connection", "close");

            JSONArray itemJsonArray = new JSONArray();

            JSONObject itemJsonObj = new JSONObject();
            itemJsonObj.put("itCd", item.getItemCode());
            itemJsonArray.put(itemJsonObj);

            // The body has the form {"areaid":…,"uuid":…,"items":[{"itCd":…}]}. org.json drops a
            // key whose value is null, so a missing area id leaves areaid out of the body.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("areaid", areaId);
            jsonObj.put("uuid", this.timeSaleId);
            jsonObj.put("items", itemJsonArray);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            writer.write(jsonObj.toString());

            writer.flush();
            writer.close();

            // getOutputStream has already connected, so this call adds nothing; getResponseCode
            // below is what waits for the server's reply.
            con.connect();

            Log.d("NSSApp", "PostWatchListTask - doInBackground: jsonObj.toString()=" + jsonObj.toString());

            int statusCode = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, is logged and treated as
            // failure with a null result.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                FirebaseCrashlytics.getInstance().log("E/PostWatchListTask: HTTP Response Code=" + statusCode + " Url=" + this.url);
                Error err = new Error("HTTP Status Error");
                FirebaseCrashlytics.getInstance().recordException(err);
                return null;
            }

            is = con.getInputStream();

            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String eachLine = null;
            // Lines are joined without separators, so a multi-line reply becomes one string, which
            // getStatusCode can still parse when it is JSON.
            while ((eachLine = br.readLine()) != null) {
                result.append(eachLine);
            }
            is.close();
            Log.d("NSSApp", "PostWatchListTask - doInBackground: result=" + result);
        } catch (EOFException e) {
            FirebaseCrashlytics.getInstance().log("E/PostWatchListTask: Url=" + this.url);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            failureCountEof++;
            return null;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("E/PostWatchListTask: Url=" + this.url);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            failureCountEof++;
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("E/PostWatchListTask: Url=" + this.url);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // A failure while closing the stream replaces an otherwise successful result with
            // null.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return result.toString();
    }

    @Override
    public void onPostExecute(String result) {
        try {
            callback.callback(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * jsonの文字列からstatus_codeを取得します。
     * @param result
     * @return status_code 成功／失敗が空文字の場合はエラー
     */
    public static String getStatusCode(String result) {
        // Any parse failure or a missing key leaves this empty string. For example,
        // {"status_code":"1"} gives "1", while "abc" gives "".
        String status_code = "";

        try {
            JSONObject resultObj = new JSONObject(result);
            status_code = resultObj.getString("status_code");
        }catch(Exception e){
            e.printStackTrace();
        }
        return status_code;
    }
}
