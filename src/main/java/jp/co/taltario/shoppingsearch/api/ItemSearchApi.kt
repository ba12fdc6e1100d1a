package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class ItemSearchApi {

    companion object {
        @JvmStatic
        val sharedInstance = ItemSearchApi()
    }

    /**
     * Main dispatcher, so listener callbacks run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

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
     * Moves RequestBlock off the main thread.
     */
    suspend fun request(params: Map<String, String> = emptyMap()): ItemSearchResponse? = withContext(Dispatchers.IO) {
        RequestBlock(params)
    }

    fun cancel() {
        // Cancels only the children, so the scope stays usable for later requests; a cancelled
        // request calls neither success nor failed.
        scope.coroutineContext.cancelChildren()
    }

    interface CallbackListener {
        fun success(response: ItemSearchResponse)
        fun failed()
    }

    @Serializable
    data class ItemSearchResponse(val itemSearchInfoXML: ItemSearchInfoXML = ItemSearchInfoXML()) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The parcel holds only the nested object, and createFromParcel reads it back through
            // its CREATOR in the same layout.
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
}
