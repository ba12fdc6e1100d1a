/*
 * Hosts an item detail page inside a child fragment container. newFragment stores the Item as a
 * Serializable argument. On first creation, onActivityCreated reads it back and adds an
 * ItemDetailFragment to fragment_layout, built from a WatchHistoryItem that wraps the Item.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.model.entity.Item
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem
import java.io.Serializable

/**
 * 商品詳細を表示するフラグメント
 *
 */
class ItemDetailRootFragment : BaseRootFragment() {

    companion object {

        const val ITEM_DETAIL_ROOT_FRAGMENT_ITEM = "item_detail_root_fragment_item"

        @JvmStatic
        fun newFragment(item: Item) : ItemDetailRootFragment {
            val fragment = ItemDetailRootFragment()

            val args = Bundle()
            // The cast requires Item to implement Serializable; otherwise it throws
            // ClassCastException when the fragment is built, before any transaction runs.
            args.putSerializable(ITEM_DETAIL_ROOT_FRAGMENT_ITEM, item as Serializable)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * フラグメントの画面を生成して返す
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_root, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // argumentからItemを取得
        if (arguments != null) {
            val item = arguments!!.getSerializable(ITEM_DETAIL_ROOT_FRAGMENT_ITEM)
            // If the argument is missing or is not an Item, no child page is added and the root
            // container stays empty.
            if (item is Item && savedInstanceState == null) {
                // 商品詳細ページの追加
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(R.id.fragment_layout, ItemDetailFragment.newInstance(
                    WatchHistoryItem(item), "FROM_TIME_SALE", null))
                // Runs only without saved state, so a recreated fragment keeps its restored
                // detail page.
                transaction.commit()
            }
        }
    }
}
