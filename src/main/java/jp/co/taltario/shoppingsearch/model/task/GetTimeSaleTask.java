/*
 * Fetches the time-sale JSON on a background thread and hands a parsed TimeSaleData to the
 * caller's TimeSaleCallback. onPreExecute checks the network on the UI thread and cancels early
 * through onCancel. doInBackground makes up to two GET attempts under objLock and returns the body
 * or null. onPostExecute passes that result through parse and then to the callback. parse does not
 * throw on malformed JSON; it fills as much of TimeSaleData as it can and returns it, while
 * failureCountEof persists across loop passes and drives both the retry limit and the Connection:
 * close header.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本日限定!時間限定タイムセールを取得を行うTask
 */
public class GetTimeSaleTask extends AsyncTask<Void, Void, String> {

    /**
     * Receives the parsed result on the UI thread from onPostExecute, or onCancel from
     * onPreExecute when the network check fails; it is called without a null check.
     */
    private TimeSaleCallback callback;

    /**
     * callback gets whatever parse produced, including a TimeSaleData with only its defaults when
     * the download or the JSON failed; in this class onCancel is called only for the offline case.
     */
    public interface TimeSaleCallback {
        void callback(TimeSaleData timeSaleData);

        void onCancel();
    }
    /**
     * Held for the whole body of doInBackground on this instance.
     */
    private final Object objLock = new Object();
    private String url = "";
    private int timeOut = 0;
    /**
     * Counts failed attempts caught as EOFException or IOException; it is never reset, so the
     * limit covers the task's whole run.
     */
    private int failureCountEof;
    /**
     * With the loop test failureCountEof <= MAX_RETRY_COUNT, a value of 1 allows attempts at
     * counts 0 and 1, so at most two requests.
     */
    private static final int MAX_RETRY_COUNT = 1;

