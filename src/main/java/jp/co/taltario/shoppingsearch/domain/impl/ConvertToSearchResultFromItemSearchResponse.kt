/*
 * Maps one item search response into a SearchResult. Paging counts are copied from the response's
 * search info, then each wrapped entry of its item list becomes an Item appended in response
 * order. The converter only holds the response given at construction and does no I/O, so each
 * execute call builds fresh objects from the same data.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.api.ItemSearchApi
import jp.co.taltario.shoppingsearch.domain.ConvertToSearchResult
import jp.co.taltario.shoppingsearch.model.entity.Item
import jp.co.taltario.shoppingsearch.model.entity.SearchResult

/**
 * Create SearchResult from ItemSearchResponse.
 */
class ConvertToSearchResultFromItemSearchResponse(
    private val response: ItemSearchApi.ItemSearchResponse
) : ConvertToSearchResult {

    override fun execute(): SearchResult {
        val searchResult = SearchResult().apply {
            pageNo = response.itemSearchInfoXML.itemSearchInfo.pgNo
            maxPageNo = response.itemSearchInfoXML.itemSearchInfo.maxPgNo
            totalHit = response.itemSearchInfoXML.itemSearchInfo.totalHit
            startNo = response.itemSearchInfoXML.itemSearchInfo.startNo
            endNo = response.itemSearchInfoXML.itemSearchInfo.endNo
        }

        val itemList = mutableListOf<Item>()
        for (wrapItem in response.itemSearchInfoXML.itemSearchInfo.itL) {
            val itemResult = wrapItem.it

            val item = Item().apply {
                itemCode = itemResult.itCd
                displayBrandId = itemResult.dBrId
                displayBrandName = itemResult.dBrNm
                displayBrandKanaName = itemResult.dBrKn
                displayBrandLogoImagePath = itemResult.dBrLg
                basePriceLow = itemResult.rpwl
                basePriceHigh = itemResult.rpwh
                setSellingPriceLow(itemResult.spwl)
                setSellingPriceHigh(itemResult.spwh)
                basePriceLowIncludingTax = itemResult.bpl
                basePriceHighIncludingTax = itemResult.bph
                setSellingPriceLowIncludingTax(itemResult.spl)
                setSellingPriceHighIncludingTax(itemResult.sph)
                setDiscountRateLow(itemResult.dcl)
                setDiscountRateHigh(itemResult.dch)
                // The sr2 value is converted with toInt; null gives 0, and if toInt throws,
                // runCatching also yields 0, so unit count never makes the conversion fail.
                unitCount = kotlin.runCatching { itemResult.sr2?.toInt() ?: 0 }.getOrDefault(0)
                setSalesDivList(itemResult.salesDivList)
                itemName = itemResult.itNm
                itemImagePath = itemResult.img
                itemUrl = itemResult.itUrl
                itemCategoryId = itemResult.cId
                // Review count and score are kept as text through string templates, so a null
                // source value would become the four letters null, not an empty string.
                reviewCount = "${itemResult.revc}"
                evaluation = "${itemResult.revs}"
                isNewFlag = itemResult.nFlg
                isReserveFlag = itemResult.reFlg
                setdSiNmMin(itemResult.dSiNmMin)
                setdSiNmMax(itemResult.dSiNmMax)
                setdCoCnt(itemResult.dCoCnt)
                // Each extra color wrapper is unwrapped into an Item.ExColor of its id and name,
                // keeping the list order.
                exCoList = itemResult.exCoList.map { exColor ->
                    exColor.exCo.run {
                        Item.ExColor(id, nm)
                    }
                }
                // associateBy keeps the last name for a repeated tag id, so duplicate ids in the
                // tag list collapse into one map entry.
                dispTagMap = itemResult.dispTagList.associateBy(
                    keySelector = { it.dispTag.id },
                    valueTransform = { it.dispTag.nm }
                )
            }
            itemList.add(item)
        }
        // The list is attached only once filled; an empty item list in the response gives a
        // SearchResult with an empty list.
        searchResult.itemList = itemList

        return searchResult
    }

}
