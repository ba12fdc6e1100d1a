/*
 * Checks that a later run picks the review popup over the campaign popup until the running version
 * name is stored as answered. standInPopup reaches into StubServers by reflection to get the very
 * JsonObject its routes hold. The test edits that shared object in place and resets it in finally.
 * The first launch answers "No" on the review dialog. The second launch must then get a plain
 * PopupDialog whose image loads.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.fragment.dialog.PopupDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.ReviewPopupDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.TutorialDialog;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import stubs.server.StubServers;

/**
 * A later run asks for a review until this version has been answered, then shows the campaign popup instead.
 * The stand-in's Popup.json gives both popups probability 0; this test raises them to 100 while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void laterRunsShowTheReviewUntilAnsweredThenTheCampaign() throws Exception {
        JsonObject popup = standInPopup();
        popup.getAsJsonObject("review").addProperty("probability", 100);
        popup.getAsJsonObject("campaign").addProperty("probability", 100);
        try {
            AppDriver app = Screens.launchLaterRun();
            assertTrue(app.runUntil(Duration.ofSeconds(30), () -> Screens.fragment(app, ReviewPopupDialog.class) != null));
            // The tutorial must not be on screen alongside the review popup on a later run.
            assertNull(Screens.fragment(app, TutorialDialog.class));

            // "No" saves the version and opens the opinion page.
            Screens.fragment(app, ReviewPopupDialog.class).getView().findViewById(R.id.review_no).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(30), () -> Screens.fragment(app, WebViewFragment.class) != null));
            // The stored last_reviewed_version must equal the running version name; the second
            // launch below depends on this value to skip the review.
            assertEquals(SystemManager.getVersionName(RuntimeEnvironment.getApplication()),
                    PreferencesHelper.getString(RuntimeEnvironment.getApplication(), "last_reviewed_version"));

            // The next run of this version skips the review and shows the campaign with its image.
            AppDriver again = Screens.launchLaterRun();
            // (ReviewPopupDialog is a PopupDialog too.)
            assertTrue(again.runUntil(Duration.ofSeconds(30), () -> Screens.fragment(again, PopupDialog.class) != null));
            // The exact class comparison rules out ReviewPopupDialog, which the instance search in
            // Screens.fragment would also accept.
            assertEquals(PopupDialog.class, Screens.fragment(again, PopupDialog.class).getClass());
            // The popup's image arrives asynchronously, so its drawable is polled rather than read
            // once.
            assertTrue(again.runUntil(Duration.ofSeconds(30), () -> ((android.widget.ImageView) Screens.fragment(again, PopupDialog.class)
                    .getView().findViewById(R.id.review_img)).getDrawable() != null));
        } finally {
            // The object edited here is the same one the routes keep, so without this reset the
            // raised probabilities would remain for anything that reads it afterwards, whether the
            // test passed or failed.
            popup.getAsJsonObject("review").addProperty("probability", 0);
            popup.getAsJsonObject("campaign").addProperty("probability", 0);
        }
    }

    /** The stand-in content server's Popup.json (its shop data), reached through the stand-ins' routes. */
    private static JsonObject standInPopup() throws Exception {
        // The servers are started before ROUTES is read, because the lookup below expects an entry
        // for the coin host.
        StubServers.start();
        Field routes = StubServers.class.getDeclaredField("ROUTES");
        routes.setAccessible(true);
        // ROUTES maps a host name to a list; the first entry for the coin host carries the shop
        // field that holds the popup data.
        Object coin = ((Map<String, List<?>>) routes.get(null)).get("app.coin.shop.example").get(0);
        Field shop = coin.getClass().getDeclaredField("shop");
        shop.setAccessible(true);
        Object data = shop.get(coin);
        Field popup = data.getClass().getDeclaredField("popup");
        popup.setAccessible(true);
        // Fails with the given message if the shop data has no popup object, rather than with a
        // null dereference in the caller.
        assertNotNull("the stand-ins run in another sandbox", popup.get(data));
        return (JsonObject) popup.get(data);
    }
}
