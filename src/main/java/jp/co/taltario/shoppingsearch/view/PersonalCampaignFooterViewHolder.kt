/*
 * Holds the footer's description text view, looked up once when the holder is created.
 */
package jp.co.taltario.shoppingsearch.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.taltario.R

/**
 * Footer of view_personal_campaign_footer.
 */
class PersonalCampaignFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val descriptionTextView: TextView = view.findViewById(R.id.description_text_view)
}
