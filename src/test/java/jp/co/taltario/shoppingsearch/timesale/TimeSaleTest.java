package jp.co.taltario.shoppingsearch.timesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.WebViewActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleItemDetailActivity;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleNowFragment;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleSoonFragment;
import jp.co.taltario.shoppingsearch.fragment.timesale.TimeSaleWatchListFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;

/** The time sale and its pre-sale item detail, from a time-sale link against the stand-in's sale spts01. */
@RunWith(RobolectricTestRunner.class)
public class TimeSaleTest {
    private static final String KNIT = "ふんわりタッチ クルーネックニット";   // on sale, shop SH01
    private static final String SHIRT = "綿100% オックスフォードシャツ";     // on sale, shop SH02
    private static final String PUMPS = "5cmヒール 痛くなりにくいパンプス";   // starts in 90 minutes
    private static final String RUG = "洗えるシャギーラグ";                   // starts in 240 minutes
    private static final Duration WAIT = Duration.ofSeconds(30);

    /**
     * From the time sale's start to the detail: the now / soon / watch-list tabs with their items and count-downs, the sort and
     * category filters, the watch list from the list, the footer banners, the help page, the tutorial overlay, the
     * cart button and the on-sale item's detail.
     */
    @Test
    public void timeSaleTabsFiltersWatchListAndItems() {
        AppDriver app = AppDriver.launch("taltario.search://timesale?areaId=spts01&to=now");
        TimeSaleActivity sale = logInAndOpen(app);
        GridView now = grid(sale, TimeSaleNowFragment.class);
        assertTrue(app.runUntil(WAIT, () -> names(now).size() == 2));
        assertTrue(names(now).containsAll(List.of(KNIT, SHIRT)));
        assertTrue(app.texts().containsAll(List.of("開催中", "開催前", "ウォッチリスト")));
        assertFalse(((TextView) row(now, KNIT).findViewById(R.id.timer)).getText().toString().isEmpty());
        GridView soon = grid(sale, TimeSaleSoonFragment.class);
        assertTrue(app.runUntil(WAIT, () -> names(soon).equals(List.of(PUMPS, RUG))));

        // Sort by price, both ways, then the category "メンズ" (SH02) keeps only the shirt.
        choose(now, R.id.sort_button, R.id.sort_listview, 3);
        assertTrue(app.runUntil(WAIT, () -> names(now).size() == 2));
        List<String> cheapFirst = names(now);
        choose(now, R.id.sort_button, R.id.sort_listview, 4);
        assertTrue(app.runUntil(WAIT, () -> names(now).size() == 2 && !names(now).equals(cheapFirst)));
        assertEquals("価格の高い順", ((Button) root(now).findViewById(R.id.sort_button)).getText().toString());
        choose(now, R.id.category_button, R.id.category_listview, indexOf(root(now).findViewById(R.id.category_listview), "メンズ"));
        assertTrue(app.runUntil(WAIT, () -> names(now).equals(List.of(SHIRT))));
        choose(now, R.id.category_button, R.id.category_listview, 0);
        assertTrue(app.runUntil(WAIT, () -> names(now).size() == 2 && names(now).containsAll(List.of(KNIT, SHIRT))));

        // The watch list: added from the now list, shown on the watch-list tab, removed there.
        Button watch = row(now, KNIT).findViewById(R.id.add_watchlist_button_thum);
        assertEquals("ウォッチリストに追加", watch.getText().toString());
        watch.performClick();
        assertTrue(app.runUntil(WAIT, () -> "ウォッチ中".contentEquals(watch.getText())));
        ViewPager pager = sale.findViewById(R.id.timesale_view_pager);
        // Jumps as a finished swipe does (a smooth scroll never ends here, as nothing draws the pages).
        pager.setCurrentItem(2, false);
        GridView watchList = grid(sale, TimeSaleWatchListFragment.class);
        assertTrue(app.runUntil(WAIT, () -> names(watchList).equals(List.of(KNIT))));
        Button unwatch = row(watchList, KNIT).findViewById(R.id.add_watchlist_button_thum);
        assertEquals("ウォッチ中", unwatch.getText().toString());
        unwatch.performClick();
        assertTrue(app.runUntil(WAIT, () -> names(watchList).isEmpty()));
        // Back on the now tab, its page (dropped two pages away) is made again and reloads the list.
        pager.setCurrentItem(0, false);
        boolean reloaded = app.runUntil(WAIT, () -> names(grid(sale, TimeSaleNowFragment.class)).size() == 2
                && "ウォッチリストに追加".contentEquals(((Button) row(grid(sale, TimeSaleNowFragment.class), KNIT)
                        .findViewById(R.id.add_watchlist_button_thum)).getText()));
        GridView now2 = grid(sale, TimeSaleNowFragment.class);
        assertTrue(reloaded);

        // The footer banners (the key visual's banners after the first) open their links.
        now2.setSelection(now2.getCount() - 1);
        app.run(Duration.ofSeconds(1));
        root(now2).findViewById(R.id.banner_1).performClick();
        assertEquals("https://www.shop.example/s/all/SH02/", opened(sale, WebViewActivity.class).getStringExtra("URL"));

        // The notice header above the items opens the help page.
        now2.setSelection(0);
        app.run(Duration.ofSeconds(1));
        View notice = null;
        for (int i = 0; i < now2.getChildCount() && notice == null; i++) {
            if (now2.getChildAt(i).findViewById(R.id.text_link) != null) {
                notice = now2.getChildAt(i);
            }
        }
        now2.performItemClick(notice, now2.getPositionForView(notice), 0);
        assertEquals("https://web.shop.example/search/timesale/info.html",
                opened(sale, WebViewActivity.class).getStringExtra("URL"));

        // The tutorial overlay, its help link and its notification-settings button.
        sale.findViewById(R.id.timesale_tutorial).performClick();
        assertTrue(sale.findViewById(R.id.timesale_help_link_text).isShown());
        sale.findViewById(R.id.timesale_help_link_text).performClick();
        assertEquals("https://app.example/search/timesale/info.html", opened(sale, WebViewActivity.class).getStringExtra("URL"));
        sale.findViewById(R.id.check_notification).performClick();
        assertNotNull(shadowOf(sale).getNextStartedActivity());
        sale.findViewById(R.id.tutorial_close).performClick();
        assertFalse(sale.findViewById(R.id.timesale_help_link_text).isShown());

        // The cart button opens the colour/size selection over the sale.
        row(now2, SHIRT).findViewById(R.id.add_cart_button).performClick();
        assertTrue(app.runUntil(WAIT, () -> sale.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) != null));
        sale.onBackPressed();
        app.run(Duration.ofSeconds(1));