    /**
     * timeOut becomes both the connect and the read timeout, in milliseconds, and url is opened as
     * given on every attempt.
     */
    public GetTimeSaleTask(String url, int timeOut, TimeSaleCallback callback) {
        this.url = url;
        this.timeOut = timeOut;
        this.callback = callback;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before any network work; a toast is shown and the task cancelled
        // only when the application context exists and the network check fails, so a null context
        // lets the request go ahead.
        Context context = ShoppingSearchApplication.getContext();
        if (context != null && !SystemManager.checkNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.msg_connect_network_failed), Toast.LENGTH_SHORT).show();
            // cancel(false) does not interrupt the task; doInBackground still starts and returns
            // null at its isCancelled check, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so onCancel below is the caller's notification.
            this.cancel(false);
            callback.onCancel();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.d("NSSApp", "GetTimeSaleTask - doInBackground: " + url);
        synchronized (objLock) {
            // Returning null here keeps a task cancelled in onPreExecute off the network.
            if (isCancelled()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();

            // Each pass is one HTTP attempt; success and HTTP errors return from inside the loop,
            // so the loop ends on its own only after failureCountEof passes MAX_RETRY_COUNT.
            while (failureCountEof <= MAX_RETRY_COUNT) {
                InputStream is = null;
                try {
                    // ここの URL のところを適宜変更
                    URL servletUrl = new URL(url);
                    HttpURLConnection urlConnection =
                            (HttpURLConnection) servletUrl.openConnection();

                    // ここの Method のところを適宜変更
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(timeOut);
                    urlConnection.setReadTimeout(timeOut);
                    // On a retry, asks the server to close the connection after this exchange
                    // instead of keeping it alive for reuse.
                    if (failureCountEof > 0) {
                        urlConnection.setRequestProperty(
                                "Connection",
                                "close"
                        );
                    }
                    // Request setup has to come before connect(), since request properties cannot
                    // be changed once the connection is made.
                    Urls.setBasicAuthForTest(urlConnection);
                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    // HTTPレスポンスコードが200（成功）以外の場合は処理を行わない
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // A non-200 status is reported to Crashlytics and ends the task with null
                        // at once; unlike I/O failures, it is not retried.
                        String msg = "E/GetTimeSaleTask: HTTP Response Code=" + responseCode + " Url=" + url;
                        FirebaseCrashlytics.getInstance().log(msg);
                        FirebaseCrashlytics.getInstance().recordException(new Error("HTTP Status Error"));

                        return null;
                    } else {

                        builder.setLength(0);
                        is = urlConnection.getInputStream();
                        BufferedReader br =
                                new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String line;

                        // StringBuilder にレスポンスを格納
                        while ((line = br.readLine()) != null) {
                            // readLine strips line terminators, so a multi-line body is joined
                            // without newlines; this does not affect JSON parsing.
                            builder.append(line);
                        }
                        is.close();
                        return builder.toString();
                    }
                } catch (EOFException e) {
                    String msg = "E/GetTimeSaleTask: Url=" + url;
                    FirebaseCrashlytics.getInstance().log(msg);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // EOFException is a subclass of IOException and is caught first, but both
                    // branches log and count the failure the same way and let the loop try again.
                    failureCountEof++;
                } catch (IOException e) {
                    String msg = "E/GetTimeSaleTask: Url=" + url;
                    FirebaseCrashlytics.getInstance().log(msg);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // MalformedURLException is an IOException too, so a bad url is counted and
                    // retried like a network error.
                    failureCountEof++;
                } catch (Throwable t) {
                    // Any other throwable ends the task with null without a retry.
                    t.printStackTrace();
                    String msg = "E/GetTimeSaleTask: Url=" + url;
                    FirebaseCrashlytics.getInstance().log(msg);
                    FirebaseCrashlytics.getInstance().recordException(t);
                    return null;
                } finally {
                    // Closes the stream on every exit path; if close fails, null is returned, and
                    // a return from finally replaces whatever the try block returned.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }
                }
            }

            // Reached only after both attempts failed with I/O errors; builder then holds no text,
            // because it is filled only on the path that returns immediately.
            Log.d("NSSApp", "GetTimeSaleTask - doInBackground: Result=" + builder.toString());
            return builder.toString();

        }
    }

    @Override
    public void onPostExecute(String result) {
        // parse runs on the UI thread with the raw result, null included; its catch blocks turn a
        // null or unparsable body into a TimeSaleData that holds only what its constructor set.
        TimeSaleData timeSaleData = parse(result);
        try {
            callback.callback(timeSaleData);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from the callback are printed and then rethrown, so they propagate on the
            // UI thread.
            throw e;
        }
    }

    /**
     * 取得した文字列をJSON形式で解析
     *
     * @param result
     * @return
     */
    public TimeSaleData parse(String result) {

        final String STATUS_CODE_OK = "200";

        List<TimeSaleItem> timeSaleItemList = new ArrayList<>();
        TimeSaleData timeSaleData = new TimeSaleData();

        try {
            JSONObject parentJsonObject = new JSONObject(result);
            // A missing status_code throws here, and the outer catch leaves timeSaleData with no
            // result code and no item list.
            timeSaleData.setResultCd(parentJsonObject.getString("status_code"));

            // タイムセールAPIステータスコード402 または 401 のときはここで処理を終える
            if (timeSaleData.getResultCd().equals("402")
                    || timeSaleData.getResultCd().equals("401")) {
                // For 401 or 402 the data is flagged as not invalid and returned without an item
                // list.
                timeSaleData.setIsInvalid(false);
                return timeSaleData;
            }

            // Any other non-200 status returns with only the result code set; the invalid flag
            // stays as the TimeSaleData constructor left it.
            if (!timeSaleData.getResultCd().equals(STATUS_CODE_OK)) {
                Log.d("NSSApp", "GetTimeSaleTask - parse: status_code=" + timeSaleData.getResultCd());
                return timeSaleData;
            }

            JSONObject resultJsonObject = parentJsonObject.getJSONObject("result");
            JSONObject itemSearchInfoXmlJsonObject = resultJsonObject.getJSONObject("itemSearchInfoXML");
            // rcd is a separate result code inside the payload. For example, 200 or 250 marks the
            // data valid and 199 or 300 marks it invalid, yet items are still parsed for an
            // invalid rcd as long as itemSearchInfo is present.
            int rcd = itemSearchInfoXmlJsonObject.getInt("rcd");

            // rcd（検索結果コード）によってAPIの有効時間・無効時間を設定する（200 - 299までは有効）
            timeSaleData.setIsInvalid(HttpURLConnection.HTTP_OK > rcd
                    || rcd >= 300);

            // APIが無効時間の場合はitemSearchInfoObjectが返ってこないので、これ以降の処理を行わない
            if (!itemSearchInfoXmlJsonObject.has("itemSearchInfo")) {
                // A missing itemSearchInfo forces the invalid flag on, whatever rcd said.
                timeSaleData.setIsInvalid(true);
                return timeSaleData;
            }

            JSONObject itemSearchInfoJsonObject = itemSearchInfoXmlJsonObject.getJSONObject("itemSearchInfo");
            // A missing itL array throws into the outer catch, which leaves timeSaleItemList unset
            // on timeSaleData.
            JSONArray itlJsonArray = itemSearchInfoJsonObject.getJSONArray("itL");

            for (int itlCounter = 0; itlCounter < itlJsonArray.length(); itlCounter++) {
                // Each item gets a fresh object and is added only after every field below parses,
                // so a missing or mistyped field drops just that item and the loop goes on with
                // the rest.
                TimeSaleItem timeSaleItem = new TimeSaleItem();
                // 解析に失敗した商品は読み飛ばす
                try {
                    // 商品検索結果からItemSearchInfoオブジェクト に展開
                    JSONObject itlObject = itlJsonArray.getJSONObject(itlCounter);
                    JSONObject itemSearchInfo = itlObject.getJSONObject("it");

                    // 商品コードを設定
                    timeSaleItem.setItemCode(itemSearchInfo.getString("itCd"));

                    // 商品名を設定
                    timeSaleItem.setItemName(itemSearchInfo.getString("itNm"));

                    // 商品画像のURLを設定
                    timeSaleItem.setItemImagePath(itemSearchInfo.getString("img"));

                    // 商品URLのURLを設定
                    timeSaleItem.setItemUrl(itemSearchInfo.getString("itUrl"));

                    // 税抜き表示価格 (低)
                    timeSaleItem.setSellingPriceLow(itemSearchInfo.getInt("tspwl"));

                    // 税抜き表示価格 (高)
                    timeSaleItem.setSellingPriceHigh(itemSearchInfo.getInt("tspwh"));

                    // 税込み表示価格 (低)
                    timeSaleItem.setSellingPriceLowIncludingTax(itemSearchInfo.getInt("tspl"));

                    // 税込み表示価格 (高)
                    timeSaleItem.setSellingPriceHighIncludingTax(itemSearchInfo.getInt("tsph"));

                    // 税込み割引率 (低)
                    timeSaleItem.setDiscountRateLow(itemSearchInfo.getInt("tdcl"));

                    // 税込み割引率 (高)
                    timeSaleItem.setDiscountRateHigh(itemSearchInfo.getInt("tdch"));

                    // 販売開始日
                    timeSaleItem.setSalesStartDate(itemSearchInfo.getString("startDt"));


                    // 販売終了日
                    timeSaleItem.setSalesEndDate(itemSearchInfo.getString("endDt"));

                    // いいね登録フラグ
                    timeSaleItem.setWatchFlag(itemSearchInfo.getBoolean("wlFlag"));

                    // いいね合計登録数
                    timeSaleItem.setWatchRegistCount(itemSearchInfo.getInt("wlNo"));

                    // 在庫フラグ
                    timeSaleItem.setSoldOutFlag(itemSearchInfo.getBoolean("sFlg"));

                    // The salesDivList, exCoList and exSiList arrays are required; if any key is
                    // absent, the per-item catch skips the item even when its scalar fields were
                    // fine.
                    JSONArray salesDivListJsonArray = itemSearchInfo.getJSONArray("salesDivList");
                    List<String> salesDivList = new ArrayList<String>();
                    for (int salesDivListCounter = 0; salesDivListCounter < salesDivListJsonArray.length(); salesDivListCounter++) {
                        salesDivList.add(salesDivListJsonArray.getString(salesDivListCounter));
                    }
                    timeSaleItem.setSalesDivList(salesDivList);

                    JSONArray exCoListJsonArray = itemSearchInfo.getJSONArray("exCoList");
                    List<TimeSaleItem.ExColor> exColorList = new ArrayList<TimeSaleItem.ExColor>();
                    for (int exColorListCounter = 0; exColorListCounter < exCoListJsonArray.length(); exColorListCounter++) {
                        JSONObject exColorListJsonObject = exCoListJsonArray.getJSONObject(exColorListCounter);
                        // Each color entry wraps its fields in an exCo object, and both id and nm
                        // must be present; size entries below follow the same shape under exSi.
                        JSONObject exCoJsonObject = exColorListJsonObject.getJSONObject("exCo");
                        TimeSaleItem.ExColor exColor = new TimeSaleItem.ExColor();
                        exColor.setId(exCoJsonObject.getString("id"));
                        exColor.setNm(exCoJsonObject.getString("nm"));
                        exColorList.add(exColor);
                    }
                    timeSaleItem.setExColorList(exColorList);

                    int dCoCount = itemSearchInfo.getInt("dCoCnt");
                    timeSaleItem.setDisplayCoCnt(dCoCount);

                    JSONArray exSiListJsonArray = itemSearchInfo.getJSONArray("exSiList");
                    List<TimeSaleItem.ExSize> exSiList = new ArrayList<TimeSaleItem.ExSize>();
                    for (int exSiListCounter = 0; exSiListCounter < exSiListJsonArray.length(); exSiListCounter++) {
                        JSONObject exSiListJsonObject = exSiListJsonArray.getJSONObject(exSiListCounter);
                        JSONObject exSiJsonObject = exSiListJsonObject.getJSONObject("exSi");
                        TimeSaleItem.ExSize exSize = new TimeSaleItem.ExSize();
                        exSize.setId(exSiJsonObject.getString("id"));
                        exSize.setNm(exSiJsonObject.getString("nm"));
                        exSiList.add(exSize);
                    }
                    timeSaleItem.setExSizeList(exSiList);

                    String dSiNmMin = itemSearchInfo.getString("dSiNmMin");
                    timeSaleItem.setDisplaySizeMin(dSiNmMin);

                    String dSiNmMax = itemSearchInfo.getString("dSiNmMax");
                    timeSaleItem.setDisplaySizeMax(dSiNmMax);

                    timeSaleItemList.add(timeSaleItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set only when the whole envelope parsed; the list is empty if every item was
            // skipped.
            timeSaleData.setTimeSaleItemList(timeSaleItemList);
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.d("NSSApp", "GetTimeSaleTask - parse: timeSaleData=" + timeSaleData);
        return timeSaleData;
    }

    /**
     * 表示用ダミーデータを生成する
     *
     * @return TimeSaleItemオブジェクト
     */
    private TimeSaleItem createDebugTimeSaleItem() {
        // Fills only the scalar fields and an empty sales-division list; the color and size lists,
        // the display color count and the size range stay as TimeSaleItem leaves them.
        TimeSaleItem timeSaleItem = new TimeSaleItem();
        timeSaleItem.setItemCode("BOY0718E0011");
        timeSaleItem.setItemName("洗えるＶネックニット");
        timeSaleItem.setItemImagePath("/img/item/BOY07/BOY0718E0011/BOY0718E0011_m_a001.jpg");
        timeSaleItem.setItemUrl("https://www.store.example/item/BOY0718E0011?areaid=spsale");
        timeSaleItem.setSellingPriceLow(2480);
        timeSaleItem.setSellingPriceHigh(3120);
        timeSaleItem.setSellingPriceLowIncludingTax(3000);
        timeSaleItem.setSellingPriceHighIncludingTax(4000);
        timeSaleItem.setDiscountRateLow(10);
        timeSaleItem.setDiscountRateHigh(30);
        timeSaleItem.setSalesStartDate("2018-11-26 13:00:00");
        timeSaleItem.setSalesEndDate("2018-11-27 11:00:00");
        timeSaleItem.setWatchFlag(false);
        timeSaleItem.setWatchRegistCount(0);
        timeSaleItem.setSoldOutFlag(false);
        timeSaleItem.setSalesDivList(new ArrayList<String>());

        return timeSaleItem;
    }

    private void setDebugData(TimeSaleItem obj, int count) {
    }
}
