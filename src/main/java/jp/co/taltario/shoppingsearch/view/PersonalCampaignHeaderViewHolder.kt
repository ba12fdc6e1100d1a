/*
 * Holds the header's description text and the view that scrolls to the footer, looked up once when
 * the holder is created.
 */
package jp.co.taltario.shoppingsearch.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.taltario.R

/**
 * Header of view_personal_campaign_header.
 */
class PersonalCampaignHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val descriptionTextView: TextView = view.findViewById(R.id.description_text_view)
    val scrollToFooterView: View = view.findViewById(R.id.scroll_to_footer_view)
}
