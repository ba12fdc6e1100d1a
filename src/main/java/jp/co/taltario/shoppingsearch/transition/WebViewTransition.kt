/*
 * Opens a URL in an in-app web view. It shows either a WebViewFragment, which takes the URL under
 * arg_key_request_url, or a separate WebViewActivity, which gets it in the URL extra. Time-sale
 * and login screens start the activity. A MainActivity hands its current child fragment to the
 * fragment overload, with timed retries. Every other caller has its container replaced by the
 * fragment on the back stack.
 */
package jp.co.taltario.shoppingsearch.transition

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.activity.LoginActivity
import jp.co.taltario.shoppingsearch.activity.MainActivity
import jp.co.taltario.shoppingsearch.activity.WebViewActivity
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity
import jp.co.taltario.shoppingsearch.fragment.NavigationContentFragment
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleFragmentInterface

class WebViewTransition(val url: String) : AbstractTransition() {

    /**
     * Bounds the retries: attempts run at counts 0 through 9, and the call posted with count 10
     * returns without trying.
     */
    private val MAX_REQUEST_COUNT = 10

    override fun next(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?) {
        nextWithCounter(activity, containerViewId, backStackTag, 0)
    }

    private fun nextWithCounter(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?, count: Int) {
        if (count >= MAX_REQUEST_COUNT) {
            return
        }
        val fragment = WebViewFragment()
        val args = Bundle()
        args.putString("arg_key_request_url", url)
        fragment.arguments = args
        if (activity is MainActivity) {
            try {
                // The child fragment goes through the fragment overload below, so a time-sale
                // child still gets a WebViewActivity. An exception schedules a retry 100 ms later
                // on the calling thread's Looper, and a null child ends the call.
                activity.getCurrentChildFragment()?.let { next(it) }
            } catch (e: Exception) {
                // Retry later, up to MAX_REQUEST_COUNT times
                Handler().postDelayed({
                    nextWithCounter(activity, containerViewId, backStackTag, count + 1)
                }, 100)
            }
        } else if (activity is TimeSaleActivity) {
            // TimeSaleActivity and LoginActivity get a new WebViewActivity instead of a fragment
            // in their container, so no back-stack entry is added.
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("URL", url)
            activity.startActivity(intent)
        } else if (activity is LoginActivity) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("URL", url)
            activity.startActivity(intent)
        } else {
            val ft = activity.supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right)
            ft.addToBackStack(backStackTag)
            ft.replace(containerViewId, fragment)
            ft.commit()
        }
    }

    override fun next(fragment: androidx.fragment.app.Fragment, containerViewId: Int, backStackTag: String?) {
        val newFragment = WebViewFragment()
        val args = Bundle()
        args.putString("arg_key_request_url", url)
        newFragment.arguments = args
        // A fragment that implements TimeSaleFragmentInterface, or a NavigationContentInterface
        // fragment hosted in a TimeSaleActivity, opens WebViewActivity from its host activity. If
        // getActivity() is null, nothing starts.
        if (fragment is TimeSaleFragmentInterface) {
            fragment.getActivity()?.let {
                val intent = Intent(it, WebViewActivity::class.java)
                intent.putExtra("URL", url)
                it.startActivity(intent)
            }
        } else if (fragment is NavigationContentFragment.NavigationContentInterface &&
                fragment.getActivity() is TimeSaleActivity) {
            fragment.getActivity()?.let {
                val intent = Intent(it, WebViewActivity::class.java)
                intent.putExtra("URL", url)
                it.startActivity(intent)
            }
        } else {
            // Other fragments replace the container through their fragmentManager. It is null for
            // a fragment that is not attached, and then nothing is shown.
            val ft = fragment.fragmentManager?.beginTransaction()
            ft?.let {
                it.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                it.addToBackStack(backStackTag)
                it.replace(containerViewId, newFragment)
                it.commit()
            }
        }
    }
}
