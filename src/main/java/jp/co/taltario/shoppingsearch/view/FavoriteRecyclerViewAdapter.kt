/*
 * Shows a list of favorite products, one cell per CellInfo in the mutable cells list. Product
 * details come from an in-memory map keyed by item code; on a miss they are fetched from
 * ItemDetailApi, stored in the map, and bound when the response arrives. Review figures are read
 * from reviewDataMap, which callers fill in. The detail bind shows price, sale rate, color, size
 * and stock, either for the selected SKU or, when the SKU code is empty, for the item as a whole.
 * Subclasses override the four open hooks to react to taps and favorite toggles.
 */
package jp.co.taltario.shoppingsearch.view

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.api.ItemDetailApi
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl
import jp.co.taltario.shoppingsearch.model.ColorChip
import jp.co.taltario.shoppingsearch.util.ItemUtil

/**
 * Declared open so a subclass can override the click hooks; cells is public and mutable, and every
 * bind reads it by position, so changes to it must be followed by the usual adapter notify calls.
 */
open class FavoriteRecyclerViewAdapter(var cells: MutableList<FavoriteRecyclerViewAdapter.CellInfo> =
                                               ArrayList<FavoriteRecyclerViewAdapter.CellInfo>()) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 商品データMap（商品コード→データ）
    private var itemDataMap = HashMap<String, ItemDetailApi.Item>()

    // 口コミデータMap
    var reviewDataMap = HashMap<String, FavoriteRecyclerViewAdapter.ReviewInfo>()

    /**
     * Empty by default. They are called from listeners created during bind, so the position passed
     * is the one captured when the cell was last bound.
     */
    open fun onItemClick(view: View, position: Int, info: FavoriteRecyclerViewAdapter.CellInfo) {}
    open fun onReviewClick(view: View, position: Int, info: FavoriteRecyclerViewAdapter.CellInfo) {}
    open fun onAddFavoriteClick(favoriteButton: ToggleButton, position: Int, info: FavoriteRecyclerViewAdapter.CellInfo) {}
    open fun onRemoveFavoriteClick(favoriteButton: ToggleButton, position: Int, info: FavoriteRecyclerViewAdapter.CellInfo) {}

    /**
     * Every cell uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val view = inflater.inflate(R.layout.view_favorite_cell, parent, false)
        return FavoriteRecyclerCellViewHolder(view)
    }

    /**
     * The count follows cells directly, so any change to the list changes what the RecyclerView
     * sees.
     */
    override fun getItemCount(): Int {
        return cells.size
    }

    /**
     * Holders of any other type are left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is FavoriteRecyclerCellViewHolder) {
            val cellInfo = cells[position]

            // The codes stored on the holder are what the detail bind compares against, so an API
            // reply that arrives after the holder was reused for another cell can be recognised
            // and dropped.
            holder.itemCode = cellInfo.itemCode
            holder.skuCode = cellInfo.skuCode
            val itemInfo = itemDataMap[cellInfo.itemCode]
            if(itemInfo != null) {
                // Cached path: the detail is bound synchronously within this call.
                onBindViewHolder(holder, position, cellInfo, itemInfo)
            } else {
                Log.d("NSSApp", "FavoriteRecyclerViewAdapter - 商品API呼び出し")
                val api = ItemDetailApi.sharedInstance
                // The callback captures this holder, position and cellInfo; on failure nothing is
                // stored and the detail views are left as they were.
                api.request(cellInfo.itemCode, object: ItemDetailApi.CallbackListener {
                    override fun success(response: ItemDetailApi.ItemDetailResponse) {
                        val itemInfo = response.itemInfoXML.item
                        // A response without an item neither caches nor binds anything.
                        if(itemInfo != null)
                        {
                            itemDataMap[cellInfo.itemCode] = itemInfo
                            onBindViewHolder(holder, position, cellInfo, itemInfo)
                        }
                    }

                    override fun failed() {
                        // 未対応
                    }
                })
            }

            // Listeners are replaced on every bind, so a recycled holder reports the cell it
            // currently shows rather than an older one.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    onItemClick(p0, position, cellInfo)
                }
            })

            holder.reviewArea.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    onReviewClick(p0, position, cellInfo)
                }
            })

            // The thumbnail loads independently of the item detail, so it can appear before the
            // price and stock do; on error the view is hidden but keeps its space.
            Picasso.with(holder.thumbnailImageView.context)
                    .load(cellInfo.imagePath)
                    .into(holder.thumbnailImageView, object: Callback {
                        override fun onSuccess() {
                            holder.thumbnailImageView.visibility = View.VISIBLE
                        }
                        override fun onError() {
                            holder.thumbnailImageView.visibility = View.INVISIBLE
                        }
                    })

            // The listener from the previous bind is still attached at this point, and the
            // isPressed guard below is what keeps this programmatic change from calling the hooks.
            holder.favoriteToggleButton.isChecked = cellInfo.isFavorite

            holder.favoriteToggleButton.setOnCheckedChangeListener({ button, isChecked ->
                // ユーザ操作の時以外は何もしない
                if(!button.isPressed)
                    return@setOnCheckedChangeListener

                // The model is updated before the hook, so the stored state matches the button
                // even if the hook does nothing.
                cellInfo.isFavorite = isChecked
                if(isChecked)
                    onAddFavoriteClick(button as ToggleButton, position, cellInfo)
                else
                    onRemoveFavoriteClick(button as ToggleButton, position, cellInfo)
            })
        }
    }

    /**
     * Runs either straight from the outer bind or later from the item API callback, by which time
     * the holder may have been recycled for another cell. The bind is dropped when either the
     * item code or the SKU code differs from the ones stored on the holder at line 55; it goes
     * ahead only when both still match.
     */
    private fun onBindViewHolder(holder: FavoriteRecyclerCellViewHolder, position: Int, cellInfo: FavoriteRecyclerViewAdapter.CellInfo, itemInfo: ItemDetailApi.Item) {
        // Bind時のセルとViewHolderがちゃんと対応づいているか確認
        if(cellInfo.itemCode != holder.itemCode || cellInfo.skuCode != holder.skuCode) {
            // Reached when either the item code or the SKU code differs; the bind is dropped.
            Log.d("NSSApp", "Bind - Pos: $position, Info[Item: ${cellInfo.itemCode}, Sku: ${cellInfo.skuCode}], Holder[Item: ${holder.itemCode}, Sku: ${holder.skuCode}]")
            return
        }

        // ViewHolderの情報をリセット
        holder.reset()

        // No review entry and a count of zero or less both hide the area with INVISIBLE, which
        // keeps its layout space.
        val reviewInfo = reviewDataMap[cellInfo.itemCode]
        if(reviewInfo != null)
        {
            if(reviewInfo.reviewCount <= 0)
                holder.reviewArea.visibility = View.INVISIBLE
            else
            {
                // For example, a reviewCount of 12 shows "(12件)".
                holder.reviewCountText.text = "(" + reviewInfo.reviewCount + "件)"

                // kkk表示用画像読み込み
                val imageID = ItemUtil.getKuchikomiImageResource(reviewInfo.reviewEvaluation.toDouble())
                // The star image resource is chosen by ItemUtil from the evaluation, widened to
                // Double.
                holder.reviewStarImage.setImageResource(imageID)

                holder.reviewArea.visibility = View.VISIBLE
            }
        }
        else
        {
            holder.reviewArea.visibility = View.INVISIBLE
        }

        // SKUが選択されている場合
        if(cellInfo.skuCode.isNotEmpty())
        {
            // SKUコードから、SKU情報を検索する
            for(skuData in itemInfo.skuList) {
                // The first SKU whose saSkuCd matches is used. If none matches, none of the price,
                // color, size or stock views are set here, and they keep whatever reset left.
                val skuInfo = skuData.skuInfo
                if(skuInfo.saSkuCd == cellInfo.skuCode) {
                    // The tag ids are collected the same way in generateDiscountRateText, so the
                    // sale check and the rate text see the same list.
                    val dispTagList = ArrayList<String>()
                    for (tag in itemInfo.dispTagList) {
                        dispTagList.add(tag.dispTag.id)
                    }

                    // セール判定用オブジェクトに必要なパラメータ内容をセット
                    val isDiscountItem = IsDiscountItemImpl(
                            skuInfo.dc,
                            skuInfo.saDiv.split(","),
                            dispTagList)

                    // セール対象商品判定
                    if (isDiscountItem.execute()) {
                        // セール対象商品であれば、定価と割引率を表示する
                        holder.priceTextView.setTextColor(Color.RED)

                        // Passing skuInfo makes the rate text use the SKU's own dc value.
                        holder.discountRateText.text = generateDiscountRateText(itemInfo, skuInfo)
                        holder.discountRateText.visibility = View.VISIBLE
                    } else {
                        // セール対象商品でなければ、各種テキストの色を黒にする
                        holder.priceTextView.setTextColor(Color.BLACK)

                        holder.discountRateText.visibility = View.GONE
                    }

                    // 通常の価格表示部分のセット
                    holder.priceTextView.text = generatePriceText(skuInfo)

                    // SKUの色情報から、ColorChip表示用のDrawableを取得する
                    val context = ShoppingSearchApplication.getContext()
                    // A drawable is looked up by the SKU's color id; a null result falls back to
                    // the text color display.
                    val drawable = ColorChip.getDrawable(context, skuInfo.eCoId)
                    if(drawable != null)
                    {
                        // 該当する色が見つかれば、およびＣＯＬＯＲ表示を消してColorChip表示に切り替える
                        holder.colorChip.setImageDrawable(drawable)
                        holder.colorChip.visibility = View.VISIBLE
                        holder.colorTextView.visibility = View.GONE
                    }
                    else
                    {
                        // 該当する色が見つからなければ、ColorChip表示を消してCOLOR表示に切り替える
                        holder.colorChip.visibility = View.GONE
                        holder.colorTextView.visibility = View.VISIBLE
                    }

                    // サイズ表示
                    holder.sizeTextView.text = skuInfo.sNm

                    // 在庫
                    val stockStatus = skuInfo.sFlg
                    // sFlg set means sold out, which takes priority over the reservation and
                    // remaining-stock checks below.
                    if (stockStatus) {
                        // 売切れ表示
                        holder.stockMark.text = "×"
                        holder.stockMark.setTextColor(-0x10000)
                        holder.stockText.text = "売切れ"
                    } else {
                        // Once not sold out, the reservation flag decides the label;
                        // limitedStockFlg only chooses the mark for reservable items.
                        holder.stockMark.setTextColor(-0xffff01)

                        // 予約フラグがたっている場合は「予約可能」が優先
                        if(skuInfo.reFlg)
                        {
                            // 残り在庫がある場合は、「△」で表示
                            if(skuInfo.limitedStockFlg) {
                                holder.stockMark.text = "△"
                            } else {
                                // 残り在庫０の場合は「○」で表示
                                holder.stockMark.text = "○"
                            }

                            holder.stockText.text = "予約可能"
                        }
                        else
                        {
                            // 残り在庫がある場合は、「△」で表示
                            if(skuInfo.limitedStockFlg) {
                                holder.stockMark.text = "△"
                                // For example, a limitedStock of 3 shows "残り3点" next to a "△"
                                // mark.
                                holder.stockText.text = "残り" + skuInfo.limitedStock + "点"
                            } else {
                                // 残り在庫０の場合は「○」で表示
                                holder.stockMark.text = "○"
                                holder.stockText.text = "在庫あり"
                            }
                        }
                    }

                    holder.stockArea.visibility = View.VISIBLE
                    // Stops after the first matching SKU.
                    break
                }
            }
        }
        else
        {
            // With no SKU selected, the sale check uses the item-level dch value and the item's
            // saDiv list.
            val dispTagList = ArrayList<String>()
            for(tag in itemInfo.dispTagList){
                dispTagList.add(tag.dispTag.id)
            }

            // セール判定用オブジェクトに必要なパラメータ内容をセット
            val isDiscountItem = IsDiscountItemImpl(
                    itemInfo.dch,
                    itemInfo.saDiv.split(","),
                    dispTagList)

            // セール対象商品判定
            if(isDiscountItem.execute())
            {
                // セール対象商品であれば、定価と割引率を表示する
                holder.priceTextView.setTextColor(Color.RED)

                // Calling without a SKU makes the rate text use the item's dcl and dch pair.
                holder.discountRateText.text = generateDiscountRateText(itemInfo)
                holder.discountRateText.visibility = View.VISIBLE

            }
            else
            {
                // セール対象商品でなければ、各種テキストの色を黒にする
                holder.priceTextView.setTextColor(Color.BLACK)

                holder.discountRateText.visibility = View.GONE
            }

            // 価格表示部分のセット
            holder.priceTextView.text = generatePriceText(itemInfo)

            // ColorChip→色情報を表示
            holder.colorChip.visibility = View.GONE
            holder.colorTextView.visibility = View.VISIBLE

            // No SKU means no size, so a fixed "unselected" label is shown.
            holder.sizeTextView.text = "未選択"

            // 在庫
            holder.stockArea.visibility = View.VISIBLE

            // At item level the stock is only sold out or in stock; there is no reservation or
            // remaining-count display.
            val stockStatus = itemInfo.sFlg
            if(stockStatus) {
                // 売切れ表示
                holder.stockMark.text = "×"
                holder.stockMark.setTextColor(-0x10000)
                holder.stockText.text = "売切れ"
            }
            else
            {
                // 通常どおりの残在庫表示
                holder.stockMark.text = "○"
                holder.stockMark.setTextColor(-0xffff01)
                holder.stockText.text = "在庫あり"
            }
        }

    }

    /**
     * Returns an error message when either bound is zero or negative, or when spwl exceeds spwh.
     * Otherwise, for example, spwl 1000, spwh 1500 and spl 1100 give "¥1,000〜\n(税込¥1,100〜)", and
     * equal bounds drop the "〜". Grouping uses "%,d" in the default locale.
     */
    private fun generatePriceText(itemInfo: ItemDetailApi.Item): String {
        // ■価格を表示用にフォーマットしてセット
        if(itemInfo.spwl <= 0 || itemInfo.spwh <= 0 || itemInfo.spwl > itemInfo.spwh)
        {
            return "価格情報の取得に失敗しました。"
        }
        else
        {
            val formattedPriceW1 = "%,d".format(itemInfo.spwl)
            val formattedPrice = "%,d".format(itemInfo.spl)

            // 税込価格同士が同じ価格であれば、税抜き価格についても同じ処理を行う
            if(itemInfo.spwl == itemInfo.spwh)
                return "¥" + formattedPriceW1 + "\n(税込¥" + formattedPrice + ")"
            else
                return "¥" + formattedPriceW1 + "〜\n(税込¥" + formattedPrice + "〜)"

        }
    }

    /**
     * Only spwt is validated. For example, spwt 2000 and sp 2200 give "¥2,000\n(税込¥2,200)".
     */
    private fun generatePriceText(skuInfo: ItemDetailApi.SkuInfo): String {

        // ■価格を表示用にフォーマットしてセット
        if(skuInfo.spwt <= 0 )
        {
            return "価格情報の取得に失敗しました。"
        }
        else
        {
            val formattedPriceW1 = "%,d".format(skuInfo.spwt)
            val formattedPrice = "%,d".format(skuInfo.sp)

            return "¥" + formattedPriceW1 + "\n(税込¥" + formattedPrice + ")"
        }
    }

    /**
     * A null skuInfo, which is the default, selects the item-level form, built from the dcl and
     * dch pair; a SKU passes its single dc instead.
     */
    private fun generateDiscountRateText(itemInfo: ItemDetailApi.Item, skuInfo: ItemDetailApi.SkuInfo? = null): String {
        val dispTagList = ArrayList<String>()
        for(tag in itemInfo.dispTagList)
            dispTagList.add(tag.dispTag.id)

        return if(skuInfo != null)
            GenerateDiscountRateTextImpl(itemInfo.itCd, skuInfo.dc, skuInfo.saDiv.split(","), dispTagList, itemInfo.rmk1).execute()
        else
            // 価格幅無しセールの場合は当該商品のセール価格をわたす
            GenerateDiscountRateTextImpl(itemInfo.itCd, itemInfo.dcl, itemInfo.dch, itemInfo.saDiv.split(","), dispTagList, itemInfo.rmk1).execute()
    }

    /**
     * セルデータクラス
     */
    data class CellInfo(
            var itemCode: String = "",
            var skuCode: String = "",
            var imagePath: String = "",
            var url: String = "",
            var isFavorite: Boolean = true)

    /**
     * A reviewCount of zero or less hides the review area, and reviewEvaluation picks the star
     * image.
     */
    data class ReviewInfo(
            var reviewEvaluation: Float = 0f,
            var reviewCount: Int = 0)
}
