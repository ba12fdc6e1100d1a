/*
 * Test helper for the search tests, built on an AppDriver. It reaches into the current
 * MainActivity and its child fragment, and turns each user action into a tap, text entry or editor
 * action followed by a wait. until is the only wait; start, screen and searchKey are built on it,
 * and on timeout it reports the current screen and all visible texts. textsOf flattens list rows
 * into "|text|" strings so tests can find and tap rows by their text.
 */
package jp.co.taltario.shoppingsearch.search;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.ThumbnailFragment;

/** The taps the search tests make, through the app's own views. */
class Steps {
    final AppDriver app;

    Steps(AppDriver app) {
        this.app = app;
    }

    /** Launches the app and waits for the home tab. */
    static Steps start() {
        Steps steps = new Steps(AppDriver.launch(null));
        // Both conditions are needed because child() casts the current activity to MainActivity.
        // The && makes sure child() only runs once that cast holds.
        steps.until("home tab", () -> steps.app.current() instanceof MainActivity && steps.child() instanceof HomeFragment);
        return steps;
    }

    MainActivity main() {
        return (MainActivity) app.current();
    }

    Fragment child() {
        return main().getCurrentChildFragment();
    }

    void until(String what, BooleanSupplier condition) {
        // Runs the driver until the condition holds or 30 s pass. The failure message names what
        // was awaited, the child fragment (or the activity, if it is not MainActivity) and every
        // text the driver sees.
        assertTrue("waited for " + what + "; screen: " + (app.current() instanceof MainActivity ? child() : app.current())
                + " " + app.texts(), app.runUntil(Duration.ofSeconds(30), condition));
    }

    <T extends Fragment> T screen(Class<T> type) {
        // The fragment must be resumed, not just added, before it is cast and returned.
        until(type.getSimpleName(), () -> type.isInstance(child()) && child().isResumed());
        return type.cast(child());
    }

    void idle() {
        // Advances the app by 500 ms so pending work from the last action runs.
        app.run(Duration.ofMillis(500));
    }

    TextView keywordBox() {
        return main().findViewById(R.id.search_keyword);
    }

    /** Types into the header's search box as a user does (the box has the focus while typing). */
    void type(String text) {
        TextView box = keywordBox();
        box.requestFocus();
        box.setText(text);
        idle();
    }

    /** The keyboard's search key; waits for the item list to show the given hit count. */
    ThumbnailFragment searchKey(String hitCount) {
        // Sends IME_ACTION_SEARCH to the box the way the keyboard's search key would. Waiting for
        // the exact count text, such as "全2件", rather than just the screen, means this keyword's
        // results have arrived.
        keywordBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ThumbnailFragment list = screen(ThumbnailFragment.class);
        until("item list " + hitCount, () -> hitCount.equals(hitCount()));
        return list;
    }

    String hitCount() {
        // Only works while the child fragment's view has a search_hit_count TextView, as
        // ThumbnailFragment's does.
        return ((TextView) child().getView().findViewById(R.id.search_hit_count)).getText().toString();
    }

    void tab(int id) {
        main().findViewById(id).performClick();
        idle();
    }

    /** Taps the row of a list whose text is the given one. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter with no convertView rather than reading laid-out
            // children, so rows scrolled off screen are found too. That built view is then passed
            // to performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (hasRow(textsOf(row), text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // If no row matches, the test fails and the message lists every row's text.
        throw new AssertionError("no row " + text + " in " + rowsOf(list));
    }

    /** A row's text, or with a count after it, as in "トップス (3)". */
    static boolean hasRow(String rows, String text) {
        // For example, rows "|トップス (3)|" match the text "トップス" through the second check, "|トップス
        // (".
        return rows.contains("|" + text + "|") || rows.contains("|" + text + " (");
    }

    static String rowsOf(AdapterView<?> list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(textsOf(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }

    static String textsOf(View view) {
        if (view instanceof TextView) {
            // A TextView becomes one "|text|" chunk, and its children are never visited.
            return "|" + ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children that are INVISIBLE or GONE are skipped, so their text never appears in
                // the result. A view with no TextView inside gives "".
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    texts.append(textsOf(group.getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }
}
