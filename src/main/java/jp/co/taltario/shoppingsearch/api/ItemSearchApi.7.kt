/*
 * Holds one shared instance of the search API class and the item records it carries. Every item
 * field has a default, so kotlinx.serialization can decode input that leaves fields out, and each
 * record can also be parceled into an Android Bundle.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemSearchApi {

    companion object {
        /**
         * Lets Java callers reach this as a static getter.
         */
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    /**
     * sr2 is the only nullable field; other strings default to empty.
     */
    @Parcelize
    @Serializable
    data class Item(
        val itCd: String = "",
        val itNm: String = "",
        val cId: String = "",
        val dBrId: String = "",
        val dBrNm: String = "",
        val dBrKn: String = "",
        val dBrLg: String = "",
        val img: String = "",
        val itUrl: String = "",
        val sph: Int = 0,
        val spl: Int = 0,
        val dch: Int = 0,
        val dcl: Int = 0,
        val salesDivList: List<String> = listOf(),
        val spwh: Int = 0,
        val spwl: Int = 0,
        val rpwh: Int = 0,
        val rpwl: Int = 0,
        val bph: Int = 0,
        val bpl: Int = 0,
        val sr2: String? = null,
        val dCoCnt: Int = 0,
        val sFlg: Boolean = false,
        val revc: Int = 0,
        val revs: Float = 0f,
        val nFlg: Boolean = false,
        val reFlg: Boolean = false,
        val dSiNmMax: String = "",
        val dSiNmMin: String = "",
        val dispTagList: List<DispTagWrapper> = listOf(),
        val exCoList: List<ExColorWrapper> = listOf()
    ) : Parcelable

    /**
     * Needs both annotations, because Item parcels and serializes its list of these.
     */
    @Parcelize
    @Serializable
    data class ExColorWrapper(val exCo: ExColor = ExColor()) : Parcelable
}
