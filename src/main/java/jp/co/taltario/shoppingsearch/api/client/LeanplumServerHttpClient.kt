/*
 * Provides a single OkHttpClient instance that waits 20 seconds to connect and 15 seconds for
 * reads and writes.
 */
package jp.co.taltario.shoppingsearch.api.client

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object LeanplumServerHttpClient {
    val instance: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .build()
}
