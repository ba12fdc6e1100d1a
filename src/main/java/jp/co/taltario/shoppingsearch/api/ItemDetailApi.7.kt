package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * The private constructor makes sharedInstance the only instance.
 */
class ItemDetailApi private constructor() {

    companion object {
        // Shared singleton instance
        @JvmStatic
        val sharedInstance: ItemDetailApi = ItemDetailApi()
    }

    @Serializable
    data class SkuInfoWrapper(
        val skuInfo: SkuInfo = SkuInfo()
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SkuInfoWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<SkuInfoWrapper> {
            override fun createFromParcel(parcel: Parcel): SkuInfoWrapper {
                return SkuInfoWrapper(
                    SkuInfo.CREATOR.createFromParcel(parcel)
                )
            }
            override fun newArray(size: Int): Array<SkuInfoWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // SkuInfo writes no header of its own, so the wrapper's parcel bytes are exactly the
            // SkuInfo fields and Creator can hand the parcel straight to SkuInfo.CREATOR.
            skuInfo.writeToParcel(parcel, 0)
        }
    }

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
        val limitedStock: Int = 0
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SkuInfo> = Creator()
        }

        class Creator : Parcelable.Creator<SkuInfo> {
            override fun createFromParcel(parcel: Parcel): SkuInfo {
                // Reads must match writeToParcel field for field in the same order, or every later
                // value shifts and a string read lands on an int slot; add or reorder fields in
                // both places together.
                return SkuInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (parcel.readInt() != 0),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (parcel.readInt() != 0),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (parcel.readInt() != 0),
                    parcel.readInt()
                )
            }
            override fun newArray(size: Int): Array<SkuInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns 0 because no field carries a file descriptor.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(saSkuCd)
                writeString(saItId)
                writeString(saDiv)
                writeInt(if (reFlg) 1 else 0)
                writeInt(bp)
                writeInt(sp)
                writeInt(dc)
                writeInt(bpwt)
                writeInt(spwt)
                writeString(sId)
                writeString(sNm)
                writeString(eSiId)
                writeString(eSiNm)
                writeInt(if (sFlg) 1 else 0)
                writeString(dCoId)
                writeString(dCoNm)
                writeString(eCoId)
                writeString(eCoNm)
                writeInt(if (limitedStockFlg) 1 else 0)
                writeInt(limitedStock)
            }
        }
    }
}