        // An on-sale item opens the shop's item detail.
        View knit = row(now2, KNIT);
        now2.performItemClick(knit, now2.getPositionForView(knit), 0);
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof ItemDetailActivity));
        assertTrue(app.runUntil(WAIT, () -> app.texts().contains(KNIT)));
    }

    /**
     * A pre-sale item from the soon tab opens TimeSaleItemDetailActivity with its name, price and times; its
     * watch-list button adds it, and back reports the change so the watch-list tab shows it; from the watch list the
     * detail removes it again.
     */
    @Test
    public void preSaleItemDetailAndItsWatchListButton() {
        AppDriver app = AppDriver.launch("taltario.search://timesale?areaId=spts01&to=before");
        TimeSaleActivity sale = logInAndOpen(app);
        assertEquals(1, ((ViewPager) sale.findViewById(R.id.timesale_view_pager)).getCurrentItem());
        GridView soon = grid(sale, TimeSaleSoonFragment.class);
        assertTrue(app.runUntil(WAIT, () -> names(soon).contains(PUMPS)));

        TimeSaleItemDetailActivity detail = openDetail(app, soon, PUMPS);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("40%OFF"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("販売開始日時:20")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("¥") && t.contains("(税込¥")));
        Button watch = detail.findViewById(R.id.add_watchlist_button);
        assertEquals("ウォッチリストに追加", watch.getText().toString());
        watch.performClick();
        assertTrue(app.runUntil(WAIT, () -> "ウォッチ中".contentEquals(watch.getText())));
        back(detail, sale);

        GridView watchList = grid(sale, TimeSaleWatchListFragment.class);
        assertTrue(app.runUntil(WAIT, () -> names(watchList).equals(List.of(PUMPS))));
        TimeSaleItemDetailActivity again = openDetail(app, watchList, PUMPS);
        Button unwatch = again.findViewById(R.id.add_watchlist_button);
        assertEquals("ウォッチ中", unwatch.getText().toString());
        unwatch.performClick();
        assertTrue(app.runUntil(WAIT, () -> "ウォッチリストに追加".contentEquals(unwatch.getText())));
        back(again, sale);
        assertTrue(app.runUntil(WAIT, () -> names(watchList).isEmpty()));

        // Watched again from its detail (once the soon list has reloaded, as the detail starts from its row), then a new
        // sort on the watch list whose answer, holding the item, is held back until the time sale has been left: the
        // late answer comes to a closed screen and is dropped.
        assertTrue(app.runUntil(WAIT, () -> "ウォッチリストに追加".contentEquals(
                ((Button) row(soon, PUMPS).findViewById(R.id.add_watchlist_button_thum)).getText())));
        TimeSaleItemDetailActivity third = openDetail(app, soon, PUMPS);
        Button watchAgain = third.findViewById(R.id.add_watchlist_button);
        assertEquals("ウォッチリストに追加", watchAgain.getText().toString());
        watchAgain.performClick();
        assertTrue(app.runUntil(WAIT, () -> "ウォッチ中".contentEquals(watchAgain.getText())));
        back(third, sale);
        List<Runnable> held = AppDriver.holding(() -> choose(watchList, R.id.sort_button, R.id.sort_listview, 3));
        sale.onBackPressed();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(sale);
        instrumentation.callActivityOnStop(sale);
        instrumentation.callActivityOnDestroy(sale);
        AppDriver.release(held);
        app.run(Duration.ofSeconds(3));
    }

    /**
     * A list the server refuses with status 401 (here: no device id is kept) is a valid, empty answer: the now tab
     * says it has no items, not that the server is busy.
     */
    @Test
    public void listRefusedWithStatus401ShowsNoItems() {
        PreferencesHelper.commitString(RuntimeEnvironment.getApplication(), "time_sale_id", "");
        AppDriver app = AppDriver.launch("taltario.search://timesale?areaId=spts01&to=now");
        logInAndOpen(app);
        assertTrue(app.runUntil(WAIT, () -> app.texts().contains("お取り扱い商品はございません。")));
        assertFalse(app.texts().stream().anyMatch(t -> t.startsWith("アクセス集中")));
    }

    /** Logs in as the stand-in member when the link asks for it and waits for the time sale. */
    private static TimeSaleActivity logInAndOpen(AppDriver app) {
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> app.current() instanceof LoginActivity));
        Activity login = app.current();
        ((EditText) login.findViewById(R.id.login_mail_or_id)).setText("hanako@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("hanako123");
        login.findViewById(R.id.login_login).performClick();
        assertTrue(app.runUntil(WAIT, login::isFinishing));
        // The device hands the login's result back to the main screen that asked for it.
        MainActivity main = (MainActivity) ((List<?>) ReflectionHelpers.getField(app, "activities")).stream()
                .filter(a -> a instanceof MainActivity).findFirst().get();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof TimeSaleActivity));
        TimeSaleActivity sale = (TimeSaleActivity) app.current();
        assertTrue(app.runUntil(WAIT, () -> sale.getSupportFragmentManager().getFragments().size() >= 2));
        return sale;
    }

    private static TimeSaleItemDetailActivity openDetail(AppDriver app, GridView grid, String name) {
        View row = row(grid, name);
        grid.performItemClick(row, grid.getPositionForView(row), 0);
        assertTrue(app.runUntil(WAIT, () -> app.current() instanceof TimeSaleItemDetailActivity && !app.current().isFinishing()));
        TimeSaleItemDetailActivity detail = (TimeSaleItemDetailActivity) app.current();
        assertTrue(app.runUntil(WAIT, () -> name.contentEquals(((TextView) detail.findViewById(R.id.timesale_detail_name)).getText())));
        return detail;
    }

    /** Taps the detail's back and hands its result to the time sale that asked for it. */
    private static void back(TimeSaleItemDetailActivity detail, TimeSaleActivity sale) {
        detail.findViewById(R.id.search_back_layout).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(sale).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    private static Intent opened(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The tab page that holds the grid. */
    private static View root(GridView grid) {
        return (View) grid.getParent().getParent().getParent();
    }

    /** Opens a filter drop-down with its button and picks an entry. */
    private static void choose(GridView grid, int buttonId, int listId, int position) {
        View page = root(grid);
        page.findViewById(buttonId).performClick();
        AdapterView<?> list = page.findViewById(listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, position, 0);
    }

    private static int indexOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(name)
                    || name.equals(ReflectionHelpers.callInstanceMethod(list.getItemAtPosition(i), "getName"))) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private static GridView grid(TimeSaleActivity sale, Class<? extends Fragment> type) {
        for (Fragment fragment : sale.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.gridview);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The names of the item cells the grid shows, in order. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        if (grid.getVisibility() != View.VISIBLE) {
            return names;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            View card = cell.findViewById(R.id.cardview);
            if (card != null && card.getVisibility() == View.VISIBLE) {
                names.add(((TextView) cell.findViewById(R.id.timesale_name)).getText().toString());
            }
        }
        return names;
    }

    private static View row(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.timesale_name);
            if (text != null && name.contentEquals(text.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + names(grid));
    }
}
