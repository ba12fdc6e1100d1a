/*
 * Defines the two entry points for moving to a screen, from an activity or from a fragment; an
 * overload that is not overridden does nothing.
 */
package jp.co.taltario.shoppingsearch.transition

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R

abstract class AbstractTransition {

    @JvmOverloads open fun next(activity: AppCompatActivity, containerViewId: Int = R.id.fragment_layout, backStackTag: String? = null) {}

    @JvmOverloads open fun next(fragment: androidx.fragment.app.Fragment, containerViewId: Int = R.id.fragment_layout, backStackTag: String? = null) {}
}
