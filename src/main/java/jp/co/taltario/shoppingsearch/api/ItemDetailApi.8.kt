/*
 * Holds one shared instance of the API class and a SKU record that kotlinx.serialization can
 * encode and Android can pass through a Parcel. The record is written field by field in
 * constructor order and rebuilt by its creator, which reads the same order back. Booleans travel
 * as the ints 1 or 0.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemDetailApi {
    companion object {
        @JvmStatic
        val sharedInstance = ItemDetailApi()
    }

    /**
     * Every property has a default, so decoding input that lacks a key yields an empty string,
     * false or 0 instead of failing.
     */
    @Serializable
    data class SkuInfo(
        val saSkuCd: String = "",
        val saItId: String = "",
        val saDiv: String = "",
        val reFlg: Boolean = false,
        val bp: Int = 0,
        val sp: Int = 0,
        val dc: Int = 0,
        val bpwt: Int = 0,
        val spwt: Int = 0,
        val sId: String = "",
        val sNm: String = "",
        val eSiId: String = "",
        val eSiNm: String = "",
        val sFlg: Boolean = false,
        val dCoId: String = "",
        val dCoNm: String = "",
        val eCoId: String = "",
        val eCoNm: String = "",
        val limitedStockFlg: Boolean = false,
        val limitedStock: Int = 0,
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order must match the read order in createFromParcel exactly. A new field has
         * to be added at the same position in both methods, or later values get read into the
         * wrong properties.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(saSkuCd)
            parcel.writeString(saItId)
            parcel.writeString(saDiv)
            // True is written as 1 and false as 0. The reader treats any nonzero int as true.
            parcel.writeInt(if (reFlg) 1 else 0)
            parcel.writeInt(bp)
            parcel.writeInt(sp)
            parcel.writeInt(dc)
            parcel.writeInt(bpwt)
            parcel.writeInt(spwt)
            parcel.writeString(sId)
            parcel.writeString(sNm)
            parcel.writeString(eSiId)
            parcel.writeString(eSiNm)
            parcel.writeInt(if (sFlg) 1 else 0)
            parcel.writeString(dCoId)
            parcel.writeString(dCoNm)
            parcel.writeString(eCoId)
            parcel.writeString(eCoNm)
            parcel.writeInt(if (limitedStockFlg) 1 else 0)
            parcel.writeInt(limitedStock)
        }

        class Creator : Parcelable.Creator<SkuInfo> {
            /**
             * Every String property is non-null, so writeToParcel never writes a null string and
             * these assertions hold for parcels it produced.
             */
            override fun createFromParcel(parcel: Parcel): SkuInfo {
                return SkuInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt()
                )
            }

            /**
             * The array is returned empty of elements, for the caller to fill.
             */
            override fun newArray(size: Int): Array<SkuInfo?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SkuInfo> = Creator()
        }
    }
}
