/*
 * Drives the watch-history feature through AppDriver and the Screens helpers. Three items are
 * recorded through the API helper and Home is pulled to refresh, which should show the history
 * strip and the recommend section. "See more" then opens the grid, whose edit mode deletes one
 * item and, after a confirming dialog, clears the rest. Two late-answer cases follow, both built
 * on openHeld, which opens the list with its AsyncTask held by AppDriver.holding. A list left
 * before its request answers must throw nothing. A list cleared before it loads must end empty
 * with no loading view. Views and fragments are looked up afresh on each call because navigation
 * recreates them.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.BaseActivity;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.WatchHistoryFragment;
import jp.co.taltario.shoppingsearch.model.WatchHistoryApiHelper;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.view.WatchHistoryEditButtonView;

/**
 * Items watched (with Home's strip and "checked items"): they show on Home after a pull; "see more" opens the list,
 * where edit mode deletes one and, after confirming, all.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {

    @Test
    public void watchedItemsShowOnHomeAndTheListDeletesOneThenAll() throws Exception {
        AppDriver app = Screens.launchLaterRun();
        View home = Screens.fragment(app, HomeFragment.class).getView();
        // Before anything is watched, Home's history section is hidden.
        assertFalse(home.findViewById(R.id.watch_history_layout).isShown());

        for (String code : new String[] {"TLT0125A0001", "TLT0125A0002", "TLT0225B0001"}) {
            WatchHistoryItem item = new WatchHistoryItem();
            item.setItemCode(code);
            // Each add is followed by half a second of main-looper and background time before the
            // next code is added.
            WatchHistoryApiHelper.INSTANCE.addWatchHistory(item);
            app.run(Duration.ofMillis(500));
        }
        // Home only shows the strip after it reloads, and pulling it is that reload.
        Screens.pull(home);
        // Both sections must be shown before the text check below, which reads the section heading
        // and the recommend header together.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> home.findViewById(R.id.show_watch_history).isShown()
                && home.findViewById(R.id.recommend_layout).isShown()));
        assertTrue(app.texts().containsAll(java.util.List.of("最近チェックした商品",
                app.current().getString(R.string.home_section_header_recommend))));

        home.findViewById(R.id.show_watch_history).performClick();
        // A count of three matches the three codes added above.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> Screens.fragment(app, WatchHistoryFragment.class) != null
                && grid(app).isShown() && grid(app).getAdapter() != null && grid(app).getAdapter().getCount() == 3));

        // The list puts its edit button in the header when the list has loaded.
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> editButton(app) != null));
        // The same button object is kept through the whole edit sequence, so its visibility can be
        // read after the clear.
        WatchHistoryEditButtonView edit = editButton(app);
        edit.performClick();
        app.run(Duration.ofMillis(300));
        // The first click switches edit mode on; the 300 ms run lets that settle before isEditable
        // is read.
        assertTrue(edit.isEditable());
        // The remove icon is searched for among the first cell's descendants. Deletion is
        // asynchronous, so the count is awaited rather than read at once.
        Screens.view(grid(app).getChildAt(0), v -> v.getId() == R.id.remove_icon).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> grid(app).getAdapter().getCount() == 2));

        // In edit mode a second click on the same button asks to clear everything, and the test
        // expects an AlertDialog for that.
        edit.performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(app.texts().contains(app.current().getString(R.string.msg_watch_history_confirm_clear)));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the empty text must show, the dialog must be closed and the
        // edit button must be INVISIBLE rather than GONE.
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> app.current().findViewById(R.id.no_item_text).isShown()));
        assertFalse(confirm.isShowing());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        // The list's own history request held back until released: a list left at once takes its late answer quietly;
        // one cleared before it has loaded is set up empty and its loading view goes.
        WatchHistoryItem item = new WatchHistoryItem();
        item.setItemCode("TLT0125A0001");
        // One item is re-added so that Home shows its strip again and openHeld can open the list.
        WatchHistoryApiHelper.INSTANCE.addWatchHistory(item);
        app.run(Duration.ofMillis(500));
        app.current().onBackPressed();
        List<Runnable> held = openHeld(app);
        // A reference to the fragment opened with its request held is kept so its detachment can
        // be awaited after leaving.
        WatchHistoryFragment left = Screens.fragment(app, WatchHistoryFragment.class);
        app.current().onBackPressed();
        // A null context means the fragment has been detached from its activity.
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> left.getContext() == null));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Anything that reaches this thread's uncaught-exception handler while the late answer is
        // delivered is collected. The previous handler is restored before the list of crashes is
        // checked.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AppDriver.release(held);
        app.run(Duration.ofSeconds(3));
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);

        // In the second case the request is still held while the user clears the list.
        held = openHeld(app);
        // The first click enters edit mode and the second asks to clear.
        editButton(app).performClick();
        app.run(Duration.ofMillis(300));
        editButton(app).performClick();
        // Comparing with the first dialog keeps the wait from passing on that earlier, dismissed
        // one.
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> app.current().findViewById(R.id.no_item_text).isShown()
                && !((BaseActivity) app.current()).isLoadingViewVisible()));
        AppDriver.release(held);
    }

    /** From Home, refreshed, opens the watched list; returns the tasks it started (its history request), held. */
    private static List<Runnable> openHeld(AppDriver app) throws Exception {
        // Waits for Home to be shown again after a back press.
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> Screens.fragment(app, HomeFragment.class) != null));
        View home = Screens.fragment(app, HomeFragment.class).getView();
        Screens.pull(home);
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> home.findViewById(R.id.show_watch_history).isShown()));
        // The pull's refresh above runs unheld. Only tasks started during the click and the wait
        // inside this action are held, including any other task the screen starts in that window.
        return AppDriver.holding(() -> {
            home.findViewById(R.id.show_watch_history).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> Screens.fragment(app, WatchHistoryFragment.class) != null
                    && editButton(app) != null));
        });
    }

    /**
     * Searches the whole decor view, not the fragment, because the button sits in the activity's
     * header.
     */
    private static WatchHistoryEditButtonView editButton(AppDriver app) {
        return (WatchHistoryEditButtonView) Screens.view(Screens.decor(app), v -> v instanceof WatchHistoryEditButtonView);
    }

    /**
     * Looked up on each call because every opening of the list makes a new fragment.
     */
    private static GridView grid(AppDriver app) {
        return Screens.fragment(app, WatchHistoryFragment.class).getView().findViewById(R.id.grid_view);
    }
}
