/*
 * Shows an item detail screen: the launching Intent carries an Item, which onCreate wraps in an
 * ItemDetailRootFragment added to root_fragment_layout on first creation only. On recreation the
 * fragment manager restores that fragment, so onCreate just looks it up again. Back presses go
 * first to the child fragment in the root fragment's fragment_layout if it implements
 * OnBackKeyListener, otherwise to the default handling.
 */
package jp.co.taltario.shoppingsearch.activity.timesale

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.activity.BaseActivity
import jp.co.taltario.shoppingsearch.fragment.ItemDetailRootFragment
import jp.co.taltario.shoppingsearch.model.entity.Item
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener

class ItemDetailActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context, item: Item): Intent {
            return Intent(context, ItemDetailActivity::class.java).also {
                it.putExtra(ITEM_DETAIL_ACTIVITY_ITEM, item)
            }
        }

        const val ITEM_DETAIL_ACTIVITY_ITEM = "item_detail_activity_item"
    }

    var rootFragment: ItemDetailRootFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)

        if (savedInstanceState != null) {
            rootFragment = supportFragmentManager.findFragmentById(R.id.root_fragment_layout) as? ItemDetailRootFragment
            // Returning here keeps a second root fragment from being added on top of the restored
            // one.
            return
        }

        (intent.getSerializableExtra(ITEM_DETAIL_ACTIVITY_ITEM) as? Item)?.also { item ->
            supportFragmentManager.beginTransaction().run {
                rootFragment = ItemDetailRootFragment.newFragment(item = item)
                add(R.id.root_fragment_layout, rootFragment!!)
                setPrimaryNavigationFragment(rootFragment)
                commit()
            }
        }
    }

    override fun onBackPressed() {
        // Let the current child fragment handle back when it can
        rootFragment?.childFragmentManager
            ?.findFragmentById(R.id.fragment_layout)
            ?.also { fragment ->
                if (fragment is OnBackKeyListener) {
                    fragment.onBackPressed()
                    // Returning skips super, so the default back handling does not also run.
                    return
                }
            }
        super.onBackPressed()
    }
}
