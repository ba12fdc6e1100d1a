/*
 * Feeds a RecyclerView a list made of an optional header row, one row per CellInfo, and a footer
 * row that is always counted. getItemCount and getItemViewType lay the rows out: the header sits
 * at position 0 only when header is non-null, the footer takes the last position, and cells fill
 * the rest. onCreateViewHolder inflates the layout for the type, and onBindViewHolder fills it,
 * shifting the position back by one to index cells when a header exists. Taps and favorite toggles
 * go to open hook methods that do nothing here, so a subclass supplies their behaviour.
 */
package jp.co.taltario.shoppingsearch.view

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.model.ColorChip

/**
 * All five properties are mutable and are read at bind time. footer may be null, but its row is
 * still counted and only its text is hidden.
 */
open class PersonalCampaignRecyclerViewAdapter(
    var header: HeaderInfo?,
    var cells: ArrayList<CellInfo> = ArrayList(),
    var footer: FooterInfo?,
    var favoriteItemCodes: ArrayList<String> = ArrayList(),
    var isShowFavoriteButton: Boolean = false

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Values are exchanged with RecyclerView as their ordinal Ints, not as enum instances.
         */
        enum class ViewType {
            HEADER,
            CELL,
            FOOTER
        }
    }

    /**
     * Any view type other than the HEADER or FOOTER ordinal falls through to the cell layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            ViewType.HEADER.ordinal -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.view_personal_campaign_header, parent, false)
                holder = PersonalCampaignHeaderViewHolder(view)
            }
            ViewType.FOOTER.ordinal -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.view_personal_campaign_footer, parent, false)
                holder = PersonalCampaignFooterViewHolder(view)
            }
            else -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.view_personal_campaign_cell, parent, false)
                holder = PersonalCampaignCellViewHolder(view)
            }
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Example: a header and 3 cells give itemCount 5, so 0 is the header, 1 to 3 are cells
            // and 4 is the footer. With no header and no cells, itemCount is 1 and position 0 is
            // the footer.
            this.header != null && position <= 0 -> ViewType.HEADER.ordinal
            position == itemCount - 1 -> ViewType.FOOTER.ordinal
            else -> ViewType.CELL.ordinal
        }
    }

    override fun getItemCount(): Int {
        // The extra 1 is the footer row, which is added whether or not footer is null.
        return if (this.header == null) {
            this.cells.size + 1
        } else {
            this.cells.size + 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PersonalCampaignHeaderViewHolder) {
            if (this.header != null) {
                holder.apply {
                    descriptionTextView.visibility = View.VISIBLE
                    // The fragment is wrapped in a full HTML document before parsing in compact
                    // mode, which puts fewer line breaks between block elements.
                    val body = "<html><head></head><body>" + this@PersonalCampaignRecyclerViewAdapter.header!!.htmlBodyText + "</body></html>"
                    descriptionTextView.text = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    // The jump-to-footer link appears only when there are more than two cells.
                    if (this@PersonalCampaignRecyclerViewAdapter.cells.size > 2) {
                        scrollToFooterView.visibility = View.VISIBLE
                        scrollToFooterView.setOnClickListener {
                            onScrollToBottomClick()
                        }
                    } else {
                        scrollToFooterView.visibility = View.GONE
                    }
                }
            } else {
                holder.descriptionTextView.visibility = View.GONE
            }
        } else if (holder is PersonalCampaignFooterViewHolder) {
            if (this.footer != null) {
                holder.apply {
                    descriptionTextView.visibility = View.VISIBLE
                    val body = "<html><head></head><body>" + this@PersonalCampaignRecyclerViewAdapter.footer!!.htmlBodyText + "</body></html>"
                    descriptionTextView.text = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
            } else {
                // The footer row stays in the list. Only its text view is hidden.
                holder.descriptionTextView.visibility = View.GONE
            }
        } else if (holder is PersonalCampaignCellViewHolder) {
            // Turns the adapter position into a cells index. Example: with a header, position 3
            // maps to cells[2].
            var index = position
            if (this.header != null) {
                index--
            }
            val cell: CellInfo = this.cells[index]
            // The listener captures this bind's index and cell and replaces any listener from an
            // earlier bind of a recycled holder.
            holder.itemView.setOnClickListener { view: View ->
                onItemClick(view, index, cell)
            }
            holder.apply {
                // A failed load makes the thumbnail INVISIBLE, so the row keeps its space for the
                // image.
                Picasso.with(thumbnailImageView.context).load(cell.imagePath).into(
                    thumbnailImageView,
                    object : Callback {
                        override fun onSuccess() {
                            holder.thumbnailImageView.visibility = View.VISIBLE
                        }

                        override fun onError() {
                            holder.thumbnailImageView.visibility = View.INVISIBLE
                        }
                    }
                )

                if (cell.isSoldOut) {
                    soldOutView.visibility = View.VISIBLE
                } else {
                    soldOutView.visibility = View.INVISIBLE
                }

                if (this@PersonalCampaignRecyclerViewAdapter.isShowFavoriteButton) {
                    favoriteToggleButton.visibility = View.VISIBLE
                } else {
                    favoriteToggleButton.visibility = View.INVISIBLE
                }
                // The listener is set before isChecked is assigned below. The isPressed check
                // drops that programmatic change, so the add and remove hooks fire only on a user
                // tap.
                favoriteToggleButton.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    if (!buttonView.isPressed) {
                        return@setOnCheckedChangeListener
                    }
                    if (isChecked) {
                        onAddFavoriteClick(buttonView as ToggleButton, index, cell)
                    } else {
                        onRemoveFavoriteClick(buttonView as ToggleButton, index, cell)
                    }
                }
                favoriteToggleButton.isChecked = this@PersonalCampaignRecyclerViewAdapter.isFavoriteItemCode(cell.itemCode)

                priceTextView.text = cell.priceText
                // The strike-through flag is OR-ed in, so binding the same view again leaves it
                // set.
                priceTextView.paint.flags = priceTextView.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

                discountTextView.text = cell.discountText

                // A recycled row still holds chips from its last bind, so they are removed before
                // new ones are added.
                colorChipsLinearLayout.removeAllViews()
                val parameterSize =
                    colorChipsLinearLayout.resources.getDimensionPixelSize(R.dimen.item_color_image_height)
                colorCountTextView.text = "\u5168${cell.colorCount}\u7a2e"
                colorCountTextView.visibility = View.VISIBLE
                // measure(0, 0) measures with no size limit, so measuredWidth holds the label's
                // natural width before layout has run.
                colorCountTextView.measure(0, 0)
                thumbnailImageView.measure(0, 0)
                // Only as many chips with a drawable as fit beside the color count label are counted
                val maxCount =
                    ((cell.width -
                            colorCountTextView.measuredWidth) / parameterSize).toInt()
                var count = 0
                for (colorChipId in cell.colorChipIdList) {
                    // Example: width 300, label 60 and chip size 40 give (300 - 60) / 40 = 6. If
                    // the label is wider than width, maxCount is at most 0 and no chip is added.
                    if (count >= maxCount) {
                        break
                    }
                    val imageView: ImageView = FadeInImageView(colorChipsLinearLayout.context)
                    val params: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(parameterSize, parameterSize)
                    val p =
                        ShoppingSearchApplication.getContext().resources.getDimensionPixelSize(R.dimen.color_chip_padding)
                    imageView.setPadding(p, p, p, p)
                    imageView.layoutParams = params
                    colorChipsLinearLayout.addView(imageView)
                    val drawable1: Drawable? =
                        ColorChip.getDrawable(ShoppingSearchApplication.getContext(), colorChipId)
                    // A chip id with no drawable still leaves an empty ImageView in the layout,
                    // but it does not use up any of maxCount.
                    if (drawable1 == null) {
                        continue
                    }
                    imageView.setImageDrawable(drawable1)
                    count += 1
                }
                colorChipsLinearLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Adds an NNN prefix to the code if it lacks one, then returns true if any favorite starts
     * with the result. Example: "123" becomes "NNN123", which matches the favorites "NNN123" and
     * "NNN123-01". An empty favorites list always gives false.
     */
    private fun isFavoriteItemCode(itemCode: String): Boolean {
        val code: String = if (itemCode.startsWith("NNN")) {
            itemCode
        } else {
            "NNN$itemCode"
        }
        for (favoriteItemCode in this.favoriteItemCodes) {
            if (favoriteItemCode.startsWith(code)) {
                return true
            }
        }
        return false
    }

    /**
     * These open hooks do nothing here. The adapter calls them from its header, cell and toggle
     * listeners, passing the cells index, not the adapter position.
     */
    open fun onScrollToBottomClick() {}
    open fun onItemClick(view: View, position: Int, info: CellInfo) {}
    open fun onAddFavoriteClick(favoriteButton: ToggleButton, position: Int, info: CellInfo) {}
    open fun onRemoveFavoriteClick(favoriteButton: ToggleButton, position: Int, info: CellInfo) {}

    data class HeaderInfo(var htmlBodyText: String = "")
    data class FooterInfo(var htmlBodyText: String = "")
    /**
     * width is compared with the label's measured width in pixels to decide how many color chips
     * fit.
     */
    data class CellInfo(
        var width: Float = 0F,
        var itemCode: String = "",
        var imagePath: String = "",
        var priceText: String = "",
        var discountText: String = "",
        var colorCount: Int = 0,
        var url: String = "",
        var colorChipIdList: List<String> = listOf(),
        var isSoldOut: Boolean = false
    )
}
