/*
 * Replaces the given container with a new WatchHistoryFragment, using slide animations and the
 * back stack.
 */
package jp.co.taltario.shoppingsearch.transition

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.fragment.WatchHistoryFragment

/**
 * Opens the watch history list; only the fragment form is used, so the activity form keeps the
 * base class's no-op.
 */
class WatchHistoryTransition : AbstractTransition() {

    override fun next(fragment: androidx.fragment.app.Fragment, containerViewId: Int, backStackTag: String?) {
        val newFragment = WatchHistoryFragment()
        // fragmentManager is null when the fragment is not attached. Then ft is null and nothing
        // happens.
        val ft = fragment.fragmentManager?.beginTransaction()
        ft?.let {
            // The four animations are enter, exit, pop-enter and pop-exit, so going back slides
            // the other way.
            it.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right)
            // Going back pops this transaction and shows the replaced fragment again. backStackTag
            // names the entry and may be null.
            it.addToBackStack(backStackTag)
            it.replace(containerViewId, newFragment)
            it.commit()
        }
    }
}
