package jp.co.taltario.shoppingsearch.item;

import static jp.co.taltario.shoppingsearch.item.ItemScreens.WAIT;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.currentFragment;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.showsText;
import static jp.co.taltario.shoppingsearch.item.ItemScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.fragment.FavoriteSelectionFragment;
import jp.co.taltario.shoppingsearch.model.CartHelper;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.view.ExpandableFavoriteSelectionListAdapter;

/** Colour/size selection for the cart, add to cart and the header's cart badge. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Test
    public void addsTheChosenSizeToTheCartAndTheBadgeCountsIt() {
        AppDriver app = AppDriver.launch("taltario.search://item/TLT0125A0001");
        assertTrue(app.runUntil(WAIT, () -> showsText(app, "コットン天竺 VネックTシャツ")));
        Activity main = app.current();
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.add_cart_button) != null && shown(main, R.id.add_cart_button).isClickable()));
        shown(main, R.id.add_cart_button).performClick();
        assertTrue(app.runUntil(WAIT, () -> currentFragment(main) instanceof FavoriteSelectionFragment
                && list(main) != null && list(main).getExpandableListAdapter().getGroupCount() == 3));
        assertTrue(showsText(app, "ネイビー"));

        // navy S has 2 in stock: two adds go in, the third is refused by the shop
        View navyS = row(main, "NNNTLT0125A0001003101");
        String added = main.getString(R.string.msg_cart_add_succeeded);
        for (String toast : new String[] {added, added, main.getString(R.string.msg_cart_add_failed)}) {
            ShadowToast.reset();
            navyS.findViewById(R.id.add_cart_button).performClick();
            assertTrue(app.runUntil(WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // a sold-out size (white LL) cannot be tapped
        assertFalse(row(main, "NNNTLT0125A0001002104").findViewById(R.id.add_cart_button).isEnabled());

        // the cart as the header's badge reads it holds the two
        int[] amount = {-1};
        CartHelper.loadCartAmount(cart -> amount[0] = cart.getTotalAmount());
        assertTrue(app.runUntil(WAIT, () -> amount[0] == 2));

        // the list is left while an add is on its way (held until the screen has closed): the answer reaches a closed
        // screen, and the header's badge still counts the add
        Fragment selection = currentFragment(main);
        List<Runnable> held = AppDriver.holding(
                () -> row(main, "NNNTLT0125A0001001102").findViewById(R.id.add_cart_button).performClick());
        main.onBackPressed();
        assertTrue(app.runUntil(WAIT, () -> selection.getContext() == null));
        AppDriver.release(held);
        assertTrue(app.runUntil(WAIT, () -> shown(main, R.id.cart_count) != null
                && "3".equals(((TextView) shown(main, R.id.cart_count)).getText().toString())));
    }

    static ExpandableListView list(Activity main) {
        return shown(main, R.id.expandable_listview);
    }

    /** The row of an SKU as the list's adapter binds it (the group is expanded first, as a tap on it does). */
    static View row(Activity main, String sku) {
        ExpandableListView list = list(main);
        ExpandableFavoriteSelectionListAdapter adapter = (ExpandableFavoriteSelectionListAdapter) list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (sku.equals(((ColorSize) adapter.getChild(group, child)).getStoreItemCode())) {
                    list.expandGroup(group);
                    return adapter.getChildView(group, child, false, null, list);
                }
            }
        }
        throw new AssertionError("no row for " + sku);
    }

}
