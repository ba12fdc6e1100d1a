/*
 * Opens the item detail screen for a WatchHistoryItem, with an origin label and an optional
 * category history, sliding it in from the right and adding the step to the back stack. The
 * secondary constructors take a plain Item by building a WatchHistoryItem from it and set the
 * category history to null when it is not given. newInstance builds a minimal Item from just an
 * item code.
 */
package jp.co.taltario.shoppingsearch.transition

import androidx.appcompat.app.AppCompatActivity

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.fragment.ItemDetailFragment
import jp.co.taltario.shoppingsearch.model.entity.CategoryHistory
import jp.co.taltario.shoppingsearch.model.entity.Item
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem

import kotlin.jvm.JvmStatic

class ItemDetailTransition(
        val item: WatchHistoryItem,
        val from: String,
        val categoryHistory: CategoryHistory?) : AbstractTransition() {

    companion object {
        @JvmStatic
        fun newInstance(itemCode: String, from: String): ItemDetailTransition {
            var itemCodeS = itemCode
            // A leading NNN marks a code to strip. replace removes every NNN in the string, so
            // NNN123 becomes 123.
            if (itemCodeS.startsWith("NNN")) {
                itemCodeS = itemCodeS.replace("NNN", "")
            }
            // The item URL is a fixed template with its ITEM_CODE placeholder replaced by the
            // stripped code.
            val itemUrl = "https://www.shop.example/item/ITEM_CODE".replace("ITEM_CODE", itemCodeS)
            val item = Item()
            item.itemCode = itemCodeS
            item.itemUrl = itemUrl
            return ItemDetailTransition(item, from)
        }
    }

    constructor(item: Item, from: String) : this(WatchHistoryItem(item), from, null)

    constructor(item: Item, from: String, categoryHistory: CategoryHistory?) : this(WatchHistoryItem(item), from, categoryHistory)

    constructor(item: WatchHistoryItem, from: String) : this(item, from, null)

    override fun next(activity: AppCompatActivity, containerViewId: Int, backStackTag: String?) {
        // Both overloads create the fragment with the same arguments and animations; they differ
        // only in where the fragment manager comes from.
        val fragment = ItemDetailFragment.newInstance(WatchHistoryItem(item), from, categoryHistory)
        val ft = activity.supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)
        ft.addToBackStack(backStackTag)
        ft.replace(containerViewId, fragment)
        ft.commit()
    }

    override fun next(fragment: androidx.fragment.app.Fragment, containerViewId: Int, backStackTag: String?) {
        val newFragment = ItemDetailFragment.newInstance(WatchHistoryItem(item), from, categoryHistory)
        // A fragment that is not attached has no fragmentManager, and then the transition is
        // skipped.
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
