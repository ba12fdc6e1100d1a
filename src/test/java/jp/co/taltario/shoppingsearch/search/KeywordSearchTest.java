/*
 * Types into the header's search box and follows the suggestion list through three states:
 * catalogue words while text is typed, saved keywords when the box is empty, and an empty history
 * once the single saved keyword is deleted. Row 0 is always the search-history row, so counts run
 * one above the number of entries. The search key runs the keyword and is checked by the hit
 * count.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.ThumbnailFragment;
import jp.co.taltario.shoppingsearch.model.entity.Suggest;

/** Keyword search from the header's search box, its suggestions, and deleting a suggested history entry. */
@RunWith(RobolectricTestRunner.class)
public class KeywordSearchTest {

    private static ListView suggestList(Steps steps) {
        // The list may be null before the box is used, which is why each wait tests for null
        // first.
        return steps.main().findViewById(R.id.keyword_search_list_view);
    }

    @Test
    public void typedKeywordSuggestsAndFindsItemsSavedKeywordCanBeDeletedEmptyKeywordFindsAll() {
        Steps steps = Steps.start();

        // Typing suggests the catalogue's words; the first row is the search-history row.
        steps.type("シャツ");
        // More than one row is needed, because row 0 is the history row.
        steps.until("suggestions", () -> suggestList(steps) != null && suggestList(steps).getAdapter() != null
                && suggestList(steps).getAdapter().getCount() > 1);
        // rowsOf wraps each row's text in bars, so a check for |text| matches a whole row.
        String rows = Steps.rowsOf(suggestList(steps));
        assertTrue(rows, rows.startsWith("|検索履歴|"));
        assertTrue(rows, rows.contains("|綿100% オックスフォードシャツ|"));

        // The search key finds the stand-in's matching items.
        steps.searchKey("全3件");

        // With the box emptied, the suggestions are the keywords searched so far, each with a delete button.
        steps.type("");
        steps.until("keyword history", () -> suggestList(steps) != null && suggestList(steps).getAdapter() != null
                && Steps.rowsOf(suggestList(steps)).contains("|シャツ|"));
        ListView suggestions = suggestList(steps);
        // Two rows: the history row and the one keyword searched so far.
        assertEquals(2, suggestions.getAdapter().getCount());
        View row = suggestions.getAdapter().getView(1, null, suggestions);
        assertEquals("シャツ", ((Suggest) suggestions.getAdapter().getItem(1)).getDipsKeyword());
        View delete = row.findViewById(R.id.list_close);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The row is removed from the adapter at once, before any idle.
        assertEquals(1, suggestions.getAdapter().getCount());
        steps.idle();

        // The stand-in has forgotten it: asked again, the history is empty.
        steps.type("x");
        steps.type("");
        steps.until("empty keyword history", () -> suggestList(steps) != null && suggestList(steps).getAdapter() != null
                && suggestList(steps).getAdapter().getCount() == 1);
        assertFalse(Steps.rowsOf(suggestList(steps)).contains("|シャツ|"));

        // An empty keyword is searched as it is: everything.
        steps.searchKey("全12件");
    }
}
