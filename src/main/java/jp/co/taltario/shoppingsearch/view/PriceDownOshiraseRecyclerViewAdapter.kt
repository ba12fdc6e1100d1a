/*
 * Binds a list of CellInfo into RecyclerView rows of price-down notices, with one layout and one
 * holder type for every row. Each bind loads the thumbnail through Picasso, sets the sold-out and
 * favorite views, writes the price and discount texts and rebuilds the row of color chips to fit
 * the cell's width. The favorite toggle's state comes from favoriteItemCodes through
 * isFavoriteItemCode, and taps reach the open hooks, which do nothing unless a subclass overrides
 * them. cells, favoriteItemCodes and isShowFavoriteButton are read only while binding, so rows
 * already on screen change only when the adapter is notified after these are replaced.
 */
package jp.co.taltario.shoppingsearch.view

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.model.ColorChip

/**
 * Adapter of the price-down notices: one row per cell, with no header or footer. Cells use the
 * personal campaign cell layout and holder. Click and favorite events go to the open hooks, which
 * subclasses override.
 */
open class PriceDownOshiraseRecyclerViewAdapter(
    var cells: List<CellInfo> = ArrayList(),
    var favoriteItemCodes: List<String> = ArrayList(),
    var isShowFavoriteButton: Boolean = false

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored because every row inflates the same layout; attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.view_personal_campaign_cell, parent, false)
        return PersonalCampaignCellViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.cells.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell: CellInfo = this.cells[position]
        // The listeners capture this bind's position and cell, and each set call replaces the
        // listener left by an earlier bind of the recycled holder.
        holder.itemView.setOnClickListener { view: View ->
            onItemClick(view, position, cell)
        }
        (holder as PersonalCampaignCellViewHolder).apply {
            // Visibility is set in the callback: VISIBLE once the image loads and INVISIBLE when
            // loading fails, so a failed load leaves an empty slot.
            Picasso.with(thumbnailImageView.context).load(cell.imagePath).into(
                thumbnailImageView,
                object : Callback {
                    override fun onSuccess() {
                        thumbnailImageView.visibility = View.VISIBLE
                    }

                    override fun onError() {
                        thumbnailImageView.visibility = View.INVISIBLE
                    }
                }
            )

            // Both branches set visibility, because a recycled holder would otherwise keep the
            // previous cell's state; the favorite button below is handled the same way.
            if (cell.isSoldOut) {
                soldOutView.visibility = View.VISIBLE
            } else {
                soldOutView.visibility = View.INVISIBLE
            }

            if (this@PriceDownOshiraseRecyclerViewAdapter.isShowFavoriteButton) {
                favoriteToggleButton.visibility = View.VISIBLE
            } else {
                favoriteToggleButton.visibility = View.INVISIBLE
            }
            // Setting isChecked in code also fires the listener, so the isPressed check limits the
            // add and remove hooks to real user taps.
            favoriteToggleButton.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                if (!buttonView.isPressed) {
                    return@setOnCheckedChangeListener
                }
                if (isChecked) {
                    onAddFavoriteClick(buttonView as ToggleButton, position, cell)
                } else {
                    onRemoveFavoriteClick(buttonView as ToggleButton, position, cell)
                }
            }
            // For example, itemCode "A12" checks the button when favoriteItemCodes holds "NNNA12"
            // or any code starting with it, such as "NNNA12X".
            favoriteToggleButton.isChecked = this@PriceDownOshiraseRecyclerViewAdapter.isFavoriteItemCode(cell.itemCode)

            // Unlike the personal campaign cell, the price is the current one, so it is not struck
            // through.
            priceTextView.text = cell.priceText

            discountTextView.text = cell.discountText

            // Holders are recycled, so chips from a previously bound cell are cleared first.
            colorChipsLinearLayout.removeAllViews()
            // Chips are squares of this many pixels, and this size also divides the free width
            // when counting how many chips fit.
            val parameterSize =
                colorChipsLinearLayout.resources.getDimensionPixelSize(R.dimen.item_color_image_height)
            colorCountTextView.text = "\u5168${cell.colorCount}\u7a2e"
            colorCountTextView.visibility = View.VISIBLE
            // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the label's natural
            // width, which is available here before any layout pass.
            colorCountTextView.measure(0, 0)
            // Only as many chips as fit beside the color count label are shown
            val maxCount =
                ((cell.width -
                        colorCountTextView.measuredWidth) / parameterSize).toInt()
            // Worked maxCount: width 300f, a 60 px label and 40 px chips give (300 - 60) / 40 =
            // 6.0, so six chips; a free width of 270 px also gives 6, because toInt truncates.
            // count rises only for chips that got a drawable.
            var count = 0
            for (colorChipId in cell.colorChipIdList) {
                if (count >= maxCount) {
                    break
                }
                val imageView: ImageView = FadeInImageView(colorChipsLinearLayout.context)
                val params: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(parameterSize, parameterSize)
                // The padding insets each chip's image inside its square.
                val p =
                    ShoppingSearchApplication.getContext().resources.getDimensionPixelSize(R.dimen.color_chip_padding)
                imageView.setPadding(p, p, p, p)
                imageView.layoutParams = params
                colorChipsLinearLayout.addView(imageView)
                val drawable1: Drawable? =
                    ColorChip.getDrawable(ShoppingSearchApplication.getContext(), colorChipId)
                if (drawable1 == null) {
                    continue
                }
                imageView.setImageDrawable(drawable1)
                count += 1
            }
            colorChipsLinearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Item codes are normalized to carry the "NNN" prefix, and a favorite matches by prefix.
     */
    private fun isFavoriteItemCode(itemCode: String): Boolean {
        val code: String = if (itemCode.startsWith("NNN")) {
            itemCode
        } else {
            "NNN$itemCode"
        }
        // Returns on the first favorite that starts with the code; an empty favoriteItemCodes
        // gives false.
        for (favoriteItemCode in this.favoriteItemCodes) {
            if (favoriteItemCode.startsWith(code)) {
                return true
            }
        }
        return false
    }

    /**
     * Hooks do nothing by default, and subclasses override the ones they need.
     */
    open fun onItemClick(view: View, position: Int, info: CellInfo) {}
    /**
     * favoriteButton is already in its new checked state when these hooks run, because the
     * listener fires after the change.
     */
    open fun onAddFavoriteClick(favoriteButton: ToggleButton, position: Int, info: CellInfo) {}
    open fun onRemoveFavoriteClick(favoriteButton: ToggleButton, position: Int, info: CellInfo) {}

    /**
     * The cell's width is in pixels, and it sets how many color chips fit beside the count label.
     * sizeText is kept for the caller; the shared cell layout has no size view.
     */
    data class CellInfo(
        var width: Float = 0F,
        var itemCode: String = "",
        var imagePath: String = "",
        var priceText: String = "",
        var discountText: String = "",
        var sizeText: String = "",
        var colorCount: Int = 0,
        var url: String = "",
        var colorChipIdList: List<String> = listOf(),
        var isSoldOut: Boolean = false
    )
}
