/*
 * getName and setName only forward to the inherited dcoNm accessors, so a value set under either
 * name is read back under the other.
 */
package jp.co.taltario.shoppingsearch.model.entity.timesale;

import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;

/**
 * タイムセール商品画像情報Entity
 * The same image info as the item detail screen; the colour name is kept as its dcoNm.
 */
public class TimeSaleImageInfo extends ItemImageInfo {

    /**
     * カラー名を取得します。
     * @return カラー名
     */
    public String getName() {
        return getDcoNm();
    }

    /**
     * カラー名を設定します。
     * @param name カラー名
     */
    public void setName(String name) {
        setDcoNm(name);
    }
}
