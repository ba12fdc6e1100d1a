/*
 * Drives the item APIs end to end against the stub servers that each test starts, then feeds their
 * responses through the domain classes the screens use. Each call hands in a callback that writes
 * its outcome into an AtomicReference, and Await.value reads that outcome back on the test thread,
 * so each request is followed by a wait before its fields are asserted. A reference that is reused
 * for a second call is cleared first. The search tests also check what
 * ConvertToSearchResultFromItemSearchResponse and the price-text classes make of the raw fields.
 */
package jp.co.taltario.shoppingsearch.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.taltario.shoppingsearch.domain.impl.ConvertToSearchResultFromItemSearchResponse;
import jp.co.taltario.shoppingsearch.domain.impl.GeneratePriceTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsLimitedTimeItemImpl;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import stubs.server.StubServers;

/** The item search, personalised search, item detail and detail-list APIs against the stand-in shop. */
@RunWith(RobolectricTestRunner.class)
public class ItemApisTest {

    @Before
    public void startServers() {
        // Called before every test so that no test depends on another one having started the
        // servers first.
        StubServers.start();
    }

    /**
     * Puts both callback outcomes into one AtomicReference: the response on success, the String
     * "failed" on failure. The reference makes a value set on the callback's thread visible to the
     * test thread. Because a failure stores a String, a test that casts the answer to a response
     * fails with a ClassCastException rather than passing.
     */
    private static ItemSearchApi.CallbackListener listener(AtomicReference<Object> answer) {
        return new ItemSearchApi.CallbackListener() {
            @Override
            public void success(ItemSearchApi.ItemSearchResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set("failed");
            }
        };
    }

    /**
     * Collects the item codes in the order the response lists them. The tests use it to compare
     * two pages and to check that a code search keeps the order it was asked in.
     */
    private static List<String> codes(ItemSearchApi.ItemSearchResponse response) {
        List<String> codes = new ArrayList<>();
        for (ItemSearchApi.ItemWrapper wrapper : response.getItemSearchInfoXML().getItemSearchInfo().getItL()) {
            codes.add(wrapper.getIt().getItCd());
        }
        return codes;
    }

    /** A shop's second page by price, as the thumbnail list asks it, then as ThumbnailFragment converts it. */
    @Test
    public void searchHandsOverAPageOfItemsWithTagsColoursAndFacetsAndConvertsToASearchResult() {
        Map<String, String> params = new HashMap<>();
        params.put("areaid", "spSH01");
        params.put("so", "PRC:UP");
        params.put("limit", "2");
        params.put("page", "2");
        AtomicReference<Object> answer = new AtomicReference<>();
        ItemSearchApi.getSharedInstance().request(params, listener(answer));
        ItemSearchApi.ItemSearchResponse response = (ItemSearchApi.ItemSearchResponse) Await.value(answer);

        ItemSearchApi.ItemSearchInfo info = response.getItemSearchInfoXML().getItemSearchInfo();
        assertEquals(200, response.getItemSearchInfoXML().getRcd());
        // Five hits at two per page make three pages. Page 2 covers hits 3 to 4, which gives
        // startNo 3 and endNo 4.
        assertEquals(Arrays.asList(5, 3, 4, 2, 3),
                Arrays.asList(info.getTotalHit(), info.getStartNo(), info.getEndNo(), info.getPgNo(), info.getMaxPgNo()));
        assertEquals(Arrays.asList("TLT0125A0005", "TLT0125A0004"), codes(response));
        // The first item on the page, read straight from the response before any conversion.
        ItemSearchApi.Item skirt = info.getItL().get(0).getIt();
        assertEquals("花柄プリーツ ロングスカート", skirt.getItNm());
        // In this data spl is spwl times 1.1 (2790 × 1.1 = 3069), and dch is 20.
        assertEquals(Arrays.asList(2790, 3069, 20), Arrays.asList(skirt.getSpwl(), skirt.getSpl(), skirt.getDch()));
        assertEquals("値下げ", skirt.getDispTagList().get(0).getDispTag().getNm());
        // Read by index 1, so the colour list's order from the response must be kept.
        assertEquals("005", skirt.getExCoList().get(1).getExCo().getId());
        assertEquals("ベージュ", skirt.getExCoList().get(1).getExCo().getNm());
        assertEquals("トップス", info.getFacet().getItcaFcList().get(0).getF().getNm());
        assertEquals(3, info.getFacet().getItcaFcList().get(0).getF().getChildL().size());

        // The same response converted as the search screen does. The paging values carry over
        // unchanged, but here they are asserted in a different order, with the page number first.
        SearchResult result = new ConvertToSearchResultFromItemSearchResponse(response).execute();
        assertEquals(Arrays.asList(2, 3, 5, 3, 4), Arrays.asList(result.getPageNo(), result.getMaxPageNo(),
                result.getTotalHit(), result.getStartNo(), result.getEndNo()));
        Item item = result.getItemList().get(0);
        assertEquals("TLT0125A0005", item.getItemCode());
        assertEquals("ネイビー", item.getExCoList().get(0).getName());
        // Display tags become a map from tag id to name, so the tag read by index above is found
        // here under its id DC02.
        assertEquals("値下げ", item.getDispTagMap().get("DC02"));
        assertEquals("フリー", item.getdSiNmMin());
        assertEquals(20, item.getDiscountRateHigh());

        // The personalised search (ThumbnailFragment tries it first) posts the same conditions and the session's
        // cookies, which the start has set by then, and gets the same page.
        HttpUtil.setCookie("https://www.shop.example", "dview=ap");
        // Cleared so that the earlier search response is not read back as the personalised answer.
        answer.set(null);
        PersonalizeSearchApi.getSharedInstance().request(params, listener(answer));
        // The same codes in the same order show that the personalised call returned the same page.
        assertEquals(codes(response), codes((ItemSearchApi.ItemSearchResponse) Await.value(answer)));
    }

