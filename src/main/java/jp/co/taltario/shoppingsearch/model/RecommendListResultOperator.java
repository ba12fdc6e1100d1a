/*
 * Turns a list of recommended item codes into a drawn, collapsible grid of three columns.
 * operateRecommendItemList asks the item search API for all codes in one request and stores the
 * parsed items in itemList. If any came back, it shows the layout, display builds the rows of item
 * views, and setRecommendAnim sets the collapsed height and the more and close buttons. The
 * collapsed height needs the first row's measured height, so it is set in a one-shot layout
 * listener that also stores rowHeight for the close button's scroll. Expanding calls
 * displayMoreImages to refill item views in later rows.
 */
package jp.co.taltario.shoppingsearch.model;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chuross.library.ExpandableLayout;
import com.github.chuross.library.OnExpandListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.view.FadeInImageView;
import jp.co.taltario.shoppingsearch.view.HomeItemSetter;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;

/**
 * おすすめ商品の結果の操作を行う
 */
public class RecommendListResultOperator {
    /**
     * Columns per row; also the divisor in the row-count and collapse-height arithmetic.
     */
    public static final int ITEM_HORIZONTAL_COUNT = 3;
    /**
     * Six items, that is two full rows; at or below this count the grid is shown without more and
     * close buttons.
     */
    public static final int INITIAL_DISPLAY_MAX_COUNT = 2 * ITEM_HORIZONTAL_COUNT;

    /**
     * Used by click handlers and isExpanded; operateRecommendItemList and display use the fragment
     * passed in instead.
     */
    private WeakReference<BaseFragment> fragmentRef;

    /** おすすめ商品取得のコールバック */
    private RecommendListMaker.OnLoadRecommendCallback onLoadRecommendCallback;

    /** おすすめクリックリスナ */
    private RecommendListMaker.OnRecommendClickListener onRecommendClickListener;

    /** ログイン状態 */
    private boolean isLogin;

    /** お気に入りヘルパー */
    private FavoriteHelper favoriteHelper;

    /** お気に入り商品のitemCode一覧 */
    private List<String> favoriteItemCodeList = new ArrayList<>();

    /** 取得したおすすめ商品一覧 */
    private List<Item> itemList;

    /** レコメンド行の高さ */
    private int rowHeight;

    /**
     * コンストラクタ
     *
     * @param fragment Fragment
     */
    public RecommendListResultOperator(BaseFragment fragment) {
        // XXX Fragmentに依存した設計: WeakReference
        this.fragmentRef = new WeakReference<>(fragment);

        // Starts empty so getCount and exists work before any load.
        itemList = new ArrayList<>();

        // The same helper is passed to every item view, so the favorite callbacks set below apply
        // to all of them.
        favoriteHelper = new FavoriteHelper();
    }

    /**
     * おすすめ商品の件数を取得
     *
     * @return 件数
     */
    public int getCount() {
        return this.itemList.size();
    }

    /**
     * おすすめ商品クリックリスナを登録
     *
     * @param onRecommendClickListener OnRecommendClickListener
     */
    public void setRecommendClickListener(RecommendListMaker.OnRecommendClickListener onRecommendClickListener) {
        this.onRecommendClickListener = onRecommendClickListener;
    }

    /**
     * おすすめ商品取得完了後のコールバックを登録
     *
     * @param onLoadRecommendCallback OnLoadRecommendCallback
     */
    public void setOnLoadRecommendCallback(RecommendListMaker.OnLoadRecommendCallback onLoadRecommendCallback) {
        this.onLoadRecommendCallback = onLoadRecommendCallback;
    }

    /**
     * お気に入り追加コールバックを登録
     *
     * @param onFavoriteAddedCallback OnFavoriteAddedCallback
     */
    public void setOnFavoriteAddedCallback(FavoriteHelper.OnFavoriteAddedCallback onFavoriteAddedCallback) {
        if (favoriteHelper != null) {
            favoriteHelper.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
        }
    }

