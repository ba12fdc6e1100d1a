/*
 * Exercises several shared API instances against StubServers, which are started before each test.
 * Each call stores its listener's result in an AtomicReference that Await.value polls. The
 * reference is reset to null between calls, because value returns as soon as it is non-null. The
 * expected counts, codes, titles and rcd values are what the servers return for these requests, so
 * a change to their data changes these assertions.
 */
package jp.co.taltario.shoppingsearch.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.taltario.shoppingsearch.domain.impl.ConvertToUserFromCustomerInfoResponse;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemPriceNoteTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.model.entity.StartupCheckData;
import jp.co.taltario.shoppingsearch.model.parser.StartupCheckDataParser;
import stubs.server.StubServers;

/**
 * The content server's APIs (start-up check, key visuals, band banner, price notes), the campaign title, the keyword
 * history's delete, Probance tracking and a guest's customer info, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentApisTest {

    @Before
    public void startServers() {
        StubServers.start();
    }

    @Test
    public void contentServerAnswersParseForTheirCallers() {
        AtomicReference<Object> answer = new AtomicReference<>();
        InitializeCheckApi.getSharedInstance().request(new InitializeCheckApi.CallbackListener() {
            @Override
            public void success(String response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        // The start-up check gives its raw body to the listener, and StartupCheckDataParser turns
        // that body into StartupCheckData.
        StartupCheckData startup = StartupCheckDataParser.parse((String) Await.value(answer));
        assertEquals("0.9", startup.getMinimumVersion());
        assertEquals(4, startup.getShopCodes().size());

        // Reset so that Await.value waits for the next listener instead of returning the previous
        // answer.
        answer.set(null);
        KeyVisualApi.getSharedInstance().request(new KeyVisualApi.CallbackListener() {
            @Override
            public void success(KeyVisualApi.KeyVisualResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        // Key visuals arrive split into key visual, banner, limited and pickup lists, and each
        // entry carries its own content type.
        KeyVisualApi.KeyVisualResponse visuals = (KeyVisualApi.KeyVisualResponse) Await.value(answer);
        assertEquals(3, visuals.getKeyVisualList().size());
        assertEquals(KeyVisualApi.ContentType.KEYVISUAL, visuals.getKeyVisualList().get(1).getContentType());
        assertEquals("taltario.search://timesale?areaId=spts01&to=now", visuals.getKeyVisualList().get(1).getLinkUrl());
        assertEquals(KeyVisualApi.ContentType.BANNER, visuals.getBannerList().get(3).getContentType());
        assertEquals("6", visuals.getBannerList().get(3).getType());
        assertEquals(KeyVisualApi.ContentType.LIMITED, visuals.getLimitedList().get(0).getContentType());
        assertEquals(1, visuals.getPickupList().size());

        answer.set(null);
        ObiBannerApi.getSharedInstance().request(new ObiBannerApi.CallbackListener() {
            @Override
            public void success(ObiBannerApi.ObiBannerResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        ObiBannerApi.ObiBanner obi = ((ObiBannerApi.ObiBannerResponse) Await.value(answer)).getObiBanner();
        assertFalse(obi.getHidden());
        assertEquals("https://www.shop.example/s/all/CP01/", obi.getLink());
    }

    /**
     * The price notes decide the discount texts of a DC02 item (Home's price-down cells): before they load the cell
     * says only "セール価格", after they load it shows the rate and the note.
     */
    @Test
    public void priceNotesTurnADiscountedItemsTextsFromSalePriceToRateAndNote() {
        List<String> tags = Collections.singletonList("DC02");
        List<String> salesDiv = Collections.singletonList("01");
        IsDiscountItemImpl isDiscount = new IsDiscountItemImpl(20, salesDiv, tags);
        // Emptying the note map of the shared instance first makes the case before loading
        // independent of what earlier tests in the same process loaded.
        PriceNoteApi.getSharedInstance().setPriceNoteMap(Collections.emptyMap());
        // Without notes, the rate text falls back to the plain sale-price label.
        assertEquals("セール価格", new GenerateDiscountRateTextImpl("TLT0125A0001", 18, 20, salesDiv, tags, null).execute());

        AtomicReference<Object> answer = new AtomicReference<>();
        PriceNoteApi.getSharedInstance().request(new PriceNoteApi.CallbackListener() {
            @Override
            public void success() {
                answer.set(true);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        // success carries no data; what changes is the generators' output for the same inputs.
        assertEquals(true, Await.value(answer));
        assertEquals("最大20%OFF", new GenerateDiscountRateTextImpl("TLT0125A0001", 18, 20, salesDiv, tags, null).execute());
        // This item code carries the NNN prefix, while the rate text call above uses the same code
        // without it.
        assertEquals("3月1日からの値下げ価格です", new GenerateItemPriceNoteTextImpl("NNNTLT0125A0001", isDiscount, tags).execute());
        // An item with no discount and no tags gets an empty note.
        assertEquals("", new GenerateItemPriceNoteTextImpl("TLT0125A0002", new IsDiscountItemImpl(0, salesDiv,
                Collections.emptyList()), Collections.emptyList()).execute());
    }

    /** The campaign page's title (PersonalCampaignFragment): found by its area, and rcd 404 for an unknown one. */
    @Test
    public void specialContentsHandOverTheCampaignOrSay404() {
        AtomicReference<Object> answer = new AtomicReference<>();
        SpecialContentsApi.CallbackListener listener = new SpecialContentsApi.CallbackListener() {
            @Override
            public void success(SpecialContentsApi.SpecialContentsResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        };
        // A known area returns its campaign in the sp map under the area's key.
        SpecialContentsApi.getSharedInstance().request("spCP01", listener);
        SpecialContentsApi.SpecialContentsInfo info = ((SpecialContentsApi.SpecialContentsResponse) Await.value(answer)).getSpecialContentsInfo();
        assertEquals(200, info.getRcd());
        assertEquals("会員様限定 春のまとめ買いセール", info.getSp().get("spCP01").getNm());
        assertEquals("CP01", info.getSp().get("spCP01").getIsc());

        answer.set(null);
        // An unknown area still reaches success, because failed would store false and break the
        // cast, so callers tell it apart by rcd.
        SpecialContentsApi.getSharedInstance().request("spXX99", listener);
        info = ((SpecialContentsApi.SpecialContentsResponse) Await.value(answer)).getSpecialContentsInfo();
        assertEquals(404, info.getRcd());
        assertTrue(info.getSp().isEmpty());
    }

    /**
     * Deleting a keyword of the history (SuggestAdapter's ×): success only when the answer says DELETE_OK, so the
     * second delete of the same key fails. Probance tracking counts its empty answer as success.
     */
    @Test
    public void keywordDeleteSucceedsOnceAndTrackingIsAccepted() throws Exception {
        String base = "https://keyword.shop.example/";
        String query = "?API_KEY=API_KEY_PLACEHOLDER&tanid=D1&userid=&loginkbn=1";
        HttpClient http = HttpClient.newHttpClient();
        // The history entry is first saved over plain HTTP, so the autocomplete answer for the
        // same word carries a deleteKeyValue.
        http.send(HttpRequest.newBuilder(URI.create(base + "save_log_dev" + query + "&sword=knit&scategory=CAT00")).build(),
                HttpResponse.BodyHandlers.ofString());
        String suggested = http.send(HttpRequest.newBuilder(URI.create(base + "autocomplete_dev" + query + "&word=knit")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The key is taken from the raw JSON with a regex, and the body serves as the assertion
        // message, so a miss shows the whole answer.
        Matcher key = Pattern.compile("\"deleteKeyValue\":\"([^\"]+)\"").matcher(suggested);
        assertTrue(suggested, key.find());

        AtomicReference<Object> answer = new AtomicReference<>();
        SuggestApi.CallbackListener listener = new SuggestApi.CallbackListener() {
            @Override
            public void success() {
                answer.set(true);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        };
        SuggestApi.getSharedInstance().deleteHistory(key.group(1), "CAT00", "D1", "", listener);
        assertEquals(true, Await.value(answer));
        answer.set(null);
        // The same key a second time now ends in failed.
        SuggestApi.getSharedInstance().deleteHistory(key.group(1), "CAT00", "D1", "", listener);
        assertEquals(false, Await.value(answer));

        answer.set(null);
        // A search event on the thumbnail page for the same keyword, built with an empty string as
        // the builder's second argument and the current time.
        ProbanceTrackingApi.ProbanceTrackingItem item = new ProbanceTrackingApi.ProbanceTrackingItemBuilder(
                ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.SEARCH, "", new Date())
                .setKeyword("knit").setPage(ProbanceTrackingApi.ProbanceTrackingItemBuilder.Page.THUMBNAIL).build();
        ProbanceTrackingApi.getSharedInstance().request(Collections.singletonList(item), new ProbanceTrackingApi.CallbackListener() {
            @Override
            public void success() {
                answer.set(true);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        assertEquals(true, Await.value(answer));
    }

    /** Without a shop session the customer info says 401 and holds no member, so the user made of it is a guest. */
    @Test
    public void customerInfoWithoutASessionGivesAGuest() {
        // Await.customerInfo fails the test on a failed call, so the 401 arrives through success.
        CustomerInfoApi.CustomerInfoResponse response = Await.customerInfo();
        assertEquals(401, response.getRcd());
        assertNull(response.getMi());
        // With mi null, the converted user has a null customer id.
        assertNull(new ConvertToUserFromCustomerInfoResponse(response).execute().getCustomerId());
    }
}
