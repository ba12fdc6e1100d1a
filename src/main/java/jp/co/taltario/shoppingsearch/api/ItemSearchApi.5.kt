/*
 * Defines the product record returned by item search, decoded with kotlinx.serialization and
 * passed between Android components as a Parcelable. Each property has a default, so a response
 * missing a key still decodes. Missing regular, stock-selected, campaign and time-sale price
 * bounds default to Int.MAX_VALUE, while the discontinued-discount bounds, counts and ratings
 * default to 0.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemSearchApi {
    /** 商品情報 */
    @Serializable
    @Parcelize
    data class Item(
        /** 商品コード */
        val itCd: String = "",
        /** 商品名 */
        val itNm: String = "",
        /** キャッチ */
        val cId: String = "",
        /** デザイナーブランドID */
        val dBrId: String = "",
        /** デザイナーブランド名 */
        val dBrNm: String = "",
        /** デザイナーブランドカナ */
        val dBrKn: String = "",
        /** デザイナーブランド（ロゴ）まとめ */
        val dBrLg: String = "",
        /** 画像URL */
        val img: String = "",
        /** 商品詳細URL */
        val itUrl: String = "",
        /** 通常売価上限 */
        val sph: Int = Int.MAX_VALUE,
        /** 通常売価下限 */
        val spl: Int = Int.MAX_VALUE,
        /** 販売終了ディスカウント売価上限 */
        val dch: Int = 0,
        /** 販売終了ディスカウント売価下限 */
        val dcl: Int = 0,
        /** 商品販売区分 */
        val salesDivList: List<String> = listOf(),
        /** 在庫状況で選択された在庫の通常売価上限 */
        val spwh: Int = Int.MAX_VALUE,
        /** 在庫状況で選択された在庫の通常売価下限 */
        val spwl: Int = Int.MAX_VALUE,
        /** 在庫状況で選択された在庫のポイントアップキャンペーン期間中売価上限 */
        val rpwh: Int = Int.MAX_VALUE,
        /** 在庫状況で選択された在庫のポイントアップキャンペーン期間中売価下限 */
        val rpwl: Int = Int.MAX_VALUE,
        /** タイムセール売価上限 */
        val bph: Int = Int.MAX_VALUE,
        /** タイムセール売価下限 */
        val bpl: Int = Int.MAX_VALUE,
        /** SIMラベル文字色 */
        val sr2: String? = null,
        /** 展開色数 */
        val dCoCnt: Int = 0,
        /** セール/クリアランスセール該当 */
        val sFlg: Boolean = false,
        /** レビュー件数 */
        val revc: Int = 0,
        /** レビュー平均評価値 */
        val revs: Float = 0f,
        /** 在庫限り該当 */
        val nFlg: Boolean = false,
        /** 再入荷フラグ */
        val reFlg: Boolean = false,
        /** サイズ表記（最大） */
        val dSiNmMax: String = "",
        /** サイズ表記（最小） */
        val dSiNmMin: String = "",
        val dispTagList: List<DispTagWrapper> = listOf(),
        val exCoList: List<ExColorWrapper> = listOf()
    ) : Parcelable
}
