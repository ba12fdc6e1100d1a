/*
 * Holds one shared OkHttpClient with a 20-second connect timeout and 15-second read and write
 * timeouts.
 */
package jp.co.taltario.shoppingsearch.api.client

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object CoinServerHttpClient {
    val instance: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .build()
}