    /**
     * お気に入り削除コールバックを登録
     *
     * @param onFavoriteRemovedCallback OnFavoriteRemovedCallback
     */
    public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback onFavoriteRemovedCallback) {
        if (favoriteHelper != null) {
            favoriteHelper.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);
        }
    }

    /**
     * 取得したおすすめの結果を操作
     *
     * @param fragment フラグメント
     * @param gmoItemList レコメンドで取得したおすすめ商品一覧
     * @param expandableLayout 拡張可能な表示エリアを持つViewGroup
     */
    public void operateRecommendItemList(final BaseFragment fragment, List<Item> gmoItemList, final ExpandableLayout expandableLayout) {
        // Replaced before the request so an earlier result cannot linger while it is pending; this
        // also makes the empty branch below report false.
        itemList = new ArrayList<>();

        int recoItemCount = gmoItemList.size();

        if (recoItemCount > 0) {
            // レコメンドで取得した複数のsicdをカンマ「,」区切りにつなげる
            StringBuilder allSicd = new StringBuilder();
            // Example: codes A and B give base +
            // "/api/v1/item/search/json?limit=2&sicd=NNNA,NNNB", with base from Urls.getBaseUrl()
            // and "NNN" added unchanged before every code.
            allSicd.append(Urls.getBaseUrl()).append("/api/v1/item/search/json?limit=").append(recoItemCount).append("&sicd=");
            for (int i = 0; i < recoItemCount; i++) {
                if (i != 0) {
                    allSicd.append(",");
                }

                Item item = gmoItemList.get(i);

                allSicd.append("NNN");
                allSicd.append(item.getItemCode());
            }

            // レコメンドで取得したsicdの一覧で商品の取得APIを呼ぶ
            new FrontApiGetTask(
                    allSicd.toString(),
                    180000,
                    new GetJsonTask.GetJsonTaskCallback() {
                        @Override
                        public void onCancel() {
                            if (onLoadRecommendCallback != null) {
                                onLoadRecommendCallback.onLoadRecommend(false);
                            }
                        }

                        @Override
                        public void callback(String result) {
                            // This checks the fragment passed to the method, not the weak
                            // reference.
                            if (fragment == null || fragment.getContext() == null) {
                                Log.e("NSSApp", "RecommendListMakerForItemDetail - fetchRecommend: Fragment/Context is null.");
                                if (onLoadRecommendCallback != null) {
                                    onLoadRecommendCallback.onLoadRecommend(false);
                                }
                                return;
                            }

                            if (result == null) {
                                Log.w("NSSApp", "RecommendListMakerForItemDetail - callback: 商品取得失敗");
                                expandableLayout.setVisibility(View.GONE);
                                if (onLoadRecommendCallback != null) {
                                    onLoadRecommendCallback.onLoadRecommend(false);
                                }
                                return;
                            }

                            // The result of this second request replaces itemList, and from then
                            // on getCount and exists report it.
                            itemList = ItemsParser.parse(result).getItemList();

                            if (itemList.size() > 0) {
                                expandableLayout.setVisibility(View.VISIBLE);
                                display(fragment, expandableLayout);
                                // Must come after display, because setRecommendAnim reads the
                                // first row that display added to the list layout.
                                setRecommendAnim(expandableLayout, fragment.getRootView());
                            }

                            if (onLoadRecommendCallback != null) {
                                // True only if at least one item was parsed; an empty parse leaves
                                // the layout as it was and reports false.
                                onLoadRecommendCallback.onLoadRecommend(itemList.size() > 0);
                            }
                        }
                    }
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // レコメンドで商品が1つも返却されない場合、非表示
            if (onLoadRecommendCallback != null) {
                // itemList was just reset, so this always reports false; the layout's visibility
                // is not changed here.
                onLoadRecommendCallback.onLoadRecommend(itemList.size() > 0);
            }
        }
    }

    /**
     * お気に入り商品のitemCode一覧をセット
     *
     * @param favoriteItemCodeList お気に入り商品のitemCode一覧
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList) {
        // Stores the caller's list itself; views drawn later read it through displayRecommendItem.
        this.favoriteItemCodeList = favoriteItemCodeList;
    }

    /**
     * おすすめが指定したIDのレイアウトが展開しているかを取得
     *
     * @param id 指定したID
     * @return 展開している場合：true
     */
    public boolean isExpanded(int id) {
        BaseFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "RecommendListMaker - isExpanded: Fragment/Context is null.");
            return false;
        }

        // The id must belong to an ExpandableLayout in the fragment's view, or the cast fails.
        return ((ExpandableLayout) fragment.findViewById(id)).isExpanded();
    }

    /**
     * おすすめが存在するかを取得
     *
     * @return true：おすすめが存在する
     */
    public boolean exists() {
        return itemList != null && itemList.size() > 0;
    }

    /**
     * おすすめ商品一覧を画面上に表示
     *
     * @param fragment Fragment
     * @param expandableLayout 拡張可能なレイアウト
     */
    private void display(BaseFragment fragment, ExpandableLayout expandableLayout) {
        // The expandable layout must contain expandable_layout_list; all rows are added to it.
        LinearLayout listLayout = expandableLayout.findViewById(R.id.expandable_layout_list);

        // ログイン状態を取得・保持
        isLogin = fragment.getShoppingSearchApplication().getGlobalData().isLogin();

        // アイテム間の左右マージン
        int itemMarginHorizontal = fragment.getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal_top_page);

        // Clears earlier rows so a reload replaces the grid instead of adding to it.
        listLayout.removeAllViews();

        // Rows = ceil(size / 3). Example: 7 items gives rows 0, 1 and 2 (offsets 0, 3, 6 < 7), and
        // the last row holds item 6 and two empty cells.
        for (int row = 0; row * ITEM_HORIZONTAL_COUNT < itemList.size(); row++) {
            int itemOffset = row * ITEM_HORIZONTAL_COUNT;

            LinearLayout rowLayout = new LinearLayout(fragment.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Every row gets three cells with a spacer view between them, so each row's children
            // go cell, spacer, cell, spacer, cell.
            for (int column = 0; column < ITEM_HORIZONTAL_COUNT; column++) {
                int itemPosition = itemOffset + column;
                if (column > 0) {
                    // 左右マージン用Viewを追加
                    View margin = new View(fragment.getContext());
                    rowLayout.addView(margin, itemMarginHorizontal, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // Inflated without a parent; the layout params come from the addView call below.
                View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.home_item_ptn_02b, null);

                // Width 0 with weight 1 gives the three cells equal shares of the width left after
                // the spacers.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                rowLayout.addView(view, layoutParams);

                // データ表示前の値を設定
                ProgressBar progressBar = view.findViewById(R.id.progress);
                // The spinner is hidden at once because the item data is already loaded.
                progressBar.setVisibility(View.GONE);

                // Cells past the end of the list stay empty but keep the last row's columns the
                // same width.
                if (itemPosition < itemList.size()) {
                    setItem(itemList.get(itemPosition), view, isLogin, itemPosition);
                }
            }

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listLayout.addView(rowLayout, layoutParams);
        }
    }

    /**
     * 商品を表示
     *
     * @param item 商品
     * @param itemView 商品を設定するView
     * @param isLogin ログイン状態
     * @param index 配列のインデックス
     */
    private void setItem(final Item item, View itemView, boolean isLogin, final int index) {
        FadeInImageView imageView = itemView.findViewById(R.id.image);
        int itemMarginHorizontalTopPage = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_margin_horizontal_top_page);
        int itemListPaddingHorizontal = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_list_padding_horizontal);
        // Sizes the image to one of three columns, using the item margin, the list padding and the
        // shared height scale.
        ImageUtil.fitImageToColumnWidth(itemView.getContext(), imageView, ITEM_HORIZONTAL_COUNT,
                itemMarginHorizontalTopPage, itemListPaddingHorizontal, ImageUtil.getItemImageHeightScale());

        boolean columnasUse = true;
        // The width passed is the image width just set by fitImageToColumnWidth.
        HomeItemSetter.displayRecommendItem(itemView, item, index, isLogin, this.favoriteHelper, this.favoriteItemCodeList, this.getClass().getSimpleName(), imageView.getLayoutParams().width, item.getItemImagePath(), columnasUse);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The fragment is checked at click time because the click may come after it is
                // destroyed.
                final BaseFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.getContext() == null) {
                    Log.e("NSSApp", "RecommendMaker - onItemClick: Fragment/Context is null.");
                    return;
                }

                // rm・refパラメータ（末尾は001からの表示順）を付けて商品を表示
                String indexStr = String.format("%03d", (index + 1));
