package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemDetailApi {
    // Ｐａｒｃｅｌａｂｌｅ宣言
    @Parcelize
    @Serializable
    data class ExColor(
        // 色ＩＤ
        val id: String = "",

        // 色名
        val nm: String = ""
    ) : Parcelable

    /**
     * Wraps the color under "exCo"; the defaults mean a missing field is read as an empty ExColor
     * instead of failing.
     */
    @Parcelize
    @Serializable
    data class ExColorWrapper(
        val exCo: ExColor = ExColor()
    ) : Parcelable

    companion object {
        /**
         * 唯一のインスタンスを取得する
         *
         * @return インスタンス
         */
        @JvmStatic
        val sharedInstance: ItemDetailApi = ItemDetailApi()
    }
}
