package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemSearchApi {

    companion object {
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    @Serializable
    data class ItemSearchInfoXML(
        val rcd: Int = -999,
        val qy: String = "",
        val itemSearchInfo: ItemSearchInfo = ItemSearchInfo()
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields go out as rcd, qy, then itemSearchInfo; createFromParcel reads them back in this
         * exact order, so both must change together.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(rcd)
            parcel.writeString(qy)
            // Written inline with no class name, so reading calls ItemSearchInfo.CREATOR directly.
            itemSearchInfo.writeToParcel(parcel, 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ItemSearchInfoXML> = object : Parcelable.Creator<ItemSearchInfoXML> {
                // The !! holds because qy is never null when written.
                override fun createFromParcel(parcel: Parcel): ItemSearchInfoXML = ItemSearchInfoXML(
                    parcel.readInt(),
                    parcel.readString()!!,
                    ItemSearchInfo.CREATOR.createFromParcel(parcel)
                )

                override fun newArray(size: Int): Array<ItemSearchInfoXML?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
