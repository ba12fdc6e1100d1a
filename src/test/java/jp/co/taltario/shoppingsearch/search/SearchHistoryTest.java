/*
 * Drives the app through Steps to check the search history screen. Two keyword searches build the
 * history. The Search tab's history row then opens SearchHistoryFragment, where the test checks
 * the list order and count, deletes one row in edit mode, and taps the remaining row to search
 * again. The app keeps the history between steps, so each step depends on the ones before it
 * running in this order.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.SearchFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchHistoryFragment;
import jp.co.taltario.shoppingsearch.fragment.ThumbnailFragment;
import jp.co.taltario.shoppingsearch.view.SearchHistoryEditButtonView;

/** The searches made are listed; edit mode deletes one; a tap searches again. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /**
     * Searches the view tree depth-first and returns the first SearchHistoryEditButtonView, or
     * null if there is none. The test starts from the window's decor view, not the fragment's
     * view, because the button sits in the header.
     */
    private static SearchHistoryEditButtonView editButton(View view) {
        if (view instanceof SearchHistoryEditButtonView) {
            return (SearchHistoryEditButtonView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchHistoryEditButtonView found = editButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void historyListsSearchesEditModeDeletesAndTapSearchesAgain() {
        Steps steps = Steps.start();
        steps.type("ニット");
        steps.searchKey("全2件");
        steps.type("シャツ");
        steps.searchKey("全3件");

        steps.tab(R.id.tab_search);
        steps.screen(SearchFragment.class);
        Steps.tapRow(steps.child().getView().findViewById(R.id.list), "検索履歴から探す");
        SearchHistoryFragment history = steps.screen(SearchHistoryFragment.class);
        View root = history.getView();
        ListView list = root.findViewById(R.id.list);
        TextView count = root.findViewById(R.id.section).findViewById(R.id.list_text);
        // The list fills asynchronously, so the test waits for an adapter and two laid-out rows,
        // one for each search made above.
        steps.until("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("全2件", count.getText().toString());
        String rows = Steps.rowsOf(list);
        // Newest first: "シャツ" was searched after "ニット", so its index in the joined row text must
        // be the lower one. If either row is missing, the check fails.
        assertTrue(rows, rows.indexOf("シャツ") >= 0 && rows.indexOf("シャツ") < rows.indexOf("ニット"));

        // Edit mode: the row's icon deletes it.
        SearchHistoryEditButtonView edit = editButton(steps.main().getWindow().getDecorView());
        assertTrue("edit button in the header", edit != null);
        // The first click enters edit mode and shows "完了". The click at 71 leaves it again and
        // shows "編集".
        edit.performClick();
        assertEquals("完了", edit.getText().toString());
        // In edit mode, row 0's list_arrow is the delete icon. Row 0 is the newest search, "シャツ".
        list.getChildAt(0).findViewById(R.id.list_arrow).performClick();
        steps.until("deleted", () -> "全1件".equals(count.getText().toString()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_search_history_delete_succeeded), ShadowToast.getTextOfLatestToast());
        edit.performClick();
        assertEquals("編集", edit.getText().toString());

        // A tap searches that condition again.
        steps.idle();
        // The only row left is "ニット", so searching it again must bring back the first search's
        // count, "全2件".
        list.performItemClick(list.getChildAt(0), 0, 0);
        steps.screen(ThumbnailFragment.class);
        steps.until("item list", () -> "全2件".equals(steps.hitCount()));
    }
}
