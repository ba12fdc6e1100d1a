/*
 * Shows the time sale screen: a header and three tabs (now, soon, watch list) that are built only
 * after a chain of asynchronous loads. onCreate requests the key visual, and whether that succeeds
 * or fails it loads the time sale info. If there is no sale, the tabs are built at once. Otherwise
 * a device id is first loaded and cached in preferences if absent, then categories are loaded into
 * the info, and only then are the tabs built. EventBus events collapse or expand the header on
 * scroll and refresh the pages next to the visible one, which is tracked in currentPosition.
 */
package jp.co.taltario.shoppingsearch.activity.timesale;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.leanplum.Leanplum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.activity.BaseActivity;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleFragmentInterface;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleNowFragment;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleSoonFragment;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleWatchListFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.event.TimeSaleScrollEvent;
import jp.co.taltario.shoppingsearch.model.event.WatchListChangedEvent;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleCategoryFilterAdapter;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSaleInfo;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSalePagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class TimeSaleActivity extends BaseActivity {
    public static final String ARG_AREA_ID = "areaId";
    public static final int REQUEST_CODE_LOGIN = 5;
    public static final int REQUEST_CODE_KEYVISUAL = 6;

    public static final String ARG_START_FRAGMENT_INDEX = "start_fragment_index";

    /**
     * Starts at 0 and is changed only by onPageSelected; refreshNeighborFragments and
     * onActivityResult pick pages by it.
     */
    private int currentPosition; // ViewPagerの現在のFragmentのpositionを保持
    private TimeSaleInfo timeSaleInfo;
    private TimeSalePagerAdapter timeSalePagerAdapter;
    private ViewPager viewPager;
    private View headerView;
    /**
     * Pixel height from a dimension resource; the scroll handler uses it as the threshold for
     * collapsing the header and as the target height when expanding it.
     */
    private int headerDefaultHeight;
    /**
     * Stays null when the key visual request fails, because the failed callback does not assign
     * it.
     */
    private KeyVisualApi.KeyVisualResponse keyvisualInfo;

    /**
     * Returns null unless the string contains "://timesale", has a query part and carries an
     * areaId parameter. Example: the query "areaId=13&to=wl" gives areaId "13" and start index 2.
     */
    public static Intent newIntentWithUrlScheme(Context context, String urlScheme){
        // 指定されていない場合は処理を継続しない
        if (!urlScheme.contains("://timesale")) {
            return null;
        }
        // Only the piece after the first "?" is parsed; anything after a second "?" is ignored.
        String[] a1 = urlScheme.split("\\?");
        if ( a1.length <= 1 ){
            return null;
        }

        String areaId = null;
        int startIndex = -1;
        String fragmentFlag = null;

        // When a key repeats, the later parameter overwrites the earlier one.
        for (String prm : a1[1].split("&")) {
            if ( prm.startsWith("areaId=") ){
                areaId = prm.replace("areaId=", "");
            } else if ( prm.startsWith("to=") ){
                // 開始時に表示するfragmentの決定処理
                fragmentFlag = prm.replace("to=", "");
                if ("now".equals(fragmentFlag)){
                    startIndex = 0;
                } else if ("before".equals(fragmentFlag)){
                    startIndex = 1;
                } else if ("wl".equals(fragmentFlag)){
                    startIndex = 2;
                }
            }
        }

        if (areaId == null) return null;
        Intent intent = new Intent(context, TimeSaleActivity.class);
        intent.putExtra(ARG_AREA_ID, areaId);
        // The extra is written only when a "to" parameter appeared.
        if(fragmentFlag != null){
            intent.putExtra(ARG_START_FRAGMENT_INDEX, startIndex);
        }
        return intent;
    }

    public TimeSaleInfo getTimeSaleInfo() {
        return timeSaleInfo;
    }

    public KeyVisualApi.KeyVisualResponse getKeyvisualInfo() {
        return keyvisualInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesale);

        if (getIntent() == null) return;
        // The loading view and header are set up before any network call so the spinner and close
        // button are live while data loads; areaId is null when the intent carries no extra.
        initLoadingView();
        setupHeader();
        final String areaId = getIntent().getStringExtra(ARG_AREA_ID);
        // Both callbacks continue with fetchTimeSaleInfo, so the time sale load always waits for
        // the key visual request to finish.
        KeyVisualApi.getSharedInstance().request(new KeyVisualApi.CallbackListener() {
            @Override
            public void success(KeyVisualApi.KeyVisualResponse response) {
                keyvisualInfo = response;
                fetchTimeSaleInfo(areaId);
            }

            @Override
            public void failed() {
                fetchTimeSaleInfo(areaId);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run again after onStop, and the check keeps a second register call from
        // being made while still registered.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 1, the returned flag causes the visible page and the pages on either
        // side of it to reload.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    boolean isWatchListChanged = data.getBooleanExtra("isWatchListChanged", false);
                    if (isWatchListChanged) {
                        ((TimeSaleFragmentInterface) timeSalePagerAdapter.getItem(currentPosition)).refresh();
                        refreshNeighborFragments();
                    }
                    break;
            }
        }
    }

    @Subscribe
    public void onTimeSaleScrollEvent(TimeSaleScrollEvent event){
        // The header collapses only from full height and expands only from height 0, so scroll
        // events arriving while an animation is midway start nothing.
        if(event.isScrollUp() && headerView.getLayoutParams().height >= headerDefaultHeight){
            AnimatorUtil.heightOutAnimation(headerView).start();
        } else if (!event.isScrollUp() && headerView.getLayoutParams().height == 0){
            AnimatorUtil.heightInAnimation(headerView, headerDefaultHeight).start();
        }
    }

    @Subscribe
    public void onWatchListChangedEvent(WatchListChangedEvent event){
        // Only the pages on either side of the current one are refreshed here, not the current
        // one.
        refreshNeighborFragments();
    }

    /**
     * Runs once the data chain ends, on either the no-sale path or after categories load, and it
     * ends by hiding the loading view.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.timesale_view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        TabLayout tabs = findViewById(R.id.timesale_tabs);

        timeSalePagerAdapter = new TimeSalePagerAdapter(getSupportFragmentManager());

        ArrayList<BaseFragment> fragmentList = new ArrayList<>();
        // The order fixes the indexes 0, 1 and 2 that the "to" parameter and getStartingIndex rely
        // on.
        fragmentList.add(new TimeSaleNowFragment());
        fragmentList.add(new TimeSaleSoonFragment());
        fragmentList.add(new TimeSaleWatchListFragment());
        timeSalePagerAdapter.addAll(fragmentList);
        viewPager.setAdapter(timeSalePagerAdapter);

        // Tabs are linked before setCurrentItem so the selected tab follows the chosen start page.
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getStartingIndex());

        dismissLoadingView();
    }

    /**
     * An index from the intent wins. Otherwise page 1 is chosen only when the sale has not started
     * yet, and page 0 in every other case.
     */
    private int getStartingIndex(){
        int startFragmentIndex = getIntent().getIntExtra(ARG_START_FRAGMENT_INDEX, -1);
        if (startFragmentIndex > -1){
            return startFragmentIndex;
        }
        // タイムセールがない場合は先頭を表示
        if (timeSaleInfo == null || timeSaleInfo.getStartDatetime() == null) {
            return 0;
        }
        String strApplyStartDateTime = timeSaleInfo.getStartDatetime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        String simplyDateTime = sdf.format(new Date());
        // Compares the two values as plain strings, which matches time order only because both use
        // the zero-padded "yyyy-MM-dd HH:mm:ss" form. Example: now "… 09:59:59" against a start of
        // "… 10:00:00" on the same day gives a negative result, so page 1. The format uses the
        // device's default time zone.
        if (simplyDateTime.compareTo(strApplyStartDateTime) < 0) {
            // 応募開始時間と現在の時の大小比較
            // 現在時刻の方が小さい場合=応募開始前の時
            return 1;
        }
        return 0;
    }

    /**
     * With three pages, position 0 refreshes page 1 only, position 1 refreshes pages 0 and 2, and
     * position 2 refreshes page 1 only.
     */
    private void refreshNeighborFragments(){
        int previousPosition = currentPosition -1;
        if(previousPosition > -1) {
            ((TimeSaleFragmentInterface) timeSalePagerAdapter.getItem(previousPosition)).refresh();
        }

        int nextPosition = currentPosition +1;
        if(nextPosition < timeSalePagerAdapter.getCount()) {
            ((TimeSaleFragmentInterface) timeSalePagerAdapter.getItem(nextPosition)).refresh();
        }
    }

    private void setupHeader(){
        headerView = findViewById(R.id.header);
        headerDefaultHeight = (int) getResources().getDimensionPixelSize(R.dimen.navigation_header_height);

        findViewById(R.id.timesale_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTutorialView();
            }
        });

        findViewById(R.id.timesale_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void fetchTimeSaleInfo(String areaId) {
        // The loading view stays shown until initViewPager dismisses it.
        showLoadingView();
        TimeSale.fetchTimeSaleInfo(areaId, new TimeSale.TimeSaleInfoGotCallback() {
            @Override
            public void callback(TimeSaleInfo info) {
                TimeSaleActivity.this.timeSaleInfo = info;
                if(info == null){ // タイムセールがない場合
                    initViewPager();
                } else {
                    // The device id is requested only when none is cached; with a cached id,
                    // categories load at once and the id is sent again on every launch.
                    String time_sale_id = PreferencesHelper.getString(TimeSaleActivity.this.getApplicationContext(), "time_sale_id");
                    if (time_sale_id == null) {
                        fetchTimeSaleId();
                    } else {
                        fetchCategoryList();

                        sendTimeSaleIdToLeanplum(time_sale_id);
                    }
                }
            }
        });
    }

    private void fetchTimeSaleId(){

        GetJsonTask getJsonTask = new GetJsonTask("https://timesale.example/v3/get_device_id.php", 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                // Each early return or caught exception ends the chain before fetchCategoryList,
                // so on those outcomes the pager is not built.
                if(result == null) return;

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusCode = jsonObject.getString("status_code");

                    if (!"200".equals(statusCode)) {
                        Log.d("NSSApp", "TimeSale - fetchTimeSaleInfo callback: statusCode=" + statusCode);
                        return;
                    }

                    String uuid = jsonObject.getString("uuid");
                    if(uuid == null || uuid.isEmpty()) return;

                    // Storing the id before the next calls means later launches take the cached
                    // branch in fetchTimeSaleInfo.
                    PreferencesHelper.commitString(TimeSaleActivity.this.getApplicationContext(), "time_sale_id", uuid);

                    sendTimeSaleIdToLeanplum(uuid);

                    fetchCategoryList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {}
        });
        getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fetchCategoryList(){
        // Reached only on paths where the fetched info is non-null, so getTimeSaleInfo() can be
        // dereferenced here.
        TimeSaleCategoryFilterAdapter.fetchCategories(getTimeSaleInfo().getAreaId(), new TimeSaleCategoryFilterAdapter.CategoryRequestCallbackListener() {
            @Override
            public void requested(List<Shop> categories) {
                getTimeSaleInfo().setCategoryList(categories);
                initViewPager();
            }
        });
    }

    /**
     * Each tap inflates a new overlay and adds it over the content. Close only sets it to GONE, so
     * it stays in the view tree.
     */
    private void setTutorialView() {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        final View rootView = layoutInflater.inflate(R.layout.timesale_tutorial, null);
        rootView.setVisibility(View.VISIBLE);

        // Close Buttonを埋め込む
        rootView.findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.setVisibility(View.GONE);
            }
        });

        TextView textView = (TextView) rootView.findViewById(R.id.timesale_help_link_text);
        textView.getPaint().setUnderlineText(true);
        String text = "タイムセールの注意事項は\nこちらをご確認ください";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);
        int start = 0;
        int end = text.length();
        // The span covers the whole text so all of it is styled as one link, while opening the
        // help page is handled by the TextView's own click listener below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            }
        };
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        // LinkMovementMethod is what lets the span receive touches inside the TextView.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpUrl = "https://app.example/search/timesale/info.html";
                WebViewTransition webViewTransition = new WebViewTransition(helpUrl);
                webViewTransition.next(TimeSaleActivity.this);
            }
        });

        // Opens the app's system notification settings screen through the intent built in Util.
        rootView.findViewById(R.id.check_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Util.newAppNotificationSettingsIntent(TimeSaleActivity.this);
                TimeSaleActivity.this.startActivity(intent);
            }
        });

        // The overlay is sized to fill the window, on top of the activity's existing layout.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(rootView, params);
    }

    /**
     * Stores the device id as the "timesale_uuid" user attribute in Leanplum; it is called both
     * after the first fetch and on each launch with a cached id.
     */
    private void sendTimeSaleIdToLeanplum(String time_sale_id) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("timesale_uuid", time_sale_id);
        Leanplum.setUserAttributes(attributes);
    }
}
