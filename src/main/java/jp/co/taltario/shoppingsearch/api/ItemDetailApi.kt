package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sharedInstance owns one scope. Calling cancel() on it stops every pending request made through
 * that instance, not just the caller's own.
 */
class ItemDetailApi {

    interface CallbackListener {
        fun success(response: ItemDetailResponse)
        fun failed()
    }

    // MARK: - Response
    /***************************************************************************************
     Classes returned as responses (responseClasses)
     ***************************************************************************************/
    @Serializable
    data class ItemDetailResponse(
        val itemInfoXML: ItemInfoXML = ItemInfoXML()
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ItemDetailResponse> = Creator()
        }

        class Creator : Parcelable.Creator<ItemDetailResponse> {
            override fun createFromParcel(parcel: Parcel): ItemDetailResponse {
                // ItemDetailResponse writes no data of its own. Its parcel is exactly the
                // ItemInfoXML parcel, so this reader hands the whole stream to ItemInfoXML.
                return ItemDetailResponse(ItemInfoXML.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ItemDetailResponse?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            itemInfoXML.writeToParcel(parcel, 0)
        }
    }

    @Serializable
    data class ItemInfoXML(
        val rcd: Int = -999,
        val item: Item? = null
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ItemInfoXML> = Creator()
        }

        class Creator : Parcelable.Creator<ItemInfoXML> {
            override fun createFromParcel(parcel: Parcel): ItemInfoXML {
                return ItemInfoXML(
                    parcel.readInt(),
                    if (parcel.readInt() != 0) {
                        Item.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    }
                )
            }

            override fun newArray(size: Int): Array<ItemInfoXML?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // rcd goes first and is never left out, so even an ItemInfoXML with no item takes up
            // two ints in the parcel.
            parcel.writeInt(rcd)
            // A leading 1/0 marks whether the item follows
            if (item != null) {
                parcel.writeInt(1)
                item.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }
    }

    @Serializable
    data class Item(
        @SerialName("saItCd")
        private val saItCd: String = "",
        @SerialName("itCd")
        private val itCd: String = "",
        @SerialName("saDiv")
        private val saDiv: String = "",
        @SerialName("bpH")
        private val bph: Int = 0,
        @SerialName("bpL")
        private val bpl: Int = 0,
        @SerialName("spH")
        private val sph: Int = 0,
        @SerialName("spL")
        private val spl: Int = 0,
        @SerialName("dcH")
        private val dch: Int = 0,
        @SerialName("dcL")
        private val dcl: Int = 0,
        @SerialName("rmk1")
        private val rmk1: String = "",
        @SerialName("sFlg")
        private val sFlg: Boolean = false,
        @SerialName("rpWH")
        private val rpwh: Int = 0,
        @SerialName("rpWL")
        private val rpwl: Int = 0,
        @SerialName("spWH")
        private val spwh: Int = 0,
        @SerialName("spWL")
        private val spwl: Int = 0,
        @SerialName("mCcImgL")
        private val mainImgList: List<ImgInfoWrapper> = emptyList(),
        @SerialName("imgL")
        private val subImgList: List<ImgInfoWrapper> = emptyList(),
        @SerialName("coImgL")
        private val coImgList: List<ImgInfoWrapper> = emptyList(),
        @SerialName("sL")
        private val sList: List<SizeInfoWrapper> = emptyList(),
        @SerialName("exCoL")
        private val exCoList: List<ExColorWrapper> = emptyList(),
        @SerialName("skuL")
        private val skuList: List<SkuInfoWrapper> = emptyList(),
        @SerialName("dispTagL")
        private val dispTagList: List<DispTagWrapper> = emptyList()
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Item> = Creator()
        }

