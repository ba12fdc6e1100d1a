/*
 * Fetches popup settings as JSON in the background and, once they arrive, may show either a
 * review-request popup or a campaign popup, never both. The review popup is tried first. The
 * campaign popup is tried only when the review popup was not shown. Each popup passes its own
 * random probability check and is shown only while the fragment manager it was given has not been
 * collected.
 */
package jp.co.taltario.shoppingsearch.model;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Random;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.dialog.PopupDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.ReviewPopupDialog;
import jp.co.taltario.shoppingsearch.model.entity.PopupData;
import jp.co.taltario.shoppingsearch.model.parser.PopupDataParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;

/**
 * ポップアップ作成クラス
 */
public class PopupMaker {

    //フラグメントマネージャ--------------------------------------------------------------------------------
    private WeakReference<FragmentManager> fragmentManagerRef;

    //コンストラクタ--------------------------------------------------------------------------------
    public PopupMaker(FragmentManager fragmentManager) {
        // A weak reference lets the fragment manager be garbage-collected while the fetch is still
        // running. Each show step checks get() for null and skips the dialog if it has been
        // cleared.
        fragmentManagerRef = new WeakReference<>(fragmentManager);
    }

    //ポップアップ表示--------------------------------------------------------------------------------

    /**
     * ポップアップ表示
     */
    public void showPopupIfNeeds() {
        //ポップアップデータ取得
        fetchPopupData();
    }

    /**
     * ポップアップデータ取得
     */
    private void fetchPopupData() {

        GetJsonTask task = new GetJsonTask("https://app.coin.shop.example/NSS/Common/Popup.json", 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String result) {

                // A failed fetch ends silently, with no popup and no message.
                if (result == null) {
                    //取得失敗
                    return;
                }

                //解析
                PopupDataParser parser = new PopupDataParser();
                parser.parse(result);

                //ポップアップ表示
                if (!showReviewIfNeeds(parser.getReview())) {
                    showCampaignIfNeeds(parser.getCampaign());
                }
            }

            @Override
            public void onCancel() {
            }

        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ポップアップを表示する確率か
     */
    private boolean shouldShowRandom(PopupData popupData) {
        Random random = new Random();  // ランダムの生成
        int percent = random.nextInt(100);  // 0 以上 100 未満、つまり 0 から 99までの乱数を生成
        // The draw is in 0..99, so a probability of 30 shows the popup for the 30 values 0..29. A
        // probability of 0 never shows it, and 100 or more always does.
        if (percent < popupData.getProbability()) {
            //表示する
            return true;
        } else {
            //表示しない
            return false;
        }
    }

    /**
     * 評価促進ポップアップ表示の判定と表示
     */
    private boolean showReviewIfNeeds(PopupData popupData) {

        //既に同じバージョンで評価済みの場合は出さない
        String lastVersionName = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "last_reviewed_version");
        String displayVersionName = SystemManager.getVersionName(ShoppingSearchApplication.getContext());
        // Once the stored last_reviewed_version matches the running version name, the review popup
        // is skipped before any random draw.
        if (displayVersionName.equals(lastVersionName)) {
            return false;
        }

        //ランダム表示
        if (!shouldShowRandom(popupData)) {
            return false;
        }

        //ポップアップ表示
        if (fragmentManagerRef.get() != null) {
            ReviewPopupDialog.newInstance(
                    R.layout.dialog_popup_review,
                    popupData.getImageUrl(),
                    popupData.getUrl()).show(fragmentManagerRef.get());
            return true;
        }

        return false;
    }

    /**
     * キャンペーンポップアップ表示の判定と表示
     */
    private void showCampaignIfNeeds(PopupData popupData) {

        //ランダム表示
        if (!shouldShowRandom(popupData)) {
            return;
        }

        //ポップアップ表示
        if (fragmentManagerRef.get() != null) {
            PopupDialog.newInstance(
                    R.layout.dialog_popup_campaign,
                    popupData.getImageUrl(),
                    popupData.getUrl()).show(fragmentManagerRef.get());
        }
    }

}
