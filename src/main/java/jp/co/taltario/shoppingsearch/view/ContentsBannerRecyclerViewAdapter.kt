/*
 * Builds each cell in code as a single ImageView, loads the cell's image into it with Picasso, and
 * passes taps on with the position and the cell's data.
 */
package jp.co.taltario.shoppingsearch.view

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

/**
 * Grid of banner images, one cell per CellInfo. Taps go to the open onItemClick hook, which
 * subclasses override.
 */
open class ContentsBannerRecyclerViewAdapter(var cells: List<CellInfo>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    open fun onItemClick(view: View, position: Int, cellInfo: CellInfo) {}

    /**
     * A cell is only an image as wide as its column; its height follows the image.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val imageView = ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            adjustViewBounds = true
        }
        // An anonymous holder is enough because the only view is itemView itself.
        return object : RecyclerView.ViewHolder(imageView) {}
    }

    override fun getItemCount(): Int {
        // cells is a var. After it is replaced, the caller must notify the adapter for the list to
        // redraw.
        return cells.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellInfo = cells[position]

        // The listener is set again on every bind, capturing this bind's position and cellInfo, so
        // a recycled view reports its new cell.
        holder.itemView.setOnClickListener { view: View ->
            onItemClick(view, position, cellInfo)
        }

        // Loading into the same ImageView again replaces Picasso's earlier pending request for it,
        // so a recycled cell does not end up with the old image.
        Picasso.with(holder.itemView.context)
                .load(cellInfo.imagePath)
                .into(holder.itemView as ImageView)
    }

    /**
     * dataIndex is the banner's index in the caller's full banner list.
     */
    data class CellInfo(
            var imagePath: String?,
            var linkUrl: String?,
            var dataIndex: Int)
}
