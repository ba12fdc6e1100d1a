/*
 * A WebViewFragment fixed to one page: the URL is placed in its arguments at construction, so
 * callers need not supply any.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.os.Bundle

/**
 * Instagramのページを表示するフラグメント
 */
class InstagramWebViewFragment : WebViewFragment() {

    init {
        // WebViewFragment reads the page to open from its arguments in onViewCreated.
        arguments = Bundle().apply {
            putString(WebViewFragment.ARG_KEY_REQUEST_URL, "https://www.shop.example/s/all/PL19MI140/appliList9.html")
        }
    }
}
