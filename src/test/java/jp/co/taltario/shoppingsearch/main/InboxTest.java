/*
 * Checks the inbox on the Setting tab through Leanplum's own inbox and the InboxFragment's list.
 * The test first waits for Leanplum to sync its messages, then opens the tab and checks the list's
 * order and the unread label. Tapping the first row must both mark it read and follow its link to
 * the favourites.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.co.taltario.shoppingsearch.main.Screens.child;
import static jp.co.taltario.shoppingsearch.main.Screens.tap;
import static jp.co.taltario.shoppingsearch.main.Screens.text;
import static jp.co.taltario.shoppingsearch.main.Screens.waitFor;

import android.widget.ListView;

import com.leanplum.Leanplum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment;
import jp.co.taltario.shoppingsearch.fragment.InboxFragment;
import jp.co.taltario.shoppingsearch.model.entity.InboxMessage;

/** The inbox on the Setting tab: Leanplum's messages (the stand-in's), newest first, expired ones left out; a tap reads and follows. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void messagesUnreadCountAndTapToReadAndFollow() {
        AppDriver app = Screens.launch(null);
        MainActivity main = (MainActivity) app.current();
        // Leanplum holds four messages, but the list further down shows three, so this wait
        // ensures that one is filtered out by the app and not simply missing from the sync.
        waitFor(app, "the inbox to sync", () -> Leanplum.getInbox().count() == 4);

        tap(app, main.findViewById(R.id.tab_setting));
        waitFor(app, "the inbox", () -> child(main) instanceof InboxFragment);
        InboxFragment inbox = (InboxFragment) child(main);
        ListView list = inbox.getView().findViewById(R.id.list);
        // The adapter is set after the fragment appears, so its presence and count are polled
        // together.
        waitFor(app, "the messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("お気に入り商品をチェックしよう", ((InboxMessage) list.getAdapter().getItem(0)).getTitle());
        assertEquals("秋の新作特集", ((InboxMessage) list.getAdapter().getItem(1)).getTitle());
        assertEquals("ご利用ガイド", ((InboxMessage) list.getAdapter().getItem(2)).getTitle());
        // The label counts unread messages among the three listed, here two.
        assertEquals("未読2件", text(inbox.getView(), R.id.news_total));

        // a tap marks the message read and follows its link (taltario.search://favorite)
        InboxMessage first = (InboxMessage) list.getAdapter().getItem(0);
        int unread = Leanplum.getInbox().unreadCount();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Half a second of looper time lets the read mark and the navigation run before the counts
        // are compared.
        app.run(Duration.ofMillis(500));
        assertTrue(first.isRead());
        // Exactly one message must change to read; a tap that marked several would fail here.
        assertEquals(unread - 1, Leanplum.getInbox().unreadCount());
        waitFor(app, "favourites", () -> child(main) instanceof FavoriteFragment);
        assertFalse(child(main) instanceof InboxFragment);
    }
}
