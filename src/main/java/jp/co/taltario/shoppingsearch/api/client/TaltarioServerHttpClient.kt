/*
 * Provides the OkHttpClient that SuggestApi uses, with the same timeouts as the other clients and
 * a cookie jar backed by the Android WebView CookieManager. Outgoing requests carry the cookies
 * that the WebView holds for the URL, and cookies from responses are not kept.
 */
package jp.co.taltario.shoppingsearch.api.client

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

object TaltarioServerHttpClient {
    val instance: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .cookieJar(object : CookieJar {
                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    val cookieManager = CookieManager.getInstance()
                    val cookies: MutableList<Cookie> = ArrayList()
                    // getCookie returns all cookies for the URL as one "a=1; b=2" string, or null
                    // when none exist.
                    if (cookieManager.getCookie(url.toString()) != null) {
                        val cookiesString = cookieManager.getCookie(url.toString())
                        cookiesString.split(";").forEach {
                            // Each piece is parsed against the request URL, and pieces that fail
                            // to parse are skipped.
                            val cookie = Cookie.parse(url, it.trim())
                            if (cookie != null) cookies.add(cookie)
                        }
                    }
                    return cookies
                }

                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    // レスポンスの Cookie は保存しない
                }
            })
            .build()
}
