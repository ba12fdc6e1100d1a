/*
 * Fetches promotional content from KeyVisualApi, copies the three response lists into KeyVisual
 * entities tagged "keyvisual", "banner" or "pickup", and shows or hides the matching areas of the
 * fragment's layout. The key visual pager date-filters download-campaign items, builds one dot per
 * shown item and auto-advances every five seconds through a Timer whose work is posted to a
 * Handler, pausing while touched. Unless an external click listener is set, clicks end in
 * transitionRequestUrl, which, depending on the link's scheme, sends analytics events, adds a ref
 * parameter and opens the matching screen. The fragment is held weakly and fetched again at each
 * step.
 */
package jp.co.taltario.shoppingsearch.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.KeyVisual;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.transition.FavoriteTransition;
import jp.co.taltario.shoppingsearch.transition.PersonalCampaignTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.view.ContentsBannerRecyclerViewAdapter;
import jp.co.taltario.shoppingsearch.view.FadeInImageView;
import jp.co.taltario.shoppingsearch.view.KeyVisualPagerAdapter;
import jp.co.taltario.shoppingsearch.view.KeyVisualViewPager;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

/**
 * Keeps the last fetched lists and the pager state between calls. The count and exist methods
 * report empty results until fetchKeyvisual succeeds. onLoadKeyVisualCallback is read when the
 * response arrives, so it must be set before then.
 */
public class KeyVisualMaker {

    /**
     * Column count of the single banner grid used when isLpABTestVar13B is off. It is also the
     * divisor in the collapsed-height formula of openBannerList and closeBannerList.
     */
    public static final int BANNER_COLUMN_COUNT = 3;
    /**
     * With 3 columns, more than 3 * 2 = 6 banners makes the single grid start collapsed with a
     * more button; 6 or fewer are shown in full.
     */
    public static final int BANNER_DISPLAY_ROW_COUNT_CLOSED = 2;
    public static final double BANNER_DISPLAY_CLOSED_MARGIN = 0.25;

    /**
     * The ordinals double as type codes, because type strings are compared with
     * String.valueOf(ordinal()): DOWNLOAD_CAMPAIGN matches "2" and TIME_SALE matches "3".
     * Reordering or inserting constants changes which server types match.
     */
    public enum KEY_VISUAL_TYPE {
        NORMAL, // 通常キービジュアル
        LOT, // ロットキービジュアル
        DOWNLOAD_CAMPAIGN, // ダウンロードキャンペーン キービジュアル
        TIME_SALE, // タイムセールキービジュアル
    }

    /**
     * Held weakly so this helper does not keep a finished fragment alive; each method reads it
     * again and stops or skips work when it is null.
     */
    private WeakReference<BaseFragment> fragmentRef;

    /**
     * Replaced as a whole by each successful fetch and holds every key visual before date
     * filtering.
     */
    private List<KeyVisual> keyVisualList;
    /**
     * Also replaced per fetch; showBanner writes each banner's position here as its index, and
     * grid cells look banners up by that position on click.
     */
    private List<KeyVisual> bannerList;
    /**
     * Only the first pickup of the response, or null when the response has none.
     */
    private KeyVisual pickup;

    /**
     * The subset of keyVisualList that is actually paged; its size drives the dots, the paging
     * lock and the onPageSelected loop.
     */
    private List<KeyVisual> displayKeyVisualList;
    /**
     * Cached by hideKeyVisualPager when still null, but looked up again on every
     * showKeyVisualPager; the timer task cancels itself while it is null.
     */
    private ViewPager viewPager;
    /**
     * Kept so the next showKeyVisualPager can remove it before adding a new one, so repeated
     * fetches do not stack listeners on the same pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Null whenever no auto-scroll is scheduled, which clearKeyvisualTimer ensures. A cancelled
     * Timer cannot be scheduled again, so each start creates a new one.
     */
    private Timer keyVisualTimer;

    private OnKeyVisualClickListener onKeyVisualClickListener;
    private OnLoadKeyVisualCallback onLoadKeyVisualCallback;

    private int bannerDisplayRowCount;
    private int bannerHeight;

    /**
     * The lists start empty so the counts and exist checks return 0 and false until a fetch
     * succeeds.
     */
    public KeyVisualMaker(BaseFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        this.keyVisualList = new ArrayList<>();
        this.bannerList = new ArrayList<>();
        this.displayKeyVisualList = new ArrayList<>();
    }

    public int getKeyVisualCount() {
        return keyVisualList.size();
    }

    public int getBannerCount() {
        return bannerList.size();
    }

    public void setOnKeyVisualClickListener(OnKeyVisualClickListener onKeyVisualClickListener) {
        this.onKeyVisualClickListener = onKeyVisualClickListener;
    }

    public void setOnLoadKeyVisualCallback(OnLoadKeyVisualCallback onLoadKeyVisualCallback) {
        this.onLoadKeyVisualCallback = onLoadKeyVisualCallback;
    }

