/*
 * Checks favourites for an item detail opened from a deep link. While logged out, the favourite
 * list shows a login layout and the detail's favourite button leads to LoginActivity. After
 * logging in, one size is added from the colour/size list and appears in the grid list. A
 * reflected A/B field then switches to the recycler list: a tap the shop refuses keeps the
 * toggle's state, and an accepted tap removes the favourite. A second test feeds FavoritesParser a
 * hand-built response to check that an entry without a skuCode is dropped. Row and list lookups
 * are shared with CartTest, and waits with ItemScreens.
 */
package jp.co.taltario.shoppingsearch.item;

import static jp.co.taltario.shoppingsearch.item.CartTest.list;
import static jp.co.taltario.shoppingsearch.item.CartTest.row;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.WAIT;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.currentFragment;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.showsText;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.shown;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment;
import jp.co.taltario.shoppingsearch.fragment.FavoriteSelectionFragment;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.model.parser.FavoritesParser;
import jp.co.taltario.shoppingsearch.view.FavoriteIconView;

/** Favourites from the detail's colour/size list, the favourite list (both variants), the login prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteTest {
    private static final String NAME = "コットン天竺 VネックTシャツ";
    /**
     * The SKU row used for every add and removal, and the skuCode of the parsed entry.
     */
    private static final String BLACK_M = "NNNTLT0125A0001001102";

    @Test
    public void loggedOutPromptsLoginThenAddsListsAndRemovesFavourites() throws Exception {
        AppDriver app = AppDriver.launch("taltario.search://item/TLT0125A0001");
        assertTrue(app.runUntil(WAIT, () -> showsText(app, NAME)));
        Activity main = app.current();
        // Tapping waits for the button to be both shown and clickable.
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.favorite_button) != null && shown(main, R.id.favorite_button).isClickable()));

        // logged out: the favourite list shows its login layout
        openFavoriteList(app, main);
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.favorite_logout_scroll) != null));
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.favorite_button) != null));

        // logged out: the detail's favourite button asks for the login, then shows the colour/size list
        shown(main, R.id.favorite_button).performClick();
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof LoginActivity));
        // After ItemScreens.logIn, the global login flag must be set and the colour/size list must
        // come up with three colour groups.
        ItemScreens.logIn(app, main);
        assertTrue(ShoppingSearchApplication.getApp().getGlobalData().isLogin());
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteSelectionFragment
                && list(main) != null && list(main).getExpandableListAdapter().getGroupCount() == 3));

        // add one size; the grid list (variant A) shows it
        addFavorite(app, main);
        openFavoriteList(app, main);
        // The grid is variant A's layout; its single adapter item must be the added product.
        assertTrue(app.runUntil(WAIT, () -> {
            GridView grid = shown(main, R.id.grid_view);
            return grid != null && grid.getAdapter().getCount() == 1 && NAME.equals(((Item) grid.getAdapter().getItem(0)).getItemName());
        }));
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteSelectionFragment));

        // variant B (Leanplum test 14 B): the recycler list with the SKU's price; its toggle removes it
        Field variant = ShoppingSearchApplication.class.getDeclaredField("lpABTestVar14Local");
        // Sets the private variant field directly on the application instance; LP_TEST_14_B is
        // expected to bring the recycler list on the next opening.
        variant.setAccessible(true);
        variant.setInt(ShoppingSearchApplication.getApp(), ShoppingSearchApplication.LP_TEST_14_B);
        openFavoriteList(app, main);
        // A price containing the yen sign shows that the cell's price was bound, not just that a
        // cell exists.
        boolean listed = app.runUntil(WAIT, () -> {
            RecyclerView cells = shown(main, R.id.favorite_recycler_view);
            return cells != null && cells.getChildCount() == 1
                    && ((TextView) cells.getChildAt(0).findViewById(R.id.price_text_view)).getText().toString().contains("¥");
        });
        assertTrue(listed);
        RecyclerView cells = shown(main, R.id.favorite_recycler_view);
        // A refused tap on a cell that is still a favourite must leave its toggle checked.
        tapRefused(app, cells, true);
        ShadowToast.reset();
        // With the session restored, the same toggle removes the favourite and the delete toast is
        // expected.
        tap(cells);
        assertTrue(app.runUntil(WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.getString(R.string.msg_favorite_delete_succeeded), ShadowToast.getTextOfLatestToast());
        // Once removed, a refused tap must leave the toggle unchecked.
        tapRefused(app, cells, false);
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteSelectionFragment));

        // removed: the list (variant A again) shows its empty layout
        variant.setInt(ShoppingSearchApplication.getApp(), 0);
        openFavoriteList(app, main);
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.favorite_no_item_scroll) != null));

        // back on the colour/size list at once, the removed size is no favourite: a tap adds it again
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteSelectionFragment));
        // The add must succeed with the add toast, which shows that the colour/size list no longer
        // counts the size as a favourite.
        addFavorite(app, main);
    }

    @Test
    public void aListEntryWithoutSkuCodeIsSkipped() {
        // The template has two slots, the name and an optional skuCode pair with its trailing
        // comma; passing "" leaves the first entry with no skuCode key at all.
        String entry = "{\"itemName\":\"%s\",\"imgUrl\":\"/i.jpg\",\"detailUrl\":\"/item\",%s\"maxSalesPriceWithoutTax\":\"1,790\","
                + "\"minSalesPriceWithoutTax\":\"1,590\",\"soldOut\":false,\"displayItemTagList\":[]}";
        SearchResult result = FavoritesParser.parse("{\"statusCode\":\"200\",\"data\":{\"allNum\":2,\"start\":1,\"end\":2,\"list\":["
                + String.format(entry, "no sku", "") + "," + String.format(entry, NAME, "\"skuCode\":\"" + BLACK_M + "\",") + "]}}");
        // Only the entry that carries a skuCode survives parsing.
        assertEquals(1, result.getItemList().size());
        // The expected item code is BLACK_M without its first three characters.
        assertEquals("TLT0125A0001001102", result.getItemList().get(0).getItemCode());
    }

    /**
     * Taps the recycler list's first toggle without the shop's session: the shop refuses, and the cell, bound again,
     * still shows the favourite state it had.
     */
    private static void tapRefused(AppDriver app, RecyclerView cells, boolean favourite) {
        CookieManager cookies = CookieManager.getInstance();
        // The session cookie string is saved before all cookies are cleared so the tap goes out
        // without it. getCookie gives null when no cookie is set, so the split below needs the
        // login to have left one.
        String session = cookies.getCookie("https://www.shop.example");
        cookies.removeAllCookies(null);
        ShadowToast.reset();
        tap(cells);
        // Any toast counts here; only the arrival of an answer to the refused request is awaited,
        // not its text.
        assertTrue(app.runUntil(WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
        // getCookie joins the pairs with "; ", so each pair is split out and set again one by one.
        for (String cookie : session.split("; ")) {
            cookies.setCookie("https://www.shop.example", cookie);
        }
        // Rebinding the first cell makes it show the state from the adapter's data rather than the
        // checked flag the tap left on the toggle.
        cells.getAdapter().notifyItemChanged(0);
        app.run(Duration.ofMillis(500));
        assertEquals(favourite, ((ToggleButton) cells.getChildAt(0).findViewById(R.id.favorite_toggle_button)).isChecked());
    }

    private static void tap(RecyclerView cells) {
        View toggle = cells.getChildAt(0).findViewById(R.id.favorite_toggle_button);
        toggle.setPressed(true); // a tap presses it; the cell acts on pressed changes only
        // The press is released afterwards so the next tap starts from an unpressed toggle.
        toggle.performClick();
        toggle.setPressed(false);
    }

    private static void addFavorite(AppDriver app, Activity main) {
        // The list loads after navigation, so the three colour groups are awaited before a row is
        // built.
        assertTrue(app.runUntil(WAIT, () -> list(main) != null && list(main).getExpandableListAdapter().getGroupCount() == 3));
        ShadowToast.reset();
        // CartTest.row binds a fresh child view from the adapter and expands its group, so the
        // click reaches the adapter's own listener.
        row(main, BLACK_M).findViewById(R.id.favorite_icon).performClick();
        assertTrue(app.runUntil(WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.getString(R.string.msg_favorite_add_succeeded), ShadowToast.getTextOfLatestToast());
    }

    private static void openFavoriteList(AppDriver app, Activity main) {
        // The icon is found by type, as the first shown FavoriteIconView in a depth-first walk of
        // the window.
        View icon = favoriteIcon(main.getWindow().getDecorView());
        if (icon == null) {
            // The failure message records the header's child count and visibility, the current
            // fragment and the screen texts.
            LinearLayout header = main.findViewById(R.id.header_icon_layout);
            throw new AssertionError("header icons: " + header.getChildCount() + " shown " + header.isShown() + " "
                    + currentFragment(main) + " " + texts(main));
        }
        icon.performClick();
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteFragment));
    }

    private static View favoriteIcon(View view) {
        // A FavoriteIconView that is not shown is skipped, but if it is a ViewGroup its children
        // are still searched.
        if (view instanceof FavoriteIconView && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = favoriteIcon(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no shown icon exists, which openFavoriteList turns into an AssertionError.
        return null;
    }
}
