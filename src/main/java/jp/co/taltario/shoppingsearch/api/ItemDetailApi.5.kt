/*
 * Defines two serializable, parcelable value types for item size data, nested in ItemDetailApi
 * beside a static accessor. SizeInfo flattens to two strings, id then nm. SizeInfoWrapper writes
 * nothing of its own and hands both writing and reading to SizeInfo, so a wrapper's parcel is
 * byte-for-byte a SizeInfo parcel.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemDetailApi {

    companion object {
        @JvmStatic
        fun getSharedInstance(): ItemDetailApi {
            return sharedInstance
        }
    }

    @Serializable
    data class SizeInfoWrapper(val sInfo: SizeInfo = SizeInfo()) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Adds nothing of its own, so createFromParcel below must read exactly SizeInfo's
            // layout.
            sInfo.writeToParcel(parcel, 0);

        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SizeInfoWrapper> {
                override fun createFromParcel(parcel: Parcel): SizeInfoWrapper {
                    return SizeInfoWrapper(SizeInfo.CREATOR.createFromParcel(parcel))
                }

                override fun newArray(size: Int): Array<SizeInfoWrapper?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    data class SizeInfo(val id: String = "", val nm: String = "") : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order, id then nm, must match the read order in createFromParcel.
            dest.writeString(id)
            dest.writeString(nm)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SizeInfo> {
                override fun createFromParcel(parcel: Parcel): SizeInfo {
                    // Reads id then nm; the !! throws a NullPointerException if either slot in the
                    // parcel holds a null string.
                    return SizeInfo(parcel.readString()!!, parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<SizeInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
