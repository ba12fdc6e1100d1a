/*
 * Shows a personal campaign screen built from an area id, campaign id, end date and discount,
 * which are passed unchanged to PersonalCampaignFragment.newInstance. From a MainActivity it hands
 * the current child fragment to the fragment overload and retries every 100 ms on an exception.
 * Everywhere else it replaces the container with a right-sliding transition on the back stack.
 */
package jp.co.taltario.shoppingsearch.transition

import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.activity.MainActivity
import jp.co.taltario.shoppingsearch.fragment.PersonalCampaignFragment

class PersonalCampaignTransition(val areaId: String, val campaignId: String, val endDate: String, val discount: String) : AbstractTransition() {

    /**
     * Caps the attempts at 10: counts 0 to 9 are tried, and the call posted with count 10 stops.
     */
    private val MAX_REQUEST_COUNT = 10

    override fun next(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?) {
        nextWithCounter(activity, containerViewId, backStackTag, 0)
    }

    private fun nextWithCounter(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?, count: Int) {
        if (count >= MAX_REQUEST_COUNT) {
            return
        }
        val fragment = PersonalCampaignFragment.newInstance(areaId, campaignId, endDate, discount)
        if (activity is MainActivity) {
            try {
                // Any exception here, whether from the child lookup or the fragment transaction,
                // schedules another attempt. A null child ends the call with no retry.
                activity.getCurrentChildFragment()?.let { next(it) }
            } catch (e: Exception) {
                // Retry later, up to MAX_REQUEST_COUNT times
                Handler().postDelayed({
                    // Handler() uses the calling thread's Looper, so this must start on a thread
                    // that has one, such as the main thread.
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
        val newFragment = PersonalCampaignFragment.newInstance(areaId, campaignId, endDate, discount)
        // With no fragmentManager, as for a fragment that is not attached, nothing is committed.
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
