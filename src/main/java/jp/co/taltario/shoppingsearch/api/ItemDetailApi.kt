/*
 * Fetches the detail record for one item code and models the reply as objects that can be both
 * deserialized by kotlinx.serialization and passed between Android components as Parcelables. A
 * callback call is launched on a Main-dispatcher scope and awaits the suspend overload, which
 * moves to the IO dispatcher, runs ItemDetailRequest(itemCode).execute() and hands back the result
 * or null. When parcelled, each object writes its children inline, from ItemDetailResponse down
 * through ItemInfoXML and Item to the wrapper and leaf classes, so every Creator must read the
 * values in exactly the order its writeToParcel writes them. cancel() affects only calls made
 * through the shared scope.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Holds one Main-dispatcher scope shared by every callback request made on this instance, which is
 * what cancel() acts on.
 */
class ItemDetailApi {

    /**
     * Both methods run on the main thread because the callback request is launched in a
     * Dispatchers.Main scope; success gets a non-null response, and failed is called only when the
     * request yields null.
     */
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
                // The nested ItemInfoXML was written with no marker or class name, so its Creator
                // reads it straight from the current position.
                return ItemDetailResponse(ItemInfoXML.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ItemDetailResponse?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The flags are not passed on; the child always receives 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            itemInfoXML.writeToParcel(parcel, 0)
        }
    }

    /**
     * rcd defaults to -999 and item to null when deserialization finds neither field.
     */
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
                // Reads rcd first and then the presence flag; for example, a parcel holding 5 then
                // 0 yields ItemInfoXML(5, null), while 5 then 1 goes on to read the Item.
                return ItemInfoXML(
                    parcel.readInt(),
                    if (parcel.readInt() != 0) {
                        // The Item class loader lets readParcelable resolve the class name that
                        // writeParcelable stored ahead of the Item data.
                        parcel.readParcelable<Item>(Item::class.java.classLoader)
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
            parcel.writeInt(rcd)
            // A leading 1/0 marks whether the item follows
            if (item != null) {
                parcel.writeInt(1)
                // writeParcelable writes the class name before the Item's own fields, so this slot
                // is not laid out inline like the other children.
                parcel.writeParcelable(item, 0)
            } else {
                parcel.writeInt(0)
            }
        }
    }

    @Serializable
    @Parcelize
    data class Item(
        val saItCd: String = "",
        val itCd: String = "",
        val saDiv: String = "",
        val bph: Int = 0,
        val bpl: Int = 0,
        val sph: Int = 0,
        val spl: Int = 0,
        val dch: Int = 0,
        val dcl: Int = 0,
        val rmk1: String = "",
        val sFlg: Boolean = false,
        val rpwh: Int = 0,
        val rpwl: Int = 0,
        val spwh: Int = 0,
        val spwl: Int = 0,
        val mainImgList: List<ImgInfoWrapper> = listOf(),  // 画像一覧
        val subImgList: List<ImgInfoWrapper> = listOf(),   // 画像一覧
        val coImgList: List<ImgInfoWrapper> = listOf(),    // 画像一覧
        val sList: List<SizeInfoWrapper> = listOf(),       // サイズ一覧
        val exCoList: List<ExColorWrapper> = listOf(),           // カラー一覧
        val skuList: List<SkuInfoWrapper> = listOf(),      // sku一覧
        val dispTagList: List<DispTagWrapper> = listOf()   // タグ一覧
    ) : Parcelable

    // MARK: - Wrappers
    @Serializable
    data class ImgInfoWrapper (
        val imgInfo: ImgInfo = ImgInfo())  : Parcelable {

        /**
         * Writes the ImgInfo fields inline with no header, which the Creator below depends on.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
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

        /**
         * path and id are always written as non-null strings, while dcoNm and comment may be
         * written as null; the order here must match the Creator.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeInt(ord)
            parcel.writeString(id)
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
            override fun createFromParcel(parcel: Parcel): ImgInfo {
                // Arguments are evaluated left to right, so the reads follow the write order; the
                // !! on path and id matches the non-null values writeToParcel stores there.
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

    @Serializable
    data class SizeInfoWrapper(val sInfo: SizeInfo = SizeInfo()) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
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

        /**
         * id is written first and then nm, and SizeInfo's CREATOR reads them back in that same
         * order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(nm)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SizeInfo> {
                override fun createFromParcel(parcel: Parcel): SizeInfo {
                    // Kotlin evaluates the arguments in the order they are written, so id is read
                    // before nm, as writeToParcel requires.
                    return SizeInfo(parcel.readString()!!, parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<SizeInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // Ｐａｒｃｅｌａｂｌｅ宣言
    @Parcelize
    @Serializable
    data class ExColor(
        // 色ＩＤ
        val id: String = "",

        // 色名
        val nm: String = ""
    ) : Parcelable

    @Parcelize
    @Serializable
    data class ExColorWrapper(
        val exCo: ExColor = ExColor()
    ) : Parcelable

    /**
     * The SkuInfo is parcelled inline without a marker, so a parcel cannot represent a null
     * skuInfo.
     */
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
            skuInfo.writeToParcel(parcel, 0)
        }
    }

    /**
     * SkuInfo has twenty properties, and all of them are parcelled.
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
        val limitedStock: Int = 0
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SkuInfo> = Creator()
        }

        class Creator : Parcelable.Creator<SkuInfo> {
            /**
             * Reads twenty values in this order: three strings, reFlg, five ints, four strings,
             * sFlg, four strings, limitedStockFlg and limitedStock. The arguments are positional,
             * so a new field must be added at the same place here, in writeToParcel and in the
             * constructor.
             */
            override fun createFromParcel(parcel: Parcel): SkuInfo {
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

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // with(parcel) lets the writes below omit the receiver; their sequence is the layout
            // the Creator reads.
            with(parcel) {
                writeString(saSkuCd)
                writeString(saItId)
                writeString(saDiv)
                // Booleans are stored as 1 or 0 because they are written with writeInt; for
                // example, reFlg = true writes 1.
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
                // limitedStockFlg and limitedStock are written independently, so a stock count is
                // parcelled even when the flag is false.
                writeInt(if (limitedStockFlg) 1 else 0)
                writeInt(limitedStock)
            }
        }
    }

    /**
     * The DispTag is parcelled inline, following the same pattern as the size and SKU wrappers.
     */
    @Serializable
    data class DispTagWrapper(val dispTag: DispTag = DispTag()): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dispTag.writeToParcel(dest, 0)
        }

        class Creator : Parcelable.Creator<DispTagWrapper> {
            override fun createFromParcel(parcel: Parcel): DispTagWrapper {
                // The nested DispTag is read from the current parcel position, right where
                // writeToParcel left it.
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

        /**
         * id is written before nm, and DispTag's Creator reads them in that same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(nm)
        }

        class Creator : Parcelable.Creator<DispTag> {
            override fun createFromParcel(parcel: Parcel): DispTag {
                // Named arguments are still evaluated in the order they appear, so id is read
                // first and then nm, matching writeToParcel.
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
        // Launches on the shared Main scope, so cancel() can stop this call before the listener is
        // reached.
        scope.launch {
            // Resolves to the suspend overload; the coroutine suspends without blocking the main
            // thread while the IO work runs, then resumes on Main.
            val response = request(itemCode)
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
        // Cancels only the jobs launched by the callback form and keeps the scope's own Job
        // active, so later request calls still launch. A job cancelled while awaiting the result
        // calls neither success nor failed, and callers of the suspend overload are not affected.
        scope.coroutineContext.cancelChildren()
    }

    /***************************************************************************************
     Private Method
     ***************************************************************************************/
    /**
     * 商品詳細を取得する（呼び出し元のスレッドで実行）
     * @param itemCode 商品コード
     * @return 取得したレスポンス
     */
    private suspend fun requestBlock(itemCode: String): ItemDetailResponse? = ItemDetailRequest(itemCode).execute()

}
