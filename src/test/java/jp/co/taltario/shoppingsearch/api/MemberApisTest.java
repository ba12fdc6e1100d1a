/*
 * Runs one member journey in a fixed order, since each step needs the session state the one before
 * left: a guest's add refused, a login through the login screen, member-only calls, and a second
 * app start. One shared AtomicReference is cleared before each call. Helpers wrap the callback
 * interfaces so that each outcome (a response, true, false or an error message) lands in it for
 * Await.value. The customer info supplies the visitor id that the attribute send and the
 * price-down calls use. The favourite read back from the list supplies the fields posted for the
 * device's notice.
 */
package jp.co.taltario.shoppingsearch.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.domain.impl.ConvertToUserFromCustomerInfoResponse;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.view.PriceDownOshiraseRecyclerViewAdapter;

/**
 * The APIs that work on the shop session the app keeps in its cookies: favourites (Retrofit ApiService), the
 * favourites' Leanplum attributes, the customer info and the price-down notices, first as the start's guest, then
 * after logging in on the login screen as the stand-in's member, and on the member's next start Home's price-down
 * area made of them.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberApisTest {

    /**
     * Kept in the NNN-prefixed form that the favourites API takes and returns. The price-down
     * notice reports the same item without the prefix, as TLT0125A0001.
     */
    private static final String SHIRT = "NNNTLT0125A0001";

    /**
     * A failure stores the shop's error message itself, so the test compares message text
     * directly; a success stores true.
     */
    private static FavoriteApi.AddFavoriteCallbackListener added(AtomicReference<Object> answer) {
        return new FavoriteApi.AddFavoriteCallbackListener() {
            @Override
            public void success() {
                answer.set(true);
            }

            @Override
            public void failed(String errorMessage) {
                answer.set(errorMessage);
            }
        };
    }

    /**
     * Clears the shared reference, then requests the list. The unchecked cast lets the caller pick
     * the type, so a failure's false shows up as a ClassCastException at the caller's assignment.
     */
    private static <T> T favorites(AtomicReference<Object> answer) {
        answer.set(null);
        FavoriteApi.getSharedInstance().requestFavorites(new FavoriteApi.GetFavoritesCallbackListener() {
            @Override
            public void success(FavoriteApi.GetFavoritesResponse favorites) {
                answer.set(favorites);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) Await.value(answer);
        return value;
    }

    /**
     * Uses a reference of its own, so count calls leave the shared one untouched. A failure stores
     * false, and the cast here then throws.
     */
    private static PriceDownOshiraseApi.GetPriceDownOshiraseCountResponse count(String duid, String user, boolean login) {
        AtomicReference<Object> answer = new AtomicReference<>();
        PriceDownOshiraseApi.getSharedInstance().getPriceDownOshiraseCount(duid, user, login,
                new PriceDownOshiraseApi.GetPriceDownOshiraseCountCallbackListener() {
                    @Override
                    public void success(PriceDownOshiraseApi.GetPriceDownOshiraseCountResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failed() {
                        answer.set(false);
                    }
                });
        return (PriceDownOshiraseApi.GetPriceDownOshiraseCountResponse) Await.value(answer);
    }

    @Test
    public void guestIsRefusedThenTheLoggedInMemberKeepsFavouritesAndGetsPriceDownNotices() {
        AppDriver app = AppDriver.launch(null);
        // Allows up to 60 s for the launch to reach MainActivity.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> app.current() instanceof MainActivity));
        AtomicReference<Object> answer = new AtomicReference<>();

        // The start's guest session: the shop refuses, and its message reaches the caller.
        FavoriteApi.getSharedInstance().addFavorite(SHIRT, added(answer));
        // The session is still a guest's here, so this is the refusal. It must run before the
        // login below.
        assertEquals("ログインしてください。", Await.value(answer));

        // Home's price-down area asks a guest to log in.
        app.current().findViewById(R.id.price_down_oshirase_login_button).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> app.current() instanceof LoginActivity));
        LoginActivity login = (LoginActivity) app.current();
        ((EditText) login.findViewById(R.id.login_mail_or_id)).setText("hanako@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("hanako123");
        // Submitting signs in. The test waits for the login screen to finish, then checks the
        // app-wide login flag.
        login.findViewById(R.id.login_login).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(60), login::isFinishing));
        assertTrue(ShoppingSearchApplication.getApp().getGlobalData().isLogin());

        // Home's member card reads the customer info and saves the user made of it.
        CustomerInfoApi.CustomerInfoResponse info = Await.customerInfo();
        assertEquals("ゴールド", info.getMi().getCustomerRankName());
        // The visitor id made here is what the attribute send and the price-down calls below use.
        User user = new ConvertToUserFromCustomerInfoResponse(info).execute();
        assertEquals("1000000001", user.getCustomerId());
        assertEquals(1520, user.getBalancePoint());
        assertEquals("V1000000001", user.getVisitorId());

        // Favourites: add (a code the shop does not know is refused with its message), the codes, the list, remove.
        answer.set(null);
        // The same code the guest could not add now succeeds under the member's session.
        FavoriteApi.getSharedInstance().addFavorite(SHIRT, added(answer));
        assertEquals(true, Await.value(answer));
        answer.set(null);
        // A code the shop does not know yields the shop's message through failed, not an
        // exception.
        FavoriteApi.getSharedInstance().addFavorite("NNNTLT9999Z9999", added(answer));
        assertEquals("お気に入り登録に失敗しました。", Await.value(answer));

        // Past the 30 s cache of the codes, so they come from the shop.
        FavoriteApi.Companion.setLastRequestTime(0);
        answer.set(null);
        // With the cache time zeroed, this call goes to the shop. Only SHIRT is listed, because
        // the unknown code was refused.
        FavoriteApi.getSharedInstance().requestFavoriteCodes(new FavoriteApi.GetFavoriteCodesCallbackListener() {
            @Override
            public void success(List<String> favoriteCodes) {
                answer.set(favoriteCodes);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        assertEquals(Collections.singletonList(SHIRT), Await.value(answer));

        FavoriteApi.GetFavoritesResponse list = favorites(answer);
        // This status code is a String, unlike the numeric codes the other responses carry.
        assertEquals("200", list.getStatusCode());
        FavoriteApi.Favorite shirt = list.getData().getList().get(0);
        assertEquals(SHIRT, shirt.getSkuCode());
        assertEquals("コットン天竺 VネックTシャツ", shirt.getItemName());
        // Prices here are formatted strings with a thousands comma. 1,749 is also the notice's
        // down price below.
        assertEquals("1,749", shirt.getAtRegSalesPriceInTaxL());

        // The member's next start: Home's price-down area shows the discounted favourite, found by its notice.
        AppDriver next = AppDriver.launch(null);
        // First waits for the recycler view to exist, then separately for it to be shown with at
        // least one cell, since the cells appear only once Home's requests have answered.
        assertTrue(next.runUntil(Duration.ofSeconds(60), () -> next.current() instanceof MainActivity
                && next.current().findViewById(R.id.price_down_oshirase_recycler_view) != null));
        RecyclerView cells = next.current().findViewById(R.id.price_down_oshirase_recycler_view);
        assertTrue(next.runUntil(Duration.ofSeconds(60), () -> cells.isShown()
                && cells.getAdapter() != null && cells.getAdapter().getItemCount() > 0));
        PriceDownOshiraseRecyclerViewAdapter.CellInfo cell = ((PriceDownOshiraseRecyclerViewAdapter) cells.getAdapter()).getCells().get(0);
        // Exactly one cell, for the one favourite that has a notice.
        assertEquals(1, cells.getAdapter().getItemCount());
        // The same price text that ItemApisTest derives for TLT0125A0001 from the search response.
        assertEquals("¥1,590〜\n(税込¥1,749〜)", cell.getPriceText());
        assertEquals("最大20%OFF", cell.getDiscountText());
        assertEquals("S〜LL", cell.getSizeText());

        // FavoriteApi sends the codes to Leanplum as the member's attributes.
        answer.set(null);
        // Sent with the visitor id from the customer info and the list of codes. The first entry
        // of the response tells whether it succeeded.
        LpSetUserAttributeAPI.getSharedInstance().sendFavorites(user.getVisitorId(), Collections.singletonList(SHIRT),
                new LpSetUserAttributeAPI.CallbackListener() {
                    @Override
                    public void success(LpSetUserAttributeAPI.LeanplumResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failed() {
                        answer.set(false);
                    }
                });
        assertTrue(((LpSetUserAttributeAPI.LeanplumResponse) Await.value(answer)).getResponse().get(0).getSuccess());

        // Price-down notices as Home asks them (device id, visitor id, logged in): the discounted favourite.
        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
        answer.set(null);
        // The visitor id together with login true selects the member's notices.
        PriceDownOshiraseApi.getSharedInstance().getPriceDownOshirase(duid, user.getVisitorId(), true,
                new PriceDownOshiraseApi.GetPriceDownOshiraseCallbackListener() {
                    @Override
                    public void success(PriceDownOshiraseApi.GetPriceDownOshiraseResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failed() {
                        answer.set(false);
                    }
                });
        PriceDownOshiraseApi.GetPriceDownOshiraseDetail notices =
                ((PriceDownOshiraseApi.GetPriceDownOshiraseResponse) Await.value(answer)).getDetail();
        assertEquals(1, notices.getTotalCount());
        PriceDownOshiraseApi.GetPriceDownOshiraseContext notice = notices.getOshiraseList().get(0).getContext();
        assertEquals("TLT0125A0001", notice.getItemNo());
        // 2,189 before and 1,749 now: a drop of 440.
        assertEquals("2,189", notice.getPastPriceMin());
        assertEquals("1,749", notice.getDownPriceMin());
        // The list marks the notice read, which the count then tells.
        assertEquals(1, count(duid, user.getVisitorId(), true).getDetail().getReadCount());

        // A device registers favourites at their price then; the device's count has the notice once it is cheaper.
        assertEquals(0, count(duid, "", false).getDetail().getTotalCount());
        answer.set(null);
        // Built from the favourite read back above, except that the past price is given as 2,189.
        // That is above the current 1,749, which is why the device's notice counts as a price
        // drop.
        PriceDownOshiraseApi.PostFavorite posted = new PriceDownOshiraseApi.PostFavorite(shirt.getItemName(),
                shirt.getSkuCode(), shirt.getAtRegSalesPriceL(), shirt.getAtRegSalesPriceH(),
                shirt.getMinSalesPriceWithoutTax(), shirt.getMaxSalesPriceWithoutTax(), "2,189",
                shirt.getAtRegSalesPriceInTaxH(), shirt.getMaxSalesPrice(), shirt.getMinSalesPrice(), shirt.getDetailUrl());
        // An empty user with login false registers under the device id only, the same pair the
        // count calls use.
        PriceDownOshiraseApi.getSharedInstance().requestToCreateOshirase(duid, "", false, Collections.singletonList(posted),
                new PriceDownOshiraseApi.CreatePriceDownOshiraseCallbackListener() {
                    @Override
                    public void success(PriceDownOshiraseApi.CreatePriceDownOshiraseResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failed() {
                        answer.set(false);
                    }
                });
        assertEquals(200, ((PriceDownOshiraseApi.CreatePriceDownOshiraseResponse) Await.value(answer)).getStatus());
        // Still unread, since no notice list has been fetched for the device, unlike the member's.
        assertEquals(1, count(duid, "", false).getDetail().getUnreadCount());

        answer.set(null);
        // Removes the one favourite so that the list read afterwards can be checked empty.
        FavoriteApi.getSharedInstance().removeFavorite(SHIRT, new FavoriteApi.RemoveFavoriteCallbackListener() {
            @Override
            public void success() {
                answer.set(true);
            }

            @Override
            public void failed(String errorMessage) {
                answer.set(errorMessage);
            }
        });
        assertEquals(true, Await.value(answer));
        // The list is empty after the removal, which also shows SHIRT was the only favourite held.
        FavoriteApi.GetFavoritesResponse empty = favorites(answer);
        assertTrue(empty.getData().getList().isEmpty());
    }
}
