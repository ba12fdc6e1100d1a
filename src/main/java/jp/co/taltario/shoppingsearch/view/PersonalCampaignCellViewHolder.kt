/*
 * Looks up the views of a personal campaign cell once, when the holder is created, so each bind
 * only fills them in.
 */
package jp.co.taltario.shoppingsearch.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import jp.co.taltario.R

/**
 * Cell of view_personal_campaign_cell, also used by PriceDownOshiraseRecyclerViewAdapter.
 */
class PersonalCampaignCellViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each id must be present in the inflated layout. Otherwise construction fails, because the
     * results are stored in non-null properties.
     */
    val thumbnailImageView: ImageView = view.findViewById(R.id.thumbnail_image_view)
    val soldOutView: View = view.findViewById(R.id.sold_out_view)
    val favoriteToggleButton: ToggleButton = view.findViewById(R.id.favorite_toggle_button)
    val priceTextView: TextView = view.findViewById(R.id.price_text_view)
    val discountTextView: TextView = view.findViewById(R.id.discount_text_view)
    val colorChipsLinearLayout: LinearLayout = view.findViewById(R.id.color_chips_linear_layout)
    val colorCountTextView: TextView = view.findViewById(R.id.color_count_text_view)
}
