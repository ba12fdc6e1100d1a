package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemSearchApi {
    companion object {
        @JvmStatic
        val sharedInstance =  ItemSearchApi()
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
            // The count goes before the items so createFromParcel knows how many ItemWrapper
            // entries to read before the facets.
            parcel.writeInt(itL.size)
            itL.forEach  {
                it.writeToParcel(parcel, 0)
            }
            // Facets come last, after every item, so where they start in the parcel depends on the
            // item count above.
            facet.writeToParcel(parcel, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ItemSearchInfo> {
                // Fields are read in exactly the order writeToParcel writes them; reordering
                // either side shifts every later value.
                override fun createFromParcel(parcel: Parcel): ItemSearchInfo {
                    val totalHit = parcel.readInt()
                    val startNo = parcel.readInt()
                    val endNo = parcel.readInt()
                    val pgNo = parcel.readInt()
                    val maxPgNo = parcel.readInt()
                    val itemSize = parcel.readInt()
                    // The list is presized from the parceled count; a count of zero yields an
                    // empty list.
                    val itLWrapper = ArrayList<ItemWrapper>(itemSize)
                    repeat(itemSize) {
                        itLWrapper.add(ItemWrapper.CREATOR.createFromParcel(parcel))
                    }
                    val facet = FacetLists.CREATOR.createFromParcel(parcel)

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
}
