/*
 * Holds one shared ItemDetailApi instance and nests the Item data class, which carries an item's
 * detail values and several lists of wrapper objects. Item is decoded with kotlinx.serialization
 * and can be passed between Android components as a Parcelable. Every property has a default, so a
 * field missing from the input becomes an empty string, zero, false or an empty list.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemDetailApi {
    companion object {
        @JvmStatic
        val sharedInstance: ItemDetailApi = ItemDetailApi()
    }

    /**
     * 商品詳細オブジェクト
     */
    @Serializable
    @Parcelize
    data class Item(
        private val saItCd: String = "",
        private val itCd: String = "",
        private val saDiv: String = "",
        private val bph: Int = 0,
        private val bpl: Int = 0,
        private val sph: Int = 0,
        private val spl: Int = 0,
        private val dch: Int = 0,
        private val dcl: Int = 0,
        private val rmk1: String = "",
        private val sFlg: Boolean = false,
        private val rpwh: Int = 0,
        private val rpwl: Int = 0,
        private val spwh: Int = 0,
        private val spwl: Int = 0,
        private val mainImgList: List<ImgInfoWrapper> = listOf(),
        private val subImgList: List<ImgInfoWrapper> = listOf(),
        private val coImgList: List<ImgInfoWrapper> = listOf(),
        private val sList: List<SizeInfoWrapper> = listOf(),
        private val exCoList: List<ExColorWrapper> = listOf(),
        private val skuList: List<SkuInfoWrapper> = listOf(),
        private val dispTagList: List<DispTagWrapper> = listOf()
    ) : Parcelable

}