String rm = "rm=app_tp_item1_" + indexStr;
String clickLogParam = rm + "&ref=app_search_top_recommend_history_" + indexStr;
// getTargetFragment returns its argument unchanged, so the current fragment opens the item.
ItemUtil.showItem(item, (BaseFragment) getTargetFragment(fragment), clickLogParam, "FROM_DETAIL");

                // The purgeProtocol call is made only while the fragment is still attached to an
                // activity.
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    GoogleAnalyticsUtil.purgeProtocol(item.getItemUrl());
                }

                // おすすめクリックリスナが登録されていれば、コールバック
                if (onRecommendClickListener != null) {
                    // The listener runs after the item has been shown and gets the same zero-based
                    // index.
                    onRecommendClickListener.onItemClick(item, index);
                }
            }
        });
    }

    /**
     * おすすめのアニメーションをセット
     *
     * @param expandableLayout 拡張可能な表示エリアを持つViewGroup
     * @param rootView このViewに含まれるViewを検索するデフォルト ルート
     */
    private void setRecommendAnim(final ExpandableLayout expandableLayout, final View rootView) {
        View moreRecommend;
        View closeRecommend;
        View gradation;

        // レイアウトIDで対象のボタンを切り替える
        if (expandableLayout.getId() == R.id.layout_expandable_recommend_by_image) {
            moreRecommend = rootView.findViewById(R.id.more_recommend_by_image);
            closeRecommend = rootView.findViewById(R.id.close_recommend_by_image);
            gradation = rootView.findViewById(R.id.recommend_by_image_gradation);
        } else {
            moreRecommend = rootView.findViewById(R.id.more_recommend);
            closeRecommend = rootView.findViewById(R.id.close_recommend);
            gradation = rootView.findViewById(R.id.recommend_gradation);
        }

        // Up to six items: there are no buttons, and the collapsed height is fitted to the rows
        // actually present.
        if (this.itemList.size() <= INITIAL_DISPLAY_MAX_COUNT) {
            // 値が表示したい件数以下の場合、openボタンとcloseボタンは表示させない

            LinearLayout listLayout = expandableLayout.findViewById(R.id.expandable_layout_list);
            if (listLayout.getChildCount() > 0) {
                final View row = listLayout.getChildAt(0);
                row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the listener runs only on the first layout pass instead
                        // of on every one.
                        row.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        rowHeight = row.getHeight();

                        if (RecommendListResultOperator.this.itemList.size() > 0
                                && RecommendListResultOperator.this.itemList.size() <= INITIAL_DISPLAY_MAX_COUNT) {
                            // Rounds up: 4 items give (4 + 2) / 3 = 2 rows, so the collapsed
                            // height is 2 × rowHeight.
                            int rowCount = (RecommendListResultOperator.this.itemList.size() + ITEM_HORIZONTAL_COUNT - 1) / ITEM_HORIZONTAL_COUNT;

                            expandableLayout.setCollapseHeight(RecommendListResultOperator.this.rowHeight * rowCount);
                        }
                    }
                });
            }

            // Collapsed at once; the height used is the one set above once the first row has been
            // laid out.
            expandableLayout.collapse(false);

            moreRecommend.setVisibility(View.GONE);
            closeRecommend.setVisibility(View.GONE);
        } else {
            // 表示件数を超える場合、折りたたんで表示する
            LinearLayout listLayout = expandableLayout.findViewById(R.id.expandable_layout_list);
            if (listLayout.getChildCount() > 0) {
                final View row = listLayout.getChildAt(0);
                row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        row.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        rowHeight = row.getHeight();

                        // Example: rowHeight 300 gives 300 × 6 / 3 + 300 / 3 = 600 + 100 = 700,
                        // which is two rows plus a third of the next as a preview.
                        if (RecommendListResultOperator.this.itemList.size() > INITIAL_DISPLAY_MAX_COUNT) {
                            // 初期表示行分の高さ ＋ 1行の1/3の高さで折りたたむ
                            expandableLayout.setCollapseHeight(RecommendListResultOperator.this.rowHeight * INITIAL_DISPLAY_MAX_COUNT / ITEM_HORIZONTAL_COUNT + RecommendListResultOperator.this.rowHeight / ITEM_HORIZONTAL_COUNT);
                        }
                    }
                });
            }

            // The buttons are set to match the layout's current state, since a reload can happen
            // while the grid is expanded.
            if (expandableLayout.isExpanded()) {
                moreRecommend.setVisibility(View.GONE);
                gradation.setVisibility(View.GONE);

                closeRecommend.setVisibility(View.VISIBLE);
            } else {
                moreRecommend.setVisibility(View.VISIBLE);
                gradation.setVisibility(View.VISIBLE);

                closeRecommend.setVisibility(View.GONE);
            }

            // The more and close views must be ImageViews for these casts.
            setOnClickButtonForPtn02b(expandableLayout, rootView, (ImageView) moreRecommend, (ImageView) closeRecommend, gradation);
        }
    }

    /**
     * おすすめレイアウトのImageViewにクリック時のアニメーションをセット
     *
     * @param expandableLayout 拡張可能な表示エリアを持つViewGroup
     * @param rootView このViewに含まれるViewを検索するデフォルト ルート
     * @param moreRecommend More表示エリアのImageView
     * @param closeRecommend Close表示エリアのImageView
     * @param gradation ListViewのグラデーション部分の"画像＋アイテム名"領域
     */
    private void setOnClickButtonForPtn02b(final ExpandableLayout expandableLayout, final View rootView, final ImageView moreRecommend, final ImageView closeRecommend, final View gradation) {
        View.OnClickListener onMoreRecommendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set again on every tap, replacing any earlier listener; once expansion finishes,
                // the items in later rows are filled in.
                expandableLayout.setOnExpandListener(new OnExpandListener() {
                    @Override
                    public void onExpanded(ExpandableLayout view) {
                        ViewGroup expandableLayoutList = (ViewGroup) view.findViewById(R.id.expandable_layout_list);
                        displayMoreImages(expandableLayoutList, isLogin);
                    }

                    @Override
                    public void onCollapsed(ExpandableLayout view) {
                    }
                });

                expandableLayout.expand();

                moreRecommend.setVisibility(View.GONE);
                gradation.setVisibility(View.GONE);
                closeRecommend.setVisibility(View.VISIBLE);

                // openボタン押下回数でGoogle Analyticsイベント送信
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    // Sends an analytics event for each tap on more, while an activity is present.
                    GoogleAnalyticsUtil.sendEvent(
                            (ShoppingSearchApplication)fragmentRef.get().getActivity().getApplication(),
                            "recommend",
                            "see_more",
                            "checked_item");
                }
            }
        };

        moreRecommend.setOnClickListener(onMoreRecommendClickListener);
        // Tapping either the more button or the gradation expands the grid.
        gradation.setOnClickListener(onMoreRecommendClickListener);

        closeRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandableLayout.collapse();

                moreRecommend.setVisibility(View.VISIBLE);
                gradation.setVisibility(View.VISIBLE);
                closeRecommend.setVisibility(View.GONE);

                // リストの親要素の上端位置を取得
                int height = ((View)expandableLayout.getParent()).getTop();
                if (rowHeight > 0) {
                    // 1行分の高さを加える
                    height += rowHeight;
                } else {
                    // 1行分が取得できない場合は固定値を使用します
                    height += 200;
                }

                // The root view must contain an ObservableScrollView with id scroll.
                ObservableScrollView scrollView = rootView.findViewById(R.id.scroll);
                // X軸の指定はないのでheightのみを指定します
                scrollView.smoothScrollTo(0, height);
            }
        });
    }

    /**
     * おすすめ表示エリアの画像を含むViewGroupの画像を表示
     *
     * @param itemsLayoutGroup おすすめ表示エリアに含まれる画像を含むViewGroup
     * @param isLogin ログイン状態
     */
    private void displayMoreImages(ViewGroup itemsLayoutGroup, boolean isLogin) {
        int itemPosition = 0;

        int recommendSize = itemList.size();

        int rowChildCount = itemsLayoutGroup.getChildCount();
        // Starts at child 3 and stops before the last child.
        for (int i = 3; i < rowChildCount && i != rowChildCount - 1; i++) {
            ViewGroup rowLayout = (ViewGroup) itemsLayoutGroup.getChildAt(i);

            int columnChildCount = rowLayout.getChildCount();
            int childIndex = 0;
            for (int j = 0; j < columnChildCount; j++) {
                View childView = rowLayout.getChildAt(j);

                // Spacer views do not have the shop_item id, so only item cells are considered.
                if (R.id.shop_item == childView.getId()) {
                    // Position = row × 3 + childIndex. Example: row 3, second filled cell gives 3
                    // × 3 + 1 = 10.
                    itemPosition = i * ITEM_HORIZONTAL_COUNT + childIndex;
                    // childIndex moves on only when a cell is filled, so cells past the end of the
                    // list do not advance it.
                    if (recommendSize > itemPosition) {
                        Item item = itemList.get(itemPosition);
                        final FadeInImageView imageView = childView.findViewById(R.id.image);

                        HomeItemSetter.displayRecommendItem(childView, item, itemPosition, isLogin, this.favoriteHelper, this.favoriteItemCodeList, this.getClass().getSimpleName(), imageView.getLayoutParams().width, item.getItemImagePath(), true);

                        childIndex++;
                    }
                }
            }
        }
    }

    /**
     * 商品表示の遷移元とするFragmentを返却するメソッドです
     *
     * @param fragment Fragment
     * @return 遷移元とするFragment
     */
    private Fragment getTargetFragment(Fragment fragment) {
        // Returns the argument as it is; it is the fragment that showItem uses to open the item.
        return fragment;
    }
}
