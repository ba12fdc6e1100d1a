/*
 * Shows the favorites screen. From a MainActivity it passes the activity's current child fragment
 * to the fragment overload and retries on a timer if that throws. From other activities, and from
 * fragments, it replaces the container with a new FavoriteFragment that slides in from the right
 * and is added to the back stack.
 */
package jp.co.taltario.shoppingsearch.transition

import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.activity.MainActivity
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment

class FavoriteTransition : AbstractTransition() {

    /**
     * Attempts are counted from 0, so at most 10 tries run: counts 0 through 9, and then the call
     * posted with count 10 returns at once.
     */
    private val MAX_REQUEST_COUNT = 10

    override fun next(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?) {
        nextWithCounter(activity, containerViewId, backStackTag, 0)
    }

    private fun nextWithCounter(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?, count: Int) {
        if (count >= MAX_REQUEST_COUNT) {
            return
        }
        val fragment = FavoriteFragment()
        if (activity is MainActivity) {
            try {
                // This goes to the fragment overload with its default container and a null tag. If
                // there is no current child fragment, nothing happens and no retry is made.
                activity.getCurrentChildFragment()?.let { next(it) }
            } catch (e: Exception) {
                // Retry later, up to MAX_REQUEST_COUNT times
                Handler().postDelayed({
                    // Handler() posts to the calling thread's Looper. Each retry waits 100 ms, so
                    // the last one runs about 900 ms after the first.
                    nextWithCounter(activity, containerViewId, backStackTag, count + 1)
                }, 100)
            }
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
        val newFragment = FavoriteFragment()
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
