/*
 * Drives the item detail screen end to end under Robolectric. Each test launches the app through
 * AppDriver, either with a deep link or by starting ItemDetailActivity, and then polls with
 * runUntil until the expected texts or views appear within WAIT. The first test walks one item's
 * detail in order: price, size table, colour pager, banner, watch history on the server, image
 * viewer, order notes dialog and the description's links. It closes each dialog before opening the
 * next, so ShadowDialog.getLatestDialog always means the one just opened. The other tests cover an
 * item that is not on sale and a non-returnable item opened from the timesale activity.
 */
package jp.co.taltario.shoppingsearch.item;

import static jp.co.taltario.shoppingsearch.item.ItemScreens.WAIT;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.currentFragment;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.showsText;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.extension.LinkMovementMethodEx;
import jp.co.taltario.shoppingsearch.fragment.ItemDetailFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;

/** The item detail, from a link given to the start and from timesale.ItemDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    /**
     * Steps share one launched app and depend on their order: the back press after the first link
     * must land on the first item again.
     */
    @Test
    public void detailFromAnItemLinkShowsTheItemAndItsLinksOpenDetailOrWebPage() throws Exception {
        // The deep link carries the item code, so MainActivity opens straight on that item's
        // detail without any tap.
        AppDriver app = AppDriver.launch("taltario.search://item/TLT0125A0002");
        // Both the name and the review count must show, so the wait ends only after the detail
        // data has been bound, not merely after the screen exists.
        assertTrue(app.runUntil(WAIT, () -> showsText(app, "ふんわりタッチ クルーネックニット") && showsText(app, "(6件)")));
        Activity main = app.current();
        assertTrue(main instanceof MainActivity);
        // price (tax included), sizes of the size table with their measures
        assertTrue(app.texts().toString(), showsText(app, "¥3,990(税込¥4,389)") || showsText(app, "4,389"));
        // Each label is checked as an exact whole text of one view, unlike showsText, which
        // matches substrings.
        for (String text : new String[] {"S", "M", "L", "着丈", "袖丈", "58"}) {
            assertTrue(text + " in " + app.texts(), app.texts().contains(text));
        }
        // a returnable item: no 返品不可 label, no notice
        assertFalse(showsText(app, "返品不可") || showsText(app, "返品・交換ができません"));
        // colour chips: one tab per image of the pager, and the page text counts them
        ViewPager pager = shown(main, R.id.item_detail_viewpager);
        TabLayout chips = shown(main, R.id.item_detail_tab);
        assertEquals(pager.getAdapter().getCount(), chips.getTabCount());
        // The page label starts at 1 because nothing has swiped the pager yet; with 4 images it
        // must read 1/4.
        assertEquals("1/" + pager.getAdapter().getCount(), ((TextView) shown(main, R.id.page_info)).getText().toString());
        // the banner and the recommendations load
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.item_detail_banner) != null
                && shown(main, R.id.recommend_layout) != null));

        // the watch history got the item (browsing server of the stand-in, by the device id)
        String duid = PreferencesHelper.getString(RuntimeEnvironment.getApplication(), "duid");
        // A GET on that server's list for this device must now name the item, which proves the app
        // sent the view to the server and did not only show it.
        assertTrue(ItemScreens.get("https://browsing.shop.example/select?loginflg=0&tan=" + duid).contains("TLT0125A0002"));

        // the image viewer opens on a tap on the loaded image
        assertTrue(app.runUntil(WAIT, () -> pagerImage(pager) != null && pagerImage(pager).hasOnClickListeners()));
        pagerImage(pager).performClick();
        // Looking up the viewer's pager id tells the image viewer apart from any other dialog that
        // might be the latest one.
        assertTrue(app.runUntil(WAIT, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.item_image_viewer_viewpager) != null));
        // Closing the viewer first keeps the next getLatestDialog check from passing on this
        // still-open dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_item_image_viewer).performClick();

        // the notes about ordering: a web dialog with the shop's page for the item
        shown(main, R.id.notes_about_order).performClick();
        // The close button id marks this as the notes dialog; its WebView URL is set
        // asynchronously, so the next wait polls for it.
        assertTrue(app.runUntil(WAIT, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.close_notes_dialog) != null));
        WebView notes = ShadowDialog.getLatestDialog().findViewById(R.id.webview_view);
        assertTrue(app.runUntil(WAIT, () -> notes.getUrl() != null));
        // The notes page is requested with a query parameter that must carry this item's code.
        assertTrue(notes.getUrl(), notes.getUrl().startsWith("https://www.shop.example/appliget/?param=") && notes.getUrl().contains("TLT0125A0002"));
        // Closed so the description below is in the visible tree again for shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_notes_dialog).performClick();

        // an item link of the description opens the detail of that item
        TextView description = shown(main, R.id.detail_description);
        // tapLink asserts that the URL exists as a span before firing it, so a description without
        // this link fails here.
        tapLink(description, "https://www.shop.example/item/TLT0125A0001");
        // The message shows which fragment is on top and what texts are shown, in case the second
        // item never appears.
        assertTrue(currentFragment(main) + " " + app.texts(), app.runUntil(WAIT, () -> showsText(app, "コットン天竺 VネックTシャツ")));
        assertTrue(currentFragment(main) instanceof ItemDetailFragment);
        // Back must pop the second item's detail and show the first item again, proving that
        // detail pages stack.
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> showsText(app, "ふんわりタッチ クルーネックニット")));
        // another link opens a web page
        tapLink(shown(main, R.id.detail_description), "https://www.shop.example/userguide/care/");
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof WebViewFragment));
    }

    /**
     * An unknown item code gets the not-on-sale dialog instead of a detail; confirming it must
     * leave the detail fragment.
     */
    @Test
    public void anItemTheServerDoesNotSellShowsTheDialogAndGoesBack() {
        AppDriver app = AppDriver.launch("taltario.search://item/TLT9999Z9999");
        assertTrue(app.runUntil(WAIT, () -> showsText(app, "この商品は現在販売しておりません。")));
        // The latest dialog is cast to AlertDialog; if the app showed another kind of dialog, this
        // throws ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(WAIT, () -> !(currentFragment(app.current()) instanceof ItemDetailFragment)));
    }

    /**
     * No deep link here: the app starts on MainActivity and the timesale screen is opened by hand,
     * with an Item holding only its code and URL.
     */
    @Test
    public void timeSaleItemDetailActivityShowsTheDetailOfANonReturnableItem() {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof MainActivity));
        Item item = new Item();
        item.setItemCode("TLT0425D0001");
        item.setItemUrl("https://www.shop.example/item/TLT0425D0001");
        // Everything else shown on the detail (name, review count, return label) must come from
        // the server, since the Item carries nothing more.
        app.current().startActivity(ItemDetailActivity.newIntent(app.current(), item));
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof ItemDetailActivity
                && showsText(app, "軽量 ローカットスニーカー") && showsText(app, "(88件)")));
        // The not-on-sale dialog text must be absent, so this code resolves to a live item.
        assertFalse(showsText(app, "この商品は現在販売しておりません。"));
        // an item the shop marks as not returnable: the label and the notice
        assertTrue(app.texts().toString(), showsText(app, "返品不可") && showsText(app, "※この商品は返品・交換ができません。"));
    }

    /**
     * Searches the pager's child pages (all pages it has created, not only the current one) for an
     * item_image whose drawable is set. It returns null while no image has loaded, and runUntil
     * calls it again on every poll.
     */
    private static ImageView pagerImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.item_image);
            if (image != null && image.getDrawable() != null) {
                return image;
            }
        }
        return null;
    }

    /** Hands the link to the text view's LinkMovementMethodEx listener, as its tap on the link does. */
    private static void tapLink(TextView text, String url) throws Exception {
        Spannable spannable = (Spannable) text.getText();
        boolean found = false;
        for (URLSpan candidate : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            // Every span is checked, and any single exact match sets found.
            found |= candidate.getURL().equals(url);
        }
        assertTrue(url, found);
        LinkMovementMethodEx method = (LinkMovementMethodEx) text.getMovementMethod();
        Field listener = LinkMovementMethodEx.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((LinkMovementMethodEx.OnUrlClickListener) listener.get(method)).onUrlClick(text, Uri.parse(url));
    }
}