    /** Home's price-down cells: the notices' items looked up by code, in that order, and their price texts. */
    @Test
    public void searchByCodesKeepsTheirOrderAndFeedsThePriceTexts() {
        Map<String, String> params = new HashMap<>();
        // The codes are sent with a leading NNN and in a chosen order. The response's codes come
        // back without that prefix, and the assertion below checks that D0001 still comes before
        // A0001.
        params.put("sicd", "NNNTLT0425D0001,NNNTLT0125A0001");
        params.put("areaid", "spPL19MI139");
        AtomicReference<Object> answer = new AtomicReference<>();
        ItemSearchApi.getSharedInstance().request(params, listener(answer));
        ItemSearchApi.ItemSearchResponse response = (ItemSearchApi.ItemSearchResponse) Await.value(answer);
        assertEquals(Arrays.asList("TLT0425D0001", "TLT0125A0001"), codes(response));

        List<String> texts = new ArrayList<>();
        for (ItemSearchApi.ItemWrapper wrapper : response.getItemSearchInfoXML().getItemSearchInfo().getItL()) {
            ItemSearchApi.Item item = wrapper.getIt();
            List<String> tags = new ArrayList<>();
            // Only the tag ids are passed on, not their names.
            for (ItemSearchApi.DispTagWrapper tag : item.getDispTagList()) {
                tags.add(tag.getDispTag().getId());
            }
            // The discount check takes the discount value, the sales divisions and the tag ids.
            // The limited-time check wraps it, and the price text takes the four prices along with
            // that check.
            IsDiscountItemImpl isDiscount = new IsDiscountItemImpl(item.getDch(), item.getSalesDivList(), tags);
            texts.add(new GeneratePriceTextImpl(item.getSpwl(), item.getSpwh(), item.getSpl(), item.getSph(), true, true,
                    true, new IsLimitedTimeItemImpl(isDiscount, item.getSalesDivList())).execute());
        }
        // The first text has single prices and a third line. The second marks both prices with 〜
        // and has no third line.
        assertEquals(Arrays.asList("¥2,990\n(税込¥3,289)\n期間限定", "¥1,590〜\n(税込¥1,749〜)"), texts);
    }

