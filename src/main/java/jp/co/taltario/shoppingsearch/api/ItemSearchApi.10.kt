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
    data class DispTagWrapper(val dispTag: DispTag = DispTag()) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DispTagWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<DispTagWrapper> {
            override fun createFromParcel(parcel: Parcel): DispTagWrapper {
                return DispTagWrapper(DispTag.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<DispTagWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes no data of its own, so a wrapper parcels exactly as its DispTag does, and
            // Creator must read it back with DispTag.CREATOR.
            dispTag.writeToParcel(parcel, 0)
        }
    }

    @Serializable
    data class DispTag(val id: String = "", val nm: String = "") : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DispTag> = Creator()
        }

        class Creator : Parcelable.Creator<DispTag> {
            override fun createFromParcel(parcel: Parcel): DispTag {
                // The !! holds for parcels written by writeToParcel, since both fields are
                // non-null strings.
                return DispTag(
                    parcel.readString()!!, parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<DispTag?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Field order is the parcel format: createFromParcel reads id first, then nm.
            parcel.writeString(id)
            parcel.writeString(nm)
        }
    }
}
