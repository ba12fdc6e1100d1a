/*
 * Supplies one lazily created, process-wide OkHttpClient with 20-second connect timeouts and
 * 15-second read and write timeouts.
 */
package jp.co.taltario.shoppingsearch.api.client

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object PersonalizeSearchServerHttpClient {
    val instance: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .build()
}
