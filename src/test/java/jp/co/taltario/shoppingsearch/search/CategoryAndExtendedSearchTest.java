/*
 * Walks one guest session from the search tab through a shop, a category and its first entry to an
 * item list. It then opens the extended search and sets category, price, discount rate and colour
 * before searching again. The helpers re-read the current child fragment through Steps each time
 * and wait wherever a list fills asynchronously. extendedSearch doubles as the check that the app
 * has returned to the extended search screen with its facets loaded. The hit counts asserted
 * depend on the item data the test environment provides.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.CategoryFragment;
import jp.co.taltario.shoppingsearch.fragment.ExtendedSearchCategoryFragment;
import jp.co.taltario.shoppingsearch.fragment.ExtendedSearchFragment;
import jp.co.taltario.shoppingsearch.fragment.ExtendedSearchPriceFragment;
import jp.co.taltario.shoppingsearch.fragment.ExtendedSearchSelectionFragment;
import jp.co.taltario.shoppingsearch.fragment.ExtendedSearchShopFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchFragment;
import jp.co.taltario.shoppingsearch.fragment.ThumbnailFragment;

/** Category browse down to an item list, then the extended search and its sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class CategoryAndExtendedSearchTest {

    /**
     * The list is looked up again on every call, because the current child fragment changes with
     * each screen.
     */
    private static ListView list(Steps steps) {
        return steps.child().getView().findViewById(R.id.list);
    }

    private static void tapWhenListed(Steps steps, String row) {
        // The wait covers both the adapter being set and the row text appearing; tapping before
        // that would find no row.
        steps.until(row, () -> list(steps).getAdapter() != null && Steps.hasRow(Steps.rowsOf(list(steps)), row));
        Steps.tapRow(list(steps), row);
    }

    private static String value(Steps steps, int row) {
        // row is the id of a condition row, and its condition_value child holds the value it
        // displays.
        return ((TextView) steps.child().getView().findViewById(row).findViewById(R.id.condition_value)).getText().toString();
    }

    private static ExtendedSearchFragment extendedSearch(Steps steps) {
        ExtendedSearchFragment search = steps.screen(ExtendedSearchFragment.class);
        // The price row's label is taken as the sign that the facets have loaded; screen() on its
        // own only checks the fragment type.
        steps.until("facets", () -> "価格(税抜)".equals(((TextView) search.getView().findViewById(R.id.price)
                .findViewById(R.id.condition_label)).getText().toString()));
        return search;
    }

    /** Types min and max, presses done or not, then the set button. */
    private static void minMax(Steps steps, String min, String max, boolean done) {
        View root = steps.child().getView();
        ((EditText) root.findViewById(R.id.minprice)).setText(min);
        ((EditText) root.findViewById(R.id.maxprice)).setText(max);
        // With done true the IME done action reaches the min field before the set button is
        // pressed, so both ways of confirming get used.
        if (done) {
            ((EditText) root.findViewById(R.id.minprice)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        root.findViewById(R.id.refinesearch_set_button).performClick();
        // Idling lets the validation alert or the navigation happen before the caller checks.
        steps.idle();
    }

    private static void assertAlert(Steps steps, int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        assertTrue(steps.app.texts().toString(), steps.app.texts().contains(text));
        // The alert is dismissed so it neither blocks later taps nor answers a later
        // getLatestDialog.
        ShadowDialog.getLatestDialog().dismiss();
        steps.idle();
    }

    @Test
    public void categoriesLeadToItemsAndExtendedSearchNarrowsThem() {
        Steps steps = Steps.start();
        steps.tab(R.id.tab_search);
        steps.screen(SearchFragment.class);
        Steps.tapRow(list(steps), "レディース");

        // Shop -> category with children -> its "all" entry -> items.
        steps.screen(CategoryFragment.class);
        tapWhenListed(steps, "トップス");
        steps.until("sub-categories", () -> list(steps).getAdapter() != null
                && Steps.hasRow(Steps.rowsOf(list(steps)), "ニット・セーター"));
        ListView categories = list(steps);
        // Position 0 is clicked with a row view built from the adapter, because performItemClick
        // needs a view.
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        steps.screen(ThumbnailFragment.class);
        // The label says 3 items; the narrowed search at the end expects 1.
        steps.until("item list", () -> "全3件".equals(steps.hitCount()));

        // Extended search; the category sub-screens first (a new category clears the other filters).
        steps.child().getView().findViewById(R.id.extended_search).performClick();
        extendedSearch(steps);
        steps.child().getView().findViewById(R.id.category_name).performClick();
        steps.screen(ExtendedSearchShopFragment.class);
        Steps.tapRow(list(steps), "レディース");
        steps.screen(ExtendedSearchCategoryFragment.class);
        tapWhenListed(steps, "トップス");
        tapWhenListed(steps, "シャツ・ブラウス");
        extendedSearch(steps);
        // The check uses contains rather than equals, so it holds whatever else the value shows
        // around the category name.
        assertTrue(value(steps, R.id.category_name), value(steps, R.id.category_name).contains("シャツ・ブラウス"));

        // Price: min above max is refused, then a valid range is taken, typed without pressing done.
        steps.child().getView().findViewById(R.id.price).performClick();
        steps.screen(ExtendedSearchPriceFragment.class);
        // A minimum of 3000 against a maximum of 2000 must raise the price alert and keep the
        // price screen open.
        minMax(steps, "3000", "2000", true);
        assertAlert(steps, R.string.msg_extended_search_price_min_invalid);
        assertTrue(steps.child() instanceof ExtendedSearchPriceFragment);
        // No done key this time, so the set button alone must take the values.
        minMax(steps, "2000", "3000", false);
        extendedSearch(steps);
        // The displayed range uses digit grouping, so 2000 shows as 2,000.
        assertTrue(value(steps, R.id.price), value(steps, R.id.price).contains("2,000"));

        // Discount rate: the same check with its own message; cleared, it is taken as no bound.
        steps.child().getView().findViewById(R.id.discount_rate).performClick();
        steps.screen(ExtendedSearchPriceFragment.class);
        minMax(steps, "50", "10", true);
        assertAlert(steps, R.string.msg_extended_search_discount_rate_min_invalid);
        steps.child().getView().findViewById(R.id.refinesearch_clear_button).performClick();
        // No alert is expected here; extendedSearch then fails if the screen does not close.
        steps.child().getView().findViewById(R.id.refinesearch_set_button).performClick();
        extendedSearch(steps);

        // Colour, from the colour chip list.
        steps.child().getView().findViewById(R.id.color).performClick();
        steps.screen(ExtendedSearchSelectionFragment.class);
        // Colours are listed rows, so the chosen one is tapped once it has loaded.
        tapWhenListed(steps, "ホワイト");
        steps.child().getView().findViewById(R.id.refinesearch_set_button).performClick();
        extendedSearch(steps);
        assertEquals("ホワイト", value(steps, R.id.color));

        // Search: the item list again, narrowed.
        steps.child().getView().findViewById(R.id.search_button).performClick();
        steps.screen(ThumbnailFragment.class);
        // Category, price and colour together narrow the earlier 3 hits down to 1.
        steps.until("narrowed item list", () -> "全1件".equals(steps.hitCount()));
    }
}
