/*
 * Shows a campaign screen: a header with the campaign period and discount text, a two-column grid
 * of campaign items, and a footer of notes. The factory puts decoded arguments in a Bundle;
 * onViewCreated reads them, fetches the area's title, builds the adapter with its click callbacks
 * and loads the first page of items. processFragmentAppeared runs on each appearance to restore
 * header state and refresh the favorite codes the adapter uses for its toggle buttons. Scrolling
 * posts HideTabEvent through the event bus, and two flags keep tab events and item requests from
 * repeating.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.URLDecoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication
import jp.co.taltario.shoppingsearch.api.FavoriteApi
import jp.co.taltario.shoppingsearch.api.ItemSearchApi
import jp.co.taltario.shoppingsearch.api.SpecialContentsApi
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent
import jp.co.taltario.shoppingsearch.transition.ItemDetailTransition
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil
import jp.co.taltario.shoppingsearch.view.PersonalCampaignRecyclerViewAdapter

import org.greenrobot.eventbus.EventBus

class PersonalCampaignFragment : BaseFragment() {

    companion object {
        /**
         * The enum names, not ordinals, are the Bundle keys, so newInstance and onViewCreated must
         * use the same constants.
         */
        private enum class ArgsKey {
            AREA_ID, CAMPAIGN_ID, END_TIME, DISCOUNT_TEXT
        }

        /**
         * Stores the IDs as given but URL-decodes end and discount as UTF-8, e.g.
         * "2024-03-31+23%3A59%3A00" becomes "2024-03-31 23:59:00"; if decoding throws, such as on
         * a malformed percent sequence, the raw string is stored instead.
         */
        @JvmStatic
        fun newInstance(areaId: String, campaignId: String, end: String, discount: String): PersonalCampaignFragment {
            val fragment = PersonalCampaignFragment()
            fragment.arguments = Bundle().apply {
                putString(ArgsKey.AREA_ID.name, areaId)
                putString(ArgsKey.CAMPAIGN_ID.name, campaignId)
                putString(ArgsKey.END_TIME.name, try {
                    URLDecoder.decode(end, "UTF-8")
                } catch (ex: Exception) {
                    end
                })
                putString(ArgsKey.DISCOUNT_TEXT.name, try {
                    URLDecoder.decode(discount, "UTF-8")
                } catch (ex: Exception) {
                    discount
                })
            }
            return fragment
        }
    }

    /**
     * Mirrors what was last posted in HideTabEvent, so repeated scroll callbacks post only when
     * the state changes.
     */
    private var isBottomTabHidden = false
    /**
     * Set while an item request is in flight; loadItems ignores calls until success or failed
     * clears it.
     */
    private var isLoading = false
    /**
     * Filled only by a successful area request; besides giving the header title, it is part of the
     * setup-done check in onViewCreated.
     */
    private var specialContents: SpecialContentsApi.SpecialContents? = null
    private var areaId = ""
    private var campaignId = ""
    private var endDateTime = ""
    private var discountText = ""
    /**
     * Holds one search result per loaded page, appended in arrival order.
     */
    private var itemSearchInfoList = ArrayList<ItemSearchApi.ItemSearchInfo>()
    /**
     * Assigned only in onViewCreated when both IDs are non-empty; processFragmentAppeared reads
     * it, so it depends on that setup having run.
     */
    private lateinit var adapter: PersonalCampaignRecyclerViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflated view is kept in rootView and returned on later calls instead of inflating a
        // new one; with a null parent, the container's layout params are not applied to the root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_personal_campaign, null)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if ( !areaId.isEmpty() && !campaignId.isEmpty() && !endDateTime.isEmpty() && !discountText.isEmpty() && specialContents != null) {
            // 2回以上呼ばれることを想定しているので、すでにcampaignIdが指定されている場合はセットアップ済みと判断する。
            return
        }

        // Missing keys fall back to empty strings, and an empty ID makes the block below skip the
        // request, grid setup and item load.
        arguments?.let {
            areaId = it.getString(ArgsKey.AREA_ID.name) ?: ""
            campaignId = it.getString(ArgsKey.CAMPAIGN_ID.name) ?: ""
            endDateTime = it.getString(ArgsKey.END_TIME.name) ?: ""
            discountText = it.getString(ArgsKey.DISCOUNT_TEXT.name) ?: ""
        }

        val headerDiscountTextView = requireView().findViewById<TextView>(R.id.headerDiscountTextView)
        headerDiscountTextView.text = getHeaderDiscountText(discountText)

        if (areaId.isNotEmpty() && campaignId.isNotEmpty()) {
            SpecialContentsApi.sharedInstance.request(areaId, object : SpecialContentsApi.CallbackListener {
                override fun success(response: SpecialContentsApi.SpecialContentsResponse) {
                    // Only a response code of 200 is used; the title comes from the entry keyed by
                    // areaId, and nothing is set if that entry is absent. A failed request is
                    // ignored and leaves the title unset.
                    if (response.specialContentsInfo.rcd == 200) {
                        specialContents = response.specialContentsInfo.sp[areaId]
                        specialContents?.let {
                            setHeaderTitle(it.nm)
                        }
                    }
                }

                override fun failed() {
                }
            })

            val formatContinue = "yyyy-MM-dd HH:mm:ss"
            val sdfContinue = SimpleDateFormat(formatContinue, Locale.JAPAN)
            // endDateTime must match "yyyy-MM-dd HH:mm:ss", for example "2024-03-31 23:59:00".
            // That value becomes "2024年03月31日 23:59まで". A string that does not match makes parse
            // throw ParseException, which is caught here and treated as null.
            val date = try {
                sdfContinue.parse(endDateTime)
            } catch (ex: ParseException) {
                null
            }
            val formatJapanese = "yyyy年MM月dd日 HH:mmまで"
            val sdfJapanese = SimpleDateFormat(formatJapanese, Locale.JAPAN)
            val endTimeString = date?.let {
                sdfJapanese.format(it)
            } ?: "期限日の取得に失敗しました。"
            // Header and footer are HTML-like markup handed to the adapter; trimIndent strips the
            // shared leading indentation.
            val headerInfo = PersonalCampaignRecyclerViewAdapter.HeaderInfo("""
                    <big><font color="#92AE21">キャンペーン期間　$endTimeString</font></big>
                """.trimIndent())
            val footerInfo = PersonalCampaignRecyclerViewAdapter.FooterInfo("""
                <font color="#444444"><b>※注意事項※</b><br>
                ・キャンペーン適用後の金額はカートにてご確認いただけます。<br>
                ・本アカウント以外、またアプリ以外でのご注文は<b>キャンペーン適用対象外</b>となります。ご注意下さい。<br>
                ・同じ商品が複数の割引キャンペーン対象になっている場合、<b>割引額が高い方が適用</b>されます。<br>
                ・対象商品はキャンペーン期間内であっても売り切れとなる可能性がございます。あらかじめご了承ください。<br></font>
            """.trimIndent())
            // Starts with no cells and no favorite codes; loadItems appends the cells and
            // processFragmentAppeared supplies the codes.
            adapter = object : PersonalCampaignRecyclerViewAdapter(headerInfo, ArrayList(), footerInfo, ArrayList()){
                override fun onItemClick(view: View, position: Int, cell: CellInfo) {
                    GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "item", "watch", "user_campaign_${cell.itemCode}")
                    ItemDetailTransition.newInstance(cell.itemCode, "FROM_PERSONAL_CAMPAIGN").next(this@PersonalCampaignFragment)
                }
                override fun onAddFavoriteClick(favoriteButton: ToggleButton, position: Int, cell: CellInfo) {
                    // Favorite calls send the code with the NNN prefix; a code already carrying it
                    // is sent unchanged, so "123" and "NNN123" both send "NNN123".
                    val itemCode = if (cell.itemCode.startsWith("NNN")) cell.itemCode else "NNN${cell.itemCode}"
                    FavoriteApi.sharedInstance.addFavorite(
                        itemCode,
                        object : FavoriteApi.AddFavoriteCallbackListener {
                            override fun success() {
                                activity?.let {
                                    Toast.makeText(it, it.resources.getString(R.string.msg_favorite_add_succeeded), Toast.LENGTH_SHORT).show()
                                }
                                // Adding the prefixed code keeps the adapter's favorite list in
                                // step with the server until the next full refresh.
                                favoriteItemCodes.add(itemCode)
                            }

                            override fun failed(errorMessage: String) {
                                // Reverts the toggle the user just made, since the server did not
                                // accept the change.
                                favoriteButton.isChecked = false
                                activity?.let {
                                    Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                }

                override fun onRemoveFavoriteClick(favoriteButton: ToggleButton, position: Int, cell: CellInfo) {
                    val itemCode = if (cell.itemCode.startsWith("NNN")) cell.itemCode else "NNN${cell.itemCode}"
                    FavoriteApi.sharedInstance.removeFavorite(
                        itemCode,
                        object : FavoriteApi.RemoveFavoriteCallbackListener {
                            override fun success() {
                                activity?.let {
                                    Toast.makeText(it, it.resources.getString(R.string.msg_favorite_delete_succeeded), Toast.LENGTH_SHORT).show()
                                }
                                // Builds a new list without the entries that begin with the
                                // prefixed code.
                                favoriteItemCodes = ArrayList(favoriteItemCodes.filterNot { it.startsWith(itemCode) })
                            }

                            override fun failed(errorMessage: String) {
                                favoriteButton.isChecked = true
                                activity?.let {
                                    Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                }

                override fun onScrollToBottomClick() {
                    // Skips an empty adapter, where itemCount - 1 would be -1.
                    if (itemCount > 0) {
                        requireView().findViewById<RecyclerView>(R.id.mainRecyclerView)
                            .smoothScrollToPosition(itemCount - 1)
                    }
                }
            }

            val recyclerViewAdapter = adapter
            // Two columns: header and footer view types take both spans and item cells take one
            // each, so cells sit in pairs.
            val gridLayoutManager = GridLayoutManager(context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        val type = recyclerViewAdapter.getItemViewType(position)
                        return if (type == PersonalCampaignRecyclerViewAdapter.Companion.ViewType.HEADER.ordinal || type == PersonalCampaignRecyclerViewAdapter.Companion.ViewType.FOOTER.ordinal) {
                            2
                        } else {
                            1
                        }
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = recyclerViewAdapter
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).layoutManager = gridLayoutManager
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Scrolling down (positive dy) hides the tab bar and scrolling up shows
                        // it; a dy of zero changes nothing.
                        if (dy > 0) {
                            hideBottomTabNavigation()
                        } else if (dy < 0) {
                            showBottomTabNavigation()
                        }
                    }
                })

            // Only page 1 is requested here; with the limit of 100 that is up to 100 cells.
            loadItems(1)
            // Labels the view event with the area and campaign IDs joined by an underscore.
            GoogleAnalyticsUtil.sendEvent(ShoppingSearchApplication.getApp(), "user_campaign", "view", "${areaId}_${campaignId}")
        }
    }

    override fun onResume() {
        super.onResume()
        GoogleAnalyticsUtil.sendScreen(ShoppingSearchApplication.getApp(), "user_campaign")
    }

    /**
     * Re-applies the back button, header area and title on each appearance, then shows the tab bar
     * again and clears the hidden flag.
     */
    override fun processFragmentAppeared() {
        super.processFragmentAppeared()
        setBackButtonEnabled(true)
        hideHeaderIconsArea()
        specialContents?.let {
            setHeaderTitle(it.nm)
        }
        // The favorite toggles follow the login state read at each appearance.
        adapter.isShowFavoriteButton = shoppingSearchApplication.globalData.isLogin()
        FavoriteApi.sharedInstance.requestFavoriteCodes(object : FavoriteApi.GetFavoriteCodesCallbackListener {
            override fun success(favoriteCodes: List<String>) {
                // Replaces the whole list with a copy and redraws every row; on failure the
                // previous codes stay.
                adapter.favoriteItemCodes = ArrayList(favoriteCodes)
                adapter.notifyDataSetChanged()
            }

            override fun failed() {
            }
        })
        showBottomTabNavigation()
    }

    private fun hideBottomTabNavigation() {
        // Returns early so a run of downward scroll callbacks posts only one hide event.
        if (isBottomTabHidden) return
        isBottomTabHidden = true
        EventBus.getDefault().post(HideTabEvent(isBottomTabHidden))
    }

    private fun showBottomTabNavigation() {
        if (!isBottomTabHidden) return
        isBottomTabHidden = false
        EventBus.getDefault().post(HideTabEvent(isBottomTabHidden))
    }

    /**
     * Gives a price only when spl and sph are both positive and spl is not above sph. The amount
     * shown is spwl with spl as the tax-included figure, grouped per the default locale; equal
     * bounds give one price, e.g. spwl 1000 and spl 1100 give "¥1,000(税込¥1,100)", and unequal
     * bounds add 〜 to both. Otherwise a fixed failure message is returned.
     */
    private fun getPriceText(item: ItemSearchApi.Item): String {
        return if (item.spl > 0 && item.sph > 0 && item.spl <= item.sph) {
            val sp = String.format("%,d", item.spwl)
            val spp = String.format("%,d", item.spl)
            if (item.spl == item.sph) {
                "¥$sp(税込¥$spp)"
            } else {
                "¥$sp〜(税込¥$spp〜)"
            }
        } else {
            "価格の取得に失敗しました。"
        }
    }

    /**
     * Every cell shows the same campaign discount text behind this prefix; the header uses
     * getHeaderDiscountText instead.
     */
    private fun getItemDiscountText(discountText: String): String {
        return "→表示価格より$discountText"
    }

    private fun getHeaderDiscountText(discountText: String): String {
        return "カートにて表示価格から$discountText"
    }

    private fun executeNextItemSearchResponsePage(): Boolean {
        val lastResponse = itemSearchInfoList.last { true }
        return lastResponse.pgNo < lastResponse.maxPgNo
    }

    private fun loadItems(page: Int) {
        // A call made while a request is pending is dropped, not queued.
        if (isLoading) return
        isLoading = true
        showLoadingView()
        // Query for the search: the page number, the sort order noted inline, the campaign ID from
        // the arguments and a limit of 100, with the other values fixed.
        val body = mapOf(
            "page" to page.toString(),
            "so" to "RCMD", // おすすめ順
            "df" to "0",
            "cp" to campaignId,
            "areaid" to "spPL19MI139",
            "limit" to "100"
        )
        ItemSearchApi.sharedInstance.request(body, object : ItemSearchApi.CallbackListener {
            override fun success(response: ItemSearchApi.ItemSearchResponse) {
                // On a non-200 code nothing is added, but the loading state is still cleared
                // below.
                if (response.itemSearchInfoXML.rcd == 200) {
                    itemSearchInfoList.add(response.itemSearchInfoXML.itemSearchInfo)

                    for (item in response.itemSearchInfoXML.itemSearchInfo.itL) {
                        // Keeps only the IDs of each item's exCo entries for the cell.
                        val exCoList: MutableList<String> = ArrayList()
                        for (exCo in item.it.exCoList) {
                            exCoList.add(exCo.exCo.id)
                        }
                        // The cell width is half the root view's width as a float, e.g. 1080 px
                        // gives 540.0, matching the two grid columns; rootView must be non-null
                        // when a response arrives.
                        val cellInfo = PersonalCampaignRecyclerViewAdapter.CellInfo(
                            rootView!!.width / 2.toFloat(),
                            item.it.itCd,
                            "https://www.shop.example${item.it.img}",
                            getPriceText(item.it),
                            getItemDiscountText(discountText),
                            item.it.dCoCnt,
                            item.it.itUrl,
                            exCoList,
                            item.it.sFlg
                        )
                        adapter.cells.add(cellInfo)
                    }
                    // One full refresh after the whole page is appended, not one per cell.
                    adapter.notifyDataSetChanged()
                }
                isLoading = false
                dismissLoadingView()
            }

            // A failed request only clears the loading state; no page is recorded and no cells
            // change.
            override fun failed() {
                isLoading = false
                dismissLoadingView()
            }
        })
    }

}
