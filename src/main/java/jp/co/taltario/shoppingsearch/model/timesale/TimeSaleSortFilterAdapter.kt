/*
 * Holds two fixed sets of sort options and shows one set as a list where the option matching
 * `selectedSortObject` shows a check image. Each `SortObject` pairs a `key` with a display label,
 * and only the `key` decides which row is checked. The two sets differ only in their first two
 * entries. As in the category adapter, rows come from `sortList`, and the first entry starts out
 * selected.
 */
package jp.co.taltario.shoppingsearch.model.timesale

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.co.taltario.R

class TimeSaleSortFilterAdapter(context: Context, list: MutableList<TimeSaleSortFilterAdapter.SortObject>)
    : ArrayAdapter<TimeSaleSortFilterAdapter.SortObject>(context, R.layout.list_row_timesale_refine, list) {
    companion object {
        /**
         * These lists are mutable and shared through the companion object. An adapter built on one
         * of them works on that same list, so changes made through it affect every later user.
         */
        @JvmField
        val ALL_SORT_OBJECT_LIST: MutableList<SortObject> = arrayListOf(
                SortObject("DATE:START", "開催日時順"),
                SortObject("DATE:END", "終了日時順"),
                SortObject("S10", "割引率の高い順"),
                SortObject("PRC:UP", "価格の低い順"),
                SortObject("PRC:DOWN", "価格の高い順"),
                SortObject("WLNO", "ウォッチリスト登録数順")
        )

        @JvmField
        val NO_DATE_END_SORT_OBJECT_LIST: MutableList<SortObject> = arrayListOf(
                SortObject("DATE:START:DESC", "スタート日時の新しい順"),
                SortObject("DATE:START:ASC", "スタート日時の古い順"),
                SortObject("S10", "割引率の高い順"),
                SortObject("PRC:UP", "価格の低い順"),
                SortObject("PRC:DOWN", "価格の高い順"),
                SortObject("WLNO", "ウォッチリスト登録数順")
        )
    }


    var sortList = list
    /**
     * `first()` throws on an empty list, so the adapter needs at least one option.
     */
    var selectedSortObject: SortObject = list.first()

    /**
     * Data-class equality compares both `key` and `name`, but `getView` checks only `key`.
     */
    data class SortObject(val key: String, val name: String)

    override fun getItem(position: Int): SortObject {
        return sortList[position]
    }

    override fun getCount(): Int {
        return sortList.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        if (convertView == null) {
            val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = service.inflate(R.layout.list_row_timesale_refine, null)
        }

        val item = getItem(position)
        item?.let {
            val textView = convertView!!.findViewById<View>(R.id.row_timesale_refine_text) as TextView
            textView.text = item.name

            val checkImage = convertView.findViewById<View>(R.id.row_timesale_refine_check) as ImageView
            // Two options with the same `key` but different labels would both show the check.
            if (it.key == selectedSortObject.key) {
                checkImage.visibility = View.VISIBLE
            } else {
                checkImage.visibility = View.GONE
            }
        }

        return convertView!!
    }
}
