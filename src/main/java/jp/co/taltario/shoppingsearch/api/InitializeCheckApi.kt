/*
 * Fetches a text body from a fixed check endpoint and returns it either as a suspend result or
 * through a callback. The suspend request makes the blocking HTTP call on the IO dispatcher. It
 * records any thrown error or non-success status to Crashlytics and turns every failure into null.
 * The listener overload launches that call in a Main-dispatcher scope, so callbacks arrive on the
 * main thread, and cancel stops the jobs that scope has launched.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import jp.co.taltario.shoppingsearch.api.client.CoinServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class InitializeCheckApi {
    /**
     * All listener calls on this instance share this scope, so one cancel affects each of them.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {
        @JvmStatic
        val sharedInstance = InitializeCheckApi()
    }

    suspend fun request(): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("https://app.coin.example/NSS/Android/InitializeCheck.php").build()
        val response = try {
            CoinServerHttpClient.instance.newCall(request).execute()
        } catch (e: UnknownHostException) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        } catch (e: SSLPeerUnverifiedException) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        } catch (e: Throwable) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            return@withContext null
        }
        if (response == null) {
            return@withContext null
        }
        if (!response.isSuccessful) {
            // Logs the request's string form, which includes its URL, before recording the status
            // message as an error.
            FirebaseCrashlytics.getInstance().log("E/InitializeCheckApi: HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(Error(response.message))
            return@withContext null
        }
        return@withContext response.body?.string()
    }

    fun request(listener: CallbackListener) {
        scope.launch {
            // A body that is present but empty still goes to success; only null reaches failed.
            request()?.let { response ->
                listener.success(response)
            } ?: run {
                listener.failed()
            }
        }
    }

    fun cancel() {
        // Cancels the launched jobs but leaves the scope active, so later listener calls still
        // run.
        scope.coroutineContext.cancelChildren()
    }

    interface CallbackListener {
        fun success(response: String)
        fun failed()
    }
}
