/*
 * Fetches shop facets from a search API on a background thread pool, turns them into `Shop` rows,
 * and shows those rows as a single-choice list. `fetchCategories` puts a root shop first, maps
 * each non-null child facet to a `Shop`, and passes the finished list to the listener. The adapter
 * reads rows from `shopList` instead of the `ArrayAdapter`'s own list, so `getItem` and `getCount`
 * follow whatever `shopList` holds. The row whose id equals `selectedShop.id` shows the check
 * image.
 */
package jp.co.taltario.shoppingsearch.model.timesale

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.model.entity.Shop
import jp.co.taltario.shoppingsearch.model.entity.TagFacet
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask

class TimeSaleCategoryFilterAdapter(context: Context, list: List<Shop>)
    : ArrayAdapter<Shop>(context, R.layout.list_row_timesale_refine, list) {

    companion object {
        @JvmStatic
        fun fetchCategories(areaId: String?, listener: CategoryRequestCallbackListener) {
            val url = "https://www.shop.example/api/v1/item/search/json?page=1&areaid=%s"
            FrontApiGetTask(String.format(url, areaId), 3 * 60 * 1000, object : GetJsonTask.GetJsonTaskCallback {
                override fun callback(result: String) {
                    // An empty response returns without calling `listener.requested`, so the
                    // caller is given no list at all.
                    if (result.isEmpty()) {
                        return
                    }
                    val tagFacet = ItemsParser.parseTagFacetWithId(result, "SH") as TagFacet
                    val childList = tagFacet.childList
                    val shopList: MutableList<Shop> = mutableListOf()
                    // If this list is handed to the adapter, this root entry at index 0 becomes
                    // the initial `selectedShop`.
                    val shop = Shop.createRootShop()
                    shopList.add(shop)
                    childList.filterNotNull().forEach { facet ->
                        val shop = Shop()
                        shop.id = facet.id
                        // SH14 は全角括弧より前の部分だけを名前にする
                        val shopNameFormat = if (facet.id == "SH14") {
                            // For example, a name "A（B）" becomes "A". A name with no full-width
                            // parenthesis is kept whole.
                            val endIndex = facet.name!!.indexOf("（")
                            if (endIndex > -1) facet.name!!.substring(0, endIndex) else facet.name
                        } else {
                            facet.name
                        }
                        shop.name = shopNameFormat
                        // Every child shop gets the same values here: empty `areaId`, not on sale,
                        // and marked as all. This holds whatever `areaId` was requested.
                        shop.areaId = ""
                        shop.isSale = false
                        shop.isAll = true
                        shopList.add(shop)
                    }
                    listener.requested(shopList)
                }

                override fun onCancel() {}
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Assigning a new list here changes what `getItem` and `getCount` return. The `ArrayAdapter`'s
     * own list is left untouched.
     */
    var shopList = list
    /**
     * `first()` throws on an empty list, so the adapter needs at least one shop when it is built.
     */
    var selectedShop: Shop = list.first()

    override fun getItem(position: Int): Shop {
        return shopList[position]
    }

    override fun getCount(): Int {
        return shopList.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        // A recycled row is reused as it is; a new row is inflated only when none is given.
        if (convertView == null) {
            val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = service.inflate(R.layout.list_row_timesale_refine, null)
        }

        val item = getItem(position)
        item?.let {
            val textView = convertView!!.findViewById<View>(R.id.row_timesale_refine_text) as TextView
            textView.text = it.name

            val checkImage = convertView.findViewById<View>(R.id.row_timesale_refine_check) as ImageView
            // Rows are matched by id rather than by object, so a different `Shop` instance with
            // the same id is still checked. Rows that share an id are all checked.
            if (it.id == selectedShop.id) {
                checkImage.visibility = View.VISIBLE
            } else {
                checkImage.visibility = View.GONE
            }
        }

        return convertView!!
    }

    interface CategoryRequestCallbackListener {
        fun requested(categories: MutableList<Shop>)
    }
}
