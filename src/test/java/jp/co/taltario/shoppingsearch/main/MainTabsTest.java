/*
 * Checks the main screen's navigation in one walk. It reads the unread badge, taps each of the
 * five tabs and checks both the fragment shown and the tab MainActivity reports, then tries the
 * favourite, cart and menu header icons. The order matters: opening the inbox clears the badge,
 * and the walk ends on home so that back leaves the app.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.taltario.shoppingsearch.main.Screens.child;
import static jp.co.taltario.shoppingsearch.main.Screens.headerIcon;
import static jp.co.taltario.shoppingsearch.main.Screens.tap;
import static jp.co.taltario.shoppingsearch.main.Screens.text;
import static jp.co.taltario.shoppingsearch.main.Screens.waitFor;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity.BottomNavigationTabIndex;
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.InboxFragment;
import jp.co.taltario.shoppingsearch.fragment.MenuFragment;
import jp.co.taltario.shoppingsearch.fragment.MyPageFragment;
import jp.co.taltario.shoppingsearch.fragment.SearchFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.view.CartIconView;
import jp.co.taltario.shoppingsearch.view.FavoriteIconView;
import jp.co.taltario.shoppingsearch.view.MenuIconView;

/** The main screen: the five tabs, the header icons, back, and the inbox's unread badge on the Setting tab. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void tabsHeaderBackAndBadge() {
        AppDriver app = Screens.launch(null);
        MainActivity main = (MainActivity) app.current();
        waitFor(app, "the home screen", () -> child(main) instanceof HomeFragment);

        // the unread badge counts the stand-in inbox's unread, current messages
        View badge = main.findViewById(R.id.tab_user_badge);
        // The badge appears once the inbox has synced, so its visibility is polled before its
        // number is read.
        waitFor(app, "the unread badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", text(badge, R.id.unread_count));

        // Each row holds the tab's view id, the tab MainActivity should report and the fragment
        // class expected on top. The Setting tab comes before the badge check further down, and
        // home comes last.
        Object[][] tabs = {
                {R.id.tab_search, BottomNavigationTabIndex.SEARCH, SearchFragment.class},
                {R.id.tab_catalog, BottomNavigationTabIndex.CATALOGUE, WebViewFragment.class},
                {R.id.tab_setting, BottomNavigationTabIndex.SETTING, InboxFragment.class},
                {R.id.tab_my_page, BottomNavigationTabIndex.MY_PAGE, MyPageFragment.class},
                {R.id.tab_home, BottomNavigationTabIndex.HOME, HomeFragment.class},
        };
        for (Object[] tab : tabs) {
            // Resource ids were stored as Integer by autoboxing in the Object table, hence the
            // cast back.
            tap(app, main.findViewById((Integer) tab[0]));
            Class<?> screen = (Class<?>) tab[2];
            // The class is copied to a local variable so the lambda can capture it.
            waitFor(app, screen.getSimpleName(), () -> screen.isInstance(child(main)));
            assertEquals(tab[1], main.getSelectedTab());
        }
        // the catalogue tab shows the catalogue order page; opening the inbox cleared the badge
        tap(app, main.findViewById(R.id.tab_catalog));
        // The catalogue URL is compared exactly, so it must not get the ref parameter that the
        // cart URL does.
        assertEquals(Urls.CATALOGUE_URL, child(main).getArguments().getString(WebViewFragment.ARG_KEY_REQUEST_URL));
        // GONE and not only INVISIBLE: the badge must take no space once the inbox has been seen.
        assertEquals(View.GONE, badge.getVisibility());
        tap(app, main.findViewById(R.id.tab_home));

        // favourite icon: the favourites over the home screen; back returns
        tap(app, headerIcon(main, FavoriteIconView.class));
        waitFor(app, "favourites", () -> child(main) instanceof FavoriteFragment);
        // The favourites were pushed over home, so back must pop them and not leave the tab.
        main.onBackPressed();
        waitFor(app, "home again", () -> child(main) instanceof HomeFragment);

        // cart icon: the cart page
        tap(app, headerIcon(main, CartIconView.class));
        waitFor(app, "the cart page", () -> child(main) instanceof WebViewFragment);
        // Only the start is checked, because more may follow the ref parameter.
        assertTrue(child(main).getArguments().getString(WebViewFragment.ARG_KEY_REQUEST_URL)
                .startsWith("https://www.shop.example/order/cart?ref=app_search_cart"));
        main.onBackPressed();
        waitFor(app, "home again", () -> child(main) instanceof HomeFragment);

        // menu icon opens the menu and closes it again; a tap on the search box closes it too
        MenuIconView menuIcon = (MenuIconView) headerIcon(main, MenuIconView.class);
        tap(app, menuIcon);
        waitFor(app, "the menu", () -> child(main) instanceof MenuFragment);
        // The menu icon's label switches while the menu is open and switches back when it closes.
        assertEquals("閉じる", text(menuIcon, R.id.menu_icon_text));
        tap(app, menuIcon);
        waitFor(app, "the menu closed", () -> child(main) instanceof HomeFragment);
        assertEquals("メニュー", text(menuIcon, R.id.menu_icon_text));
        tap(app, menuIcon);
        waitFor(app, "the menu", () -> child(main) instanceof MenuFragment);
        // A tap on the search box must close an open menu as well.
        tap(app, main.findViewById(R.id.search_keyword));
        waitFor(app, "the menu closed", () -> child(main) instanceof HomeFragment);

        // back on the first screen of a tab leaves the app
        main.onBackPressed();
        // Home is the first screen of its tab, so back finishes the activity.
        assertTrue(main.isFinishing());
    }
}
