/*
 * Shows one product's detail page in a fragment, filling a layout that is kept across view
 * recreation with data from several network requests. newInstance packs the item and optional
 * category history into the arguments, and onViewCreated wires views and listeners only once per
 * instance. Each onStart loads the favorite item codes and hands them to processOnRefresh, which
 * starts the banner, detail, review and watch-history loads without ordering between their
 * callbacks. The detail callback re-enables the cart and favorite buttons, renders the page
 * through setItem and reloads both recommendation lists. Fields such as the two
 * recommendation-exists flags and the order-item flag carry state between these asynchronous
 * callbacks, and every link tapped in HTML text goes through onHtmlLinkClick.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.leanplum.Leanplum;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.api.ObiBannerApi;
import jp.co.taltario.shoppingsearch.api.ProbanceTrackingApi;
import jp.co.taltario.shoppingsearch.domain.IsNonReturnableItem;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemCampaignPointTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsNonReturnableItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsOutletItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsSizeExchangeableItemImpl;
import jp.co.taltario.shoppingsearch.extension.LinkMovementMethodEx;
import jp.co.taltario.shoppingsearch.fragment.dialog.ItemImageViewerDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.NotesAboutOrderWebDialog;
import jp.co.taltario.shoppingsearch.model.CategoryHistorySender;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.RecommendByImageListMakerForItemDetail;
import jp.co.taltario.shoppingsearch.model.RecommendListMakerForItemDetail;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.WatchHistoryApiHelper;
import jp.co.taltario.shoppingsearch.model.WatchHistoryScrollViewMaker;
import jp.co.taltario.shoppingsearch.model.entity.CategoryHistory;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ItemDetail;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.model.entity.ReviewInfo;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.parser.ItemDetailParser;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.transition.FavoriteSelectionTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.CenteredImageSpan;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.UrlUtil;
import jp.co.taltario.shoppingsearch.view.CartIconView;
import jp.co.taltario.shoppingsearch.view.FavoriteIconView;
import jp.co.taltario.shoppingsearch.view.ItemImageAdapter;
import jp.co.taltario.shoppingsearch.view.ObservableHorizontalScrollView;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

import org.greenrobot.eventbus.EventBus;

/**
 * onBackPressed fulfils OnBackKeyListener with the same rule as the header back button: pop this
 * fragment's back stack if it has entries, otherwise finish the activity.
 */
public class ItemDetailFragment extends BaseFragment implements OnBackKeyListener {
    /**
     * Argument key for the serialized WatchHistoryItem; onViewCreated, onResume and fetchItem each
     * read the item back from the arguments under this key.
     */
    public static final String ARG_ITEM = "ARG_ITEM";
    /**
     * Argument key for the caller's origin string; newInstance stores whatever it is given, null
     * included.
     */
    public static final String ARG_FROM = "ARG_FROM";

    /**
     * Optional argument key; newInstance only puts it when non-null, so fetchItem may read null
     * here and passes that to CategoryHistorySender unchanged.
     */
    public static final String ARG_CATEGORY_HISTORY = "ARG_CATEGORY_HISTORY";

    // アイテム詳細の遷移元
    public static final String FROM_TOP = "FROM_TOP";
    public static final String FROM_ITEM_LIST = "FROM_ITEM_LIST";
    public static final String FROM_FAVORITE ="FROM_FAVORITE";
    public static final String FROM_TIME_SALE = "FROM_TIME_SALE";
    public static final String FROM_WATCH_HISTORY = "FROM_WATCH_HISTORY";
    /**
     * onHtmlLinkClick passes this origin when a link on this page opens another product's detail.
     */
    public static final String FROM_DETAIL = "FROM_DETAIL";
    public static final String FROM_PERSONAL_CAMPAIGN = "FROM_PERSONAL_CAMPAIGN";

    /**
     * Main vertical scroller; its listener drives the pinned section headers and the tab show/hide
     * events, and the expandable sections scroll it to their headers.
     */
    private ObservableScrollView mainObservableScrollView;

    // 商品詳細データ
    private WatchHistoryItem item;

    // 表示位置を示すviews
    private ViewPager mainImageViewPager;
    /**
     * Arrow buttons over the image pager; onPageScrolled hides the left one on the first page and
     * the right one on the last page.
     */
    private ImageView prevImageView;
    private ImageView nextImageView;
    /**
     * Page counter such as "3/7", shown fully and then faded out by onPageSelectedProcess.
     */
    private TextView pageTextView;

    /**
     * Added to the pager once in onViewCreated; its onPageSelected forwards to
     * onPageSelectedProcess.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    // 見ていた商品一覧
    private View watchHistoryHeader;
    private View watchHistoryFixedHeader;
    private WatchHistoryScrollViewMaker watchHistoryScrollViewMaker;

    // おすすめ商品一覧
    private View recommendHeader;
    private View recommendFixedHeader;
    private RecommendListMakerForItemDetail recommendListMaker;

    /**
     * Set true by the text recommendation callback and reset in processOnRefresh; the by-image
     * callback reads it to decide whether the center line can appear.
     */
    private boolean recommendExists = false;

    // 画像検索を使ったおすすめ商品一覧
    private View recommendByImageHeader;
    private View recommendByImageFixedHeader;
    private RecommendByImageListMakerForItemDetail recommendByImageListMaker;

    /**
     * Divider between the two recommendation sections, made visible only once both sections report
     * results.
     */
    private View recommendSectionsCenterLine;

    // 商品詳細・レコメンド共通のお気に入り処理用
    private FavoriteHelper favoriteHelper;

    private boolean recommendByImageExists = false;

    /**
     * Both buttons are made unclickable with a spinner in onStart and restored only inside
     * fetchItem's success path.
     */
    private View addCartButton;
    private View addFavoriteButton;

    // オーダー商品の場合
    private boolean isOrderItemFlg = false;

    // Probance送信済み
    private boolean isSendingTrackingData = false;

    // 初期化済み
    private boolean isInitializing = true;

    /**
     * Returns null instead of a fragment when the item is null, has no code, or its code is judged
     * a SKU code by ItemUtil.isSkuCode, so every caller must handle a null result.
     */
    public static ItemDetailFragment newInstance(WatchHistoryItem item, String from, CategoryHistory categoryHistory) {
        if (item == null || item.getItemCode() == null || ItemUtil.isSkuCode(item.getItemCode())) {
            Log.e("NSSApp", "ItemDetailFragment - newInstance: itemCodeが不正");
            return null;
        }
        ItemDetailFragment itemDetailFragment = new ItemDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ITEM, item);

        // The category history is optional and is only stored when present, which keeps the key
        // absent rather than mapped to null.
        if (categoryHistory != null) {
            bundle.putSerializable(ARG_CATEGORY_HISTORY, categoryHistory);
        }

        bundle.putString(ARG_FROM, from);
        itemDetailFragment.setArguments(bundle);

        return itemDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and handed back on later calls, so the views and
        // their listeners survive a return from the back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_item_detail, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the one-time guard so the header title, back button and tab state are
        // restored every time the view is attached again.
        resetHeaderTitle();

        // isInitializing makes the setup below run only for the first view creation; later calls
        // reuse the listeners and helpers already attached to the kept root view.
        if (!isInitializing) {
            return;
        }
        isInitializing = false;

        // Missing arguments or an item without a code stop setup here, before any helper or view
        // field is assigned.
        if (getArguments() == null) return;

        item = (WatchHistoryItem) getArguments().getSerializable(ARG_ITEM);
        if (item == null || item.getItemCode() == null) return;

        // The three list makers share one pair of favorite callbacks set further down and receive
        // favorite code lists from processOnRefresh and fetchFavoriteItemCodeList.
        favoriteHelper = new FavoriteHelper();
        watchHistoryScrollViewMaker = new WatchHistoryScrollViewMaker(this);
        recommendListMaker = new RecommendListMakerForItemDetail(this);
        recommendByImageListMaker = new RecommendByImageListMakerForItemDetail(this);

        watchHistoryHeader = findViewById(R.id.section_header_watch_history);
        watchHistoryFixedHeader = findViewById(R.id.section_header_watch_history_fixed);
        recommendHeader = findViewById(R.id.section_header_recommend);
        recommendFixedHeader = findViewById(R.id.section_header_recommend_fixed);
        recommendByImageHeader = findViewById(R.id.section_header_recommend_by_image);
        recommendByImageFixedHeader = findViewById(R.id.section_header_recommend_by_image_fixed);

        // スクロール時追随
        mainObservableScrollView = findViewById(R.id.scroll);
        // On every scroll step the pinned copies of the section headers are shown or hidden from
        // the current y offset, and the scroll direction is broadcast on EventBus.
        mainObservableScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void overScrolledOnTop(float overscrollFraction, boolean isTouchScroll) {
                // 非対応
            }

            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                // レコメンド商品
                if (recommendByImageListMaker.exists()) {
                    // The by-image section's pinned header stays visible until the text
                    // recommendation header comes into reach, because that header is passed as the
                    // next section.
                    setFixedHeaderVisibility(y, recommendByImageHeader, recommendByImageFixedHeader, recommendHeader);
                } else {
                    recommendByImageHeader.setVisibility(View.GONE);
                    recommendByImageFixedHeader.setVisibility(View.GONE);
                }

                // When a list reports no data both of its headers are forced to GONE, so a header
                // hidden by a load callback cannot be reshown by scrolling.
                if (recommendListMaker.exists()) {
                    // The text recommendation pinned header is bounded by the watch-history
                    // header, the section that follows it.
                    setFixedHeaderVisibility(y, recommendHeader, recommendFixedHeader, watchHistoryHeader);
                } else {
                    recommendHeader.setVisibility(View.GONE);
                    recommendFixedHeader.setVisibility(View.GONE);
                }

                // 見ていた商品のヘッダー
                if (watchHistoryScrollViewMaker.exists() && y >= watchHistoryHeader.getTop()) {
                    watchHistoryHeader.setVisibility(View.VISIBLE);
                } else {
                    watchHistoryFixedHeader.setVisibility(View.GONE);
                }

