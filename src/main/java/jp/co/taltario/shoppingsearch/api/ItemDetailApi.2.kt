package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

/**
 * Holder object; Item is nested so it is referenced as ItemDetailApi.Item.
 */
object ItemDetailApi {

    /**
     * Every field has a default, so kotlinx.serialization can decode a response that omits any
     * key; missing numbers become 0, strings empty, lists empty. Parcelize lets the same instance
     * pass between Android components.
     */
    @Serializable
    @Parcelize
    data class Item(
        val saItCd: String = "",
        val itCd: String = "",
        val saDiv: String = "",
        val bph: Int = 0,
        val bpl: Int = 0,
        val sph: Int = 0,
        val spl: Int = 0,
        val dch: Int = 0,
        val dcl: Int = 0,
        val rmk1: String = "",
        val sFlg: Boolean = false,
        val rpwh: Int = 0,
        val rpwl: Int = 0,
        val spwh: Int = 0,
        val spwl: Int = 0,
        val mainImgList: List<ImgInfoWrapper> = listOf(),  // 画像一覧
        val subImgList: List<ImgInfoWrapper> = listOf(),   // 画像一覧
        val coImgList: List<ImgInfoWrapper> = listOf(),    // 画像一覧
        val sList: List<SizeInfoWrapper> = listOf(),       // サイズ一覧
        val exCoList: List<ExColorWrapper> = listOf(),           // カラー一覧
        val skuList: List<SkuInfoWrapper> = listOf(),      // sku一覧
        val dispTagList: List<DispTagWrapper> = listOf()   // タグ一覧
    ) : Parcelable
}
