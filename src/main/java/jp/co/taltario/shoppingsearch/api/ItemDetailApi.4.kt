package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import kotlinx.serialization.Serializable

class ItemDetailApi private constructor() {

    companion object {
        @JvmStatic
        val sharedInstance = ItemDetailApi()
    }
    @Serializable
    data class ImgInfoWrapper (
        val imgInfo: ImgInfo = ImgInfo())  : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The wrapper writes no header of its own, so its parcel bytes are the same as a bare
            // ImgInfo. That is why the Creator can hand the parcel straight to ImgInfo.CREATOR.
            imgInfo.writeToParcel(parcel, 0)
        }

        override fun describeContents(): Int {
            return 0
        }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ImgInfoWrapper> = Creator()
        }

        // Rebuilds the wrapper from the parcelled ImgInfo written by writeToParcel.
        class Creator : Parcelable.Creator<ImgInfoWrapper> {
            override fun createFromParcel(parcel: Parcel): ImgInfoWrapper {
                return ImgInfoWrapper(ImgInfo.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ImgInfoWrapper?> {
                return arrayOfNulls(size)
            }
        }

    }
    @Serializable
    data class ImgInfo (
        val path: String = "",
        val ord: Int = 0,
        val id: String = "",
        val dcoNm: String? = null,
        val comment: String? = null) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeInt(ord)
            parcel.writeString(id)
            // dcoNm and comment may be null; writeString records null so readString returns it
            // unchanged.
            parcel.writeString(dcoNm)
            parcel.writeString(comment)
        }

        override fun describeContents(): Int {
            return 0
        }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ImgInfo> = Creator()
        }

        // Reads the fields in the same order writeToParcel writes them.
        class Creator : Parcelable.Creator<ImgInfo> {
            /**
             * Fields are read back in exactly the order writeToParcel writes them (path, ord, id,
             * dcoNm, comment). Reordering either side shifts every later value. The !! on path and
             * id relies on writeToParcel always writing those non-null properties.
             */
            override fun createFromParcel(parcel: Parcel): ImgInfo {
                return ImgInfo(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ImgInfo?> {
                return arrayOfNulls(size)
            }
        }

    }
}