                // 下にスクロールしている
                if (y > oldy) {
                    // Scrolling down posts true and scrolling up posts false; a step with y equal
                    // to oldy posts nothing, so the last state is kept.
                    mainObservableScrollView.setActionFlag(true);
                    EventBus.getDefault().post(new ScrollToHideTabEvent(true));
                }
                // 上にスクロールしている
                else if (y < oldy) {
                    mainObservableScrollView.setActionFlag(true);
                    EventBus.getDefault().post(new ScrollToHideTabEvent(false));
                }
            }
        });

        mainImageViewPager = findViewById(R.id.item_detail_viewpager);
        // The pager height is the display width times the item image scale, rounded up; with a
        // width of 1080 and a scale of 1.2 it becomes ceil(1296.0) = 1296 pixels.
        float imageWidth = (float) ImageUtil.getDisplayWidth(getContext()) * ImageUtil.getItemImageHeightScale();
        mainImageViewPager.getLayoutParams().height = (int) Math.ceil(imageWidth);
        prevImageView = findViewById(R.id.prev);
        prevImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // arrowScroll moves one page in the given direction, so the arrows behave like a
                // swipe.
                mainImageViewPager.arrowScroll(ViewPager.FOCUS_LEFT);
            }
        });
        nextImageView = findViewById(R.id.next);
        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainImageViewPager.arrowScroll(ViewPager.FOCUS_RIGHT);
            }
        });
        pageTextView = findViewById(R.id.page_info);
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With 5 pages, page 0 hides the left arrow and page 4 hides the right one; pages
                // 1 to 3 show both.
                if (mainImageViewPager.getCurrentItem() == 0) {
                    prevImageView.setVisibility(View.GONE);
                } else {
                    prevImageView.setVisibility(View.VISIBLE);
                }
                // Reads the adapter's count each time, so the check follows whatever adapter
                // setItem installed last.
                if (mainImageViewPager.getCurrentItem() == mainImageViewPager.getAdapter().getCount() - 1) {
                    nextImageView.setVisibility(View.GONE);
                } else {
                    nextImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Page selection only refreshes the counter text and its fade; arrow visibility is
                // handled during scrolling.
                onPageSelectedProcess(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 非対応
            }
        };
        // Added once because the whole block runs only on the first view creation, so the pager
        // never holds two copies of this listener.
        mainImageViewPager.addOnPageChangeListener(onPageChangeListener);

        // カートに追加ボタン
        addCartButton = findViewById(R.id.add_cart_button);
        addCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For an order item the cart button opens the item's own page in the web view;
                // otherwise it opens the color and size selection in cart mode.
                if (isOrderItemFlg) {
                    new WebViewTransition(item.getItemUrl()).next(ItemDetailFragment.this);
                } else {
                    new FavoriteSelectionTransition(
                            item.getItemCode(),
                            ItemDetailFragment.class.getSimpleName(),
                            "TYPE_CART").next(ItemDetailFragment.this);
                }
            }
        });

        // お気に入りに追加ボタン横のアイコン
        addFavoriteButton = findViewById(R.id.favorite_button);
        addFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favorite button opens the same selection screen as the cart button, with
                // favorite mode instead of cart mode.
                new FavoriteSelectionTransition(
                        item.getItemCode(),
                        ItemDetailFragment.class.getSimpleName(),
                        "TYPE_FAVORITE").next(ItemDetailFragment.this);
            }
        });

        // Both callbacks ignore their arguments and reload the favorite codes, so the stars in
        // every list follow a change made in any one of them.
        FavoriteHelper.OnFavoriteAddedCallback onFavoriteAddedCallback = (isSuccess, itemCode, callbackView, addedfromFragmentTag) -> {
            fetchFavoriteItemCodeList();
        };

        FavoriteHelper.OnFavoriteRemovedCallback onFavoriteRemovedCallback = (isSuccess, itemCode, callbackView, addedfromFragmentTag) -> {
            fetchFavoriteItemCodeList();
        };

        // お気に入りイベントをセットする
        watchHistoryScrollViewMaker.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
        // The same two callbacks go to all three list makers, so a favorite toggled in any list
        // triggers one shared refresh.
        watchHistoryScrollViewMaker.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);

        // The text recommendation list gets the same callbacks as the watch-history list.
        recommendListMaker.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
        recommendListMaker.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);

        // The by-image recommendation list gets them too, completing the set of three.
        recommendByImageListMaker.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
        recommendByImageListMaker.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);

        // 画像おすすめと通常おすすめの間のライン
        recommendSectionsCenterLine = findViewById(R.id.recommend_sections_center_line);

        // productsのview(商品詳細画面)
        GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "products", "view", item.getItemCode());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loading view is dismissed by fetchItem's callback.
        showLoadingView();

        // お気に入りのitemCodeListを一番最初に取得
        if (getShoppingSearchApplication().getGlobalData().isLogin()) {
            // Favorite codes are fetched before anything else so each list maker already knows
            // which items to star when its data arrives.
            FavoriteApi.getSharedInstance().requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
                @Override
                public void success(List<String> favoriteItemCodeList) {
                    // APIから取得できたFavoriteリストをwatchHistoryScrollViewMakerに適用してonRefreshProcess
                    processOnRefresh(favoriteItemCodeList);
                }

                @Override
                public void failed() {
                    // A failed favorites request is treated like a logged-out user: the page still
                    // loads, just with no items starred.
                    processOnRefresh(new ArrayList<String>());
                }
            });
        } else {
            // 未ログイン時はitemCodeListが取得できないので空のリストを渡す
            processOnRefresh(new ArrayList<String>());
        }

        // カートバッジを更新
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateCartBadge();
        }

        // カートに入れるボタン
        addCartButton.setClickable(false);
        // The cart button's content is swapped for a spinner and taps are blocked until fetchItem
        // knows whether this is an order item.
        addCartButton.findViewById(R.id.add_cart_button_group).setVisibility(View.INVISIBLE);
        addCartButton.findViewById(R.id.add_cart_progress_bar).setVisibility(View.VISIBLE);

        // お気に入りに追加ボタン
        addFavoriteButton.setClickable(false);
        // The favorite button is locked in the same way and unlocked in the same callback.
        addFavoriteButton.findViewById(R.id.favorite_button_group).setVisibility(View.INVISIBLE);
        addFavoriteButton.findViewById(R.id.favorite_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only when hosted by ItemDetailActivity are the right-hand header icons rebuilt here.
        if (getActivity() instanceof ItemDetailActivity) {
            initHeaderNavigationRightViews();
        }

        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "item_detail");
        // Leanplum Track[ItemDetail]
        HashMap<String, Object> leanplumArgs = new HashMap<>();
        // The item is read again from the arguments into a local that shadows the field, and its
        // code is sent to Leanplum as the ItemDetail event parameter.
        WatchHistoryItem item = (WatchHistoryItem) getArguments().getSerializable(ARG_ITEM);
        leanplumArgs.put("ItemCode", item.getItemCode());
        Leanplum.track("ItemDetail", leanplumArgs);
    }

    @Override
    public void setHeaderTitle(String title) {
        // In ItemDetailActivity the title is written straight into the shared header view;
        // elsewhere the base class handles it.
        if (getActivity() instanceof ItemDetailActivity) {
            View titleView = findCommonViewById(R.id.header_title);
            if (titleView != null) {
                ((TextView) titleView).setText(title);
            }
        } else {
            super.setHeaderTitle(title);
        }
    }

    private void initHeaderNavigationRightViews() {
        // The right-hand header area is cleared before adding, so repeated resumes don't stack
        // duplicate icons.
        LinearLayout linearLayout = (LinearLayout) findCommonViewById(R.id.header_navigation_right);
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            List<View> viewList = customizeHeaderNavigationRightViews();
            // A null or empty list leaves the area empty after the clear above.
            if (viewList != null && viewList.size() > 0) {
                for (View v : viewList) {
                    linearLayout.addView(v);
                }
            }
        }
    }

    @Override
    public List<View> customizeHeaderNavigationRightViews() {
        // Returns an empty list when there is no context, so callers never see null.
        List<View> viewList = new ArrayList<>();

        Context context = getContext();

        if (context != null) {
            // The favorites icon is left out inside ItemDetailActivity, so there only the cart
            // icon is shown.
            if (!(getActivity() instanceof ItemDetailActivity)) {
                FavoriteIconView favoriteIconView = new FavoriteIconView(context);
                favoriteIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "favorite");
                        BaseFragment fragment = new FavoriteFragment();
                        Bundle args = new Bundle();
                        args.putString("from", "navigation");
                        fragment.setArguments(args);

                        // The favorites screen replaces this fragment and gets "navigation" as its
                        // from argument.
                        replaceFragment(fragment);
                    }
                });

                viewList.add(favoriteIconView);
            }

            CartIconView cartIconView = new CartIconView(context);
            cartIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "navigation", "tap", "cart");
                    // The cart icon logs an analytics tap and opens the cart page in the in-app
                    // web view.
                    new WebViewTransition("https://www.shop.example/order/cart").next(ItemDetailFragment.this);
                }
            });

            viewList.add(cartIconView);

        }

        return viewList;
    }

    @Override
    public void resetHeaderTitle() {
        // Called on every onViewCreated, so the title, back button and listener are reapplied
        // whenever the view is attached again.
        setHeaderTitle(getString(R.string.header_title_item_detail));
        setBackButtonEnabled(true);
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button pops this fragment's back stack first; only with no entries and
                // an ItemDetailActivity host does it finish the activity, and any other host does
                // nothing.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else if (getActivity() instanceof ItemDetailActivity) {
                    // アイテム詳細からの起動
                    getActivity().finish();
                }
            }
        });

        // Posting false matches the scroll-up case in the scroll listener, bringing the tab bar
        // back when the header is reset.
        EventBus.getDefault().post(new ScrollToHideTabEvent(false));

        hideHeaderIconsArea();
    }

    @Override
    public void onBackPressed() {
        // Unlike the header back button this always finishes the activity when the back stack is
        // empty, whatever activity hosts the fragment.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    private void processOnRefresh(List<String> favoriteItemCodeList) {
        // Pinned headers are hidden at the start of each refresh; the scroll listener shows them
        // again once the user scrolls.
        watchHistoryFixedHeader.setVisibility(View.GONE);
        recommendFixedHeader.setVisibility(View.GONE);
        recommendByImageFixedHeader.setVisibility(View.GONE);
        // A null list leaves each maker's previous favorite codes untouched, while an empty list
        // clears them.
        if (favoriteItemCodeList != null) {
            watchHistoryScrollViewMaker.setFavoriteItemCodeList(favoriteItemCodeList);
            recommendListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
            recommendByImageListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
        }
        // Both flags are reset before the loads start, so the center line appears only if both
        // sections report data again in this refresh.
        recommendExists = false;
        recommendByImageExists = false;
        // レコメンド商品取得の結果、表示あり・なしを切り替える。
        recommendListMaker.setOnLoadRecommendCallback(exists -> {
            // The callback fires once the text recommendation load finishes, and exists tells
            // whether it returned any items.
            if (exists) {
                String headerTitleText;
                // The header wording depends on whether watch history exists at the moment this
                // callback runs, not when the refresh started.
                if (watchHistoryScrollViewMaker.exists()) {
                    headerTitleText = getString(R.string.item_detail_section_header_recommend);
                } else {
                    headerTitleText = getString(R.string.item_detail_section_header_recommend_without_history);
                }
                ((TextView) recommendHeader).setText(headerTitleText);
                ((TextView) recommendFixedHeader).setText(headerTitleText);
                recommendHeader.setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_layout).setVisibility(View.VISIBLE);
                recommendExists = true;
                // Whichever of the two callbacks runs second shows the center line; if the
                // by-image one already set its flag, this branch does it.
                if (recommendByImageExists) {
                    recommendSectionsCenterLine.setVisibility(View.VISIBLE);
                }
            } else {
                // With no recommendations the section body and its "more" link are hidden along
                // with both headers.
                recommendHeader.setVisibility(View.GONE);
                recommendFixedHeader.setVisibility(View.GONE);
                findViewById(R.id.recommend_layout).setVisibility(View.GONE);
                findViewById(R.id.more_recommend).setVisibility(View.GONE);
            }
        });
        // 画像検索レコメンド商品取得の結果、表示あり・なしを切り替える。
        recommendByImageListMaker.setOnLoadRecommendCallback(exists -> {
            // Mirrors the text recommendation callback for the image-based list, with a fixed
            // title.
            if (exists) {
                String headerTitleText = getString(R.string.item_detail_section_header_recommend_by_image);
                ((TextView) recommendByImageHeader).setText(headerTitleText);
                ((TextView) recommendByImageFixedHeader).setText(headerTitleText);
                recommendByImageHeader.setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_by_image_layout).setVisibility(View.VISIBLE);
                // Setting the flag before nothing else reads it lets the other callback, if it
                // runs later, show the center line.
                recommendByImageExists = true;
                if (recommendExists) {
                    recommendSectionsCenterLine.setVisibility(View.VISIBLE);
                }
            } else {
                recommendByImageHeader.setVisibility(View.GONE);
                recommendByImageFixedHeader.setVisibility(View.GONE);
                View view = findViewById(R.id.recommend_by_image_layout);
                view.setVisibility(View.GONE);
                // The "more" link is looked up inside this section's layout and may be absent, so
                // it is null-checked before hiding.
                if (view.findViewById(R.id.more_recommend) != null) {
                    view.findViewById(R.id.more_recommend).setVisibility(View.GONE);
                }
            }

        });
        // The banner, detail, review and watch-history requests are all started here without
        // waiting on each other, so their callbacks can arrive in any order.
        fetchBanner();


        // 商品詳細画面を表示する際は最初に通信
        fetchItem(item.getItemCode());

        // クチコミ評価を表示する
        fetchReview(item.getItemCode());

        // 見ていた商品が有効な場合は見ていた商品を取得する
        if (getShoppingSearchApplication().getGlobalData().isWatchHistoryValid()) {
            // Watch history is reloaded only when the app's global data marks it valid; otherwise
            // that list keeps its previous state.
            watchHistoryScrollViewMaker.reload();
        }
    }

    private void fetchBanner() {
        // バナー
        ImageView bannerView = findViewById(R.id.item_detail_banner);
        // The banner is made visible but fully transparent so it can fade in after Picasso loads
        // the image.
        bannerView.setAlpha(0f);
        bannerView.setVisibility(View.VISIBLE);
        ObiBannerApi.getSharedInstance().request(new ObiBannerApi.CallbackListener() {
            @Override
            public void success(ObiBannerApi.ObiBannerResponse obiBannerResponse) {
                // All three banner fields are read from the response before any check, so a
                // response without a banner object fails here rather than in the branch below.
                boolean hidden = obiBannerResponse.getObiBanner().getHidden();
                String imageUrl = obiBannerResponse.getObiBanner().getImage();
                String link = obiBannerResponse.getObiBanner().getLink();

                // A hidden banner, or a fragment already detached from its activity, collapses the
                // banner view to GONE.
                if (!hidden && getActivity() != null) {
                    ImageUtil.fitImageToColumnWidth(getActivity(), bannerView, 1, 0, 0, 4.0f / 30.0f);
                    Picasso.with(getActivity())
                            .load(imageUrl)
                            .into(bannerView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The image URL is stored as the view's tag once the load
                                    // succeeds, and the click listener is only attached at that
                                    // point.
                                    bannerView.setTag(imageUrl);
                                    bannerView.animate()
                                            .alpha(1f)
                                            .setDuration(600)
                                            .start();
                                    bannerView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The link is passed through
                                            // RefParamManager.addRefDefault at tap time before
                                            // opening in the web view.
                                            String url = RefParamManager.addRefDefault(link);
                                            new WebViewTransition(url).next(ItemDetailFragment.this);
                                        }
                                    });
                                }

                                @Override
                                public void onError() {
                                    // A failed image load removes the banner instead of leaving an
                                    // empty transparent view.
                                    bannerView.setVisibility(View.GONE);
                                }
                            });
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failed() {
                Log.e("NSSApp", "ItemDetailFragment - callback: 商品詳細バナー取得失敗");
                // A failed banner request removes the banner view entirely.
                bannerView.setVisibility(View.GONE);
            }
        });
    }

    private void onPageSelectedProcess(int position) {
        // Position is zero-based, so position 2 of 7 pages shows "3/7".
        String pageInfo = (position + 1) + "/" + mainImageViewPager.getAdapter().getCount();
        pageTextView.setText(pageInfo);
        pageTextView.setAlpha(1f);
        // Cancelling first restarts the fade on every page change: the counter shows at full
        // opacity, waits 1500 ms, then fades out over 600 ms.
        pageTextView.animate().cancel();
        pageTextView.animate()
                .alpha(0f)
                .setDuration(600)
                .setStartDelay(1500)
                .start();
    }

    /*
     * おすすめ商品、見ていた商品でお気に入り追加した時にお気に入り商品のCode一覧を取得
     * ビューリストの星マークなど変更する用
     */
    private void fetchFavoriteItemCodeList() {
        // Each success or failure pushes a list to every maker that exists; the null checks cover
        // a callback arriving while a maker is still unset.
        FavoriteApi.getSharedInstance().requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
            @Override
            public void success(List<String> favoriteItemCodeList) {
                if (watchHistoryScrollViewMaker != null) {
                    watchHistoryScrollViewMaker.setFavoriteItemCodeList(favoriteItemCodeList);
                }
                if (recommendListMaker != null) {
                    recommendListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
                }
                if (recommendByImageListMaker != null) {
                    recommendByImageListMaker.setFavoriteItemCodeList(favoriteItemCodeList);
                }
            }

            @Override
            public void failed() {
                if (watchHistoryScrollViewMaker != null) {
                    // On failure every maker gets an empty list, which unstars all items.
                    watchHistoryScrollViewMaker.setFavoriteItemCodeList(new ArrayList<>());
                }
                if (recommendListMaker != null) {
                    recommendListMaker.setFavoriteItemCodeList(new ArrayList<>());
                }
                if (recommendByImageListMaker != null) {
                    recommendByImageListMaker.setFavoriteItemCodeList(new ArrayList<>());
                }
                dismissLoadingView();
            }
        });
    }

    /*
     * 商品詳細APIの情報を取得・表示
     */
    private void fetchItem(String itemCode) {
        // The item code is substituted into the detail API URL template by plain text replacement.
        String url = "https://www.shop.example/api/v1/item/detail/ITEM_CODE/json".replace("ITEM_CODE", itemCode);

        // The callback receives the raw response text, or null when the request produced nothing.
        FrontApiGetTask itemGenerateImageAsyncTask = new FrontApiGetTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                // Null text or an unparseable body both end the same way: the spinner is removed
                // and the not-for-sale alert sends the user back.
                if (result == null) {
                    Log.e("NSSApp", "ItemGridAdapter - fetchItemDetail - callback: 商品一覧の商品詳細取得失敗");
                    dismissLoadingView();
                    showNoItemDataAlert();
                    return;
                }

                final ItemDetail itemDetail = ItemDetailParser.parseForItemDetail(result);
                if (itemDetail == null) {
                    Log.e("NSSApp", "ItemGridAdapter - fetchItemDetail - callback: 商品詳細のパース失敗");
                    dismissLoadingView();
                    showNoItemDataAlert();
                    return;
                }

                // 見ていた商品が有効ならば、見ていた商品に加える
                if (getShoppingSearchApplication().getGlobalData().isWatchHistoryValid()) {
                    // The parsed detail is converted to a WatchHistoryItem and added to watch
                    // history only when the app's global data marks history valid.
                    WatchHistoryItem watchedItem = new WatchHistoryItem(itemDetail);
                    WatchHistoryApiHelper apiHelper = WatchHistoryApiHelper.INSTANCE;
                    apiHelper.addWatchHistory(watchedItem);

                }

                // The flag is set before the customer check, so view tracking is attempted at most
                // once per fragment instance even though fetchItem runs on every onStart, and a
                // guest who logs in later is not tracked on return.
                if (!isSendingTrackingData) {
                    isSendingTrackingData = true;
                    String customerId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getCustomerId();
                    // A null or empty customer id skips the tracking request; its success and
                    // failure callbacks do nothing.
                    if (customerId != null && customerId.length() > 0) {
                        ArrayList<ProbanceTrackingApi.ProbanceTrackingItem> items = new ArrayList<>();
                        items.add(new ProbanceTrackingApi.ProbanceTrackingItemBuilder(
                                ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.VIEW_ITEM,
                                customerId,
                                new Date())
                                .setItemCode(itemDetail.getItemCode())
                                .setItemCategoryId(itemDetail.getCategoryId())
                                .build());
                        ProbanceTrackingApi.getSharedInstance().request(items, new ProbanceTrackingApi.CallbackListener() {
                            @Override
                            public void success() {
                            }

                            @Override
                            public void failed() {
                            }
                        });
                    }
                }

                // The spinner and content groups of both buttons are looked up inside the button
                // views, matching the lookups done in onStart.
                View addCartButtonGroup = addCartButton.findViewById(R.id.add_cart_button_group);
                View addCartProgressBar = addCartButton.findViewById(R.id.add_cart_progress_bar);
                View addFavoriteButtonGroup = addFavoriteButton.findViewById(R.id.favorite_button_group);
                View addFavoriteProgressBar = addFavoriteButton.findViewById(R.id.favorite_progress_bar);

                // オーダー商品かどうかを保持
                isOrderItemFlg = itemDetail.isOrderFlag();
                // For an order item the cart button's text and subtext change and the order notice
                // appears; isOrderItemFlg also switches the cart button's click target.
                if (isOrderItemFlg) {
                    ((TextView) addCartButtonGroup.findViewById(R.id.add_cart_text)).setText("オーダー商品注文ページへ進む");
                    addCartButtonGroup.findViewById(R.id.add_cart_sub_text).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.order_item_notice)).setVisibility(View.VISIBLE);
                }

                // Buttons are unlocked only after isOrderItemFlg is known, so a tap can't use the
                // wrong branch of the cart listener.
                addCartButton.setClickable(true);
                addCartProgressBar.setVisibility(View.GONE);
                addCartButtonGroup.setVisibility(View.VISIBLE);

                addFavoriteButton.setClickable(true);
                addFavoriteProgressBar.setVisibility(View.GONE);
                addFavoriteButtonGroup.setVisibility(View.VISIBLE);


                // The same raw response is parsed a second time, into color name to ColorSize
                // lists, for the image pager, sale period and delivery checks.
                Map<String, List<ColorSize>> colorSizeMap = ItemDetailParser.parseForFavoriteSelection(result);

                // setItem builds the page before the recommendation lists reload, and both
                // recommendation makers reload from the freshly parsed detail.
                setItem(itemDetail, colorSizeMap);
                recommendListMaker.reload(itemDetail);
                recommendByImageListMaker.reload(itemDetail);

                // カテゴリ閲覧履歴送信
                CategoryHistory categoryHistory = (CategoryHistory) getArguments().getSerializable(ARG_CATEGORY_HISTORY);
                // The sender builds parameters from the original item, the optional category
                // history, the detail and the shop info map from global data.
                CategoryHistorySender sender = new CategoryHistorySender();
                String params = sender.createParamData(
                        (WatchHistoryItem) getArguments().getSerializable(ARG_ITEM),
                        categoryHistory,
                        itemDetail,
                        getShoppingSearchApplication().getGlobalData().getShopInfoWebMap()
                );
                // Empty parameters mean there is nothing to record, so no history request is made.
                if (!params.isEmpty()) {
                    sender.addCategoryHistory(params);
                }

                // This is the success path's dismissal of the loading view shown in onStart.
                dismissLoadingView();
            }

            @Override
            public void onCancel() {
                // キャンセルは考慮していない
            }
        });
        itemGenerateImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showNoItemDataAlert() {
        // The dialog can't be cancelled, so OK is the only way out and it always leaves this
        // screen through onBackPressed.
        new AlertDialog.Builder(getContext())
                .setTitle("メッセージ")
                .setMessage("この商品は現在販売しておりません。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /*
     * クチコミ情報を取得
     */
    private void fetchReview(String itemCode) {
        // 先見インデックス経由商品検索API
        String url = "https://www.shop.example/api/v1/item/search/json?sicd=ITEM_CODE".replace("ITEM_CODE", "NNN" + itemCode);
        // Extra search parameters are appended to the review search URL, with the item code
        // prefixed before substitution.
        url += "&areaid=spPL19MI139&limit=1";

        // The review is read from the first search hit; ItemsParser.parseReviewInfo gives the
        // rating, review count and item URL.
        FrontApiGetTask reviewGenerateImageAsyncTask = new FrontApiGetTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                if (result == null) {
                    Log.e("NSSApp", "ItemDetailFragment - fetchReview - callback: 商品詳細で商品検索失敗");
                    // Either a failed request or an unparseable result falls back to
                    // fetchSecretReview with the same item code.
                    fetchSecretReview(itemCode);
                    return;
                }

                ReviewInfo reviewInfo = ItemsParser.parseReviewInfo(result);
                if (reviewInfo == null) {
                    fetchSecretReview(itemCode);
                    return;
                }

                displayReview(reviewInfo.getEvaluation(), reviewInfo.getCount(), reviewInfo.getItemUrl());
            }

            @Override
            public void onCancel() {
                //キャンセルは考慮しない
            }
        });
        reviewGenerateImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * [クチコミ評価] 先見インデックスで取得できなかった際に通常のインデックスから取得(クチコミ評価・レビュー件数・url)
     */
    private void fetchSecretReview(String itemCode) {
        String url = "https://www.shop.example/api/v1/item/search/json?sicd=ITEM_CODE".replace("ITEM_CODE", "NNN" + itemCode);
        // Same query as fetchReview except for the areaid value.
        url += "&areaid=spPL20WI137&limit=1";

        FrontApiGetTask reviewGenerateImageAsyncTask = new FrontApiGetTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                // This is the last attempt; on failure the review view is left as the layout
                // defined it.
                if (result == null) {
                    Log.e("NSSApp", "ItemDetailFragment - fetchSecretReview - callback: 商品詳細で商品検索失敗");
                    return;
                }

                ReviewInfo reviewInfo = ItemsParser.parseReviewInfo(result);
                if (reviewInfo == null) return;

                displayReview(reviewInfo.getEvaluation(), reviewInfo.getCount(), reviewInfo.getItemUrl());
            }

            @Override
            public void onCancel() {
                //キャンセルは考慮しない
            }
        });
        reviewGenerateImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * クチコミを表示する
     */
    private void displayReview(final String evaluation, String reviewCount, final String itemUrl) {
        View reviewView = findViewById(R.id.review);
        // Tapping the review area opens the item's review list in the web view, with display
        // parameters added to the item URL.
        reviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dispUrl = Urls.addParamString(itemUrl, "qDisp=custom&temp=reviewlist");
                new WebViewTransition(dispUrl).next(ItemDetailFragment.this);
            }
        });

        ImageView kuchikomiImgView = reviewView.findViewById(R.id.evaluation);
        TextView evaluationText = reviewView.findViewById(R.id.review_evaluation);
        TextView countText = reviewView.findViewById(R.id.review_count);

        // A zero resource id from ItemUtil means no rating image exists for this evaluation, and
        // the rating parts are removed with GONE.
        int kuchikomiImageResource = ItemUtil.getKuchikomiImageResource(evaluation);
        if (kuchikomiImageResource != 0) {
            // クチコミ評価数が0では無い場合、そのまま表示させる
            try {
                // A rating such as "4.5" shows image, text and count; "0" falls to the else
                // branch; text that fails parseDouble is caught below, and both hide the parts
                // with INVISIBLE so the layout keeps its space.
                if (Double.valueOf(Double.parseDouble(evaluation)) > 0) {
                    kuchikomiImgView.setVisibility(View.VISIBLE);
                    kuchikomiImgView.setImageResource(kuchikomiImageResource);

                    evaluationText.setVisibility(View.VISIBLE);
                    evaluationText.setText(ItemUtil.getKuchikomiEvaluationString(evaluation));

                    String evalCountString = ItemUtil.getKuchikomiCntString(countText.getContext(), reviewCount);
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(evalCountString);
                } else {
                    ((TextView)reviewView.findViewById(R.id.review_title)).setText(R.string.no_review_title);
                    kuchikomiImgView.setVisibility(View.INVISIBLE);
                    evaluationText.setVisibility(View.INVISIBLE);
                    countText.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // 評価が数値として読めない場合
                ((TextView)reviewView.findViewById(R.id.review_title)).setText(R.string.no_review_title);
                kuchikomiImgView.setVisibility(View.INVISIBLE);
                evaluationText.setVisibility(View.INVISIBLE);
                countText.setVisibility(View.INVISIBLE);
            }

            // The item URL is tagged on the count view only on the paths that had a rating image.
            countText.setTag(itemUrl);
        } else {
            // クチコミ評価が空の場合、非表示に
            ((TextView)reviewView.findViewById(R.id.review_title)).setText(R.string.no_review_title);
            kuchikomiImgView.setVisibility(View.GONE);
            evaluationText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        }
    }

    private void setItem(final ItemDetail itemDetail, Map<String, List<ColorSize>> colorSizeMap) {
        // 商品画像
        final List<ItemImageInfo> imageList = new ArrayList<>();
        // A copy of the main image list is taken so the combined list below is built from separate
        // lists rather than the detail's own.
        ArrayList<ItemImageInfo> emphasizedImageList = new ArrayList<>(itemDetail.getImageList());
        // With main images [A, B] and color images [C1, C2] the pager order becomes [A, C1, C2, A,
        // B]; A appears twice, and with no main images it is just the color images.
        if (itemDetail.getImageList().size() > 0) {
            // imageList = [メイン画像A] + [カラーごとの画像] + [メイン画像A、その他の商品画像]
            imageList.add(itemDetail.getImageList().get(0));
        }
        imageList.addAll(itemDetail.getColorImageList());
        imageList.addAll(emphasizedImageList);

        // The size facet count is the baseline for deciding whether the color and size data holds
        // more entries than the facets.
        int regularColorSizeCount = itemDetail.getSizeFacetList().size();
        Set set = colorSizeMap.entrySet();
        Iterator iterator = set.iterator();
        boolean existsExtraColorSizeData = false;
        // Only the first entry the map's iterator returns is checked; with 3 facets and 4
        // ColorSize entries in that first color the flag becomes true, and an empty map leaves it
        // false.
        if (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry)iterator.next();
            int colorSizeCount = ((List<ColorSize>) mentry.getValue()).size();
            if (colorSizeCount > regularColorSizeCount) {
                existsExtraColorSizeData = true;
            }
        }

        // Tapping a pager image opens the full-screen viewer on the same combined list, starting
        // at the page currently shown.
        View.OnClickListener onClickItemImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemImageViewerDialog.newInstance(imageList, mainImageViewPager.getCurrentItem())
                        .show(getFragmentManager());
            }
        };

        ItemImageAdapter itemImageAdapter =
                new ItemImageAdapter(getContext(), imageList, colorSizeMap, existsExtraColorSizeData, onClickItemImageListener);

        // Replacing the adapter on each setItem call drops the pages from any earlier load.
        mainImageViewPager.setAdapter(itemImageAdapter);

        // The page counter is set by hand for page 0, since no selection event marks the first
        // page when the adapter is set.
        onPageSelectedProcess(0);

        TabLayout tabLayout = findViewById(R.id.item_detail_tab);
        // setupWithViewPager creates one tab per pager page, so tab i lines up with imageList
        // entry i in the loop below.
        tabLayout.setupWithViewPager(mainImageViewPager);
        tabLayout.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        for (int i = 0; i < imageList.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // Chip表示用レイアウト
            View chipView = inflater.inflate(R.layout.item_detail_chip_image, null);

            // Chip内の画像取得
            ImageView chipImage = chipView.findViewById(R.id.image);

            // Picasso経由でChip画像セット
            String imageUrl = "https://www.shop.example" + imageList.get(i).getSmallImagePath();
            // The thumbnail URL is stored as the chip image's tag before Picasso loads it.
            chipImage.setTag(imageUrl);
            // 表示切替
            chipView.setVisibility(View.VISIBLE);

            // ChipをTabに設定
            tab.setCustomView(chipView);

            // 画像設定
            Picasso.with(getContext()).load(imageUrl).into(chipImage);

        }


        // タイトル
        TextView textView = findViewById(R.id.detail_name);

        // An empty name hides the title view; the ternary returns the name itself in every other
        // case.
        textView.setText(itemDetail.getItemName().equals("") ? "" : itemDetail.getItemName());
        textView.setVisibility(itemDetail.getItemName().equals("") ? View.GONE : View.VISIBLE);

        // セール期間表示
        TextView salePeriodView = findViewById(R.id.sale_period);
        salePeriodView.setVisibility(View.GONE);
        // The sale period line is hidden by default and shown only for a limited-time-price item
        // with a known end date.
        if (ItemUtil.isLimitedTimePriceItem(itemDetail)) {
            List<ColorSize> colorSizeList = new ArrayList();
            for (List<ColorSize> value : colorSizeMap.values()) {
                colorSizeList.addAll(value);
            }
            // Every color's ColorSize entries are merged so getSaleEndDate sees all of them.
            Date saleEndDate = getSaleEndDate(colorSizeList);

            if (saleEndDate != null) {
                // The end date is formatted with the pattern yyyy年M月d日 HH:mm in the Japanese
                // locale, between the セール期間： prefix and the まで suffix.
                String dateText = "セール期間：" + new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.JAPAN).format(saleEndDate) + "まで";
                salePeriodView.setText(dateText);
                salePeriodView.setVisibility(View.VISIBLE);
            }
        }

        // 値段
        textView = findViewById(R.id.detail_price);
        textView.setText(itemDetail.getSellingPriceLabel());
        // Discounted items get red price text; the color is reset to black otherwise because the
        // view is reused across loads.
        if (itemDetail.isDiscountItem()) {
            textView.setTextColor(Color.RED);
        } else {
            textView.setTextColor(Color.BLACK);
        }

        textView = findViewById(R.id.item_point);
        // An empty point label removes the view; a non-empty one is shown as-is.
        if (itemDetail.getPointLabel().isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(itemDetail.getPointLabel());
            textView.setVisibility(View.VISIBLE);
        }

        // ポイントバナー
        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                // Runs when Leanplum reports variables changed and reads the app-wide point banner
                // map, so the campaign text follows the current values of that map.
                Map<String, Object> pointBannerMap = ShoppingSearchApplication.TopPointBanner;
                // A missing isShow key counts as false, so the banner text is not shown.
                boolean isShowPointBanner = pointBannerMap.get("isShow") != null && (boolean) pointBannerMap.get("isShow");
                Number campaignMultiplier = (Number) pointBannerMap.get("multiplier");

                TextView textView = findViewById(R.id.item_campaign_point);
                // The text is cleared first so the visibility check at the end reflects only what
                // this run produced.
                textView.setText("");
                // The campaign text needs isShow true, a positive multiplier and an item that
                // isn't a reservation; any failing check leaves the view empty and hidden.
                if (isShowPointBanner && campaignMultiplier != null && campaignMultiplier.doubleValue() > 0 && !itemDetail.isReservationFlag()) {
                    GenerateItemCampaignPointTextImpl generator = new GenerateItemCampaignPointTextImpl(
                            itemDetail.getPointLow(),
                            itemDetail.getPointHigh(),
                            campaignMultiplier.intValue());
                    // The multiplier is truncated by intValue, so 2.5 becomes 2 before the low and
                    // high points are passed to the generator.
                    textView.setText(generator.execute());
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is read from the map at tap time, and a null or empty link
                            // makes the tap do nothing.
                            String templateUrl = (String) pointBannerMap.get("link");
                            if (templateUrl != null && templateUrl.length() > 0) {
                                new WebViewTransition(templateUrl).next(ItemDetailFragment.this);
                            }
                        }
                    });
                }
                // Visibility follows the text length: empty text hides the view, any text shows
                // it.
                if (textView.getText().length() > 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });

        // アイテムのラベル
        ViewGroup labels = findViewById(R.id.price_labels);
        // The label row is cleared first because setItem runs again on each onStart and would
        // otherwise add duplicate labels.
        labels.removeAllViews();

        // The outlet check built from the sales divisions is shared by the non-returnable and
        // size-exchange checks.
        IsOutletItemImpl isOutletItem = new IsOutletItemImpl(itemDetail.getSalesDivList());
        IsNonReturnableItem isNonReturnableItem = new IsNonReturnableItemImpl(itemDetail.isReturnFlag(), isOutletItem);

        TextView cannotReturnNotice = findViewById(R.id.cannot_return_notice);
        TextView sizeExchangeableNotice = findViewById(R.id.size_exchangeable_notice);
        // A non-returnable item gets a label in the price row and one of two notices: the size
        // exchange notice when exchange applies, else the plain cannot-return notice.
        if (isNonReturnableItem.execute()) {
            // 返品不可ラベル差し込み
            View view = ItemUtil.getReturnFlagLabel(getContext());
            labels.addView(view);

            // 返品不可商品の場合
            IsSizeExchangeableItemImpl isSizeExchangeableItem = new IsSizeExchangeableItemImpl(
                    itemDetail.getCategoryId(),
                    isNonReturnableItem,
                    isOutletItem
            );
            if (isSizeExchangeableItem.execute()) {
                // サイズ交換の対象の場合
                String text = getActivity().getResources().getString(R.string.item_size_exchangeable_notice);
                // The notice string must contain both "こちら" and "[image]"; indexOf returns -1 for
                // a missing marker, and setSpan does not accept a negative start.
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);

                // 「こちら」に色を設定
                int spanStartNumber = text.indexOf("こちら");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.text_link));
                // The link color and underline cover exactly the three characters of "こちら".
                spannableBuilder.setSpan(
                        colorSpan,
                        spanStartNumber,
                        spanStartNumber + "こちら".length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                );

                // 「こちら」にアンダーラインを設定
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannableBuilder.setSpan(
                        underlineSpan,
                        spanStartNumber,
                        spanStartNumber + "こちら".length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                );

                // [image]→アイコン画像
                int spanStartImage = text.indexOf("[image]");
                // The icon is drawn at half its intrinsic size, so a 48 by 48 drawable is shown as
                // 24 by 24, and it replaces the whole "[image]" marker.
                Drawable icon = getActivity().getResources().getDrawable(R.drawable.icon_kochira);
                // 画像の縦横サイズを縮小
                icon.setBounds(0, 0, icon.getIntrinsicWidth() / 2, icon.getIntrinsicHeight() / 2);
                CenteredImageSpan centeredImageSpan = new CenteredImageSpan(icon);
                spannableBuilder.setSpan(
                        centeredImageSpan,
                        spanStartImage,
                        spanStartImage + "[image]".length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                );

                // テキストを適用
                sizeExchangeableNotice.setText(spannableBuilder);

                // リンクをタップした時の処理
                sizeExchangeableNotice.setOnClickListener(v -> {
                    // Tapping anywhere on the notice opens the inquiry form in the web view, not
                    // just the "こちら" part.
                    new WebViewTransition("https://www.shop.example/toiawase/form/?item=K1").next(this);
                });

                // テキスト表示の切り替え
                cannotReturnNotice.setVisibility(View.GONE);
                sizeExchangeableNotice.setVisibility(View.VISIBLE);
            } else {
                // 通常の場合
                // テキスト表示の切り替え
                cannotReturnNotice.setVisibility(View.VISIBLE);
                sizeExchangeableNotice.setVisibility(View.GONE);
            }
        } else {
            // テキストの非表示
            cannotReturnNotice.setVisibility(View.GONE);
            sizeExchangeableNotice.setVisibility(View.GONE);
        }

        // 値引きラベル
        LinearLayout discountLabelLayout = new LinearLayout(getActivity());
        // The discount labels are grouped in one horizontal layout so they sit side by side in the
        // label row.
        discountLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ラベル追加処理
        textView = ItemUtil.getLimitedTimePriceLabel(ItemUtil.isLimitedTimePriceItem(itemDetail), getContext());
        // ItemUtil returns null when the item is not limited-time priced, so nothing is added.
        if (textView != null) {
            // 時間限定値引き商品のラベルを表示
            discountLabelLayout.addView(textView);
        }

        // 独自の値引きラベルを追加
        // 商品詳細用のdispTagだけを投げる
        ArrayList<String> dispTagList = new ArrayList<>(itemDetail.getDispTagMap().keySet());
        // Only the keys of the detail's display tag map are passed on, as the tag list for this
        // label.
        View customDiscountLabel = ItemUtil.getDiscountLabel(
                itemDetail.getItemCode(),
                itemDetail.getDiscountRateHigh(),
                itemDetail.getDiscountRateLow(),
                itemDetail.getSalesDivList(),
                dispTagList,
                itemDetail.getDiscountSourceDate(),
                getContext());

        // The custom discount label needs both a non-null view and a discount item; the source
        // date label is added only after it and only when that date text is non-empty.
        if (customDiscountLabel != null && itemDetail.isDiscountItem()) {
            discountLabelLayout.addView(customDiscountLabel);
            if (itemDetail.getDiscountSourceDate().length() > 0) {
                TextView discountSourceDateLabel = ItemUtil.getDiscountSourceDateLabel(
                        new IsDiscountItemImpl(itemDetail.getDiscountRateHigh(), itemDetail.getSalesDivList(), dispTagList),
                        itemDetail.getDiscountSourceDate(),
                        getContext()
                );
                if (discountSourceDateLabel != null) {
                    discountLabelLayout.addView(discountSourceDateLabel);
                }
            }
        }

        // An empty group is left out so the label row can still collapse below.
        if (discountLabelLayout.getChildCount() > 0) {
            labels.addView(discountLabelLayout);
        }

        // 時短セール追加処理
        // 時短セール注意文
        TextView noteLabel = ItemUtil.getPriceNoteLabel(
                item.getItemCode(),
                new IsDiscountItemImpl(itemDetail.getDiscountRateHigh(), itemDetail.getSalesDivList(), dispTagList),
                dispTagList,
                getContext());

        if (noteLabel != null) {
            // The note label is stretched to the full row width before it is added.
            ViewGroup.LayoutParams params = noteLabel.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            noteLabel.setLayoutParams(params);
            labels.addView(noteLabel);
        }

        // 登録があれば、値段・ラベル表示
        if (labels.getChildCount() > 0) {
            // The price label row is shown only when at least one label was added above.
            labels.setVisibility(View.VISIBLE);
        } else {
            labels.setVisibility(View.GONE);
        }

        // ブランドロゴ
        ImageView brandLogoImageView = findViewById(R.id.detail_brand_logo);

        // With no logo path the logo step is skipped and the description section is wired at once.
        if (itemDetail.getBrandLogoPath() != null && !itemDetail.getBrandLogoPath().isEmpty()) {
            String brandLogoUrl = Urls.getBaseUrl() + itemDetail.getBrandLogoPath();

            // The logo is fitted within the display width and the dimension resource height.
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.item_detail_brand_logo_height);
            int  maxWidth =  ImageUtil.getDisplayWidth(getContext());

            // A cached bitmap is used at once; otherwise the image is downloaded, cached under its
            // URL and then shown.
            Bitmap bitmap = ImageCache.getImage(brandLogoUrl);
            if (bitmap != null) {
                // キャッシュから取得
                ImageUtil.fitImageToMaxSize(bitmap, brandLogoImageView, maxWidth, maxHeight);
                brandLogoImageView.setVisibility(View.VISIBLE);
                brandLogoImageView.setImageBitmap(bitmap);
                setExpandableDescriptionSection();
            } else {
                // The URL is stored as the view's tag before the task is started with this view.
                brandLogoImageView.setTag(brandLogoUrl);
                GetImageTask getImageTask = new GetImageTask(brandLogoUrl, brandLogoImageView, 180000, new GetImageTask.GetImageTaskCallback() {
                    @Override
                    public void callback(Bitmap bitmap) {
                        if (bitmap != null) {
                            ImageUtil.fitImageToMaxSize(bitmap, brandLogoImageView, maxWidth, maxHeight);
                            ImageCache.setImage(brandLogoUrl, bitmap);
                            brandLogoImageView.setVisibility(View.VISIBLE);
                            brandLogoImageView.setImageBitmap(bitmap);
                        } else {
                            // A failed download clears and removes the logo view.
                            brandLogoImageView.setImageDrawable(null);
                            brandLogoImageView.setVisibility(View.GONE);
                        }
                        // setExpandableDescriptionSection runs on every logo path, cache hit,
                        // download result or no logo, so the description header always gets its
                        // click handler.
                        setExpandableDescriptionSection();
                    }
                });
                getImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            setExpandableDescriptionSection();
        }

        // 商品説明
        textView = findViewById(R.id.detail_description);
        if (itemDetail.getDescription() != null && !itemDetail.getDescription().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            // The description is treated as HTML and wrapped in a minimal document before
            // Html.fromHtml parses it.
            textView.setText(Html.fromHtml("<html><head></head><body>" + itemDetail.getDescription() + "</body></html>"));
            // タップできるようにする
            textView.setClickable(true);
            // LinkMovementMethodEx makes links tappable and sends each tapped URL to
            // onHtmlLinkClick instead of the default handler.
            textView.setMovementMethod(new LinkMovementMethodEx());
            ((LinkMovementMethodEx) textView.getMovementMethod()).setListener(new LinkMovementMethodEx.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView textView, Uri uri) {
                    if (uri != null) {
                        onHtmlLinkClick(uri.toString());
                    }
                }
            });
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }

        // 商品注記
        labels = findViewById(R.id.item_flag_labels);
        // The flag label row is rebuilt from scratch for the same reason as the price labels.
        labels.removeAllViews();

        // 予約商品ラベル
        textView = ItemUtil.getReservationFlagLabel(itemDetail.isReservationFlag(), getContext());
        // Each ItemUtil label helper returns null when its flag is false, so only set flags add a
        // label.
        if (textView != null) {
            labels.addView(textView);
        }

        // 再入荷ラベル
        textView = ItemUtil.getRestockFlagLabel(itemDetail.isRestockFlag(), getContext());
        if (textView != null) {
            labels.addView(textView);
        }

        // 直送ラベル
        textView = ItemUtil.getDirectLabel(itemDetail.isDirectFlag(), getContext());
        if (textView != null) {
            labels.addView(textView);
        }

        // New ラベル
        textView = ItemUtil.getNewLabel(itemDetail.isNewFlag(), getContext());
        if (textView != null) {
            labels.addView(textView);
        }

        // 登録があれば、見出し・ラベル表示
        if (labels.getChildCount() > 0) {
            // The flag row collapses when no flag label was added.
            labels.setVisibility(View.VISIBLE);
        } else {
            labels.setVisibility(View.GONE);
        }

        // 商品仕様
        setExpandableSpecSection();
        // The spec section's expand handler is wired before its text is filled.
        textView = findViewById(R.id.detail_item_spec);
        if (itemDetail.getMaterial() != null && !itemDetail.getMaterial().isEmpty()) {
            // The heading uses &lt; and &gt; so Html.fromHtml shows the angle brackets as text
            // instead of reading them as a tag.
            textView.setText(Html.fromHtml("<html><head></head><body>&lt;仕様&gt;<br>" + itemDetail.getMaterial() + "</body></html>"));
            // タップできるようにする
            textView.setClickable(true);
            textView.setMovementMethod(new LinkMovementMethodEx());
            ((LinkMovementMethodEx) textView.getMovementMethod()).setListener(new LinkMovementMethodEx.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView textView, Uri uri) {
                    if (uri != null) {
                        onHtmlLinkClick(uri.toString());
                    }
                }
            });
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }

        textView = findViewById(R.id.detail_production_country);
        if (itemDetail.getProductionCountry() != null && !itemDetail.getProductionCountry().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            // This text is set as plain text, so the angle brackets in the heading need no
            // escaping here.
            textView.setText("<生産国>\n" + itemDetail.getProductionCountry());
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }

        textView = findViewById(R.id.detail_washing_comment_text);
        if (itemDetail.getWashingComment() != null && !itemDetail.getWashingComment().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            // The washing text follows the same show-or-hide rule as the production country.
            textView.setText("<洗濯方法>\n" + itemDetail.getWashingComment());
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }

        // サイズ表
        createSizeTable(itemDetail);

        // ヌードサイズリンクが要表示の場合
        // 「おすすめしません」が無いかを見る
        TextView nudeSizeLink = findViewById(R.id.nude_size_link);
        // The nude size link is shown unless one of the listed display tags is present, and its
        // target comes from generateNudeSizeLink.
        if (shouldDisplayNudeSizeLink(itemDetail)) {
            // 表示するリンクを作る
            String nudeSizeLinkUrl = generateNudeSizeLink(itemDetail);

            // リンクをタップした時の処理
            nudeSizeLink.setOnClickListener(v -> onHtmlLinkClick(nudeSizeLinkUrl));

            // リンクを表示する
            nudeSizeLink.setVisibility(View.VISIBLE);
        } else {
            // リンクを非表示にする
            nudeSizeLink.setVisibility(View.GONE);
        }

        // ご注文に際してのお願い
        findViewById(R.id.notes_about_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notes dialog is given only the item code.
                NotesAboutOrderWebDialog.newInstance(itemDetail.getItemCode()).show(getFragmentManager());
            }
        });

        // 商品Q＆A
        findViewById(R.id.q_and_a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Q and A page URL is built by inserting the item code into a fixed template.
                String url = String.format("https://www.shop.example/item/%s?qDisp=custom&temp=qalist", itemDetail.getItemCode());

                new WebViewTransition(url).next(ItemDetailFragment.this);
            }
        });

        // お届けについて
        if (shouldDisplayAboutDelivery(itemDetail)) {
            // When shown, the delivery section's header gets its expand handler and each delivery
            // line is filled below.
            findViewById(R.id.section_header_about_delivery).setVisibility(View.VISIBLE);
            setUpAboutDeliverySection();

            // スピード便・配達日指定サービス
            TextView speedDeliveryView = findViewById(R.id.about_speed_delivery);
            TextView speedDeliveryLinkView = findViewById(R.id.about_speed_delivery_link);
            // Date and time delivery is offered when any size of any color allows it, per
            // availableDateTimeDelivery.
            if (availableDateTimeDelivery(colorSizeMap)) {
                // 日時指定配送対象の場合
                speedDeliveryView.setText("●スピード便・配達日指定サービスがご利用いただけます。");
                speedDeliveryLinkView.setOnClickListener((View v) -> {
                    // リンクをタップした時の処理
                    onHtmlLinkClick("https://www.shop.example/userguide/a_otodoke/#otodoke_speed");
                });
                speedDeliveryLinkView.setVisibility(View.VISIBLE);
            } else {
                // 日時指定配送対象外の場合
                speedDeliveryView.setText("●スピード便・配達日指定サービスはご利用いただけません。");
                speedDeliveryLinkView.setVisibility(View.GONE);
            }

            TextView convenienceStoreDeliveryView = findViewById(R.id.about_convenience_store_delivery);
            TextView convenienceStoreDeliveryLinkView = findViewById(R.id.about_convenience_store_delivery_link);
            // Convenience store pickup lines are shown only when the detail's pickup flag is set.
            if (itemDetail.isConvenienceStorePickUpFlag()) {
                // コンビニ受け取り対象の場合
                convenienceStoreDeliveryView.setVisibility(View.VISIBLE);
                convenienceStoreDeliveryLinkView.setOnClickListener((View v) -> {
                    // リンクをタップした時の処理
                    onHtmlLinkClick("https://www.shop.example/userguide/a_otodoke/#s-receipt");
                });
                convenienceStoreDeliveryLinkView.setVisibility(View.VISIBLE);
            } else {
                // コンビニ受け取り対象外の場合
                convenienceStoreDeliveryView.setVisibility(View.GONE);
                convenienceStoreDeliveryLinkView.setVisibility(View.GONE);
            }

            TextView deliveryShippingLinkView = findViewById(R.id.about_delivery_shipping_link);
            deliveryShippingLinkView.setOnClickListener((View v) -> {
                // リンクをタップした時の処理
                onHtmlLinkClick("https://www.shop.example/userguide/a_soryo/");
            });
        } else {
            // お届けについて非表示
            findViewById(R.id.section_header_about_delivery).setVisibility(View.GONE);
            // A hidden delivery section has both its header and its body collapsed.
            findViewById(R.id.section_about_delivery).setVisibility(View.GONE);
        }

        // このページをシェア
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a live activity to build the chooser, so a detached fragment
                // ignores the tap.
                if (getActivity() == null) return;

                // The shared text is the item's page URL built from its code, with the item name
                // as the subject.
                String url = ItemUtil.getItemUrlWithItemCode(itemDetail.getItemCode());
                String title = itemDetail.getItemName();

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("シェアする");
                builder.setSubject(title);
                builder.setText(url);
                builder.setType("text/plain");
                builder.startChooser();
            }
        });
    }

    private void onHtmlLinkClick(String url) {
        // Links that point to a product page with a readable item code open the native detail
        // screen; every other link, and a product link without a code, opens in the web view.
        if (UrlUtil.isItemDetail(url)) {
            String itemCode = UrlUtil.getItemCode(url);
            if (itemCode != null) {
                // 商品を表示
                Item item = new Item();
                item.setItemCode(itemCode);
                item.setItemUrl(url);
                // A bare Item carrying just the code and URL is enough for ItemUtil.showItem, and
                // FROM_DETAIL marks the origin.
                ItemUtil.showItem(item, this, "", ItemDetailFragment.FROM_DETAIL);
                return;
            }
        }

        new WebViewTransition(url).next(this);
    }

    /**
     * Returns the latest end date among limited-time entries, or null when none are; with end
     * dates on the 3rd and the 10th it returns the 10th.
     */
    private Date getSaleEndDate(List<ColorSize> colorSizeList) {
        Date latestDate = null;
        for (ColorSize colorSize : colorSizeList) {
            if (ItemUtil.isLimitedTimePriceItem(colorSize)) {
                Date saleEndDate = colorSize.getSaEdDtDate();
                // Only limited-time entries are read, and each is expected to have an end date,
                // since after is called on it.
                if (latestDate == null || saleEndDate.after(latestDate)) {
                    latestDate = saleEndDate;
                }
            }
        }
        return latestDate;
    }

    private void createSizeTable(final ItemDetail itemDetail) {
        // The table is emptied first because setItem runs on every onStart.
        final TableLayout table = findViewById(R.id.size_table);
        table.removeAllViews();

        List<String> titleList = itemDetail.getSizeTableTitleList();

        // The cast applies to density before multiplying, so a density of 2.625 gives a 2-pixel
        // divider and 20-pixel padding, and 3.0 gives 3 and 30.
        int boundary = (int) getContext().getResources().getDisplayMetrics().density * 1;  // 仕切り線の幅
        int space = (int) getContext().getResources().getDisplayMetrics().density * 10;  // セルの余白

        // -1 はヘッダ行
        int headerRow = -1;
        // There is one body row per size table entry plus the header row, and one column per
        // title.
        int bodyRow = itemDetail.getSizeTableList().size();
        int column = titleList.size();

        // The loop starts at -1 so the header row is built by the same code as the data rows.
        for (int i = headerRow; i < bodyRow; i++) {
            // サイズ表の行のデータ、ヘッダの場合は空
            Map<String, String> sizeTableRow = null;

            TableRow row = new TableRow(getContext());
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // Only the header gets a top margin; every row gets a bottom margin, which shows as
            // thin lines between rows.
            if (i == -1) {
                // ヘッダ
                rowParams.topMargin = boundary;
            } else {
                // サイズ表のデータ
                sizeTableRow = itemDetail.getSizeTableList().get(i);
            }
            // Cell spacing is made from margins, so the table's background shows through as the
            // divider lines.
            rowParams.bottomMargin = boundary;
            row.setLayoutParams(rowParams);

            for (int j = 0; j < column; j++) {
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(getContext());

                // Every cell after the first gets a left margin as the vertical divider.
                if (j > 0) {
                    // セルの間に余白(仕切り線)を入れる
                    params.leftMargin = boundary;
                }
                textView.setLayoutParams(params);
                textView.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(space, space, space, space);

                String title = titleList.get(j);
                // The header shows the titles as they are, except that column 0's title is
                // replaced by サイズ表記; data cells show the row's value for that title or stay blank
                // when the key is missing.
                if (i == -1) {
                    // ヘッダ
                    if (j == 0) {
                        title = "サイズ表記";
                    }
                    textView.setText(title);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    // サイズ表のデータ
                    if (sizeTableRow.containsKey(title)) {
                        textView.setText(sizeTableRow.get(title));
                    }

                }
                // The first cell of every row, header included, is wrapped in a FrameLayout with
                // an icon view, which selectSizeTableRow and unselectSizeTableRow look up by id.
                if (j == 0) {
                    // １列目の追加処理
                    FrameLayout frameLayout = new FrameLayout(row.getContext());
                    frameLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    ImageView imageView = new ImageView(row.getContext());
                    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // These margins are raw pixels, not scaled by density like the divider and
                    // padding.
                    imageParams.leftMargin = 8;
                    imageParams.topMargin = 8;
                    imageView.setLayoutParams(imageParams);
                    imageView.setId(R.id.size_table_selected_icon);

                    // The text is made transparent and the frame carries the white, so the
                    // background color change on selection paints the whole first cell.
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    frameLayout.setBackgroundColor(Color.WHITE);
                    frameLayout.addView(textView);
                    frameLayout.addView(imageView);
                    row.addView(frameLayout);
                } else {
                    // ２列目以降の追加処理
                    row.addView(textView);
                }
            }

            // Only data rows respond to taps; the header row never becomes selected.
            if (i > -1) {
                // サイズ表の行はタップで選択状態を切り替える
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.isSelected()) {
                            unselectSizeTableRow((TableRow) view);
                        } else {
                            // Selecting a new row first clears every row in the table, so at most
                            // one row is selected; tapping the selected row just clears it.
                            for (int i = 0; i < table.getChildCount(); i++) {
                                TableRow r = (TableRow) table.getChildAt(i);
                                unselectSizeTableRow(r);
                            }
                            selectSizeTableRow((TableRow) view);
                            view.setSelected(true);
                        }
                    }
                });
            }
            // Row 0 starts selected; with no data rows nothing is selected.
            if (i == 0) {
                // 初期表示時は先頭行の色を塗り、アイコンを表示する
                selectSizeTableRow(row);
            }

            table.addView(row);
        }

        final ObservableHorizontalScrollView scroll = findViewById(R.id.size_table_scroll);
        final View gradationToRight = findViewById(R.id.gradation_to_right);
        final View gradationToLeft = findViewById(R.id.gradation_to_left);
        // With no data rows the scroller and both gradients are hidden, although the header row
        // was still added to the table.
        if (bodyRow > 0) {
            scroll.setVisibility(View.VISIBLE);

            // The listener waits for the first layout pass so the table's real height and width
            // can be read.
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // It removes itself at once, so the sizing runs a single time per
                    // createSizeTable call.
                    scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // グラデーションの縦幅をテーブルの縦幅に合わせる
                    gradationToLeft.getLayoutParams().height = table.getHeight();
                    // Both gradients are set to the table's height; the left-named one is shown
                    // when the table is wider than the display, so the content can be scrolled.
                    gradationToRight.getLayoutParams().height = table.getHeight();

                    // グラデーションの表示判定
                    if (scroll.getChildCount() > 0 && scroll.getChildAt(0).getWidth() > ImageUtil.getDisplayWidth(scroll.getContext())) {
                        // スクロールさせる時はグラデーションを表示
                        gradationToLeft.setVisibility(View.VISIBLE);

                    } else {
                        // スクロールさせない時はグラデーションを非表示
                        gradationToLeft.setVisibility(View.GONE);
                    }

                }
            });

            /**
             * スクロール時にもグラデーションの表示/非表示を切り替える
             */
            scroll.setOnScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {
                // Scroll steps are ignored; only the start and end events switch the gradients.
                @Override
                public void onScrollChanged(int x, int y, int oldX, int oldY) {

                }

                @Override
                public void onScrollToEnd(ObservableHorizontalScrollView scrollView) {
                    // At the scroll end the left-named gradient hides, and it returns when the
                    // view leaves the end.
                    gradationToLeft.setVisibility(View.GONE);
                }

                @Override
                public void onScrollFromEnd(ObservableHorizontalScrollView scrollView) {
                    gradationToLeft.setVisibility(View.VISIBLE);
                }

                @Override
                public void onScrollToStart(ObservableHorizontalScrollView scrollView) {
                    // At the scroll start the right-named gradient hides, and it returns when the
                    // view leaves the start.
                    gradationToRight.setVisibility(View.GONE);
                }

                @Override
                public void onScrollFromStart(ObservableHorizontalScrollView scrollView) {
                    gradationToRight.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // テーブルの表示に必要な情報が取得できなかった時は非表示
            scroll.setVisibility(View.GONE);
            gradationToRight.setVisibility(View.GONE);
            gradationToLeft.setVisibility(View.GONE);
        }

        TextView sizeRemark = findViewById(R.id.size_remark);
        // An empty table always shows the empty-table message, whatever size remark the item has.
        if (bodyRow == 0) {
            sizeRemark.setText(R.string.size_table_empty);
            sizeRemark.setVisibility(View.VISIBLE);
        } else if (itemDetail.getSizeRemark() != null && !itemDetail.getSizeRemark().isEmpty()) {
            // A size remark is parsed as HTML and its links go to onHtmlLinkClick, like the
            // description and spec text.
            sizeRemark.setText(Html.fromHtml("<html><head></head><body>" + itemDetail.getSizeRemark() + "</body></html>"));
            // タップできるようにする
            sizeRemark.setClickable(true);
            sizeRemark.setMovementMethod(new LinkMovementMethodEx());
            ((LinkMovementMethodEx)sizeRemark.getMovementMethod()).setListener(new LinkMovementMethodEx.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView view, Uri uri) {
                    if (uri != null) {
                        onHtmlLinkClick(uri.toString());
                    }
                }
            });
            sizeRemark.setVisibility(View.VISIBLE);
        } else {
            sizeRemark.setVisibility(View.GONE);
        }
    }

    /**
     * Every cell in the row gets the selection background, and the first cell also shows the
     * selected icon.
     */
    private void selectSizeTableRow(TableRow row) {
        // 選択されているサイズ表の行の色を変える
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setBackgroundColor(ContextCompat.getColor(row.getContext(), R.color.green_background));

            // 先頭列のみ選択アイコンを設定
            if (i == 0) {
                ((ImageView) row.getChildAt(i).findViewById(R.id.size_table_selected_icon)).setImageResource(R.drawable.shape_size_table_selected_icon);
            }
        }
        // The selected state on the row is what the tap handler checks to decide between selecting
        // and clearing.
        row.setSelected(true);
    }

    /**
     * Returns each cell to white and clears the icon in the first cell, and it is safe on rows
     * that were never selected.
     */
    private void unselectSizeTableRow(TableRow row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setBackgroundColor(Color.WHITE);

            // 先頭列のみ選択アイコンを外す
            if (i == 0) {
                ((ImageView) row.getChildAt(i).findViewById(R.id.size_table_selected_icon)).setImageDrawable(null);
            }
        }
        row.setSelected(false);
    }

    /**
     * Wires a toggle on the description header: collapsed content expands, switches the arrow
     * image and scrolls to the header; expanded content collapses and switches the arrow back.
     */
    private void setExpandableDescriptionSection() {
        final View DESCRIPTION_HEADER = findViewById(R.id.section_header_item_description);
        final View DESCRIPTION_CONTENTS_VIEW = findViewById(R.id.section_item_description);

        DESCRIPTION_HEADER.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current visibility of the content decides the direction, so the layout's
                // initial visibility sets the starting state.
                if (DESCRIPTION_CONTENTS_VIEW.getVisibility() == View.GONE) {
                    ((ImageView) DESCRIPTION_HEADER.findViewById(R.id.item_description_section_arrow)).setImageResource(R.drawable.up);
                    DESCRIPTION_CONTENTS_VIEW.setVisibility(View.VISIBLE);
                    // The scroll target is the header's own x and y position.
                    mainObservableScrollView.smoothScrollTo((int) DESCRIPTION_HEADER.getX(), (int) DESCRIPTION_HEADER.getY());
                } else {
                    ((ImageView) DESCRIPTION_HEADER.findViewById(R.id.item_description_section_arrow)).setImageResource(R.drawable.down);
                    DESCRIPTION_CONTENTS_VIEW.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same toggle as the description section, for the spec header and its content.
     */
    private void setExpandableSpecSection() {
        final View SPEC_HEADER = findViewById(R.id.section_header_item_spec);
        final View SPEC_CONTENTS_VIEW = findViewById(R.id.detail_item_spec_section);

        SPEC_HEADER.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPEC_CONTENTS_VIEW.getVisibility() == View.GONE) {
                    ((ImageView) SPEC_HEADER.findViewById(R.id.item_spec_section_arrow)).setImageResource(R.drawable.up);
                    SPEC_CONTENTS_VIEW.setVisibility(View.VISIBLE);
                    mainObservableScrollView.smoothScrollTo((int) SPEC_HEADER.getX(), (int) SPEC_HEADER.getY());
                } else {
                    ((ImageView) SPEC_HEADER.findViewById(R.id.item_spec_section_arrow)).setImageResource(R.drawable.down);
                    SPEC_CONTENTS_VIEW.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same toggle again, for the delivery section, and only called when that section is shown.
     */
    private void setUpAboutDeliverySection() {
        final View ABOUT_DELIVERY_HEADER = findViewById(R.id.section_header_about_delivery);
        final View ABOUT_DELIVERY_CONTENTS_VIEW = findViewById(R.id.section_about_delivery);

        ABOUT_DELIVERY_HEADER.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ABOUT_DELIVERY_CONTENTS_VIEW.getVisibility() == View.GONE) {
                    ((ImageView) ABOUT_DELIVERY_HEADER.findViewById(R.id.about_delivery_section_arrow)).setImageResource(R.drawable.up);
                    ABOUT_DELIVERY_CONTENTS_VIEW.setVisibility(View.VISIBLE);
                    mainObservableScrollView.smoothScrollTo((int) ABOUT_DELIVERY_HEADER.getX(), (int) ABOUT_DELIVERY_HEADER.getY());
                } else {
                    ((ImageView) ABOUT_DELIVERY_HEADER.findViewById(R.id.about_delivery_section_arrow)).setImageResource(R.drawable.down);
                    ABOUT_DELIVERY_CONTENTS_VIEW.setVisibility(View.GONE);
                }
            }
        });
    }

    // スクロール時のsection_headerの追随
    private void setFixedHeaderVisibility(int y,
                                          View sectionHeader,
                                          View sectionHeaderFixed,
                                          View nextSectionHeader) {
        // The pinned copy shows while y is between this header's top and the next header's top
        // minus that header's height; with tops 1000 and 1600 and a height of 50 it shows for 1000
        // <= y < 1550.
        if (y >= sectionHeader.getTop()
                && y < nextSectionHeader.getTop() - nextSectionHeader.getHeight()) {
            sectionHeaderFixed.setVisibility(View.VISIBLE);
        } else {
            sectionHeaderFixed.setVisibility(View.GONE);
        }
    }

    private boolean shouldDisplayNudeSizeLink(ItemDetail itemDetail) {
        // おすすめしませんのdispTagがあるかを見る
        Map<String, String> dispTagMap = itemDetail.getDispTagMap();

        // Returns false if any of these five display tag keys is present; only the keys are
        // checked, not their values.
        return !dispTagMap.containsKey("SH08")
                && !dispTagMap.containsKey("SH09")
                && !dispTagMap.containsKey("SH10")
                && !dispTagMap.containsKey("SH15")
                && !dispTagMap.containsKey("SH16");
    }

    private String generateNudeSizeLink(ItemDetail itemDetail) {
        String link;
        // 「この商品のヌードサイズはこちら」のリンクを生成する
        if (itemDetail.getDispTagMap().containsKey("SH05")) {
            // The checks run in order: the SH05 tag wins over the category check, and the last
            // link is the fallback.
            link = "https://www.shop.example/userguide/chumon/size_kagu/apparel/ladies_p.html#p03";
        } else if (itemDetail.getCategoryId().equals("NC07")) {
            // 指輪の場合
            link = "https://www.shop.example/userguide/chumon/size_kagu/ring_p.html";
        } else {
            link = "https://www.shop.example/userguide/chumon/size_kagu/apparel/index_p.html";
        }

        return link;
    }

    /**
     * A false result makes setItem hide both the delivery header and its body.
     */
    private boolean shouldDisplayAboutDelivery(ItemDetail itemDetail) {
        // お届けについてセクションを表示するか判断する
        // 非表示とするケースは以下のケース
        // ①直送フラグが立っている商品の場合
        // ②カテゴリがZA02の場合

        return !itemDetail.isDirectFlag()
                && !itemDetail.getCategoryId().equals("ZA02");

    }

    /**
     * Returns true on the first color whose list has an entry allowing date and time delivery; an
     * empty map gives false.
     */
    private boolean availableDateTimeDelivery(Map<String,List<ColorSize>> colorSizeMap) {
        // カラーごとにループ
        for (List<ColorSize> colorSizeList : colorSizeMap.values()) {
            if (availableDateTimeDelivery(colorSizeList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one size entry has the shipping date request flag; an empty list
     * gives false.
     */
    private boolean availableDateTimeDelivery(List<ColorSize> colorSizeList) {
        // サイズごとにループ
        for (ColorSize colorSize : colorSizeList ) {
            if (colorSize.isShippingDtReqFlg()) {
                return true;
            }
        }
        return false;
    }
}
