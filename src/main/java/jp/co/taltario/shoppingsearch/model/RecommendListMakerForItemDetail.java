/*
 * Fetches recommended items for one item-detail screen and passes them to a
 * RecommendListResultOperator, which does a second lookup and draws them. reload checks that the
 * fragment is still alive, stores the item detail and calls fetchRecommend. fetchRecommend hides
 * the recommend layout, builds a JSONP request URL from the item code, category id and current
 * time, and runs it through GetJsonTask. On success the JSONP body is unwrapped, parsed into items
 * and handed to the operator together with the same layout. On cancel, on a dead fragment or on a
 * null result, the load callback is told false.
 */
package jp.co.taltario.shoppingsearch.model;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.github.chuross.library.ExpandableLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ItemDetail;
import jp.co.taltario.shoppingsearch.model.parser.RecommendParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.HttpUtil;

/**
 * おすすめ商品の取得、表示を行う
 */
public class RecommendListMakerForItemDetail {

    /**
     * Weak, so a pending request does not keep a destroyed fragment reachable; every use reads it
     * again and stops if it is gone.
     */
    private WeakReference<BaseFragment> fragmentRef;

    /**
     * Owns the fetched list, the favorites and the drawing, so getCount, exists and isExpanded
     * report the result of its second request, not of the first.
     */
    private RecommendListResultOperator resultOperator;

    /** 商品詳細 */
    private ItemDetail itemDetail;

    /**
     * Kept here as well as in the operator because failures of the first request are reported from
     * this class, before the operator is involved.
     */
    private RecommendListMaker.OnLoadRecommendCallback onLoadRecommendCallback;

    /**
     * コンストラクタ
     *
     * @param fragment Fragment
     */
    public RecommendListMakerForItemDetail(BaseFragment fragment) {
        // XXX Fragmentに依存した設計: WeakReference
        this.fragmentRef = new WeakReference<>(fragment);

        // The operator keeps its own weak reference to the same fragment.
        resultOperator = new RecommendListResultOperator(fragment);
    }

    /**
     * おすすめ商品の件数を取得
     *
     * @return 件数
     */
    public int getCount() {
        // Stays zero until a full two-step load succeeds, because the operator replaces its list
        // with an empty one at the start of every load.
        return resultOperator.getCount();
    }

    /**
     * おすすめ商品クリックリスナを登録
     *
     * @param onRecommendClickListener OnRecommendClickListener
     */
    public void setRecommendClickListener(RecommendListMaker.OnRecommendClickListener onRecommendClickListener) {
        resultOperator.setRecommendClickListener(onRecommendClickListener);
    }

    /**
     * おすすめ商品取得完了後のコールバックを登録
     *
     * @param onLoadRecommendCallback OnLoadRecommendCallback
     */
    public void setOnLoadRecommendCallback(RecommendListMaker.OnLoadRecommendCallback onLoadRecommendCallback) {
        this.onLoadRecommendCallback = onLoadRecommendCallback;
        // Both copies are needed so that failures at either stage reach the same callback.
        resultOperator.setOnLoadRecommendCallback(onLoadRecommendCallback);
    }

    /**
     * お気に入り追加コールバックを登録
     *
     * @param onFavoriteAddedCallback OnFavoriteAddedCallback
     */
    public void setOnFavoriteAddedCallback(FavoriteHelper.OnFavoriteAddedCallback onFavoriteAddedCallback) {
        resultOperator.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
    }

    /**
     * お気に入り削除コールバックを登録
     *
     * @param onFavoriteRemovedCallback OnFavoriteRemovedCallback
     */
    public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback onFavoriteRemovedCallback) {
        resultOperator.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);
    }

    /**
     * お気に入り商品のitemCode一覧をセット
     *
     * @param favoriteItemCodeList お気に入り商品のitemCode一覧
     */
    public void setFavoriteItemCodeList(List<String> favoriteItemCodeList) {
        resultOperator.setFavoriteItemCodeList(favoriteItemCodeList);
    }

    /**
     * おすすめの再読み込みを行う
     *
     * @param itemDetail 商品詳細
     */
    public void reload(final ItemDetail itemDetail) {
        BaseFragment fragment = this.fragmentRef.get();
        // Without a live fragment and context nothing is fetched and no load callback fires.
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "RecommendListMaker - init: Fragment/Context is null.");
            return;
        }

        this.itemDetail = itemDetail;
        this.fetchRecommend(fragment, itemDetail);
    }

    /**
     * おすすめを取得する
     */
    public void fetchRecommend(final BaseFragment fragment, final ItemDetail itemDetail) {
        // The fragment's layout must contain layout_expandable_recommend as an ExpandableLayout.
        // INVISIBLE keeps its space until the result is known; a failure in either request sets it
        // GONE, and success in the operator sets it VISIBLE.
        final ExpandableLayout expandableLayout = (ExpandableLayout) fragment.findViewById(R.id.layout_expandable_recommend);
        expandableLayout.setVisibility(View.INVISIBLE);

        // ITEM_CODE, CATEGORY_ID and TIMESTAMP are filled in by plain String.replace with the
        // values as given; the timestamp makes every request URL distinct.
        String url = "https://api.shopping.example/efs_mreco?callback=callback_mreco_TIMESTAMP&api_id=NR001&title_id=title001&sales_sku_item_cd=ITEM_CODE&category_cd=CATEGORY_ID&num=12";
        url = url.replace("ITEM_CODE", itemDetail.getItemCode());
        url = url.replace("CATEGORY_ID", itemDetail.getCategoryId());
        url = url.replace("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        // The task runs on AsyncTask.THREAD_POOL_EXECUTOR, so it runs alongside other AsyncTasks
        // rather than waiting behind them on the default serial executor.
        new GetJsonTask(
                url,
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
                        // Read again, since the fragment may have been destroyed while the request
                        // was pending.
                        BaseFragment f = fragmentRef.get();
                        if (f == null || f.getContext() == null) {
                            Log.d("NSSApp", "RecommendListMaker - fetchRecommend: Fragment/Context is null.");
                            if (onLoadRecommendCallback != null) {
                                onLoadRecommendCallback.onLoadRecommend(false);
                            }
                            return;
                        }

                        // A null result is treated as a failed request: the section is removed
                        // from the layout with GONE and false is reported.
                        if (result == null) {
                            Log.d("NSSApp", "RecommendListMaker - callback: レコメンド取得失敗");
                            expandableLayout.setVisibility(View.GONE);
                            if (onLoadRecommendCallback != null) {
                                onLoadRecommendCallback.onLoadRecommend(false);
                            }
                            return;
                        }

                        // The JSONP wrapper has to be stripped before the body can be parsed as
                        // JSON.
                        String jsonStr = HttpUtil.jsonpToJson(result);

                        List<Item> itemList = RecommendParser.parse(jsonStr);

                        // No load callback here: the operator reports true or false after its own
                        // request, or false at once if this list is empty.
                        resultOperator.operateRecommendItemList(f, itemList, expandableLayout);
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * おすすめが指定したIDのレイアウトが展開しているかを取得
     *
     * @param id 指定したID
     * @return 展開している場合：true
     */
    public boolean isExpanded(int id) {

        return resultOperator.isExpanded(id);
    }

    /**
     * おすすめが存在するかを取得
     *
     * @return true：おすすめが存在する
     */
    public boolean exists() {

        return resultOperator.exists();
    }
}
