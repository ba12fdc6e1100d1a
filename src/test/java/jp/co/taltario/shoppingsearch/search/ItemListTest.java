/*
 * Checks the keyword search's item list: the sort spinner refetching in a new order, the view-mode
 * toggle and where it is stored, the not-found view, and the review link. It also checks saving
 * the current search as a my search, including the name-length alert, the default name and the
 * 20-entry limit. Each test starts its own session through Steps, types a keyword and gets the
 * ThumbnailFragment once the expected hit count shows. Items are read back through the grid's
 * ItemGridAdapter rather than from laid-out cells.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.ThumbnailFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.fragment.dialog.MySearchAddDialog;
import jp.co.taltario.shoppingsearch.model.MySearchHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.view.ItemGridAdapter;

/** The item list (sort, view modes, not found, review link) and saving it as a my search. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

    private static ItemGridAdapter adapter(ThumbnailFragment list) {
        // The cast holds because the item grid's adapter is an ItemGridAdapter.
        return (ItemGridAdapter) ((GridView) list.getView().findViewById(R.id.grid_view)).getAdapter();
    }

    /**
     * Returns the lowest selling price of each listed item, in adapter order.
     */
    private static List<Integer> prices(ThumbnailFragment list) {
        List<Integer> prices = new ArrayList<>();
        for (Item item : adapter(list).getList()) {
            prices.add(item.getSellingPriceLow());
        }
        return prices;
    }

    @Test
    public void itemListSortsSwitchesModesShowsNotFoundAndOpensReviews() throws Exception {
        Steps steps = Steps.start();
        steps.type("パンツ");
        ThumbnailFragment list = steps.searchKey("全2件");
        View root = list.getView();
        // One page: the category list follows the items.
        assertTrue(adapter(list).existsCategoryListItem());

        // Sort by discount rate (the stand-in's default order is the other way): fetched again in that order.
        Spinner sort = root.findViewById(R.id.search_sort_spinner);
        // The touch goes down at (1, 1) on the spinner; the list must still be in its first order
        // afterwards, since only a selection refetches.
        long now = SystemClock.uptimeMillis();
        sort.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(adapter(list).getList().get(0).getItemName().contains("テーパード"));
        // Position 5 is the entry whose label is asserted below.
        sort.setSelection(5);
        steps.idle();
        // The selection as the spinner reports it (Robolectric does not lay out the header the touch collapses).
        sort.getOnItemSelectedListener().onItemSelected(sort, sort.getSelectedView(), 5, 5);
        // The wait ends once the refetched list leads with a different item than before.
        steps.until("sorted list", () -> !adapter(list).getList().isEmpty()
                && adapter(list).getList().get(0).getItemName().contains("デニム"));
        assertEquals("OFF率の高い順", sort.getSelectedItem());

        // The two view modes; the choice is kept.
        View mode = root.findViewById(R.id.view_mode_icon);
        // The first click switches to DETAIL, and the choice is stored in global data as the
        // string checked next.
        mode.performClick();
        assertEquals(ItemGridAdapter.ViewMode.DETAIL, adapter(list).getViewMode());
        assertEquals("mode_detail", ShoppingSearchApplication.getApp().getGlobalData().getItemViewMode());
        // The two items and, after the last page, the category list.
        assertEquals(3, adapter(list).getList().size());
        // A second click goes back to NORMAL, so the icon toggles between the two modes.
        mode.performClick();
        assertEquals(ItemGridAdapter.ViewMode.NORMAL, adapter(list).getViewMode());
        assertEquals("mode_normal", ShoppingSearchApplication.getApp().getGlobalData().getItemViewMode());

        // A keyword nothing matches: the not-found view with the shops to browse.
        steps.type("該当なしのことば");
        steps.searchKey("全0件");
        // With 0 hits the not-found layout replaces the grid, and the category list is filled with
        // shops to browse.
        assertEquals(View.VISIBLE, root.findViewById(R.id.not_found_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.grid_view).getVisibility());
        assertTrue(((ViewGroup) root.findViewById(R.id.category_list)).getChildCount() > 0);

        // Back to items; the review count opens the item's review page.
        steps.type("パンツ");
        // The same root is read again below, because the same ThumbnailFragment shows the new
        // results.
        steps.searchKey("全2件");
        // The review count is on the one-column cells.
        mode.performClick();
        GridView grid = root.findViewById(R.id.grid_view);
        // The cell is built straight from the adapter at position 0, so its review-count listener
        // is the one the adapter binds.
        View cell = adapter(list).getView(0, null, grid);
        cell.findViewById(R.id.review_count).performClick();
        WebViewFragment reviews = steps.screen(WebViewFragment.class);
        // The fragment's arguments are compared as text, and the review page is recognised by its
        // temp parameter.
        assertTrue(String.valueOf(reviews.getArguments()), String.valueOf(reviews.getArguments()).contains("temp=reviewlist"));
    }

    @Test
    public void saveAsMySearchChecksNameLengthGivesDefaultNameAndStopsAtTwenty() throws Exception {
        Steps steps = Steps.start();
        steps.type("ニット");
        ThumbnailFragment list = steps.searchKey("全2件");

        View save = list.getView().findViewById(R.id.my_search_save);

        save.performClick();
        steps.idle();
        // The dialog is a fragment, so it is looked up in the list's fragment manager rather than
        // as a Dialog.
        MySearchAddDialog dialog = findDialog(list);
        View view = dialog.getView();
        EditText name = view.findViewById(R.id.my_search_dialog_name_edit);

        // Nine full-width characters are 18 bytes: refused.
        name.setText("あいうえおかきくけ");
        // The refused name must bring up the length alert and leave the saved list empty.
        view.findViewById(R.id.my_search_dialog_save).performClick();
        steps.idle();
        assertTrue(steps.app.texts().toString(), steps.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_name_length)));
        assertEquals(0, MySearchHelper.getList(RuntimeEnvironment.getApplication()).size());
        // Only the alert is dismissed; the name dialog stays open and its field is used again
        // below.
        ShadowDialog.getLatestDialog().dismiss();

        // No name: the default one.
        name.setText("");
        // An empty name is saved under the default name, numbered 1 for the first save, together
        // with the current keyword.
        view.findViewById(R.id.my_search_dialog_save).performClick();
        steps.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_add_succeeded), ShadowToast.getTextOfLatestToast());
        List<SearchCondition> saved = MySearchHelper.getList(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.size());
        assertEquals("マイ検索1", saved.get(0).getName());
        assertEquals("ニット", saved.get(0).getKeyword());

        // Twenty saved: the alert instead of the dialog.
        while (saved.size() < 20) {
            // The list is padded with copies of the first entry until it holds 20 and then
            // committed, which puts the count at the limit.
            saved.add(saved.get(0));
        }
        MySearchHelper.commitList(RuntimeEnvironment.getApplication(), saved);
        // At 20 saved entries the save button must show the max alert instead of opening the name
        // dialog.
        save.performClick();
        steps.idle();
        assertTrue(steps.app.texts().toString(), steps.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_max)));
    }

    private static MySearchAddDialog findDialog(Fragment list) {
        // The first MySearchAddDialog among the list's sibling fragments is returned; an
        // AssertionError is thrown when none is open.
        for (Fragment fragment : list.getFragmentManager().getFragments()) {
            if (fragment instanceof MySearchAddDialog) {
                return (MySearchAddDialog) fragment;
            }
        }
        throw new AssertionError("no MySearchAddDialog");
    }
}
