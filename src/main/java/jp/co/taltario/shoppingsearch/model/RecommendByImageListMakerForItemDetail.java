/*
 * Fetches image-based recommendations for one item detail and hands the parsed items to a
 * RecommendListResultOperator, along with the recommend-by-image layout. The caller first sets the
 * listeners and callbacks, most of which are forwarded to that operator, then calls reload with an
 * ItemDetail. reload checks the fragment is still alive and starts fetchRecommendByImage, which
 * hides the layout, builds the request URL from the item code and runs a GetJsonTask on the thread
 * pool. The task's callback checks the fragment again, reports failure through
 * onLoadRecommendCallback, or parses the JSONP response and passes the items on.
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
 * 商品詳細画面での画像レコメンドリストを作成するクラス
 * 商品コードのみを送信する
 */
public class RecommendByImageListMakerForItemDetail {
    /**
     * WeakReferenceにすることで、Fragment破棄後はmakerの処理を実行しなくさせることができる。
     */
    private WeakReference<BaseFragment> fragmentRef;
    /**
     * Also kept here, not only in layoutBinder, because the cancel, lost-fragment and
     * null-response paths report false directly.
     */
    private RecommendListMaker.OnLoadRecommendCallback onLoadRecommendCallback;
    /**
     * Built in the constructor with the same fragment. getCount, isExpanded, exists and the
     * listener setters all delegate to it.
     */
    private RecommendListResultOperator layoutBinder;

    private ItemDetail itemDetail;

    /**
     * おすすめを取得し画面に設定するクラスを作る
     * setRecommendClickListenerからコールバック処理を設定して使う。
     *
     * @param connectedFragment 呼び出し元Fragment
     */
    public RecommendByImageListMakerForItemDetail(BaseFragment connectedFragment) {
        this.fragmentRef = new WeakReference<BaseFragment>(connectedFragment);
        layoutBinder = new RecommendListResultOperator(connectedFragment);
    }

    public int getCount() {
        return layoutBinder.getCount();
    }

    public void setRecommendClickListener(RecommendListMaker.OnRecommendClickListener
                                                  onRecommendClickListener) {
        layoutBinder.setRecommendClickListener(onRecommendClickListener);
    }

    /**
     * Must be set before reload to receive failure reports from the fetch. The callback is stored
     * both here and in layoutBinder.
     */
    public void setOnLoadRecommendCallback(RecommendListMaker.OnLoadRecommendCallback
                                                   onLoadRecommendCallback) {
        this.onLoadRecommendCallback = onLoadRecommendCallback;
        layoutBinder.setOnLoadRecommendCallback(onLoadRecommendCallback);
    }

    public void setOnFavoriteAddedCallback(FavoriteHelper.OnFavoriteAddedCallback
                                                   onFavoriteAddedCallback) {
        layoutBinder.setOnFavoriteAddedCallback(onFavoriteAddedCallback);
    }

    public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback
                                                     onFavoriteRemovedCallback) {
        layoutBinder.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);
    }

    public void setFavoriteItemCodeList(List<String> favoriteItemCode) {
        layoutBinder.setFavoriteItemCodeList(favoriteItemCode);
    }

    public void reload(ItemDetail itemDetail) {
        BaseFragment fragment = fragmentRef.get();

        // Returns without fetching and without calling any callback when the fragment has been
        // collected or has no context.
        if (fragment == null || fragment.getContext() == null) {
            Log.e("NSSApp", "RecommendListMaker - init: Fragment/Context is null.");
            return;
        }
        this.itemDetail = itemDetail;
        fetchRecommendByImage(fragment, this.itemDetail);
    }

    /**
     * おすすめを取得する。
     * reloadが呼ばれたタイミングで実行される。
     */
    public void fetchRecommendByImage(final BaseFragment fragment, ItemDetail itemDetail) {

        // The fragment's view must contain this layout. It is set INVISIBLE, which keeps its
        // space, while the request is in flight.
        final ExpandableLayout expandableLayout = (ExpandableLayout) fragment.findViewById(R
                .id.layout_expandable_recommend_by_image);
        expandableLayout.setVisibility(View.INVISIBLE);
        // The ITEM_CODE and TIMESTAMP placeholders are replaced by the item code and the current
        // time in milliseconds. This makes each request URL, including its JSONP callback name,
        // differ from the last.
        String url = "https://api.shopping.example/d3?callback=callback_mreco_d3_TIMESTAMP&api_id=NR009&gazo_reco_hinban=ITEM_CODE&title_id=title007&deduplication_flg=0&same_flg=1&same_next_flg=1&step_cut=0&num=15"
                .replace("ITEM_CODE", itemDetail.getItemCode())
                .replace("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        GetJsonTask task = new GetJsonTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void onCancel() {
                // Cancellation reports false but leaves the layout INVISIBLE rather than GONE.
                if (onLoadRecommendCallback != null) {
                    onLoadRecommendCallback.onLoadRecommend(false);
                }
            }

            @Override
            public void callback(String response) {
                // The reference is read again here because the fragment may have been destroyed
                // while the request was running.
                BaseFragment fragment = fragmentRef.get();

                if (fragment == null || fragment.getContext() == null) {
                    Log.d("NSSApp", "RecommendListMakerForItemDetail - fetchRecommend: Fragment/Context is null.");
                    if (onLoadRecommendCallback != null) {
                        onLoadRecommendCallback.onLoadRecommend(false);
                    }
                    return;
                }
                // A null response counts as a failed fetch, and GONE removes the layout's space
                // from the screen.
                if (response == null) {
                    Log.d("NSSApp", "RecommendListMakerForItemDetail - callback: 画像レコメンド取得失敗");
                    expandableLayout.setVisibility(View.GONE);
                    if (onLoadRecommendCallback != null) {
                        onLoadRecommendCallback.onLoadRecommend(false);
                    }
                    return;
                }

                // The JSONP wrapper is stripped before parsing. This path calls no callback
                // itself; layoutBinder holds the same onLoadRecommendCallback.
                List<Item> list = RecommendParser.parseRecommendWithImage(HttpUtil.jsonpToJson(response));

                /** 取得した推薦商品一覧を設定する*/
                layoutBinder.operateRecommendItemList(fragment, list, expandableLayout);
            }
        });
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isExpanded(int position) {
        return layoutBinder.isExpanded(position);
    }

    public boolean exists() {
        return layoutBinder.exists();
    }
}
