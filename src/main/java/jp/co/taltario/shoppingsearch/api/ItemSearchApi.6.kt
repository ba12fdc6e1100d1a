/*
 * Defines a product search result model that kotlinx.serialization can decode and that Android
 * components can pass to each other as a Parcelable. writeToParcel writes every field in a fixed
 * order, and the nested Creator reads them back in exactly that order, so the two must always be
 * edited together. The tag and color lists are written as a count followed by each element's own
 * parcel data, and the nested types' CREATOR objects rebuild those elements. hashCode and toString
 * are written by hand and cover every constructor field.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

class ItemSearchApi {
    companion object {
        // Shared Instance.
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    @Serializable
    data class Item(
        // 商品コード
        val itCd: String?,
        // 商品名
        val itNm: String?,
        // COID
        val cId: String?,


        val dBrId: String?,             // 　D-Brandブランド
        val dBrNm: String?,             // 　D-Brandブランド名称
        val dBrKn: String?,             // 　D-Brandブランドカナ名称
        val dBrLg: String?,             // 　D-Brandブランドロゴ
        val img: String?,               // 表示用画像URL
        val itUrl: String?,             // 商品詳細URL
        val sph: Int,                   // 税込み上代 上限
        val spl: Int,                   // 税込み上代 下限
        val dch: Int,                   // 定価上限
        val dcl: Int,                   // 定価下限
        val salesDivList: List<String>?, // 販売区分List
        val spwh: Int,
        val spwl: Int,
        val rpwh: Int,
        val rpwl: Int,
        val bph: Int,                   // 原単価 上限価格
        val bpl: Int,                   // 原単価 下限価格
        val sr2: String?,
        val dCoCnt: Int,                // カラー数
        val sFlg: Boolean,              // special_flg
        val revc: Int,                  // クチコミ件数
        val revs: Float,                // 評価点
        val nFlg: Boolean,              // 新商品ラベル 
        val reFlg: Boolean,             // 再生商品ラベル
        val dSiNmMax: String?,           // サイズ名大
        val dSiNmMin: String?,           // サイズ名小
        val dispTagList: List<DispTagWrapper>?,
        val exCoList: List<ExColorWrapper>?,
    ) : Parcelable {

        /**
         * Each read consumes the next value in the parcel, so a missing or swapped read shifts
         * every later field into the wrong property without any error.
         */
        class Creator : Parcelable.Creator<Item> {
            override fun createFromParcel(parcel: Parcel): Item {
                val itCd = parcel.readString()
                val itNm = parcel.readString()
                val cId = parcel.readString()
                val dBrId = parcel.readString()
                val dBrNm = parcel.readString()
                val dBrKn = parcel.readString()
                val dBrLg = parcel.readString()
                val img = parcel.readString()
                val itUrl = parcel.readString()
                val sph = parcel.readInt()
                val spl = parcel.readInt()
                val dch = parcel.readInt()
                val dcl = parcel.readInt()
                // This mirrors writeStringList, so a null salesDivList comes back as null and an
                // empty list comes back empty.
                val salesDivList = parcel.createStringArrayList()
                val spwh = parcel.readInt()
                val spwl = parcel.readInt()
                val rpwh = parcel.readInt()
                val rpwl = parcel.readInt()
                val bph = parcel.readInt()
                val bpl = parcel.readInt()
                val sr2 = parcel.readString()
                val dCoCnt = parcel.readInt()
                // Booleans travel as ints, and any nonzero value reads back as true, which matches
                // the 1/0 that writeToParcel writes.
                val sFlg = (parcel.readInt() != 0)
                val revc = parcel.readInt()
                val revs = parcel.readFloat()
                val nFlg = (parcel.readInt() != 0)
                val reFlg = (parcel.readInt() != 0)
                val dSiNmMax = parcel.readString()
                val dSiNmMin = parcel.readString()
                // This count precedes the tag records, so a list of two tags reads 2 and then
                // loops for i = 0 and 1, while a null list was written as 0 and comes back as an
                // empty list rather than null.
                val dispTagListSize = parcel.readInt()
                val dispTagList = ArrayList<DispTagWrapper>(dispTagListSize)
                for (i in 0 until dispTagListSize) {
                    // Each tag's CREATOR reads only that tag's own fields, which leaves the parcel
                    // positioned at the next tag or at the color count.
                    dispTagList.add(DispTagWrapper.CREATOR.createFromParcel(parcel))
                }
                val exCoListSize = parcel.readInt()
                val exCoList = ArrayList<ExColorWrapper>(exCoListSize)
                for (i in 0 until exCoListSize) {
                    exCoList.add(ExColorWrapper.CREATOR.createFromParcel(parcel))
                }

                // The arguments are positional, so their order must follow the constructor's
                // declaration order and not the read order.
                return Item(
                    itCd, itNm, cId, dBrId, dBrNm, dBrKn, dBrLg, img, itUrl,
                    sph, spl, dch, dcl, salesDivList,
                    spwh, spwl, rpwh, rpwl, bph, bpl, sr2, dCoCnt, sFlg,
                    revc, revs, nFlg, reFlg, dSiNmMax, dSiNmMin, dispTagList, exCoList
                )
            }

            /**
             * Android calls this when it unparcels an array of Item, and it returns empty slots
             * that are filled afterwards.
             */
            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Item> = Creator()
        }

        /**
         * Starting from itCd, each step multiplies the running value by 31 and adds the next
         * field. Nullable fields contribute 0 when null, Ints are added as they are, booleans add
         * 1 or 0, and revs uses Float.hashCode. With itCd = null and itNm = null, the value is
         * still 0 after two steps, and Int overflow simply wraps.
         */
        override fun hashCode(): Int {
            var result = itCd?.hashCode() ?: 0
            result = result * 31 + itNm.hashCode()
            result = result * 31 + cId.hashCode()
            result = result * 31 + dBrId.hashCode()
            result = result * 31 + dBrNm.hashCode()
            result = result * 31 + dBrKn.hashCode()
            result = result * 31 + dBrLg.hashCode()
            result = result * 31 + img.hashCode()
            result = result * 31 + itUrl.hashCode()
            result = result * 31 + sph
            result = result * 31 + spl
            result = result * 31 + dch
            result = result * 31 + dcl
            result = result * 31 + salesDivList.hashCode()
            result = result * 31 + spwh
            result = result * 31 + spwl
            result = result * 31 + rpwh
            result = result * 31 + rpwl
            result = result * 31 + bph
            result = result * 31 + bpl
            result = result * 31 + sr2.hashCode()
            result = result * 31 + dCoCnt
            result = result * 31 + (if (sFlg) 1 else 0)
            result = result * 31 + revc
            result = result * 31 + revs.hashCode()
            result = result * 31 + (if (nFlg) 1 else 0)
            result = result * 31 + (if (reFlg) 1 else 0)
            result = result * 31 + dSiNmMax.hashCode()
            result = result * 31 + dSiNmMin.hashCode()
            result = result * 31 + dispTagList.hashCode()
            result = result * 31 + exCoList.hashCode()
            return result
        }

        /**
         * Lists the fields in declaration order and prints nulls as "null".
         */
        override fun toString(): String {
            return "Item(itCd=$itCd, itNm=$itNm, cId=$cId, dBrId=$dBrId, dBrNm=$dBrNm, dBrKn=$dBrKn, dBrLg=$dBrLg, img=$img, itUrl=$itUrl, sph=$sph, spl=$spl, dch=$dch, dcl=$dcl, salesDivList=$salesDivList, spwh=$spwh, spwl=$spwl, rpwh=$rpwh, rpwl=$rpwl, bph=$bph, bpl=$bpl, sr2=$sr2, dCoCnt=$dCoCnt, sFlg=$sFlg, revc=$revc, revs=$revs, nFlg=$nFlg, reFlg=$reFlg, dSiNmMax=$dSiNmMax, dSiNmMin=$dSiNmMin, dispTagList=$dispTagList, exCoList=$exCoList)"
        }

        /**
         * Write order defines the parcel layout that Creator.createFromParcel reads back field by
         * field, and flags are ignored here.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(itCd)
            parcel.writeString(itNm)
            parcel.writeString(cId)
            parcel.writeString(dBrId)
            parcel.writeString(dBrNm)
            parcel.writeString(dBrKn)
            parcel.writeString(dBrLg)
            parcel.writeString(img)
            parcel.writeString(itUrl)
            parcel.writeInt(sph)
            parcel.writeInt(spl)
            parcel.writeInt(dch)
            parcel.writeInt(dcl)
            parcel.writeStringList(salesDivList)
            parcel.writeInt(spwh)
            parcel.writeInt(spwl)
            parcel.writeInt(rpwh)
            parcel.writeInt(rpwl)
            parcel.writeInt(bph)
            parcel.writeInt(bpl)
            parcel.writeString(sr2)
            parcel.writeInt(dCoCnt)
            // Booleans are stored as 1 or 0 because the Creator reads them back with readInt.
            parcel.writeInt(if (sFlg) 1 else 0)
            parcel.writeInt(revc)
            parcel.writeFloat(revs)
            parcel.writeInt(if (nFlg) 1 else 0)
            parcel.writeInt(if (reFlg) 1 else 0)
            parcel.writeString(dSiNmMax)
            parcel.writeString(dSiNmMin)
            // A null tag list is written as a count of 0.
            parcel.writeInt(dispTagList?.size ?: 0)
            for (dispTag in dispTagList.orEmpty()) {
                dispTag.writeToParcel(parcel, 0)
            }
            // The color list uses the same count-then-elements layout as the tag list, so a null
            // list is written as 0.
            parcel.writeInt(exCoList?.size ?: 0)
            for (exColor in exCoList.orEmpty()) {
                exColor.writeToParcel(parcel, 0)
            }
        }

        /**
         * Returns 0 because nothing written here is a file descriptor.
         */
        override fun describeContents(): Int {
            return 0
        }
    }

}
