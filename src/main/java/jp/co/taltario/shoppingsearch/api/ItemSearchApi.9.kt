package jp.co.taltario.shoppingsearch.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

class ItemSearchApi {

    companion object {
        /**
         * Lets Java call the getter statically, without going through Companion.
         */
        @JvmStatic
        val sharedInstance: ItemSearchApi = ItemSearchApi()
    }

    // Wraps a child facet so that nested facets form a tree
    @Parcelize
    @Serializable
    data class FacetWrapper(val f: Facet = Facet()) : Parcelable

    /**
     * Defaults let a facet with missing keys still deserialize; an empty childL means a leaf.
     */
    @Parcelize
    @Serializable
    data class Facet(
        val id: String = "",
        val nm: String = "",
        val hit: Int = 0,
        val childL: List<FacetWrapper> = emptyList()
    ) : Parcelable
}