    /** The favourites' detail look-up (FavoriteRecyclerViewAdapter): the item with its SKUs, colours and tags. */
    @Test
    public void detailHandsOverTheSkusAndAnUnknownItemComesBackWithoutAnItem() {
        AtomicReference<Object> answer = new AtomicReference<>();
        ItemDetailApi.CallbackListener listener = new ItemDetailApi.CallbackListener() {
            @Override
            public void success(ItemDetailApi.ItemDetailResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set("failed");
            }
        };
        // The detail API takes one code with its NNN prefix, and getSaItCd hands that full code
        // back.
        ItemDetailApi.getSharedInstance().request("NNNTLT0125A0001", listener);
        ItemDetailApi.Item item = ((ItemDetailApi.ItemDetailResponse) Await.value(answer)).getItemInfoXML().getItem();

        assertEquals("NNNTLT0125A0001", item.getSaItCd());
        assertEquals("20250301", item.getRmk1());
        // The colour and size lists below are asserted by index, so their order from the response
        // counts.
        assertEquals(12, item.getSkuList().size());
        assertEquals("ホワイト", item.getExCoList().get(1).getExCo().getNm());
        assertEquals("LL", item.getSList().get(3).getSInfo().getNm());
        assertEquals("DC02", item.getDispTagList().get(0).getDispTag().getId());
        // Keyed by SKU code so that the checks below do not depend on the SKU list's order. A
        // repeated code would keep only the last SKU.
        Map<String, ItemDetailApi.SkuInfo> skus = new HashMap<>();
        for (ItemDetailApi.SkuInfoWrapper wrapper : item.getSkuList()) {
            skus.put(wrapper.getSkuInfo().getSaSkuCd(), wrapper.getSkuInfo());
        }
        ItemDetailApi.SkuInfo soldOut = skus.get("NNNTLT0125A0001002104");
        // A sold-out SKU still carries its price, 1969, and its discount, 18.
        assertEquals(Arrays.asList(true, 1969, 18), Arrays.asList(soldOut.getSFlg(), soldOut.getSp(), soldOut.getDc()));
        ItemDetailApi.SkuInfo fewLeft = skus.get("NNNTLT0125A0001003101");
        // An in-stock SKU with its limited-stock flag set and 2 left.
        assertEquals(Arrays.asList(false, true, 2), Arrays.asList(fewLeft.getSFlg(), fewLeft.getLimitedStockFlg(), fewLeft.getLimitedStock()));
        assertEquals("ネイビー", fewLeft.getDCoNm());

        // An item the shop does not know: the answer says 404 and holds no item, which the adapter skips.
        answer.set(null);
        ItemDetailApi.getSharedInstance().request("NNNTLT9999Z9999", listener);
        ItemDetailApi.ItemInfoXML unknown = ((ItemDetailApi.ItemDetailResponse) Await.value(answer)).getItemInfoXML();
        // An unknown code arrives through success, not failed: the cast above works, and only rcd
        // 404 and the null item tell it apart.
        assertEquals(404, unknown.getRcd());
        assertNull(unknown.getItem());
    }

    /** The time sale's sold-out refresh asks several items at once. */
    @Test
    public void detailListHandsOverEachItemsSoldOutFlag() {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The codes are sent without the NNN prefix, and the middle one is unknown.
        ItemDetailListApi.getSharedInstance().request(Arrays.asList("TLT0125A0002", "TLT9999Z9999", "TLT0425D0002"),
                new ItemDetailListApi.CallbackListener() {
                    @Override
                    public void success(ItemDetailListApi.ItemDetailListResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failed() {
                        answer.set("failed");
                    }
                });
        ItemDetailListApi.ItemListInfoXML list = ((ItemDetailListApi.ItemDetailListResponse) Await.value(answer)).getItemListInfoXML();
        // Only two of the three come back, so the unknown code is left out rather than returned
        // empty. That makes index 1 the third code requested.
        assertEquals(2, list.getCount());
        assertEquals("TLT0425D0002", list.getItL().get(1).getItD().getItem().getItCd());
        assertEquals(false, list.getItL().get(1).getItD().getItem().getSFlg());
    }
}
