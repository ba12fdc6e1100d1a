/*
 * Runs a GET of the search condition's URL and returns the response together with that same
 * SearchCondition object, so the caller can match a result to the query that produced it. It
 * adapts the caller's two-argument callback onto the one-argument GetJsonTaskCallback that
 * FrontApiGetTask takes.
 */
package jp.co.taltario.shoppingsearch.model.task;

import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

/**
 * 検索条件のURL(商品検索API)を取得し、JSONを検索条件と一緒に返すタスク
 * The request itself is FrontApiGetTask's: cookies, app headers and one retry.
 */
public class GetJsonItemTask extends FrontApiGetTask {

    //呼び出し元に返す処理コールバック IF
    public interface GetJsonItemTaskCallback {
        void onCancel();

        void callback(String json, SearchCondition sc);
    }

    /**
     * @param searchCondition 検索条件
     * @param timeOut タイムアウト
     * @param callback コールバック
     */
    public GetJsonItemTask(final SearchCondition searchCondition, int timeOut, final GetJsonItemTaskCallback callback) {
        // The URL is read once here, so later changes to the condition's URL do not change this
        // request.
        super(searchCondition.getUrl(), timeOut, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {
                callback.callback(result, searchCondition);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }
}
