/*
 * Opens the favorite selection screen for one item code, origin and type, sliding it up from the
 * bottom. Each path builds a new FavoriteSelectionFragment, puts it in place of the container's
 * content in one transaction and records that transaction on the back stack under the tag, so Back
 * pops it and slides it down again.
 */
package jp.co.taltario.shoppingsearch.transition

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.fragment.FavoriteSelectionFragment
import jp.co.taltario.shoppingsearch.fragment.NavigationContentFragment

class FavoriteSelectionTransition(val itemCode: String, val from: String, val type: String) : AbstractTransition() {

    override fun next(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?) {
        val fragment = FavoriteSelectionFragment.newInstance(itemCode, from, type)
        val ft = activity.supportFragmentManager.beginTransaction()
        // Enter slides in from the bottom, exit and pop-enter have no animation (0), and pop-exit
        // slides out downward.
        ft.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
        ft.addToBackStack(backStackTag)
        ft.replace(containerViewId, fragment)
        ft.commit()
    }

    override fun next(fragment: androidx.fragment.app.Fragment, containerViewId: Int, backStackTag: String?) {
        val newFragment = FavoriteSelectionFragment.newInstance(itemCode, from, type)
        // fragmentManager is null for a fragment that is not attached, and then nothing is shown.
        val ft = fragment.fragmentManager?.beginTransaction()
        ft?.let {
            it.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
            it.addToBackStack(backStackTag)
            it.replace(containerViewId, newFragment)
            it.commit()
        }
    }

    @JvmOverloads fun modal(fragment: androidx.fragment.app.Fragment, containerViewId: Int = R.id.fragment_layout, backStackTag: String? = null) {
        val menuFragment = FavoriteSelectionFragment.newInstance(itemCode, from, type)
        // The selection fragment goes inside a NavigationContentFragment, and that wrapper is what
        // replaces the container.
        val newFragment = NavigationContentFragment.newInstance(menuFragment)
        val ft = fragment.fragmentManager?.beginTransaction()
        ft?.let {
            it.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
            it.addToBackStack(backStackTag)
            it.replace(containerViewId, newFragment)
            it.commit()
        }
    }
}
