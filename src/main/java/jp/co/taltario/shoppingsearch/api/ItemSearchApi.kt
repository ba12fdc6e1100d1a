/*
 * Runs an item search on the IO dispatcher and returns the result either from a suspend call or
 * through a listener on the main thread, with both paths going through RequestBlock. The callback
 * path launches in a Main-bound scope that belongs to the shared instance, and cancel() clears
 * that scope's pending work. The nested data classes model the response tree, from the response
 * down to items and facets. Every field has a default, which kotlinx.serialization uses when the
 * input omits it. Each class is Parcelable; the hand-written writeToParcel and createFromParcel
 * pairs must keep the same field order, while the @Parcelize classes get generated code.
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

class ItemSearchApi {

    companion object {
        /**
         * There is one instance per process, and its scope is shared, so cancel() on it drops the
         * pending callbacks of every caller that used the callback overload.
         */
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    /**
     * Dispatchers.Main carries no Job, so CoroutineScope adds its own; coroutines launched here
     * resume on the main thread, and that is where listener methods run.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Awaits the suspend overload and calls success for a non-null result or failed for null; if
     * cancel() runs first, withContext throws CancellationException and neither method is called.
     */
    fun request(params: Map<String, String> = emptyMap(), listener: CallbackListener) {
        scope.launch {
            val user = request(params)
            if (user != null) {
                listener.success(user)
            }
            else {
                listener.failed()
            }
        }
    }

    /**
     * Moves the work to Dispatchers.IO so RequestBlock's blocking call stays off the main thread;
     * a null result is passed through unchanged for the caller to treat as failure.
     */
    suspend fun request(params: Map<String, String> = emptyMap()): ItemSearchResponse? = withContext(Dispatchers.IO) {
        RequestBlock(params)
    }

    /**
     * Cancels only the launched children, not the scope's own Job, so later request calls on this
     * instance still run; suspend-overload calls made from other scopes are not affected.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Runs the search request on the calling thread.
     */
    private suspend fun RequestBlock(params: Map<String, String>): ItemSearchResponse? = ItemSearchRequest(params).execute()

    /**
     * At most one of these is called per callback request, and none is called after cancellation.
     */
    interface CallbackListener {
        fun success(response: ItemSearchResponse)
        fun failed()
    }

    @Serializable
    data class ItemSearchResponse(val itemSearchInfoXML: ItemSearchInfoXML = ItemSearchInfoXML()) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            itemSearchInfoXML.writeToParcel(dest, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ItemSearchResponse> {
                override fun createFromParcel(parcel: Parcel): ItemSearchResponse =
                    ItemSearchResponse(ItemSearchInfoXML.CREATOR.createFromParcel(parcel) as ItemSearchInfoXML)

                override fun newArray(size: Int): Array<ItemSearchResponse?> = arrayOfNulls(size)
            }
        }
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

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(rcd)
            parcel.writeString(qy)
            itemSearchInfo.writeToParcel(parcel, 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ItemSearchInfoXML> = object : Parcelable.Creator<ItemSearchInfoXML> {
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

    @Serializable
    data class ItemSearchInfo(
        val totalHit: Int = 0,          // ヒ ッ ト 件 数
        val startNo: Int = 0,           // ヒ ッ ト 開 始 番号
        val endNo: Int = 0,             // ヒ ッ ト 最 終 番号
        val pgNo: Int = 1,              // ペ ー ジ 番 号
        val maxPgNo: Int = 1,           // 最 大 ペ ー ジ 数
        val itL: List<ItemWrapper> = listOf(),
        val facet: FacetLists = FacetLists()    // ファ セ ッ ト プ リ ス ト
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(totalHit)
            parcel.writeInt(startNo)
            parcel.writeInt(endNo)
            parcel.writeInt(pgNo)
            parcel.writeInt(maxPgNo)
            // The count prefix tells the reader how many items follow; for example, two items
            // write 2 and then two parcelables, while an empty list writes 0 and nothing else.
            parcel.writeInt(itL.size)
            itL.forEach  {
                parcel.writeParcelable(it, 0)
            }
            parcel.writeParcelable(facet, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ItemSearchInfo> {
                override fun createFromParcel(parcel: Parcel): ItemSearchInfo {
                    val totalHit = parcel.readInt()
                    val startNo = parcel.readInt()
                    val endNo = parcel.readInt()
                    val pgNo = parcel.readInt()
                    val maxPgNo = parcel.readInt()
                    val itemSize = parcel.readInt()
                    val itLWrapper = ArrayList<ItemWrapper>(itemSize)
                    repeat(itemSize) {
                        // The class loader lets the framework resolve the generated creator from
                        // the written class name; the assertion holds because only non-null
                        // wrappers are written.
                        itLWrapper.add(parcel.readParcelable<ItemWrapper>(ItemWrapper::class.java.classLoader)!!)
                    }
                    // The facet lists are read after all items, matching the write order; reading
                    // them earlier would misparse the item data.
                    val facet = parcel.readParcelable<FacetLists>(FacetLists::class.java.classLoader)!!

                    return ItemSearchInfo(
                        totalHit = totalHit,
                        startNo = startNo,
                        endNo = endNo,
                        pgNo = pgNo,
                        maxPgNo = maxPgNo,
                        itL = itLWrapper,
                        facet = facet
                    )
                }

                override fun newArray(size: Int): Array<ItemSearchInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    @Parcelize
    @Serializable
    data class ItemWrapper(
        val it: Item = Item()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class Item(
        /** 商品コード */
        val itCd: String = "",
        /** 商品名 */
        val itNm: String = "",
        val cId: String = "",
        /** ブランドID */
        val dBrId: String = "",
        /** ブランド名 */
        val dBrNm: String = "",
        val dBrKn: String = "",
        val dBrLg: String = "",
        val img: String = "",
        /** 商品URL */
        val itUrl: String = "",
        val sph: Int = Int.MAX_VALUE,
        val spl: Int = Int.MAX_VALUE,
        val dch: Int = 0,
        val dcl: Int = 0,
        /** 販売区分リスト */
        val salesDivList: List<String> = listOf(),
        val spwh: Int = Int.MAX_VALUE,
        val spwl: Int = Int.MAX_VALUE,
        val rpwh: Int = Int.MAX_VALUE,
        val rpwl: Int = Int.MAX_VALUE,
        val bph: Int = Int.MAX_VALUE,
        val bpl: Int = Int.MAX_VALUE,
        val sr2: String? = null,
        val dCoCnt: Int = 0,
        val sFlg: Boolean = false,
        val revc: Int = 0,
        val revs: Float = 0f,
        val nFlg: Boolean = false,
        val reFlg: Boolean = false,
        val dSiNmMax: String = "",
        val dSiNmMin: String = "",
        /** 表示タグリスト */
        val dispTagList: List<DispTagWrapper> = listOf(),
        val exCoList: List<ExColorWrapper> = listOf()
    ) : Parcelable

    @Parcelize
    @Serializable
    data class ExColorWrapper(val exCo: ExColor = ExColor()) : Parcelable

    @Serializable
    @Parcelize
    data class FacetLists(
        val itcaFcList: List<FacetWrapper> = listOf(),
    ) : Parcelable

    /**
     * 色情報 例） {"id":"0","nm":"黒"}
     */
    @Serializable
    @Parcelize
    data class ExColor(
        val id: String = "",
        val nm: String = ""
    ) : Parcelable

    // Wraps a child facet so that nested facets form a tree
    @Parcelize
    @Serializable
    data class FacetWrapper(val f: Facet = Facet()) : Parcelable

    @Parcelize
    @Serializable
    data class Facet(
        val id: String = "",
        val nm: String = "",
        val hit: Int = 0,
        val childL: List<FacetWrapper> = emptyList()
    ) : Parcelable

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
            parcel.writeString(id)
            parcel.writeString(nm)
        }
    }
}
