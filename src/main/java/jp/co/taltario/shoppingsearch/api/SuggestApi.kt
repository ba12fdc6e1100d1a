/*
 * Sends a delete-history request to a remote keyword endpoint and reports the outcome through a
 * callback. deleteHistory launches a coroutine on the main-thread scope, and request makes the
 * blocking HTTP call on the IO dispatcher. request returns the body text, or null on any failure,
 * and the caller then checks that text for DELETE_OK. Failures are recorded to Crashlytics, and
 * the shared scope lets cancel stop all pending deletions at once.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.TaltarioServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

class SuggestApi {
    companion object {
        @JvmStatic
        val sharedInstance = SuggestApi()
    }

    /**
     * For each deleteHistory call, at most one of these runs, on the main thread, and none runs if
     * the coroutine is cancelled first.
     */
    interface CallbackListener {
        fun success()
        fun failed()
    }

    /**
     * Dispatchers.Main makes listener callbacks run on the main thread, and cancel relies on all
     * work being children of this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)


    fun deleteHistory(deleteKey: String, categoryCode: String, tanId:String, userId:String, listener: CallbackListener) {
        scope.launch {
            // A null result covers both network errors and non-2xx responses; the elvis calls
            // failed and leaves the coroutine.
            val result = request(deleteKey, categoryCode, tanId, userId) ?: return@launch listener.failed()

            if (result.contains("DELETE_OK")) {     // DELETE_OK が含まれていれば成功
                listener.success()
            } else {            // 含まれていなければ失敗
                listener.failed()
            }
        }
    }

    /**
     * Returns the raw body text, or null when the call throws or the status is not successful;
     * withContext keeps the blocking execute off the main thread.
     */
    suspend fun request(deleteKey: String, categoryCode: String, tanId: String, userId: String): String? {
        return withContext(Dispatchers.IO) {
            val result: String? = null
            // loginkbn is "1" for an empty user id and "0" otherwise.
            val loginKbn: String = if (userId.isEmpty()) "1" else "0"

            val requestSuggest = "https://keyword.shop.example/del_log?API_KEY=API_KEY_PLACEHOLDER" +
                    "&tanid=" + tanId +
                    "&userid=" + userId +
                    "&selectCategoryCD=" + categoryCode +
                    "&dkey=" + deleteKey +
                    "&callback=callback_dhistory" +
                    "&loginkbn=" + loginKbn
            val request = Request.Builder().url(requestSuggest).build()
            val response: Response? = try {
                TaltarioServerHttpClient.instance.newCall(request).execute()
            } catch (e: UnknownHostException) {
                // Each catch reports to Crashlytics inside its own try, so a reporting failure
                // cannot escape and the method still returns null.
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e2: Throwable) {
                }
                return@withContext result
            } catch (e: SSLPeerUnverifiedException) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e2: Throwable) {
                }
                return@withContext result
            } catch (e: Throwable) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e2: Throwable) {
                }
                return@withContext result
            }

            if (response == null) {

                return@withContext result
            } else if (!response.isSuccessful) {
                // API キーはログに残さない
                FirebaseCrashlytics.getInstance().log("E/SuggestApi: HTTP Response Headers: " +
                        request.url.newBuilder().removeAllQueryParameters("API_KEY").build())
                // Records the HTTP status message, and the "" + prefix turns it into a string for
                // the Error.
                FirebaseCrashlytics.getInstance().recordException(Error("" + response.message))
                return@withContext result
            }

            // string() reads and closes the body; a missing body also yields null here.
            response.body?.string()
        }
    }



    fun cancel() {
        // cancelChildren stops running requests but leaves the scope active, so later
        // deleteHistory calls still launch.
        scope.coroutineContext.cancelChildren()
    }
}
