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

import java.lang.reflect.Method;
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

/** J5 and J12: the item list (sort, view modes, not found, review link) and saving it as a my search. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

    private static ItemGridAdapter adapter(ThumbnailFragment list) {
        return (ItemGridAdapter) ((GridView) list.getView().findViewById(R.id.grid_view)).getAdapter();
    }

    private static List<Integer> prices(ThumbnailFragment list) {
        List<Integer> prices = new ArrayList<>();
        for (Item item : adapter(list).getList()) {
            prices.add(item.getSellingPriceLow());
        }
        return prices;
    }

    @Test
    public void saveAsMySearchChecksNameLengthGivesDefaultNameAndStopsAtTwenty() throws Exception {
        Steps steps = Steps.start();
        steps.type("ニット");
        ThumbnailFragment list = steps.searchKey("全2件");

        // ThumbnailFragment wires its save button through setOnSaveMySearchClick; its layout has no such button.
        View save = new View(steps.main());
        Method wire = ThumbnailFragment.class.getDeclaredMethod("setOnSaveMySearchClick", View.class);
        wire.setAccessible(true);
        wire.invoke(list, save);

        save.performClick();
        steps.idle();
        MySearchAddDialog dialog = findDialog(list);
        View view = dialog.getView();
        EditText name = view.findViewById(R.id.my_search_dialog_name_edit);

        // Nine full-width characters are 18 bytes: refused.
        name.setText("あいうえおかきくけ");
        view.findViewById(R.id.my_search_dialog_save).performClick();
        steps.idle();
        assertTrue(steps.app.texts().toString(), steps.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_name_length)));
        assertEquals(0, MySearchHelper.getList(RuntimeEnvironment.getApplication()).size());
        ShadowDialog.getLatestDialog().dismiss();

        // No name: the default one.
        name.setText("");
        view.findViewById(R.id.my_search_dialog_save).performClick();
        steps.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_add_succeeded), ShadowToast.getTextOfLatestToast());
        List<SearchCondition> saved = MySearchHelper.getList(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.size());
        assertEquals("マイ検索1", saved.get(0).getName());
        assertEquals("ニット", saved.get(0).getKeyword());

        // Twenty saved: the alert instead of the dialog.
        while (saved.size() < 20) {
            saved.add(saved.get(0));
        }
        MySearchHelper.commitList(RuntimeEnvironment.getApplication(), saved);
        save.performClick();
        steps.idle();
        assertTrue(steps.app.texts().toString(), steps.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.msg_my_search_max)));
    }

    private static MySearchAddDialog findDialog(Fragment list) {
        for (Fragment fragment : list.getFragmentManager().getFragments()) {
            if (fragment instanceof MySearchAddDialog) {
                return (MySearchAddDialog) fragment;
            }
        }
        throw new AssertionError("no MySearchAddDialog");
    }
}