        class Creator : Parcelable.Creator<Item> {
            /**
             * Reads must match writeToParcel field for field and in the same order: three strings,
             * six ints, rmk1, the sFlg int, four ints, then the seven lists. A swapped pair of
             * ints would load silently into the wrong fields, and a swapped string or list would
             * misread every value after it.
             */
            override fun createFromParcel(parcel: Parcel): Item {
                return Item(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString() ?: "",
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.createTypedArrayList(ImgInfoWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(ImgInfoWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(ImgInfoWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(SizeInfoWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(ExColorWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(SkuInfoWrapper.CREATOR) ?: emptyList(),
                    parcel.createTypedArrayList(DispTagWrapper.CREATOR) ?: emptyList()
                )
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(saItCd)
            parcel.writeString(itCd)
            parcel.writeString(saDiv)
            parcel.writeInt(bph)
            parcel.writeInt(bpl)
            parcel.writeInt(sph)
            parcel.writeInt(spl)
            parcel.writeInt(dch)
            parcel.writeInt(dcl)
            parcel.writeString(rmk1)
            // The Boolean travels as an int, 1 for true and 0 for false, and the reader treats any
            // non-zero value as true.
            parcel.writeInt(if (sFlg) 1 else 0)
            parcel.writeInt(rpwh)
            parcel.writeInt(rpwl)
            parcel.writeInt(spwh)
            parcel.writeInt(spwl)
            // The three image lists share one element type, so only their position tells them
            // apart. mainImgList, subImgList and coImgList must be read back in this same order.
            parcel.writeTypedList(mainImgList)
            parcel.writeTypedList(subImgList)
            parcel.writeTypedList(coImgList)
            parcel.writeTypedList(sList)
            parcel.writeTypedList(exCoList)
            parcel.writeTypedList(skuList)
            parcel.writeTypedList(dispTagList)
        }

    }

    // MARK: - Wrappers
    @Serializable
    class ImgInfoWrapper(
        @SerialName("imgNo")
        internal val imgNo: String = "",
        @SerialName("smlImgURL")
        internal val smallImgUrl: String = "",
        @SerialName("bigImgURL")
        internal val bigImgUrl: String = "",
        @SerialName("colImgAl")
        internal val colImg: String = ""
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ImgInfoWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<ImgInfoWrapper> {
            /**
             * The four strings are read in the same order they are written: imgNo, smallImgUrl,
             * bigImgUrl, colImg. Changing the order on either side alone would mix up the URLs.
             */
            override fun createFromParcel(parcel: Parcel): ImgInfoWrapper {
                return ImgInfoWrapper(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<ImgInfoWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(imgNo)
            parcel.writeString(smallImgUrl)
            parcel.writeString(bigImgUrl)
            parcel.writeString(colImg)
        }

    }

    @Serializable
    class SizeInfoWrapper(
        @SerialName("csCd")
        internal val csCd: String = "",
        @SerialName("ssCd")
        internal val ssCd: String = "",
        @SerialName("oz")
        internal val oz: String = "",
        @SerialName("sbt")
        internal val sbt: Int = 0,
        @SerialName("hacyu")
        internal val hacyu: String = ""
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SizeInfoWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<SizeInfoWrapper> {
            /**
             * The order is csCd, ssCd, oz, then the int sbt, then hacyu. The int sits between
             * strings, so both sides must keep it in that exact slot.
             */
            override fun createFromParcel(parcel: Parcel): SizeInfoWrapper {
                return SizeInfoWrapper(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt(),
                    parcel.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<SizeInfoWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(csCd)
            parcel.writeString(ssCd)
            parcel.writeString(oz)
            parcel.writeInt(sbt)
            parcel.writeString(hacyu)
        }

    }

    @Serializable
    class ExColorWrapper(
        @SerialName("exCoCd")
        internal val exCoCd: String = "",
        @SerialName("exCoNm")
        internal val exCoNm: String = "",
        @SerialName("sbt")
        internal val sbt: Int = 0,
        @SerialName("oz")
        internal val oz: String = ""
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ExColorWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<ExColorWrapper> {
            /**
             * ExColorWrapper has a sbt field and an oz field just like SizeInfoWrapper, but here
             * sbt comes before oz. Each class keeps its own order.
             */
            override fun createFromParcel(parcel: Parcel): ExColorWrapper {
                return ExColorWrapper(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt(),
                    parcel.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<ExColorWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(exCoCd)
            parcel.writeString(exCoNm)
            parcel.writeInt(sbt)
            parcel.writeString(oz)
        }

    }

    @Serializable
    class SkuInfoWrapper(
        @SerialName("csCd")
        internal val csCd: String = "",
        @SerialName("ssCd")
        internal val ssCd: String = "",
        @SerialName("exCoCd")
        internal val exCoCd: String = "",
        @SerialName("skuS")
        internal val skuS: String = "",
        @SerialName("sbt")
        internal val sbt: Int = 0
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SkuInfoWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<SkuInfoWrapper> {
            /**
             * sbt is the last field here, after the four strings, unlike in the other wrappers.
             */
            override fun createFromParcel(parcel: Parcel): SkuInfoWrapper {
                return SkuInfoWrapper(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt()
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
            parcel.writeString(csCd)
            parcel.writeString(ssCd)
            parcel.writeString(exCoCd)
            parcel.writeString(skuS)
            parcel.writeInt(sbt)
        }

    }

    @Serializable
    class DispTagWrapper(
        @SerialName("tag")
        internal val tag: String = ""
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DispTagWrapper> = Creator()
        }

        class Creator : Parcelable.Creator<DispTagWrapper> {
            override fun createFromParcel(parcel: Parcel): DispTagWrapper {
                return DispTagWrapper(parcel.readString() ?: "")
            }

            override fun newArray(size: Int): Array<DispTagWrapper?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag)
        }

    }

    /***************************************************************************************
     Constant
     ***************************************************************************************/
    companion object {
        /***************************************************************************************
         Public Property
         ***************************************************************************************/
        @JvmStatic
        val sharedInstance = ItemDetailApi()
    }

    /***************************************************************************************
     Private Property
     ***************************************************************************************/
    private val scope = CoroutineScope(Dispatchers.Main)


    /***************************************************************************************
     Public Method
     ***************************************************************************************/
    /**
     * APIを呼び出す
     * @param itemCode 商品コード
     * @param listener 通知用リスナ
     */
    fun request(itemCode: String, listener: CallbackListener) {
        // The scope runs on Dispatchers.Main, so listener.success and listener.failed are always
        // called on the main thread. The network work itself moves to IO inside the suspend
        // overload.
        scope.launch {
            val response = request(itemCode)
            // A null response, whatever the cause, is reported through failed(). No reason is
            // passed to the listener.
            if (response != null) listener.success(response) else listener.failed()
        }
    }

    /**
     * APIをコルーチンで呼び出す
     * @param itemCode 商品コード
     * @return 取得したレスポンス
     */
    suspend fun request(itemCode: String): ItemDetailResponse? = withContext(Dispatchers.IO) {
        // スレッドを切り替えてリクエスト処理
        requestBlock(itemCode)
    }

    /**
     * リクエストを中断する
     */
    fun cancel() {
        // Only the children are cancelled, not the scope itself, so request() can still launch new
        // calls after cancel(). A cancelled call invokes neither success nor failed.
        scope.coroutineContext.cancelChildren()
    }

}