    /**
     * KeyVisualの取得を行う.
     * APIから情報を取得すると自動でViewPagerやバナーを表示する
     */
    public void fetchKeyvisual() {
        KeyVisualApi api = KeyVisualApi.getSharedInstance();
        api.request(new KeyVisualApi.CallbackListener() {

            @Override
            public void success(KeyVisualApi.KeyVisualResponse res) {
                // When the fragment or its context is gone the response is dropped: the fields
                // keep their old lists and the load callback is not called.
                BaseFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.getContext() == null) {
                    Log.e("NSSApp", "KeyVisualMaker - fetchKeyvisual: Fragment/Context is null.");
                    return;
                }

                // キービジュアル
                List<KeyVisual> keyVisualList = new ArrayList<>();
                // Each content becomes a KeyVisual tagged "keyvisual"; createRef and
                // transitionRequestUrl later test this tag to choose the ref and analytics names.
                for (KeyVisualApi.KeyVisualContent content : res.getKeyVisualList()) {
                    KeyVisual keyVisual = new KeyVisual();
                    keyVisual.setType(content.getType());
                    keyVisual.setDisplayType("keyvisual");
                    keyVisual.setImgFilePath(content.getImgFilePath());
                    keyVisual.setLinkUrl(content.getLinkUrl());
                    keyVisual.setLoginCheckUrl(content.getLoginCheckUrl());
                    keyVisual.setDisplayStarttime(content.getDisplayStartTime());
                    keyVisual.setDisplayEndtime(content.getDisplayEndTime());
                    keyVisual.setTargetStarttime(content.getTargetStartTime());
                    keyVisual.setTargetEndtime(content.getTargetEndTime());
                    keyVisual.setLotFirstProbability(content.getLotFirstProbability());
                    keyVisual.setLotSecondProbability(content.getLotSecondProbability());

                    keyVisualList.add(keyVisual);
                }
                // The new list replaces the old one instead of being merged into it, so items
                // missing from the response disappear.
                KeyVisualMaker.this.keyVisualList = keyVisualList;

                // バナー
                List<KeyVisual> bannerList = new ArrayList<>();
                // Same copy as above with the "banner" tag, which selects the sub-banner ref in
                // createRef.
                for (KeyVisualApi.KeyVisualContent content : res.getBannerList()) {
                    KeyVisual banner = new KeyVisual();
                    banner.setType(content.getType());
                    banner.setDisplayType("banner");
                    banner.setImgFilePath(content.getImgFilePath());
                    banner.setLinkUrl(content.getLinkUrl());
                    banner.setLoginCheckUrl(content.getLoginCheckUrl());
                    banner.setDisplayStarttime(content.getDisplayStartTime());
                    banner.setDisplayEndtime(content.getDisplayEndTime());
                    banner.setTargetStarttime(content.getTargetStartTime());
                    banner.setTargetEndtime(content.getTargetEndTime());
                    banner.setLotFirstProbability(content.getLotFirstProbability());
                    banner.setLotSecondProbability(content.getLotSecondProbability());

                    bannerList.add(banner);
                }
                KeyVisualMaker.this.bannerList = bannerList;

                // ピックアップ(先頭1件のみ対応)
                KeyVisual pickup = null;
                // Entries after the first are ignored; an empty pickup list leaves pickup null and
                // the area is hidden below.
                if (res.getPickupList().size() > 0) {
                    KeyVisualApi.KeyVisualContent content = res.getPickupList().get(0);
                    pickup = new KeyVisual();
                    pickup.setType(content.getType());
                    pickup.setDisplayType("pickup");
                    pickup.setImgFilePath(content.getImgFilePath());
                    pickup.setLinkUrl(content.getLinkUrl());
                    pickup.setLoginCheckUrl(content.getLoginCheckUrl());
                    pickup.setDisplayStarttime(content.getDisplayStartTime());
                    pickup.setDisplayEndtime(content.getDisplayEndTime());
                    pickup.setTargetStarttime(content.getTargetStartTime());
                    pickup.setTargetEndtime(content.getTargetEndTime());
                    pickup.setLotFirstProbability(content.getLotFirstProbability());
                    pickup.setLotSecondProbability(content.getLotSecondProbability());
                }
                KeyVisualMaker.this.pickup = pickup;

                // The three areas are updated independently, so an empty banner list still lets
                // the pager show; the callback runs only after all three are updated.
                if (KeyVisualMaker.this.keyVisualList.size() > 0) {
                    showKeyVisualPager();
                } else {
                    hideKeyVisualPager();
                }

                if (KeyVisualMaker.this.bannerList.size() > 0) {
                    showBanner();
                } else {
                    hideBanner();
                }

                if (KeyVisualMaker.this.pickup != null) {
                    showPickup();
                } else {
                    hidePickup();
                }

                if (onLoadKeyVisualCallback != null) {
                    onLoadKeyVisualCallback.onLoadKeyVisual();
                }
            }

            @Override
            public void failed() {
                // The toast is skipped when the fragment is gone. The hide calls still run, and
                // each of them returns early when the fragment is gone.
                BaseFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), ShoppingSearchApplication.getContext().getString(R.string.msg_key_visual_get_failed), Toast.LENGTH_LONG).show();
                }
                hideKeyVisualPager();
                hideBanner();
                hidePickup();
            }
        });
    }

    /**
     * ピックアップが存在するか.
     *
     * @return true/false
     */
    public boolean pickupExists() {
        return pickup != null;
    }

    /**
     * 特集コンテンツバナーが存在するか.
     *
     * @return true/false
     */
    public boolean existSpecialContentsBanner() {
        // True as soon as one banner has a type other than "5" and "6". For example types ["5",
        // "4"] give true, while ["5", "6"] or an empty list give false.
        boolean existSpecial = false;
        for (KeyVisual banner : bannerList) {
            if (!(banner.getType().equals("5") || banner.getType().equals("6"))) {
                existSpecial = true;
                break;
            }
        }

        return existSpecial;
    }

    /**
     * SALE特集コンテンツバナーが存在するか.
     *
     * @return true/false
     */
    public boolean existSaleContentsBanner() {
        // Stops at the first banner of type "5"; false for an empty list.
        boolean existSplcail5 = false;
        for (KeyVisual banner : bannerList) {
            if (banner.getType().equals("5")) {
                existSplcail5 = true;
                break;
            }
        }

        return existSplcail5;
    }

    /**
     * ポイントアップ特集コンテンツバナーが存在するか.
     *
     * @return true/false
     */
    public boolean existPointContentsBanner() {
        // Same scan as above, for type "6".
        boolean existSplcail6 = false;
        for (KeyVisual banner : bannerList) {
            if (banner.getType().equals("6")) {
                existSplcail6 = true;
                break;
            }
        }

        return existSplcail6;
    }

    private void hideKeyVisualPager() {
        BaseFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "KeyVisualMaker - displayKeyVisualPager: Fragment/Context is null.");
            return;
        }

        // The view is looked up only when not cached yet, unlike showKeyVisualPager, which looks
        // it up every time.
        if (viewPager == null) {
            viewPager = (ViewPager) fragment.findViewById(R.id.keyvisual_view_pager);
        }
        ViewGroup pageIndicatorLayout = (ViewGroup) fragment.findViewById(R.id.keyvisual_page_indicator);

        viewPager.setVisibility(View.GONE);
        pageIndicatorLayout.setVisibility(View.GONE);
    }

    private void showKeyVisualPager() {
        BaseFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "KeyVisualMaker - displayKeyVisualPager: Fragment/Context is null.");
            return;
        }

        // index counts only kept items, so indexes stay contiguous: of three visuals where the
        // middle one is filtered out, the other two get "0" and "1". These indexes feed the ref
        // and analytics parameters.
        int index = 0;
        displayKeyVisualList = new ArrayList<>();
        for (KeyVisual visual : keyVisualList) {

            // Only the download-campaign type, "2" by ordinal, is date-checked; every other type
            // is kept without a check.
            if(String.valueOf(KEY_VISUAL_TYPE.DOWNLOAD_CAMPAIGN.ordinal()).equals(visual.getType())) {
                //DLキャンペーンのキービジュアルの場合は日付をチェックする
                if(!shouldDisplay(visual)) {
                    continue;
                }
            }

            visual.setIndex(String.valueOf(index));
            displayKeyVisualList.add(visual);
            index++;
        }

        final KeyVisualPagerAdapter adapter = new KeyVisualPagerAdapter(fragment.getContext(), displayKeyVisualList);
        viewPager = (ViewPager) fragment.findViewById(R.id.keyvisual_view_pager);
        // The old listener's closure holds the old adapter and dot layout, so it is removed before
        // the new adapter is set.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = null;
        }
        viewPager.setAdapter(adapter);
        // Starts on the page the adapter reports for data item 0, which is not necessarily page 0.
        viewPager.setCurrentItem(adapter.getFirstPosition(0));
        // 画像のアスペクト比は1125*466.5(pixel)固定
        viewPager.getLayoutParams().height = (int) (ImageUtil.getDisplayWidth(fragment.getContext()) * 0.41466665F);
        final ViewGroup pageIndicatorLayout = (ViewGroup) fragment.findViewById(R.id.keyvisual_page_indicator);
        // This tests displayKeyVisualList, so paging and dots follow only the items that are
        // shown after date filtering.
        if (displayKeyVisualList.size() <= 1) {
            pageIndicatorLayout.setVisibility(View.GONE);
            ((KeyVisualViewPager) viewPager).setPagingEnable(false);
        } else {
            pageIndicatorLayout.setVisibility(View.VISIBLE);
            ((KeyVisualViewPager)viewPager).setPagingEnable(true);
            pageIndicatorLayout.removeAllViews();
            createPageIndicator(pageIndicatorLayout);
            // Dot 0 is selected because the pager starts on data item 0; onPageSelected moves the
            // selection afterwards.
            pageIndicatorLayout.getChildAt(0).setSelected(true);

            // Auto-scroll is started only in this branch, that is, with two or more shown items.
            startKeyvisualTimer();

            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Guards getChildAt against a dot row with fewer children than items, which
                    // would otherwise return null.
                    if (pageIndicatorLayout.getChildCount() < displayKeyVisualList.size()) {
                        return;
                    }

                    for (int i = 0; i < displayKeyVisualList.size(); i++) {
                        pageIndicatorLayout.getChildAt(i).setSelected(false);
                    }

                    // The adapter's page number is mapped to a data index before choosing the dot.
                    position = adapter.getDataPosition(position);
                    pageIndicatorLayout.getChildAt(position).setSelected(true);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Once scrolling settles, the pager jumps without animation to the adapter's
                    // first page for the same data item, so the visible image stays while the page
                    // number is reset.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        int position = viewPager.getCurrentItem();
                        position = adapter.getDataPosition(position);
                        viewPager.setCurrentItem(adapter.getFirstPosition(position), false);
                    }
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            ((KeyVisualViewPager)viewPager).setOnInterceptTouchEventListener(new KeyVisualViewPager.OnInterceptTouchEventListener() {
                @Override
                public void onInterceptTouch(MotionEvent event) {
                    // ACTION_DOWN only cancels the Timer and leaves the field set; the later
                    // startKeyvisualTimer call clears it and schedules a fresh Timer.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // タッチしている際にタイマー停止
                            if (keyVisualTimer != null) {
                                keyVisualTimer.cancel();
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // タッチ離した場合はタイマー再始動
                            startKeyvisualTimer();
                            break;
                    }
                }
            });
        }

        // Clicks go to the external listener when one is set, otherwise to the built-in
        // navigation; the field is read at click time, so a listener set after the pager is built
        // still takes effect.
        adapter.setOnKeyVisualClickListener(new KeyVisualPagerAdapter.OnKeyVisualClickListener() {
            public void onKeyVisualClick(KeyVisual visual) {
                if (onKeyVisualClickListener != null) {
                    onKeyVisualClickListener.onClick(visual);
                } else {
                    onKeyvisualClick(visual);
                }
            }
        });
    }

    /**
     * キービジュアルのタイマーを開始する.
     */
    public void startKeyvisualTimer() {
        // Clearing first means that calling this twice leaves only one Timer running.
        clearKeyvisualTimer();

        // 1件以下の場合はタイマーを動作させない
        if (keyVisualList == null || keyVisualList.size() <= 1) {
            return;
        }

        keyVisualTimer = new Timer();
        // The no-argument Handler binds to the looper of the calling thread, so the page change
        // posted below runs there instead of on the Timer's own thread, which must not touch
        // views.
        final Handler handler = new Handler();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() here is the enclosing TimerTask's, so a missing pager stops
                        // further ticks of this task.
                        if (viewPager == null) {
                            cancel();
                            return;
                        }

                        int position = viewPager.getCurrentItem();
                        int nextPosition = position + 1;
                        // At the last page the pager first jumps, unanimated, to the adapter's
                        // first page for the current item, then animates one page on. For example
                        // at page 9 of 10, next 10 fails the bound, the pager jumps to
                        // getFirstPosition(9) = p and animates to p + 1.
                        if (nextPosition >= viewPager.getAdapter().getCount()) {
                            // 最後まで到達したらセンターのアイテムまで移動.
                            nextPosition = ((KeyVisualPagerAdapter) viewPager.getAdapter()).getFirstPosition(position);
                            viewPager.setCurrentItem(nextPosition, false);
                            nextPosition++;
                        }
                        viewPager.setCurrentItem(nextPosition, true);
                    }
                });
            }
        };
        // The first advance comes 5000 ms after start, then one every 5000 ms.
        keyVisualTimer.schedule(task, 5 * 1000, 5 * 1000); // キービジュアルは5秒間隔でスクロール

    }

    /**
     * キービジュアルのタイマーを解除する.
     */
    public void clearKeyvisualTimer() {
        // purge drops the cancelled task from the queue, and nulling the field records that no
        // timer runs.
        if (keyVisualTimer != null) {
            keyVisualTimer.cancel();
            keyVisualTimer.purge();
            keyVisualTimer = null;
        }
    }

    /**
     * Adds one dot per shown item, with 8 raw pixels of margin on each side; showKeyVisualPager
     * and onPageSelected mark the current one with setSelected.
     */
    private void createPageIndicator(ViewGroup pageIndicatorLayout) {
        for (KeyVisual visual : displayKeyVisualList) {
            ImageView indicator = new ImageView(pageIndicatorLayout.getContext());
            indicator.setImageResource(R.drawable.selector_page_indicator);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 8;
            params.rightMargin = 8;
            indicator.setLayoutParams(params);
            pageIndicatorLayout.addView(indicator);
        }
    }

    /**
     * Returns early when the fragment is gone.
     */
    private void hideBanner() {
        final BaseFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }

        // All four areas are hidden, covering both layouts that showBanner can produce.
        fragment.findViewById(R.id.new_items_banner_area_layout).setVisibility(View.GONE);
        fragment.findViewById(R.id.type4_banner_area_layout).setVisibility(View.GONE);
        fragment.findViewById(R.id.type5_banner_area_layout).setVisibility(View.GONE);
        fragment.findViewById(R.id.type6_banner_area_layout).setVisibility(View.GONE);
    }

    private void showBanner() {
        final BaseFragment fragment = fragmentRef.get();

        // With the isLpABTestVar13B flag set, banners are split by type into three two-column
        // grids; otherwise they all go into one three-column grid with more and close buttons.
        if (ShoppingSearchApplication.getApp().isLpABTestVar13B()) {
            fragment.findViewById(R.id.new_items_banner_area_layout).setVisibility(View.GONE);

            List<ContentsBannerRecyclerViewAdapter.CellInfo> list4 = new ArrayList<>();
            List<ContentsBannerRecyclerViewAdapter.CellInfo> list5 = new ArrayList<>();
            List<ContentsBannerRecyclerViewAdapter.CellInfo> list6 = new ArrayList<>();

            for (int i = 0; i < bannerList.size(); i++) {
                KeyVisual banner = bannerList.get(i);
                // The position in bannerList becomes the banner's index for the ref parameter and
                // is also passed to CellInfo, so a click maps back to the same KeyVisual through
                // getDataIndex.
                banner.setIndex(String.valueOf(i));
                // GAのindex付加
                bannerList.set(i, banner);

                ContentsBannerRecyclerViewAdapter.CellInfo cellInfo = new ContentsBannerRecyclerViewAdapter.CellInfo(banner.getImgFilePath(), banner.getLinkUrl(), i);
                // Types "6" and "5" get their own grids; every other type, including unknown ones,
                // goes to the type 4 grid.
                if (banner.getType().equals("6")) {
                    list6.add(cellInfo);
                } else if (banner.getType().equals("5")) {
                    list5.add(cellInfo);
                } else {
                    list4.add(cellInfo);
                }
            }

            // 特集コンテンツ type=4のバナー
            if (!list4.isEmpty()) {
                LinearLayout bannerAreaLayout = (LinearLayout) fragment.findViewById(R.id.type4_banner_area_layout);
                RecyclerView bannerRv = (RecyclerView) bannerAreaLayout.findViewById(R.id.type4_banner_recycler_view);

                ContentsBannerRecyclerViewAdapter bannerAdapter = new ContentsBannerRecyclerViewAdapter(list4) {
                    @Override
                    public void onItemClick(View view, int position, ContentsBannerRecyclerViewAdapter.CellInfo cellInfo) {
                        // getDataIndex returns the position in bannerList recorded when the cell
                        // was built.
                        onKeyvisualClick(bannerList.get(cellInfo.getDataIndex()));
                    }
                };

                bannerRv.setAdapter(bannerAdapter);
                bannerRv.setLayoutManager(new GridLayoutManager(fragment.getActivity(), 2));
                bannerAreaLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.findViewById(R.id.type4_banner_area_layout).setVisibility(View.GONE);
            }

            // 特集コンテンツ type=5のバナー
            if (!list5.isEmpty()) {
                LinearLayout bannerAreaLayout = (LinearLayout) fragment.findViewById(R.id.type5_banner_area_layout);
                RecyclerView bannerRv = (RecyclerView) bannerAreaLayout.findViewById(R.id.type5_banner_recycler_view);

                ContentsBannerRecyclerViewAdapter bannerAdapter = new ContentsBannerRecyclerViewAdapter(list5) {
                    @Override
                    public void onItemClick(View view, int position, ContentsBannerRecyclerViewAdapter.CellInfo cellInfo) {
                        onKeyvisualClick(bannerList.get(cellInfo.getDataIndex()));
                    }
                };

                bannerRv.setAdapter(bannerAdapter);
                bannerRv.setLayoutManager(new GridLayoutManager(fragment.getActivity(), 2));
                bannerAreaLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.findViewById(R.id.type5_banner_area_layout).setVisibility(View.GONE);
            }

            // 特集コンテンツ type=6のバナー
            if (!list6.isEmpty()) {
                LinearLayout bannerAreaLayout = (LinearLayout) fragment.findViewById(R.id.type6_banner_area_layout);
                RecyclerView bannerRv = (RecyclerView) bannerAreaLayout.findViewById(R.id.type6_banner_recycler_view);

                ContentsBannerRecyclerViewAdapter bannerAdapter = new ContentsBannerRecyclerViewAdapter(list6) {
                    @Override
                    public void onItemClick(View view, int position, ContentsBannerRecyclerViewAdapter.CellInfo cellInfo) {
                            onKeyvisualClick(bannerList.get(cellInfo.getDataIndex()));
                    }
                };

                bannerRv.setAdapter(bannerAdapter);
                bannerRv.setLayoutManager(new GridLayoutManager(fragment.getActivity(), 2));
                bannerAreaLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.findViewById(R.id.type6_banner_area_layout).setVisibility(View.GONE);
            }
        } else {
            // The three typed areas are hidden so that only the single grid shows.
            fragment.findViewById(R.id.type4_banner_area_layout).setVisibility(View.GONE);
            fragment.findViewById(R.id.type5_banner_area_layout).setVisibility(View.GONE);
            fragment.findViewById(R.id.type6_banner_area_layout).setVisibility(View.GONE);

            View bannerAreaLayout = fragment.findViewById(R.id.new_items_banner_area_layout);
            bannerAreaLayout.setVisibility(View.VISIBLE);

            List<ContentsBannerRecyclerViewAdapter.CellInfo> list = new ArrayList<>();
            for (int i = 0; i < bannerList.size(); i++) {
                KeyVisual banner = bannerList.get(i);
                banner.setIndex(String.valueOf(i));
                // GAのindex付加
                bannerList.set(i, banner);

                ContentsBannerRecyclerViewAdapter.CellInfo cellInfo = new ContentsBannerRecyclerViewAdapter.CellInfo(banner.getImgFilePath(), banner.getLinkUrl(), i);
                list.add(cellInfo);
            }

            RecyclerView bannerRv = (RecyclerView) bannerAreaLayout.findViewById(R.id.new_items_banner_recycler_view);
            bannerRv.setNestedScrollingEnabled(false);

            ContentsBannerRecyclerViewAdapter bannerAdapter = new ContentsBannerRecyclerViewAdapter(list) {
                @Override
                public void onItemClick(View view, int position, ContentsBannerRecyclerViewAdapter.CellInfo cellInfo) {
                        onKeyvisualClick(bannerList.get(cellInfo.getDataIndex()));

                }
            };

            bannerRv.setAdapter(bannerAdapter);
            bannerRv.setLayoutManager(new GridLayoutManager(fragment.getActivity(), BANNER_COLUMN_COUNT));

            final View moreLayout = fragment.findViewById(R.id.more_new_items_area_layout);
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBannerList(fragment);
                }
            });

            final View closeLayout = fragment.findViewById(R.id.close_new_items_area_layout);
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeBannerList(fragment, true);
                }
            });


            // For example 7 banners exceed 3 * 2 = 6, so the more button shows and the grid starts
            // collapsed without scrolling; with 6 or fewer it keeps its full height and no button.
            if (bannerList.size() <= BANNER_COLUMN_COUNT * BANNER_DISPLAY_ROW_COUNT_CLOSED) {
                moreLayout.setVisibility(View.GONE);
            } else {
                moreLayout.setVisibility(View.VISIBLE);
                closeBannerList(fragment, false);
            }
            // The close button appears only when openBannerList's animation ends.
            closeLayout.setVisibility(View.GONE);
        }
    }

    private void openBannerList(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        final View bannerAreaLayout = fragment.findViewById(R.id.new_items_banner_area_layout);
        final View bannerRv = bannerAreaLayout.findViewById(R.id.new_items_banner_recycler_view);

        // Measuring with UNSPECIFIED in both directions yields the full unclipped height of the
        // area, which becomes the animation target.
        bannerAreaLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int to = bannerAreaLayout.getMeasuredHeight();
        // Starts from the same collapsed height closeBannerList sets, 1.75 column widths: a 1080
        // px wide area gives 1080 * 1.75 / 3 = 630.
        final int from = (int) (bannerAreaLayout.getWidth() * 1.75 / BANNER_COLUMN_COUNT);
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ViewGroup.LayoutParams layoutParams = bannerRv.getLayoutParams();
                // The animated fraction already includes the decelerate interpolator; for example
                // from 630 to 1200 at fraction 0.5 sets 630 + 285 = 915.
                layoutParams.height = from + (int) ((float) (to - from) * animator.getAnimatedFraction());
                bannerRv.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Switching to WRAP_CONTENT at the end lets the grid follow its content instead of
                // staying at the measured number.
                bannerRv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                final View closeLayout = fragment.findViewById(R.id.close_new_items_area_layout);
                closeLayout.setVisibility(View.VISIBLE);
            }
        });
        anim.start();

        final View moreLayout = fragment.findViewById(R.id.more_new_items_area_layout);
        // The more button disappears at once, while the close button only appears when the
        // animation ends, so neither is visible mid-animation.
        moreLayout.setVisibility(View.GONE);
    }

    private void closeBannerList(final BaseFragment fragment,
                                 boolean shouldScroll) {
        if (fragment == null) {
            return;
        }

        final View bannerAreaLayout = fragment.findViewById(R.id.new_items_banner_area_layout);
        final View bannerRv = bannerAreaLayout.findViewById(R.id.new_items_banner_recycler_view);
        // With six banners or fewer nothing is cut off, so the grid wraps its content; with more
        // it is clipped to 1.75 column widths, for example 630 px for a 1080 px wide area.
        if (bannerList.size() <= BANNER_COLUMN_COUNT * BANNER_DISPLAY_ROW_COUNT_CLOSED) {
            bannerRv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            bannerRv.getLayoutParams().height = (int) (bannerAreaLayout.getWidth() * 1.75 / BANNER_COLUMN_COUNT);

            // Only the user's close tap scrolls the page back to the top of the banner area; the
            // initial collapse from showBanner passes false.
            if (shouldScroll) {
                ObservableScrollView scrollView = (ObservableScrollView) fragment.findViewById(R.id.home_scroll);
                scrollView.smoothScrollTo(0, bannerAreaLayout.getTop());
            }
        }

        final View moreLayout = fragment.findViewById(R.id.more_new_items_area_layout);
        final View closeLayout = fragment.findViewById(R.id.close_new_items_area_layout);
        // Resets the buttons to the collapsed state: more shown, close hidden.
        moreLayout.setVisibility(View.VISIBLE);
        closeLayout.setVisibility(View.GONE);
    }

    private void hidePickup() {
        BaseFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        View pickupAreaLayout = fragment.findViewById(R.id.pickupBannerAreaLayout);
        pickupAreaLayout.setVisibility(View.GONE);
    }

    private void showPickup() {
        final BaseFragment fragment = fragmentRef.get();
        View pickupAreaLayout = fragment.findViewById(R.id.pickupBannerAreaLayout);
        // The area is made visible before the path check, so a pickup without an image path leaves
        // the area shown with nothing loaded into it.
        pickupAreaLayout.setVisibility(View.VISIBLE);

        if (pickup.getImgFilePath() == null || pickup.getImgFilePath().isEmpty()) {
            return;
        }

        final ProgressBar progressBar = (ProgressBar) fragment.findViewById(R.id.pickup_progress_bar);
        // The progress bar and mask come up before either branch; the video branch hides the bar
        // when the player is prepared, the image branch when the image arrives or comes from the
        // cache.
        progressBar.setVisibility(View.VISIBLE);
        final View mask = fragment.findViewById(R.id.pickup_mask);
        mask.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) fragment.findViewById(R.id.pickup_image);
        final VideoView videoView = (VideoView) fragment.findViewById(R.id.pickup_video);

        // With the isLpABTestVar07B flag the file is played as a video; otherwise a still image is
        // shown.
        if (ShoppingSearchApplication.getApp().isLpABTestVar07B()) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            resizePickup(videoView);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Seeking back to 0 and starting again makes the video loop without end.
                    videoView.seekTo(0);
                    videoView.start();
                }
            });
            videoView.setVideoURI(Uri.parse(pickup.getImgFilePath()));
            videoView.clearFocus();

            // No click handler is attached when the link is null or empty. In this branch the
            // handler goes on the mask view and pauses playback before navigating.
            if (pickup.getLinkUrl() != null && !pickup.getLinkUrl().isEmpty()) {
                mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        videoView.pause();
                        onKeyvisualClick(pickup);
                    }
                });
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            resizePickup(imageView);
            // mp4の場合は画像にする
            String imagePath = pickup.getImgFilePath().replace(".mp4", ".jpg");
            imageView.setTag(imagePath);

            final Bitmap cache = ImageCache.getImage(imagePath);
            if (cache == null) {
                // On a cache miss the image is loaded on the thread pool executor; the progress
                // bar is hidden even when the result is null, and the image is set only when it is
                // not.
                new GetImageTask(imagePath, imageView, 180000, new GetImageTask.GetImageTaskCallback() {
                    @Override
                    public void callback(Bitmap image) {
                        progressBar.setVisibility(View.GONE);
                        if (image != null) {
                            imageView.setImageBitmap(image);
                            if (imageView instanceof FadeInImageView) {
                                ((FadeInImageView) imageView).show();
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // When the image comes from the cache, the progress bar is hidden at once.
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(cache);
            }

            if (pickup.getLinkUrl() != null && !pickup.getLinkUrl().isEmpty()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onKeyvisualClick(pickup);
                    }
                });
            }
        }
    }

    private void resizePickup(View pickup) {
        int margin = pickup.getResources().getDimensionPixelSize(R.dimen.top_pickup_margin);
        // Width and height come from ImageUtil for a single column with the pickup margin and the
        // given ratio; the same sizing serves both the image view and the video view.
        int[] size = ImageUtil.getSizeOfFitingImageToColumnWidth(pickup.getContext(), 1, 0, margin, 0.5633803F);
        ViewGroup.LayoutParams params = pickup.getLayoutParams();
        params.width = size[0];
        params.height = size[1];
        pickup.setLayoutParams(params);
    }

    /**
     * The first match wins: type "2" (DOWNLOAD_CAMPAIGN) comes before the display type, type "3"
     * (TIME_SALE) gets an empty ref, then pickup, banner and finally the main key visual. For
     * example a banner with index "4" gets "ref=app_search_top_sub_keyvisual_banner4". The result
     * is stored on the KeyVisual as linkUrlWithRef and returned from there.
     */
    private String createRef(KeyVisual keyvisual, String url) {
        String ref;
        if (String.valueOf(KEY_VISUAL_TYPE.DOWNLOAD_CAMPAIGN.ordinal()).equals(keyvisual.getType())) {
            ref = "ref=app_search_top_keyvisual_banner_initdl" + keyvisual.getIndex();
        } else if (String.valueOf(KEY_VISUAL_TYPE.TIME_SALE.ordinal()).equals(keyvisual.getType())) {
            ref = "";
        }
        else if ("pickup".equals(keyvisual.getDisplayType())) {
            ref = "ref=app_search_top_pickup_banner";
        }
        else if ("banner".equals(keyvisual.getDisplayType())) {
            ref = "ref=app_search_top_sub_keyvisual_banner" + keyvisual.getIndex();
        }
        else {
            ref = "ref=app_search_top_main_keyvisual_banner" + keyvisual.getIndex();
        }
        url = RefParamManager.addRef(url, ref);
        keyvisual.setLinkUrlWithRef(url);
        return keyvisual.getLinkUrlWithRef();
    }

    private boolean shouldDisplay(KeyVisual visual) {
        // Reads the "startDate" string preference and compares it as text with the target window.
        // Only a value strictly after the start and strictly before the end passes, so a value
        // equal to either bound hides the item. Text comparison goes character by character, so
        // both sides need the same format to follow time order.
        String startDate = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "startDate");
        int startCompare = startDate.compareTo(visual.getTargetStarttime());
        int endCompare = startDate.compareTo(visual.getTargetEndtime());
        return  startCompare > 0 && endCompare < 0;
    }

    /**
     * KeyVisualクリック時の処理.
     *
     */
    public interface OnKeyVisualClickListener {
        void onClick(KeyVisual keyVisual);
    }

    /**
     * Binds a key visual image with Glide, tags the view with its URL, and routes clicks like the
     * pager: external listener first, otherwise built-in navigation.
     */
    private void showKeyvisual(final KeyVisual keyVisual, ImageView keyVisualImageView) {
        final String url = keyVisual.getImgFilePath();
        keyVisualImageView.setTag(url);

        Glide.with(fragmentRef.get())
                .load(url)
                .into(keyVisualImageView);

        keyVisualImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onKeyVisualClickListener != null) {
                    onKeyVisualClickListener.onClick(keyVisual);
                } else {
                    onKeyvisualClick(keyVisual);
                }
            }
        });
    }

    private void onKeyvisualClick(KeyVisual keyVisual) {
        final BaseFragment fragment = fragmentRef.get();

        // A fragment detached from its activity cannot start transitions, so the click is dropped.
        if (fragment.getActivity() == null) {
            return;
        }

        transitionRequestUrl(fragment, keyVisual);
    }

    /**
     * キービジュアルのURLからGA送信用のパラメータを生成する.
     *
     * @param url キービジュアルタップ時のURL.
     * @param dataIndex キービジュアル一覧の位置.
     * @return パラメータ.
     */
    private String createKeyVisualGAUrlParam(String url, String dataIndex) {
        String param = "";
        if (url.contains("https://")) {
            param = "_" + url.replace("https://", "");
        } else if (url.contains("http://")) {
            param = "_" + url.replace("http://", "");
        }
        return dataIndex + param;
    }

    private void transitionRequestUrl(final BaseFragment fragment, final KeyVisual keyVisual) {
        String url = keyVisual.getLinkUrl();

        // 入力が無い場合は処理しない
        if (url == null || url.isEmpty()) {
            return;
        }

        // URLスキーム判定
        String scheme;
        // Only the three prefixes tested here count as app schemes; anything else leaves scheme
        // empty and is handled as a plain web link below.
        if (url.startsWith("nissenshoppingsearch")) {
            scheme = "nissenshoppingsearch";
        } else if (url.startsWith("TaltarioShoppingSearch")) {
            scheme = "TaltarioShoppingSearch";
        } else if (url.startsWith("taltario.search")) {
            scheme = "taltario.search";
        } else {
            scheme = "";
        }
        final String SCHEME = scheme;

        ShoppingSearchApplication app = (ShoppingSearchApplication)fragment.getActivity().getApplication();

        // Pickup clicks are reported under the "pickup" category with the raw link; other clicks
        // under "keyvisual" with the index-prefixed parameter.
        boolean isPickup = "pickup".equals(keyVisual.getDisplayType());

        if (scheme.isEmpty()) {
            String param;
            if (isPickup) {
                param = keyVisual.getLinkUrl();
                GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
            } else {
                param = createKeyVisualGAUrlParam(keyVisual.getLinkUrl(), keyVisual.getIndex());
                GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
            }

            url = createRef(keyVisual, url);
            // Login is demanded only when the item has a loginCheckUrl and the user is not logged
            // in; the login screen receives the ref-tagged URL in its "URL" extra, with request
            // code 1.
            if (keyVisual.getLoginCheckUrl() != null && !keyVisual.getLoginCheckUrl().isEmpty()
                    // ログイン要リンク
                    && !fragment.getShoppingSearchApplication().getGlobalData().isLogin()) {
                // Webたしかんログイン
                Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
                intent.putExtra("URL", url);
                fragment.startActivityForResult(intent, 1);
            } else {
                // Web
                new WebViewTransition(url).next(fragment) ;
            }
        } else if (url.startsWith(SCHEME + "://browser/")) {
            // URL埋め込み用スキーム
            // nissenshoppingsearch://browser/https/www.yahoo.co.jp/
            // nissenshoppingsearch://browser/http/www.yahoo.co.jp/
            String param;
            url = url.replace(SCHEME + "://browser/https/", "https://")
                    .replace(SCHEME + "://browser/http/", "http://");

            if (isPickup) {
                param = keyVisual.getLinkUrl();
                GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
            } else {
                param = createKeyVisualGAUrlParam(keyVisual.getLinkUrl(), keyVisual.getIndex());
                GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
            }

            // Web(アプリ外ブラウザ)
            url = createRef(keyVisual, url);
            // ACTION_VIEW hands the URL to another app, unlike the WebViewTransition used in the
            // other web branches.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(intent);
        } else if (url.startsWith(SCHEME + "://login/")) {
            // URL埋め込み用・ログイン要スキーム
            // nissenshoppingsearch://login/https/www.yahoo.co.jp/
            // nissenshoppingsearch://login/http/www.yahoo.co.jp/
            String param;
            url = url.replace(SCHEME + "://login/https/", "https://")
                    .replace(SCHEME + "://login/http/", "http://");

            if (isPickup) {
                param = keyVisual.getLinkUrl();
                GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
            } else {
                param = createKeyVisualGAUrlParam(keyVisual.getLinkUrl(), keyVisual.getIndex());
                GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
            }

            // Web
            url = createRef(keyVisual, url);

            // Unlike the plain web branch, login here depends only on the login state, not on
            // loginCheckUrl.
            if (app.getGlobalData().isLogin()) {
                new WebViewTransition(url).next(fragment) ;
            } else {
                // 未ログイン時は、ログイン画面に遷移
                Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
                intent.putExtra("URL", url);
                fragment.startActivityForResult(intent, 1);
            }

        } else if (url.startsWith(SCHEME + "://timesale")) {
            // タイムセール
            String param;
            if (isPickup) {
                param = keyVisual.getLinkUrl();
                GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
            } else {
                // Key visual clicks report the fixed label "timesale", and this branch skips
                // createRef, so no ref parameter is added.
                param = "timesale";
                GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
            }

            // Logged-in users go to the time sale screen with request code 6, or nowhere if the
            // intent builder returns null; others go to login with request code 5 and the raw
            // link.
            if (app.getGlobalData().isLogin()) {
                Intent intent = TimeSaleActivity.newIntentWithUrlScheme(fragment.getContext(), url);
                if (intent != null) {
                    fragment.startActivityForResult(intent, 6);
                }
            } else {
                // 未ログイン時は、ログイン画面に遷移
                Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
                intent.putExtra("URL", url);
                fragment.startActivityForResult(intent, 5);
            }
        } else if (url.equals(SCHEME + "://") || url.startsWith(SCHEME + "://limited_banner")) {
            // 期間限定特集バナー
            // 何もしない
        } else if (url.startsWith(SCHEME + "://favorite")) {
            // お気に入り画面
            new FavoriteTransition().next(fragment);
        } else if (url.startsWith(SCHEME + "://item/")) {
            // 商品詳細画面
            String[] weburls = url.split("\\?");
            if (weburls.length > 0) {
                url = weburls[0];
            }
            String itemCode = url.substring(url.lastIndexOf("/") + 1);
            String itemUrl = "https://www.shop.example/item/ITEM_CODE".replace("ITEM_CODE", itemCode);
            if (isPickup) {
                GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", itemUrl);
            } else {
                // The index argument is empty here, so the analytics parameter starts with "_"
                // followed by host and path.
                String param = createKeyVisualGAUrlParam(itemUrl, "");
                GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
            }

            url = createRef(keyVisual, itemUrl);

            Item item = new Item();
            item.setItemCode(itemCode);
            item.setItemUrl(url);
            ItemUtil.showItem(item, fragment, "", "FROM_TOP");
        } else if (url.startsWith(SCHEME + "://campaign")) {
            // パーソナライズドキャンペーンの場合
            try {
                // URLデコードする
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {

            }
            String[] weburls = url.split("\\?");
            // Without a "?" there are no parameters and the click does nothing.
            if (weburls.length <= 1) {
                // パラメータが設定されていない
                return;
            }

            // &で分割
            String[] parameters = weburls[1].split("&");

            Map<String, String> params = new HashMap<>();
            for (String param : parameters) {
                // Pairs without "=" or with an empty value are dropped, and only the text between
                // the first and second "=" is kept: "end=a=b" stores "a".
                String key_value[] = param.split("=");
                if (key_value.length > 1) {
                    params.put(key_value[0], key_value[1]);
                }
            }

            // All four of area, campaign, discount and end must be present, as in
            // "?area=x&campaign=y&discount=10&end=z"; otherwise the click does nothing.
            if (params.get("area") != null &&
                    params.get("campaign") != null &&
                    params.get("discount") != null &&
                    params.get("end") != null) {

                // キャンペーンチェックなど
                PersonalCampaignTransition campaign = new PersonalCampaignTransition(params.get("area"), params.get("campaign"), params.get("end"), params.get("discount"));
                campaign.next(fragment);
            }
        } else {
            // Web(アプリ内)
            if (url.startsWith(SCHEME + "://")) {
                // URL埋め込み用スキーム
                // nissenshoppingsearch://https/www.yahoo.co.jp/
                // nissenshoppingsearch://http/www.yahoo.co.jp/

                String param;
                url = url.replace(SCHEME + "://https/", "https://")
                        .replace(SCHEME + "://http/", "http://");

                if (isPickup) {
                    param = keyVisual.getLinkUrl();
                    GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
                } else {
                    param = createKeyVisualGAUrlParam(keyVisual.getLinkUrl(), keyVisual.getIndex());
                    GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
                }

                url = createRef(keyVisual, url);
                new WebViewTransition(url).next(fragment) ;
            } else {
                String param;
                if (isPickup) {
                    param = keyVisual.getLinkUrl();
                    GoogleAnalyticsUtil.sendEvent(app, "pickup", "open", param);
                } else {
                    param = createKeyVisualGAUrlParam(keyVisual.getLinkUrl(), keyVisual.getIndex());
                    GoogleAnalyticsUtil.sendEvent(app, "keyvisual", "open", param);
                }

                url = createRef(keyVisual, url);
                new WebViewTransition(url).next(fragment) ;
            }
        }
    }

    /**
     * Called after a successful fetch, once the pager, banners and pickup have been updated; it is
     * not called on failure or when the fragment is gone.
     */
    public interface OnLoadKeyVisualCallback {
        void onLoadKeyVisual();
    }
}
