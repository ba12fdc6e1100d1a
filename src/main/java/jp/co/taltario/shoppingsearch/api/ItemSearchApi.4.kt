package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemSearchApi {

    companion object {
        /**
         * Lets Java call ItemSearchApi.getSharedInstance() directly instead of going through
         * Companion.
         */
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    /**
     * A missing "it" key decodes to an Item holding all defaults.
     */
    @Parcelize
    @Serializable
    data class ItemWrapper(
        val it: Item = Item()
    ) : Parcelable

    /**
     * Every property has a default, so kotlinx.serialization decodes any key missing from the
     * input to these values. The sph through bpl fields default to Int.MAX_VALUE rather than 0, so
     * an absent value sorts after any present one in ascending order.
     */
    @Parcelize
    @Serializable
    data class Item(
        /** 商品コード */
        val itCd: String = "",
        /** 商品名 */
        val itNm: String = "",
        val cId: String = "",
        /** ブランドID */
        val dBrId: String = "",
        /** ブランド名 */
        val dBrNm: String = "",
        val dBrKn: String = "",
        val dBrLg: String = "",
        val img: String = "",
        /** 商品URL */
        val itUrl: String = "",
        val sph: Int = Int.MAX_VALUE,
        val spl: Int = Int.MAX_VALUE,
        val dch: Int = 0,
        val dcl: Int = 0,
        /** 販売区分リスト */
        val salesDivList: List<String> = listOf(),
        val spwh: Int = Int.MAX_VALUE,
        val spwl: Int = Int.MAX_VALUE,
        val rpwh: Int = Int.MAX_VALUE,
        val rpwl: Int = Int.MAX_VALUE,
        val bph: Int = Int.MAX_VALUE,
        val bpl: Int = Int.MAX_VALUE,
        val sr2: String? = null,
        val dCoCnt: Int = 0,
        val sFlg: Boolean = false,
        val revc: Int = 0,
        val revs: Float = 0f,
        val nFlg: Boolean = false,
        val reFlg: Boolean = false,
        val dSiNmMax: String = "",
        val dSiNmMin: String = "",
        /** 表示タグリスト */
        val dispTagList: List<DispTagWrapper> = listOf(),
        val exCoList: List<ExColorWrapper> = listOf()
    ) : Parcelable

}
