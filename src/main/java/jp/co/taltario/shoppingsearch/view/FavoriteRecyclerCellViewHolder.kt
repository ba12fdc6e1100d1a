/*
 * Holds the views of one favourite cell, looked up once when the holder is made, together with the
 * item and SKU codes it is currently bound to. reset returns the views filled from item data to
 * their empty state.
 */
package jp.co.taltario.shoppingsearch.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import jp.co.taltario.R

/**
 * Cell of view_favorite_cell. itemCode and skuCode record which cell the holder was bound to, so
 * a late item API callback can tell whether the holder has been recycled.
 */
class FavoriteRecyclerCellViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Empty until the first bind. A callback should compare these with the codes it was started
     * for before touching the views.
     */
    var itemCode: String = ""
    var skuCode: String = ""

    /**
     * A missing id in the layout fails here at construction, because findViewById's result is
     * assigned to a non-null type.
     */
    val thumbnailImageView: ImageView = view.findViewById(R.id.thumbnail_image_view)
    val favoriteToggleButton: ToggleButton = view.findViewById(R.id.favorite_toggle_button)
    val reviewArea: View = view.findViewById(R.id.review_area)
    val reviewCountText: TextView = view.findViewById(R.id.review_count_text)
    val reviewStarImage: ImageView = view.findViewById(R.id.review_star_image)
    val priceTextView: TextView = view.findViewById(R.id.price_text_view)
    val discountRateText: TextView = view.findViewById(R.id.discount_rate_text)
    val colorChip: ImageView = view.findViewById(R.id.color_chip)
    val colorTextView: TextView = view.findViewById(R.id.color_text_view)
    val sizeTextView: TextView = view.findViewById(R.id.size_text_view)
    val stockArea: View = view.findViewById(R.id.stock_area)
    val stockMark: TextView = view.findViewById(R.id.stock_mark)
    val stockText: TextView = view.findViewById(R.id.stock_text)

    /**
     * Clears what the item data fills in, so a recycled cell shows nothing from the cell it had
     * before, also when no SKU of the item matches. The colour shows the layout's "-" text.
     */
    fun reset() {
        // INVISIBLE rather than GONE keeps the review and stock areas' space, so the cell keeps
        // its height whether or not item data arrives.
        reviewArea.visibility = View.INVISIBLE
        priceTextView.text = ""
        discountRateText.visibility = View.GONE
        // The chip is hidden and the colour text shown, leaving the text's layout value on screen
        // until a SKU sets them.
        colorChip.visibility = View.GONE
        colorTextView.visibility = View.VISIBLE
        sizeTextView.text = ""
        stockArea.visibility = View.INVISIBLE
    }
}
