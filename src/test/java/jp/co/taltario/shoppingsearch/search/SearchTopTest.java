/*
 * Walks the Search tab's top list. It checks the fixed rows, then opens a shop's categories, the
 * sale's categories and the history screen, tapping the tab each time to get back to the top list.
 * Rows are compared as "|text|" chunks built by Steps.rowsOf.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.CategoryFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchHistoryFragment;

/** The Search tab's top list leads to a shop's categories, the sale's categories and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTopTest {

    /**
     * The list is looked up again on every call because the child fragment changes after each
     * navigation. A ListView kept from an earlier screen would be stale.
     */
    private static ListView list(Steps steps) {
        return steps.child().getView().findViewById(R.id.list);
    }

    private static String categories(Steps steps) {
        CategoryFragment categories = steps.screen(CategoryFragment.class);
        // Waits until more than one category row is bound, then returns every row's text joined.
        steps.until("categories", () -> list(steps).getAdapter() != null && list(steps).getAdapter().getCount() > 1);
        return Steps.rowsOf(list(steps));
    }

    @Test
    public void shopsSaleAndHistoryRows() {
        Steps steps = Steps.start();
        steps.tab(R.id.tab_search);
        steps.screen(SearchFragment.class);
        String rows = Steps.rowsOf(list(steps));
        // Each expected row is wrapped in pipes so it matches a whole row text, not part of a
        // longer one.
        for (String row : new String[] {"|条件から探す|", "|検索履歴から探す|", "|カテゴリから探す|", "|レディース|", "|メンズ|", "|SALE|"}) {
            assertTrue(rows, rows.contains(row));
        }

        // A shop: its categories only.
        Steps.tapRow(list(steps), "メンズ");
        String men = categories(steps);
        // A shop's categories carry counts such as "(1)". hasRow finds "インテリア" with or without a
        // count, so its absence is checked either way.
        assertTrue(men, men.contains("|トップス (1)|") && men.contains("|ボトムス (1)|"));
        assertFalse(men, Steps.hasRow(men, "インテリア"));

        // The tab again leads back to the top list; the sale row lists the sale's categories.
        steps.tab(R.id.tab_search);
        steps.screen(SearchFragment.class);
        Steps.tapRow(list(steps), "SALE");
        String sale = categories(steps);
        // Only checks that at least one row text came back for the sale.
        assertTrue(sale, sale.contains("|"));

        steps.tab(R.id.tab_search);
        steps.screen(SearchFragment.class);
        Steps.tapRow(list(steps), "検索履歴から探す");
        steps.screen(SearchHistoryFragment.class);
    }
}
