package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemDetailApi {

    companion object {
        @JvmStatic
        val sharedInstance = ItemDetailApi()
    }

    @Serializable
    data class DispTagWrapper(val dispTag: DispTag = DispTag()): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The wrapper adds no bytes of its own, so the parcel layout is exactly DispTag's: id,
            // then nm. This keeps it readable by DispTag.CREATOR.
            dispTag.writeToParcel(dest, 0)
        }

        class Creator : Parcelable.Creator<DispTagWrapper> {
            override fun createFromParcel(parcel: Parcel): DispTagWrapper {
                // This reads the nested DispTag straight from the same parcel position, mirroring
                // writeToParcel.
                return DispTagWrapper(dispTag = DispTag.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<DispTagWrapper?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DispTagWrapper> = Creator()
        }
    }

    @Serializable
    data class DispTag(val id: String = "", val nm: String = ""): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order must match the read order in createFromParcel. Swapping these lines
            // would silently exchange id and nm.
            dest.writeString(id)
            dest.writeString(nm)
        }

        class Creator : Parcelable.Creator<DispTag> {
            override fun createFromParcel(parcel: Parcel): DispTag {
                // The !! never fires for parcels written by writeToParcel, since id and nm are
                // non-null. A parcel from another writer holding a null string would throw here.
                return DispTag(id = parcel.readString()!!, nm = parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<DispTag?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DispTag> = Creator()
        }
    }
}
