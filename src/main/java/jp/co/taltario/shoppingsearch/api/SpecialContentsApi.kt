/*
 * Fetches special-content records from a server and turns them into parcelable data classes. A
 * caller uses sharedInstance and calls request with an id or a parameter map. The callback form
 * launches on a main-thread scope and awaits the suspend form, which runs on the IO dispatcher. It
 * then calls success with the decoded response, or failed when the result is null. The suspend
 * form returns null on any network, HTTP or decode failure, recording network and HTTP failures in
 * Crashlytics. The data classes nest as response, then info, then a map of contents, and each
 * writes to and reads from a Parcel in one matching field order.
 */
package jp.co.taltario.shoppingsearch.api

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

class SpecialContentsApi {
  /**
   * Invoked on the main dispatcher, once per callback-style request; success only when a decoded
   * response exists.
   */
  interface CallbackListener {
    fun success(response: SpecialContentsResponse)
    fun failed()
  }
  
  /**
   * JSON key "SpecialContentsInfo" maps to the property; if absent, a default info with rcd -999
   * and an empty map is used.
   */
  @Serializable
  data class SpecialContentsResponse(@SerialName("SpecialContentsInfo") val specialContentsInfo: SpecialContentsInfo = SpecialContentsInfo()): Parcelable {
    override fun describeContents(): Int {
      return 0
    }
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Only the nested info is written, so the Creator below hands the parcel straight to the
      // info creator; the two must stay in step.
      specialContentsInfo.writeToParcel(dest, 0)
    }
    
    class Creator: Parcelable.Creator<SpecialContentsResponse> {
      override fun createFromParcel(parcel: Parcel): SpecialContentsResponse {
        return SpecialContentsResponse(SpecialContentsInfo.CREATOR.createFromParcel(parcel))
      }
      
      override fun newArray(size: Int): Array<SpecialContentsResponse?> = arrayOfNulls(size)
    }
    
    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SpecialContentsResponse> = Creator()
    }
  }
  
  /**
   * rcd falls back to -999 when the JSON lacks it; sp maps string keys to content records.
   */
  @Serializable
  data class SpecialContentsInfo(val rcd: Int = -999, val sp: HashMap<String, SpecialContents> = HashMap()): Parcelable {
    override fun describeContents(): Int {
      return 0
    }
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(rcd)
      // The count goes first so the reader knows how many pairs follow; e.g. two entries write 2,
      // then key, fourteen strings, key, fourteen strings.
      dest.writeInt(sp.size)
      for ((key, value) in sp) {
        dest.writeString(key)
        value.writeToParcel(dest, 0)
      }
    }
    
    class Creator: Parcelable.Creator<SpecialContentsInfo> {
      override fun createFromParcel(parcel: Parcel): SpecialContentsInfo {
        val rcd = parcel.readInt()
        val size = parcel.readInt()
        // The loop from size down to 1 runs exactly size times, and not at all when the count is
        // 0.
        val sp = HashMap<String, SpecialContents>(size)
        for (i in size downTo 1) {
          sp[parcel.readString()] = SpecialContents.CREATOR.createFromParcel(parcel)
        }
        return SpecialContentsInfo(rcd, sp)
      }
      override fun newArray(size: Int): Array<SpecialContentsInfo?> = arrayOfNulls(size)
    }
    
    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SpecialContentsInfo> = Creator()
    }
  }
  
  @Serializable
  data class SpecialContents(val id: String = "",
                             val nm: String = "",
                             val isc: String = "",
                             val cm: String = "",
                             val op01: String = "",
                             val op02: String = "",
                             val op03: String = "",
                             val op04: String = "",
                             val op05: String = "",
                             val op06: String = "",
                             val op07: String = "",
                             val op08: String = "",
                             val op09: String = "",
                             val op10: String = ""): Parcelable {
    override fun describeContents(): Int {
      return 0
    }
    
    /**
     * Fourteen strings in declaration order; the Creator passes reads positionally to the
     * constructor, so reordering either side corrupts every field after the change.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(id)
      dest.writeString(nm)
      dest.writeString(isc)
      dest.writeString(cm)
      dest.writeString(op01)
      dest.writeString(op02)
      dest.writeString(op03)
      dest.writeString(op04)
      dest.writeString(op05)
      dest.writeString(op06)
      dest.writeString(op07)
      dest.writeString(op08)
      dest.writeString(op09)
      dest.writeString(op10)
    }
    
    class Creator: Parcelable.Creator<SpecialContents> {
      override fun createFromParcel(parcel: Parcel): SpecialContents = SpecialContents(parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString(),
                                                                                       parcel.readString())
      override fun newArray(size: Int): Array<SpecialContents?> = arrayOfNulls(size)
    }
    
    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SpecialContents> = Creator()
    }
  }
  
  companion object {
    /**
     * One process-wide instance; its scope is shared, so cancel affects every caller using it.
     */
    @JvmStatic
    val sharedInstance = SpecialContentsApi()
  }
  
  /**
   * Sends the id as the single query parameter "id".
   */
  fun request(id: String, listener: CallbackListener) {
    request(mapOf("id" to id), listener)
  }
  
  fun request(params: Map<String, String>, listener: CallbackListener) {
    // Launched on the main-dispatcher scope so the listener runs on the main thread, while the
    // network work switches to IO.
    scope.launch {
      val response = request(params)
      if (response != null) {
        listener.success(response)
      } else {
        listener.failed()
      }
    }
  }
  
  suspend fun request(params: Map<String, String>): SpecialContentsResponse? = withContext(Dispatchers.IO) {
    // Each entry becomes key=value joined by "&"; e.g. {id=5, a=b} gives "id=5&a=b" and then
    // "?id=5&a=b", while an empty map adds no query string.
    var query = params.map { entry -> "${entry.key}=${entry.value}" }.joinToString("&")
    if (query.isNotEmpty()) query = "?$query"
    val request = Request.Builder().url("https://www.shop.example/api/v1/sp/findById/json$query").build()
    try {
      // execute blocks until the response arrives, which is why this function runs under
      // withContext(Dispatchers.IO).
      val response = TaltarioServerHttpClient.instance.newCall(request).execute()
      response?.let {
        if (response.isSuccessful) {
          // The body string is decoded with nonstrictJson; a missing body or any decode exception
          // yields null without being recorded.
          return@let response.body?.let {
            try {
              nonstrictJson.decodeFromString(SpecialContentsResponse.serializer(), it.string())
            } catch (e: Exception) {
              null
            }
          }
        } else {
          // Non-success status: the request is logged and the response message recorded as an
          // Error before returning null.
          FirebaseCrashlytics.getInstance().log("E/SpecialContentsApi: HTTP Request Headers: $request")
          FirebaseCrashlytics.getInstance().recordException(Error(response.message))
          return@let null
        }
      }
    } catch (e: UnknownHostException) {
      FirebaseCrashlytics.getInstance().recordException(e)
      return@withContext null
    } catch (e: SSLPeerUnverifiedException) {
      FirebaseCrashlytics.getInstance().recordException(e)
      return@withContext null
    } catch (e: Throwable) {
      FirebaseCrashlytics.getInstance().recordException(e)
      return@withContext null
    }
  }
  
  fun cancel() {
    // Cancels the running request jobs but leaves the scope itself active, so later requests can
    // still launch.
    scope.coroutineContext.cancelChildren()
  }
  
  /**
   * Holds every job launched by the callback request, which is what cancel targets.
   */
  private val scope = CoroutineScope(Dispatchers.Main)
}
