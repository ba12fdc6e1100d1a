/*
 * Drives a time-sale item grid inside a host view. It builds a request URL from the stored uuid
 * and area, fetches the list on a background task, and adds or removes header views (notice,
 * no-item, countdown) depending on the result and the campaign start time. initSwipeRefreshLayout
 * and initItemGrid must run before fetchItems, because they set the refine layout, the grid and
 * the uuid that fetching and display read. Each fetch records its URL in lastItemsUrl so that
 * older responses are dropped, and in every mode but soon a second request marks sold-out items
 * before the adapter refreshes. Static helpers open item detail screens, send watch-list push
 * events through Leanplum and fetch the campaign start and end times.
 */
package jp.co.taltario.shoppingsearch.model.timesale;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.leanplum.Leanplum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleItemDetailActivity;
import jp.co.taltario.shoppingsearch.api.ItemDetailListApi;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.event.WatchListChangedEvent;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.GetTimeSaleTask;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.view.timesale.HeaderFooterGridView;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TimeSale {

    /**
     * The detail screen for items whose sale has not started is opened from the activity with this
     * code, so the result arrives in that activity's onActivityResult.
     */
    public static final int REQUEST_CODE_DETAIL = 1;  // 詳細画面Activity起動時のリクエストコード

    public static final String TIME_SALE_MODE_NOW = "now";  // SaleActivity モード タイムセール中
    public static final String TIME_SALE_MODE_SOON = "soon";  // SaleActivity モード タイムセール直前
    public static final String TIME_SALE_MODE_WATCH_LIST = "watch_list";  // SaleActivity モード ウォッチリスト

    /**
     * Set in initItemGrid and looked up again in updateGridViewNoItemMessage; every header helper
     * and fetch reads it, so one of those must run first.
     */
    private GridView gridView;
    /**
     * Created on the first updateGridView call and reused afterwards, so its watch-list callbacks
     * keep the mode and areaId of that first call.
     */
    private TimeSaleListAdapter itemsAdapter;
    /**
     * URL of the newest fetch; responses for any other URL are ignored, and reloadItems repeats
     * it.
     */
    private String lastItemsUrl;
    /**
     * Each header field is non-null only while its view is attached to a HeaderFooterGridView, so
     * show and hide calls can be repeated without adding duplicates.
     */
    private View countDownHeaderView;
    /**
     * Created lazily for the per-second countdown; at most one tick is queued on it at a time.
     */
    private Handler countDownHandler;
    private View timeSaleNoticeHeaderView;
    private View timeSaleNoItemHeaderView;
    /**
     * Set by initSwipeRefreshLayout; made visible only when a fetch returns items.
     */
    private FrameLayout refineLayout;
    private AddCartButtonClickListener addCartButtonClickListener;
    private TimeSaleInfo info;
    private KeyVisualApi.KeyVisualResponse keyvisualInfo;

    private View mainView;
    /**
     * uuid read from preferences in initItemGrid and inserted into the list and watch-list URLs.
     */
    private String timeSaleId;

    /**
     * index is the banner image view's position (0 to 5), one less than the banner's position in
     * the key visual list.
     */
    public interface OnBottomBannerClickListener {
        void onClick(KeyVisualApi.KeyVisualContent banner, int index);
    }

    /**
     * Receives cart-button taps forwarded from the adapter; when none is set, the taps are
     * dropped.
     */
    public interface AddCartButtonClickListener {
        void onClick(TimeSaleItem item);
    }

    public void setAddCartButtonClickListener(AddCartButtonClickListener listener) {
        this.addCartButtonClickListener = listener;
    }

    /**
     * Only stores the arguments; views are looked up later by the init methods through getView.
     */
    public TimeSale(View mainView, TimeSaleInfo info, KeyVisualApi.KeyVisualResponse keyVisualResponse) {
        this.info = info;
        this.keyvisualInfo = keyVisualResponse;
        this.mainView = mainView;
    }

    /**
     * 注意書きのヘッダービューを作る
     */
    public static View createTimeSaleNoticeHeaderView(Context context) {
        // Inflated with no parent so the view can be attached afterwards as a grid header.
        View view = LayoutInflater.from(context).inflate(R.layout.timesale_now_header_text, null);
        TextView regularText = view.findViewById(R.id.text);
        regularText.setText(context.getString(R.string.timesale_now_header_text));
        TextView linkText = view.findViewById(R.id.text_link);
        // The underlined text marks the tappable part; taps on this header are handled in the
        // click listener set by initItemGrid.
        linkText.setText(Html.fromHtml("<u>" + context.getString(R.string.timesale_now_header_link_text) + "</u>"));
        return view;
    }

    /**
     * 注意書きのヘッダービューを表示させる
     * @param context
     */
    private void showTimeSaleNoticeHeader(Context context) {
        // Guard against attaching a second notice header.
        if (timeSaleNoticeHeaderView != null) {
            return;
        }
        // Only HeaderFooterGridView supports headers; on any other grid nothing is added and the
        // field stays null.
        if (gridView instanceof HeaderFooterGridView) {
            timeSaleNoticeHeaderView = createTimeSaleNoticeHeaderView(context);
            ((HeaderFooterGridView) gridView).addHeaderView(timeSaleNoticeHeaderView);
        }
    }

    /**
     * 注意書きのヘッダービューを削除させる
     */
    private void hideTimeSaleNoticeHeader() {
        if (timeSaleNoticeHeaderView == null) {
            return;
        }
        if (gridView instanceof HeaderFooterGridView) {
            ((HeaderFooterGridView) gridView).removeHeaderView(timeSaleNoticeHeaderView);
            // Cleared only after removal, so a later show call can attach a new header.
            timeSaleNoticeHeaderView = null;
        }
    }

    public View createNoItemHeaderView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.header_timesale_no_item, null);
    }

    private void showNoItemHeader(Context context) {
        // Default message for the case with no items.
        showNoItemHeader(context, "お取り扱い商品はございません。");
    }

    /**
     * 商品なしのヘッダービューを作り、表示させる
     * @param context
     * @param noItemMessage 表示するメッセージ
     */
    private void showNoItemHeader(Context context, String noItemMessage) {
        // If a no-item header is already attached, its text is left unchanged, even when a
        // different message is passed.
        if (timeSaleNoItemHeaderView != null) {
            return;
        }
        if (gridView instanceof HeaderFooterGridView) {
            timeSaleNoItemHeaderView = createNoItemHeaderView(context);
            TextView textView = timeSaleNoItemHeaderView.findViewById(R.id.no_item_text);
            // The message is set only if the layout has this text view.
            if (textView != null) {
                textView.setText(noItemMessage);
            }
            ((HeaderFooterGridView) gridView).addHeaderView(timeSaleNoItemHeaderView);
        }
    }

    private void hideNoItemHeader() {
        if (timeSaleNoItemHeaderView == null) {
            return;
        }
        if (gridView instanceof HeaderFooterGridView) {
            ((HeaderFooterGridView) gridView).removeHeaderView(timeSaleNoItemHeaderView);
            timeSaleNoItemHeaderView = null;
        }
    }

    public View createCountDownHeaderView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.header_timesale_count_down, null);
    }

    /**
     * Fixed-width, zero-padded fields make strings in this format sort in time order, which the
     * compareTo checks in transItemDetail and setNotificationForDeleteFromWathList depend on.
     */
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 開始時刻までのカウントダウンを表示し、1日未満なら1秒ごとに更新する
     * @param context
     */
    private void startCountDownHeaderTimer(final Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPANESE);
        String nowDateTime = sdf.format(new Date());
        // Milliseconds from now until the campaign start; the current time is formatted and parsed
        // again, so sub-second precision is dropped.
        long timeDiff = calcTimeDiffOfDateTimes(info.getStartDatetime(), nowDateTime);
        if (timeDiff <= 0) {  // タイムセールの開始前ではなくなった
            // カウントダウンを止める
            countDownHandler.removeCallbacksAndMessages(null);
            return;
        }
        // カウントダウン表示するものの準備
        long timeDiffDay = timeDiff / (24 * 60 * 60 * 1000);
        String countDownText;
        // In this branch no tick is posted, so the day count changes only when the list is fetched
        // again.
        if (timeDiffDay >= 1) {  // 残り1日以上
            countDownText = timeDiffDay + "日";
            showCountDownHeaderView(gridView.getContext(), countDownText);
        }
        else {  // 残り1日未満
            // Hours need no modulo because the diff is under one day; 3,723,000 ms gives 1, 2 and
            // 3, shown as "01:02:03".
            long timeDiffHour = timeDiff / (60 * 60 * 1000); // 残り時間（時）
            long timeDiffMin = (timeDiff / (60 * 1000)) % 60; // ^^^^       （分）
            long timeDiffSec = (timeDiff / 1000) % 60; // ^^^^                （秒）
            countDownText = String.format(Locale.JAPANESE,"%02d:%02d:%02d", timeDiffHour,timeDiffMin,timeDiffSec);
            showCountDownHeaderView(gridView.getContext(), countDownText);
            if (countDownHandler == null) {
                countDownHandler = new Handler();
            }
            // Clearing pending ticks before posting keeps only one tick queued, whether the call
            // came from a fetch or from the previous tick.
            countDownHandler.removeCallbacksAndMessages(null);
            // Each tick recomputes the diff from the clock instead of counting down, so delays in
            // the handler do not build up; ticking stops once the start time is reached.
            countDownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountDownHeaderTimer(context);
                }
            }, 1000);
        }
    }

    /**
     * カウントダウンヘッダービューを表示する（新規作成または refresh する）
     * @param context
     * @param text
     */
    private void showCountDownHeaderView(Context context, String text) {
        // On repeated ticks only the text of the attached header changes.
        if (countDownHeaderView != null) {  // 既に表示されている数字を refresh
            TextView countdownTextView = countDownHeaderView.findViewById(R.id.timesale_count_down_text);
            if (countdownTextView != null) {
                countdownTextView.setText(text);
            }
            return;
        }
        // ヘッダービューを表示
        if (gridView instanceof HeaderFooterGridView) {
            countDownHeaderView = createCountDownHeaderView(context);
            TextView countdownTextView = countDownHeaderView.findViewById(R.id.timesale_count_down_text);
            if (countdownTextView != null) {
                countdownTextView.setText(text);
            }
            ((HeaderFooterGridView) gridView).addHeaderView(countDownHeaderView);
        }
    }

    /**
     * カウントダウンヘッダービューを隠す
     */
    private void hideCountDownHeaderView() {
        // Removes the header and also drops queued ticks; otherwise a pending tick would call
        // showCountDownHeaderView and attach the header again.
        if (countDownHeaderView == null) {
            return;
        }
        // ヘッダービューを削除
        if (gridView instanceof HeaderFooterGridView) {
            ((HeaderFooterGridView) gridView).removeHeaderView(countDownHeaderView);
            countDownHeaderView = null;
        }
        // ハンドラーを削除
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            // Cleared so the next countdown creates a new handler.
            countDownHandler = null;
        }
    }

    /**
     * Footers exist only on HeaderFooterGridView; on other grids the view is not added.
     */
    private void addFooterView(View view) {
        // Footerを追加
        if (gridView instanceof HeaderFooterGridView) {
            ((HeaderFooterGridView) gridView).addFooterView(view, keyvisualInfo, false);
        }
    }

    /**
     * Builds one footer with up to six banner images taken from the key visual list, skipping its
     * first entry, and attaches it to the grid.
     */
    public void displayFooterKeyvisual(Context context, final OnBottomBannerClickListener listener) {
        // Footerのキービジュアルのレイアウトを作る
        View keyVisualView = View.inflate(context, R.layout.cell_timesale_keyvisual, null);
        // キービジュアルのURLを取得し、画像をセット
        ArrayList<View> imageViewList = new ArrayList<View>();
        // The order of these six views decides which banner each one shows: view i gets banner
        // i+1.
        imageViewList.add(keyVisualView.findViewById(R.id.banner_1));
        imageViewList.add(keyVisualView.findViewById(R.id.banner_2));
        imageViewList.add(keyVisualView.findViewById(R.id.banner_3));
        imageViewList.add(keyVisualView.findViewById(R.id.banner_4));
        imageViewList.add(keyVisualView.findViewById(R.id.banner_5));
        imageViewList.add(keyVisualView.findViewById(R.id.banner_6));

        int position = 0;
        for (int i = position; i < imageViewList.size(); i++) {
            final int index = i;
            // Stops when no banner exists at i+1; with four banners, views 0 to 2 get banners 1 to
            // 3, and views 3 to 5 stay empty without click handlers.
            if (keyvisualInfo.getBannerList().size() <= i+1) {
                break;
            }
            final KeyVisualApi.KeyVisualContent keyVisualContent = keyvisualInfo.getBannerList().get(i+1);  // 0番目は飛ばす
            ImageView imageView = (ImageView) imageViewList.get(index);
            // Glide loads asynchronously; this method returns before any image arrives.
            Glide.with(context)
                    .load(keyVisualContent.getImgFilePath())
                    .listener(new RequestListener<Drawable>(){
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // キービジュアルの読み込みが終わったら一覧を更新
                            ((HeaderFooterGridView) gridView).notifyDataSetChanged();
                            // Returning false lets Glide still put the drawable into the image
                            // view after the grid has been notified.
                            return false;
                        }
                    })
                    .into(imageView);
            // The click handler is set whether or not the image loads.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(keyVisualContent, index);
                }
            });
        }

        // Footerのキービジュアルをセット
        addFooterView(keyVisualView);
    }

    /**
     * タイムセール一覧のグリッドを初期化する
     * @return
     */
    public GridView initItemGrid(final BaseFragment fragment) {
        // The grid is looked up in the constructor's mainView and hidden until the first result
        // arrives.
        gridView = (GridView) getView().findViewById(R.id.gridview);
        gridView.setVisibility(View.GONE);
        double currentFriction = (double) ViewConfiguration.getScrollFriction();
        // Doubling the current scroll friction makes flings slow down sooner.
        gridView.setFriction((float)currentFriction * 2);    // 慣性スクロールの摩擦変更
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps can arrive after the fragment has left its activity; the navigation below
                // needs the activity.
                if (fragment == null || fragment.getActivity() == null) {
                    return;
                }

                // ヘッダービューをタップした場合
                if (view.getClass().getSimpleName().equals("FullWidthFixedViewLayout")) {
                    if (timeSaleNoticeHeaderView != null) {
                        String url = "https://web.shop.example/search/timesale/info.html";
                        new WebViewTransition(url).next(fragment);
                    }
                    return;
                }

                // 商品一覧部分をタップした場合
                TimeSaleItem item = (TimeSaleItem) ((GridView) parent).getItemAtPosition(position);
                // Passing null for now makes transItemDetail use the current clock.
                TimeSale.transItemDetail(item, fragment, info.getStartDatetime(), null);
            }
        });
        // The uuid read here is used by fetchItems and by the watch-list removal callback, so this
        // method must run before them.
        timeSaleId = PreferencesHelper.getString(fragment.getContext(), "time_sale_id");

        return gridView;
    }

    /**
     * 商品画面への遷移
     * @param item
     * @param fragment
     */
    public static void transItemDetail(TimeSaleItem item, BaseFragment fragment, String campaignStartTime, String now) {
        // Only a TimeSaleActivity host is handled; null and sold-out items are ignored.
        if (!(fragment.getActivity() instanceof TimeSaleActivity) || item == null || item.isSoldOutFlag()) {
            return;
        }
        // A caller may supply the reference time; null means the current time in the shared
        // format.
        if (now == null) {
            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPANESE);
            now = sdf.format(new Date());
        }
        // String comparison works because of the fixed-width format: on the same day "12:00:00"
        // sorts after "11:59:59".
        boolean isNow = now.compareTo(item.getSalesStartDate()) >= 0;
        boolean isOnSale = now.compareTo(item.getSalesEndDate()) < 0;

        // Past the end time nothing opens, whatever the start time.
        if (!isOnSale) {  // 期限切れの商品
            return;
        }

        // For items already on sale, the detail screen opens only when the item has a non-empty
        // URL; otherwise the tap does nothing.
        if (isNow) {  // 販売開始済みの商品
            // GA イベントを送信し、アプリにて商品詳細画面を表示
            if (!item.isSoldOutFlag() && item.getItemUrl() != null && !item.getItemUrl().isEmpty()) {
                ShoppingSearchApplication app = (ShoppingSearchApplication) fragment.getActivity().getApplication();
                String analyticsCategory = "timesale";
                String analyticsAction = "web_item_watch";
                // The label prefix comes from the fragment class name: "Soon" gives beforesale_,
                // "WatchList" gives watchlist_, anything else onsale_; item code C in a Soon
                // fragment gives "beforesale_C".
                String analyticsLabel = "onsale" + "_";
                if (fragment.getClass().getSimpleName().contains("Soon")) {
                    analyticsLabel = "beforesale" + "_";
                } else if (fragment.getClass().getSimpleName().contains("WatchList")) {
                    analyticsLabel = "watchlist" + "_";
                }
                analyticsLabel = analyticsLabel + item.getItemCode();
                GoogleAnalyticsUtil.sendEvent(app, analyticsCategory, analyticsAction, analyticsLabel);  // GA

                analyticsCategory = "item";
                analyticsAction = "watch";
                // The second event labels the item by its URL with the protocol removed.
                analyticsLabel = "timesale" + "_" + GoogleAnalyticsUtil.purgeProtocol(item.getItemUrl());
                GoogleAnalyticsUtil.sendEvent(app, analyticsCategory, analyticsAction, analyticsLabel);  // GA

                // The detail screen receives a minimal Item that carries only the code and URL.
                Item shoppingItem = new Item();
                shoppingItem.setItemCode(item.getItemCode());
                shoppingItem.setItemUrl(item.getItemUrl());
                fragment.startActivity(ItemDetailActivity.newIntent(fragment.getContext(), shoppingItem));
            }
        }
        else {  // 予約商品（開催時間前）
            // Items whose sale has not started but has not ended either.
            ShoppingSearchApplication app = (ShoppingSearchApplication) fragment.getActivity().getApplication();
            String analyticsCategory = "timesale";
            String analyticsAction = "app_item_watch";
            String analyticsLabel = "beforesale" + "_";
            // Here only WatchList changes the prefix; every other fragment, the on-sale one
            // included, reports beforesale_.
            if (fragment.getClass().getSimpleName().contains("WatchList")) {
                analyticsLabel = "watchlist" + "_";
            }
            analyticsLabel = analyticsLabel + item.getItemCode();
            GoogleAnalyticsUtil.sendEvent(app, analyticsCategory, analyticsAction, analyticsLabel);  // GA
            // アプリ内にて個別商品詳細画面を表示
            Intent intent = new Intent(fragment.getActivity(), TimeSaleItemDetailActivity.class);
            // The cast is covered by the instanceof check at the top of the method.
            intent.putExtra("areaId", ((TimeSaleActivity)fragment.getActivity()).getTimeSaleInfo().getAreaId());
            intent.putExtra("timeSale", item);
            intent.putExtra("campaignStartTime", campaignStartTime);
            intent.putExtra("position", 1);
            // Started from the activity, not the fragment, so the REQUEST_CODE_DETAIL result goes
            // to the activity.
            fragment.getActivity().startActivityForResult(intent, REQUEST_CODE_DETAIL);
        }
    }

    /**
     * タイムセール商品グリッドを指定位置までスクロールする
     */
    public void gridViewSmoothScrollToPosition(int position) {
        // Needs the grid set by initItemGrid.
        gridView.smoothScrollToPosition(position);
    }

    /**
     * タイムセール一覧を取得し、表示する
     * @param mode タイムセールモード（now / soon）
     * @param watchListQuery URL の末尾に追加するクエリ
     */
    public void fetchItems(final String mode, String watchListQuery) {
        String url;
        // Any mode other than now, watch_list included, uses the before-sale list endpoint.
        if (TIME_SALE_MODE_NOW.equals(mode)) {
            url = "https://api.shop.example/v3/get_timesale_list.php?uuid=%1$s&areaid=%2$s&limit=200";
        } else {
            url = "https://api.shop.example/v3/get_beforesale_list.php?uuid=%1$s&areaid=%2$s&limit=200";
        }
        // The uuid and area are formatted in first and the query is appended afterwards, so
        // percent signs in the query are not read as format specifiers.
        if (watchListQuery != null && !watchListQuery.isEmpty()) {
            url = String.format(url, timeSaleId, info.getAreaId()) + watchListQuery;
        } else {
            url = String.format(url, timeSaleId, info.getAreaId());
        }
        // Recorded before the request starts, so only this request's response passes the check in
        // the callback.
        lastItemsUrl = url;

        fetchItemsWithUrl(mode, url);
    }

    /**
     * Repeats the last URL with the given mode; fetchItems must have run before.
     */
    public void reloadItems(String mode) {
        fetchItemsWithUrl(mode, lastItemsUrl);
    }

    /**
     * タイムセール一覧を取得し、表示する
     * @param mode タイムセールモード（now / soon）
     * @param url 取得するURL
     */
    private void fetchItemsWithUrl(final String mode, String url) {
        // The grid stays hidden while loading; updateGridView shows it again.
        gridView.setVisibility(View.GONE);
        // The area id is the text between "&areaid=" and the next "&"; "...&areaid=13&limit=200"
        // gives "13". A URL without that parameter starts no request and leaves the grid hidden.
        String[] split = url.split("&areaid=");
        String[] split1;
        final String areaId;
        if (split.length > 1) {
            split1 = split[1].split("&");
            areaId = split1[0];

            GetTimeSaleTask getTimeSalesTask = new GetTimeSaleTask(url, 3 * 60 * 1000, new GetTimeSaleTask.TimeSaleCallback() {
                @Override
                public void callback(TimeSaleData data) {
                    // 新しい条件で取得し直している古い結果は表示しない
                    if (!url.equals(lastItemsUrl)) {
                        return;
                    }
                    List<TimeSaleItem> timeSaleItems = data.getTimeSaleItemList();
                    updateGridView(timeSaleItems, data.isInvalidData(), mode, areaId);
                }

                @Override
                public void onCancel() {

                }
            });
            // noinspection unchecked
            getTimeSalesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public String getLastItemsUrl() {
        return lastItemsUrl;
    }

    /**
     * エラーや通信異常により情報取得できない場合のメッセージを表示させる
     */
    public void updateGridViewNoItemMessage() {
        // Looks up the grid itself, so this works even before initItemGrid has run.
        gridView = (GridView) getView().findViewById(R.id.gridview);
        gridView.setVisibility(View.GONE);
        // refineLayout is null until initSwipeRefreshLayout runs, hence the check.
        if (refineLayout != null) {
            refineLayout.setVisibility(View.GONE);
        }
        hideTimeSaleNoticeHeader();  // 注意書きのヘッダービューを削除
        showNoItemHeader(gridView.getContext());  // 商品なしのヘッダービューを表示させる
    }

    /**
     * タイムセール商品一覧を表示します
     *
     * @param items タイムセール商品リスト
     * @param isInvalidData 取得したデータが無効なら true
     * @param mode タイムセールモード（now / soon）
     * @param areaId エリアID（ウォッチリスト削除のコールバックで使用）
     */
    private void updateGridView(List<TimeSaleItem> items, boolean isInvalidData, String mode, String areaId) {
        // An empty list leads to exactly one of three headers: a failure message for invalid data,
        // a countdown before the campaign start in now mode, or the default no-item text.
        if (items.isEmpty()) {
            hideTimeSaleNoticeHeader();  // 注意書きのヘッダービューを削除
            if (isInvalidData) {  // アクセス集中等のために商品情報の取得ができなかったデータ?
                showNoItemHeader(gridView.getContext(), "アクセス集中等のため商品情報の取得ができませんでした。\n時間をおいて再度おためしください。");
            }
            else if (!isOnSale() && mode.equals(TIME_SALE_MODE_NOW)) {  // 開始時刻前かつ now モード
                // カウントダウンヘッダービューを表示する
                startCountDownHeaderTimer(gridView.getContext());
            }
            else {
                showNoItemHeader(gridView.getContext());  // 商品なしのヘッダービューを表示させる
            }
        } else {
            // Needs refineLayout from initSwipeRefreshLayout.
            refineLayout.setVisibility(View.VISIBLE);
            showTimeSaleNoticeHeader(gridView.getContext());  // 注意書きのヘッダービューを表示させる
            hideNoItemHeader();  // 商品なしのヘッダービューを削除させる
            // Items arriving also stop the countdown ticks.
            hideCountDownHeaderView();  // 個別ヘッダービュー(カウントダウン)
        }
        // Shown for empty lists too, so the attached header is visible.
        gridView.setVisibility(View.VISIBLE);
        // Later calls only replace the list; the callbacks set below keep this first call's mode
        // and areaId.
        if (itemsAdapter == null) {  // 一回だけ実行
            itemsAdapter = new TimeSaleListAdapter(gridView.getContext(), items, mode, info.getAreaId());
            /**
             * ウォッチリスト追加・削除のコールバック
             */
            setAddWatchListCallback(mode);
            setDeleteWatchListCallback(mode, areaId);
            itemsAdapter.setOnClickCartButtonListener(new TimeSaleListAdapter.OnClickCartButtonListener() {
                @Override
                public void onClick(TimeSaleItem item) {
                    if (addCartButtonClickListener != null) {
                        addCartButtonClickListener.onClick(item);
                    }
                }
            });
            gridView.setAdapter(itemsAdapter);
        } else {
            itemsAdapter.setTimeSaleItemList(items);
        }

        // Lists shown before the sale get no sold-out check and are refreshed at once.
        if (mode.equals(TIME_SALE_MODE_SOON)) {
            // タイムセール直前の場合は販売終了判定をしない
            itemsAdapter.notifyDataSetChanged();

        } else {

            // - 販売終了判定する
            List<String> itemCodes = new ArrayList<>();
            // Placeholder rows whose codes contain GridTitle or Blank, and any code not exactly 12
            // characters long, are left out of the sold-out request.
            for (TimeSaleItem item : items) {
                if (item.getItemCode().contains("GridTitle") || item.getItemCode().contains("Blank")) {
                    continue;
                }
                String itemCode = item.getItemCode();
                if (itemCode.length() != 12) {
                    continue;
                }
                itemCodes.add(item.getItemCode());
            }
            // The adapter is notified only when this request succeeds or fails, so new rows and
            // sold-out marks appear together.
            ItemDetailListApi.getSharedInstance().request(itemCodes, new ItemDetailListApi.CallbackListener() {
                @Override
                public void success(ItemDetailListApi.ItemDetailListResponse response) {
                    // 判定中に新しい一覧が表示されていれば、古い一覧の結果は捨てる
                    if (itemsAdapter.getTimeSaleItemList() != items) {
                        return;
                    }
                    List<String> soldOutCodes = new ArrayList<>();
                    for (ItemDetailListApi.ItemDetailWrapper wrapper : response.getItemListInfoXML().getItL()) {
                        ItemDetailListApi.Item ite = wrapper.getItD().getItem();
                        if (ite.getSFlg()) {  // 販売終了判定
                            soldOutCodes.add(ite.getItCd());
                        }
                    }
                    // Every item's flag is overwritten, so an item earlier marked sold out is
                    // cleared when the response does not list it; placeholder rows end up false.
                    // transItemDetail refuses items flagged here.
                    for (TimeSaleItem it : items) {
                        if (soldOutCodes.contains(it.getItemCode())) {
                            it.setSoldOutFlag(true);
                        }
                        else {
                            it.setSoldOutFlag(false);
                        }
                    }
                    itemsAdapter.setTimeSaleItemList(items);
                    itemsAdapter.notifyDataSetChanged();
                }

                @Override
                public void failed() {
                    // 販売終了判定できなかったが取り急ぎ表示する
                    itemsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * ウォッチリストに追加のコールバック
     */
    private void setAddWatchListCallback(final String mode) {
        // On add: sends an analytics event, registers the sale-start push and announces the
        // change.
        itemsAdapter.setAddWatchListCallback(new TimeSaleListAdapter.AddWatchListCallback() {
            @Override
            public void callback(TimeSaleItem item, int position) {
                String analyticsCategory = "timesale";
                String analyticsAction = "add_watchlist";
                String analyticsLabel;
                // Only soon mode gives beforesale_; now and watch_list both give onsale_.
                if (TIME_SALE_MODE_SOON.equals(mode)) {
                    analyticsLabel = "beforesale_";
                } else {
                    analyticsLabel = "onsale_";
                }
                analyticsLabel = analyticsLabel + item.getItemCode();
                GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), analyticsCategory, analyticsAction, analyticsLabel);  // GA

                // タイムセールプッシュ 追加
                setNotificationForAddToWathList(item);

                // Posted on the default EventBus for any subscriber to refresh its watch list.
                EventBus.getDefault().post(new WatchListChangedEvent());
            }
        });
    }

    /**
     * タイムセールプッシュ 追加
     * 販売開始前の商品のみが対象。
     * @param item
     */
    public static void setNotificationForAddToWathList(TimeSaleItem item) {
        // A start one minute ahead gives a diff of 60,000 ms and is tracked; a start already past
        // gives a diff of zero or less and nothing is sent.
        String saleStartDateTime = item.getSalesStartDate();
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPANESE);
        long timeDiff = TimeSale.calcTimeDiffOfDateTimes(saleStartDateTime, sdf.format(new Date()));
        if (timeDiff <= 0) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("SaleStartDate", saleStartDateTime);
        try {
            // The start time as epoch milliseconds, parsed in the device's default time zone; if
            // parsing fails, only SaleStartDate is sent.
            params.put("SaleStartUTime", String.valueOf(sdf.parse(saleStartDateTime).getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Leanplum.track("AddWatchList", params);
        Log.d("NSSApp", "TimeSale - callback: タイムセールプッシュ 追加 [" + saleStartDateTime + "]");
    }

    /**
     * ウォッチリストから削除のコールバック
     */
    private void setDeleteWatchListCallback(final String mode, final String areaId) {
        // On removal: sends an analytics event and may cancel the push, depending on what is left
        // in the watch list.
        itemsAdapter.setDeleteWatchListCallback(new TimeSaleListAdapter.DeleteWatchListCallback() {
            @Override
            public void callback(TimeSaleItem item, int position) {
                String analyticsCategory = "timesale";
                String analyticsAction = "remove_watchlist";
                String analyticsLabel;
                if (TIME_SALE_MODE_SOON.equals(mode)) {
                    analyticsLabel = "beforesale_";
                } else {
                    analyticsLabel = "onsale_";
                }
                analyticsLabel = analyticsLabel + item.getItemCode();
                GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), analyticsCategory, analyticsAction, analyticsLabel);  // GA

                // タイムセールプッシュ 削除
                setNotificationForDeleteFromWathList(item, timeSaleId, areaId);

                EventBus.getDefault().post(new WatchListChangedEvent());
            }
        });
    }

    /**
     * タイムセールプッシュ 削除
     * 取得したウォッチリストから同じ開催時間が存在する場合は削除しない。
     * @param item
     */
    public static void setNotificationForDeleteFromWathList(TimeSaleItem item, String uuid, String areaId) {
        final String stDate = item.getSalesStartDate();
        final SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPANESE);

        String urlWatchList = "https://api.shop.example/v3/get_watch_list.php?uuid=%1$s&areaid=%2$s&limit=200";
        // The watch list is fetched for the same uuid and area.
        urlWatchList = String.format(urlWatchList, uuid, areaId);

        // Returns at once; the event is sent later, and not at all if the task is cancelled.
        GetTimeSaleTask getWatchListTask = new GetTimeSaleTask(urlWatchList, 3 * 60 * 1000, new GetTimeSaleTask.TimeSaleCallback() {
            @Override
            public void callback(TimeSaleData data) {
                List<TimeSaleItem> timeSaleItems = data.getTimeSaleItemList();
                boolean dlt = false;
                for (TimeSaleItem it: timeSaleItems) {
                    // Exact string match on the start datetime; the first match ends the search.
                    if (stDate.compareTo(it.getSalesStartDate()) == 0) {  // 開催日時が同じ商品が存在する
                        dlt = true;
                        Log.d("NSSApp", "TimeSale - callback: 同日時の商品が存在する:" + stDate);
                        break;
                    }
                }
                if (!dlt) {  // ウォッチリストに同日時の商品が存在しない場合のみ登録解除する
                    Map<String, Object> params = new HashMap<>();
                    params.put("SaleStartDate", stDate);
                    try {
                        // Same epoch-millisecond conversion as for adding, with the same fallback
                        // when parsing fails.
                        params.put("SaleStartUTime", String.valueOf(sdf.parse(stDate).getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Leanplum.track("DeleteWatchList", params);
                    Log.d("NSSApp", "TimeSale - callback: タイムセールプッシュ *削除* イベント送信 [" + stDate + "]");
                }
            }

            @Override
            public void onCancel() {

            }
        });
        // noinspection unchecked
        getWatchListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SwipeRefreshLayout 初期化
     */
    public SwipeRefreshLayout initSwipeRefreshLayout(final SwipeRefreshLayout.OnRefreshListener listener) {
        // Wraps the caller's listener so the refresh spinner is turned off right after the
        // listener returns.
        final View view = getView();
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefresh();
                }
                // The spinner stops at once, not when any fetch finishes; while loading, the grid
                // is hidden instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Captured here because updateGridView shows it when items arrive.
        refineLayout = view.findViewById(R.id.refine);
        return swipeRefreshLayout;
    }

    /**
     * タイムセール中か判定
     * @return
     */
    public boolean isOnSale() {
        // Parses the campaign start and compares epoch milliseconds with now; a start one second
        // ago gives true.
        boolean isOnSale;
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPAN);
        Date startDatetimeDate = new Date();
        try {
            startDatetimeDate = sdf.parse(info.getStartDatetime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        isOnSale = now.getTime() >= startDatetimeDate.getTime();
        return isOnSale;
    }

    /**
     * 日時の2つを引数に endTime - startTime の差分を計算します。
     *
     * @param endTime 比較終了日時
     * @param startTime 比較開始日時
     * @return 差分の時間（ミリ秒）
     */
    public static long calcTimeDiffOfDateTimes(String endTime, String startTime) {
        // Both strings are parsed with the same formatter and time zone, so the difference is in
        // plain milliseconds: end "10:00:05" and start "10:00:00" on the same day give 5000, and a
        // negative value means end is earlier.
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.JAPAN);
        Date endDate = null;
        Date startDate = null;
        try {
            endDate = sdf.parse(endTime);
            startDate = sdf.parse(startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return endDate.getTime() - startDate.getTime();
    }

    /**
     * Returns the view passed to the constructor; every view lookup in this class goes through it.
     */
    private View getView() {
        return mainView;
    }

    /**
     * Resolves the application from the shared context, going through the activity when needed;
     * returns null if the context is neither.
     */
    private ShoppingSearchApplication getShoppingSearchApplication() {
        Context context = ShoppingSearchApplication.getContext();
        if (context instanceof Application) {
            return (ShoppingSearchApplication) context;
        }
        if (context instanceof Activity) {
            return (ShoppingSearchApplication) ((Activity) context).getApplication();
        }
        return null;
    }

    /**
     * タイムセール情報取得のコールバック
     */
    public interface TimeSaleInfoGotCallback {
        /**
         * Called with null when the server reports a status other than 200.
         */
        void callback(TimeSaleInfo info);
    }

    /**
     * タイムセール開始日時・終了日時を取得する
     * @param areaId
     */
    public static void fetchTimeSaleInfo(final String areaId, final TimeSaleInfoGotCallback callback) {
        String url = "https://api.shop.example/v3/get_timesale_info.php?areaid=%s";
        // The area id is the only parameter in the info request.
        url = String.format(url, areaId);
        GetJsonTask getJsonTask = new GetJsonTask(url, 3 * 60 * 1000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String json) {
                // With no response text the callback is not invoked at all.
                if (json == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(json);
                    // status_code is compared as the string "200".
                    String statusCode = obj.getString("status_code");
                    if (!"200".equals(statusCode)) {
                        Log.d("NSSApp", "TimeSale - fetchTimeSaleInfo callback: statusCode=" + statusCode);
                        if (callback != null) {
                            callback.callback(null);
                        }
                        return;
                    }
                    // A missing start_datetime or end_datetime key throws; the exception is
                    // printed and the callback is not invoked.
                    TimeSaleInfo info = new TimeSaleInfo(areaId);
                    info.setStartDatetime(obj.getString("start_datetime"));
                    info.setEndDatetime(obj.getString("end_datetime"));
                    if (callback != null) {
                        callback.callback(info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        //noinspection unchecked
        getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
