/*
 * Walks the menu while logged out and logged in within one test. The steps run in order on one
 * MainActivity: licences and notification settings, the watch-history switch with its alert and
 * its sync from the site's read-history page, a refused and then an accepted login, and logout.
 * The menu is closed and reopened whenever its rows must reflect a new state, and the stored
 * auth_token is compared before and after each login change.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.taltario.shoppingsearch.main.Screens.child;
import static jp.co.taltario.shoppingsearch.main.Screens.headerIcon;
import static jp.co.taltario.shoppingsearch.main.Screens.tap;
import static jp.co.taltario.shoppingsearch.main.Screens.text;
import static jp.co.taltario.shoppingsearch.main.Screens.waitFor;
import static jp.co.taltario.shoppingsearch.main.Screens.webView;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.MenuFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.fragment.dialog.LicenseWebDialog;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.view.MenuIconView;

/**
 * The menu, logged out and in: its rows, the watch-history switch, notification settings, version and licences; login from
 * the menu through the token, member auth and customer-info chain of the stand-in member; logout from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuLoginLogoutTest {

    @Test
    public void menuRowsLoginAndLogout() throws Exception {
        AppDriver app = Screens.launch(null);
        MainActivity main = (MainActivity) app.current();
        waitFor(app, "the home screen", () -> child(main) instanceof HomeFragment);
        // The menu's root view holds every row looked up below; after a state change it is fetched
        // again from a reopened menu.
        MenuFragment menu = openMenu(app, main);
        View rows = menu.getView();

        // logged out: login and register, no member block, no logout; the version
        assertEquals(View.VISIBLE, rows.findViewById(R.id.logouted_layout).getVisibility());
        assertEquals(View.GONE, rows.findViewById(R.id.logined_layout).getVisibility());
        assertEquals(View.GONE, rows.findViewById(R.id.logout).getVisibility());
        // The version is shown as the row's sub-text.
        assertEquals("1.0", text(rows.findViewById(R.id.version), R.id.list_sub_text));

        // version: the licences page from the app's assets
        tap(app, rows.findViewById(R.id.version));
        LicenseWebDialog licences = null;
        // The licences dialog is found among the fragments of the menu's parent manager; if
        // several were there, the last one wins.
        for (Fragment f : menu.getParentFragmentManager().getFragments()) {
            if (f instanceof LicenseWebDialog) {
                licences = (LicenseWebDialog) f;
            }
        }
        assertNotNull(licences);
        WebView page = licences.getDialog().findViewById(R.id.webview_view);
        // The dialog loads the licences page from the app's bundled assets.
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        // The asset is also read directly, to check that it lists the Leanplum licence.
        try (InputStream in = main.getAssets().open("licenses.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Leanplum"));
        }
        licences.dismiss();

        // notification: the system's notification settings of this app
        rows.findViewById(R.id.notification).performClick();
        Intent settings = shadowOf(main).peekNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        app.run(java.time.Duration.ofMillis(200));

        // watch history: off asks first (cancel keeps it on, OK turns it off); on needs no question
        ShoppingSearchApplication.GlobalData data = ShoppingSearchApplication.getApp().getGlobalData();
        ToggleButton history = rows.findViewById(R.id.watch_history_toggle);
        // Watch history starts on.
        assertTrue(history.isChecked());
        tap(app, history);
        assertEquals(main.getString(R.string.setting_message_history), Screens.alertMessage());
        // Cancel must keep both the switch and the stored flag on.
        Screens.answerAlert(app, Screens.CANCEL);
        assertTrue(history.isChecked());
        assertTrue(data.isWatchHistoryValid());
        tap(app, history);
        // OK turns both off.
        Screens.answerAlert(app, Screens.OK);
        assertFalse(history.isChecked());
        assertFalse(data.isWatchHistoryValid());
        // the menu wrote "off" to the site's localStorage; the site's read-history page, once left, sets the app's switch
        data.saveWatchHistoryValid(true);
        closeMenu(app, main);
        new WebViewTransition("https://www.shop-site.example/member/readhistory/").next(main);
        // The page has been read once the WebView carries the watch_history_available_flag tag.
        waitFor(app, "the read-history page", () -> child(main) instanceof WebViewFragment
                && webView(child(main).getView()).getTag(R.id.watch_history_available_flag) != null);
        // Leaving the page is what applies the site's value to the app's switch.
        main.onBackPressed();
        waitFor(app, "the home screen", () -> child(main) instanceof HomeFragment);
        assertFalse(data.isWatchHistoryValid());
        menu = openMenu(app, main);
        rows = menu.getView();
        history = rows.findViewById(R.id.watch_history_toggle);
        assertFalse(history.isChecked());
        // Turning the switch back on asks nothing, so the flag is checked straight after the tap.
        tap(app, history);
        assertTrue(data.isWatchHistoryValid());

        // login from the menu: the stand-in member
        String guestToken = PreferencesHelper.getString(main, "auth_token");
        tap(app, rows.findViewById(R.id.login_button));
        waitFor(app, "the login screen", () -> app.current() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) app.current();
        // a wrong password: the member service refuses it and the screen says so
        ((TextView) login.findViewById(R.id.login_mail_or_id)).setText(Screens.MAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong-pass");
        tap(app, login.findViewById(R.id.login_login));
        String refused = login.getString(R.string.msg_login_auth_invalid);
        // The refusal comes back from the member service, so it is polled for and not checked at
        // once.
        waitFor(app, "the refusal", () -> refused.equals(Screens.alertMessage()));
        // After a refusal, nothing of the login state may be stored.
        assertFalse(Screens.isLogin());
        // The alert is dismissed so the real login that follows starts with no dialog open.
        Screens.latestAlert().dismiss();
        Screens.logIn(app, login);
        // A successful login replaces the token and stores the card id and the visitor id.
        assertNotEquals(guestToken, PreferencesHelper.getString(main, "auth_token"));
        assertEquals("2900000000017", PreferencesHelper.getString(main, "card_id"));
        assertEquals("V1000000001", PreferencesHelper.getString(main, "visitor_id_ga"));
        Screens.returnResult(main, login);

        // logged in: the member block with the points, the member rows and logout
        closeMenu(app, main);
        menu = openMenu(app, main);
        rows = menu.getView();
        assertEquals(View.GONE, rows.findViewById(R.id.logouted_layout).getVisibility());
        assertEquals(View.VISIBLE, rows.findViewById(R.id.logined_layout).getVisibility());
        // Member points are shown with a thousands separator, here 1,520.
        assertEquals("1,520", text(rows.findViewById(R.id.member_point), R.id.list_sub_text));
        assertEquals(View.VISIBLE, rows.findViewById(R.id.logout).getVisibility());

        // logout from the menu: confirm, then a guest again with a new token
        String memberToken = PreferencesHelper.getString(main, "auth_token");
        tap(app, rows.findViewById(R.id.logout));
        assertEquals(main.getString(R.string.msg_logout_confirm), Screens.alertMessage());
        Screens.answerAlert(app, Screens.OK);
        // The row is looked up before the wait so the lambda captures a fixed view.
        View logoutRow = rows.findViewById(R.id.logout);
        // Logout is done once the login state is cleared and the row has hidden itself.
        waitFor(app, "the logout", () -> !Screens.isLogin() && logoutRow.getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.msg_logout_succeeded), ShadowToast.getTextOfLatestToast());
        // Logging out gets a fresh guest token instead of keeping the member's one.
        assertNotEquals(memberToken, PreferencesHelper.getString(main, "auth_token"));
        assertEquals(View.VISIBLE, rows.findViewById(R.id.logouted_layout).getVisibility());
        // A guest visitor id must exist again after logout.
        assertNotNull(PreferencesHelper.getString(RuntimeEnvironment.getApplication(), "visitor_id_guest"));
    }

    /**
     * Precondition: the menu is closed, since a tap on the icon while it is open closes it
     * instead. Returns the menu fragment once it is on top.
     */
    private static MenuFragment openMenu(AppDriver app, MainActivity main) {
        tap(app, headerIcon(main, MenuIconView.class));
        waitFor(app, "the menu", () -> child(main) instanceof MenuFragment);
        return (MenuFragment) child(main);
    }

    /**
     * Waits only until the menu is no longer on top, whatever screen is shown instead.
     */
    private static void closeMenu(AppDriver app, MainActivity main) {
        tap(app, headerIcon(main, MenuIconView.class));
        waitFor(app, "the menu closed", () -> !(child(main) instanceof MenuFragment));
    }
}
