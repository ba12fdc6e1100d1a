package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

// Nested types holding the color and facet data that is serialized and
// passed between Android components.
class ItemSearchApi {

    companion object {
        /**
         * Exposes a static getter, so Java code reaches the one instance without going through
         * Companion.
         */
        @JvmStatic
        val sharedInstance: ItemSearchApi = ItemSearchApi()
    }

    /**
     * Because of the default, a missing itcaFcList deserializes to an empty list instead of
     * failing.
     */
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

}
