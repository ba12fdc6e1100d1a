/*
 * Checks how the main screen routes links and push messages, with all steps in sequence on one app
 * instance. After the first link, each step enters through open, which sends a VIEW intent to
 * SplashActivity and returns whichever screen comes next. The login step finishes and pauses the
 * LoginActivity, so the push arrives with the app in the background. Its notification's content
 * intent is handed to LeanplumPushReceiver, and a new MainActivity must show the campaign. The
 * last step feeds the member form's completion URL to its WebViewClient and checks the stored
 * login state.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.taltario.shoppingsearch.main.Screens.child;
import static jp.co.taltario.shoppingsearch.main.Screens.waitFor;
import static jp.co.taltario.shoppingsearch.main.Screens.webView;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushReceiver;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.SplashActivity;
import jp.co.taltario.shoppingsearch.fragment.FavoriteFragment;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.PersonalCampaignFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.service.CustomLeanplumPushFirebaseMessagingService;

/**
 * Links and push messages, each through the splash screen into the main screen, which routes them: a web link, the
 * favourites, a campaign link short of a parameter (ignored), a page that needs the login first, a push message (handed
 * to Leanplum by the app's messaging service, shown as a notification, opened) for a campaign, and the register mail's
 * link.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndPushTest {

    @Test
    public void linksAndPushGoWhereTheyAreRouted() {
        // The launch link is a plain web URL, which the app opens in a WebViewFragment with a ref
        // parameter added.
        AppDriver app = Screens.launch("https://www.shop.example/s/all/CP01/");
        MainActivity main = (MainActivity) app.current();
        waitFor(app, "the web page", () -> child(main) instanceof WebViewFragment);
        assertTrue(child(main).getArguments().getString(WebViewFragment.ARG_KEY_REQUEST_URL)
                .startsWith("https://www.shop.example/s/all/CP01/?ref="));

        MainActivity favourites = open(app, "taltario.search://favorite");
        waitFor(app, "favourites", () -> child(favourites) instanceof FavoriteFragment);

        // a campaign link without all four of its parameters is ignored: the home screen stays
        MainActivity home = open(app, "taltario.search://campaign?area=spCP01&campaign=CP01&discount=30");
        waitFor(app, "the home screen", () -> child(home) instanceof HomeFragment);
        // A second of extra looper time catches a navigation that would only happen late; home
        // must still be on top afterwards.
        app.run(java.time.Duration.ofSeconds(1));
        assertTrue(child(home) instanceof HomeFragment);

        // a page behind the login, for a guest: the login screen first, with the page to go to
        open(app, "taltario.search://login/https/www.shop.example/member/order");
        waitFor(app, "the login screen", () -> app.current() instanceof LoginActivity);
        Activity login = app.current();
        // The page to go to after login travels in the URL extra, already given its ref parameter.
        assertTrue(app.current().getIntent().getStringExtra("URL").startsWith("https://www.shop.example/member/order?ref="));
        login.finish();

        // the user leaves the app; later a push message comes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        // Leanplum shows it with the app's icon; opening it routes its url
        CustomLeanplumPushFirebaseMessagingService service =
                Robolectric.setupService(CustomLeanplumPushFirebaseMessagingService.class);
        // The data map is the FCM payload Leanplum reads: message text, message id, notification
        // channel as JSON, and the link to open.
        Map<String, String> data = new HashMap<>();
        data.put("lp_message", "会員様限定 春のまとめ買いセール");
        data.put("_lpn", "6001");
        data.put("lp_channel", "{\"id\":\"news\",\"name\":\"お知らせ\",\"importance\":3}");
        // Unlike the link tested earlier, this campaign link carries all four parameters, so it
        // must be routed.
        data.put("url", "taltario.search://campaign?area=spCP01&campaign=CP01&discount=30&end=2099-12-31 23:59:59");
        service.onMessageReceived(new RemoteMessage.Builder("stub@fcm.googleapis.com").setData(data).build());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for one message.
        waitFor(app, "the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The small icon must be the app's own notification drawable.
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        // the tap goes to Leanplum's receiver (the library's manifest declares it), which opens the app
        new LeanplumPushReceiver().onReceive(main, shadowOf(notification.contentIntent).getSavedIntent());
        // The new screen must be a MainActivity and must not be the old login screen.
        waitFor(app, "the main screen", () -> app.current() != login && app.current() instanceof MainActivity);
        MainActivity campaign = (MainActivity) app.current();
        waitFor(app, "the campaign", () -> child(campaign) instanceof PersonalCampaignFragment);

        // the register mail's link: the member form; the form's completion activates the new member's card and logs in
        MainActivity register = open(app, "taltario.search://member/register-customer?op=inputProfile&mid=M100");
        // The fragment must differ from the campaign screen's, so a stale child left from the
        // previous step cannot satisfy the wait.
        waitFor(app, "the member form", () -> child(register) instanceof WebViewFragment && child(register) != child(campaign));
        assertTrue(child(register).getArguments().getString(WebViewFragment.ARG_KEY_REQUEST_URL)
                .startsWith("https://www.shop.example/member/register-customer?op=inputProfile&mid=M100"));
        WebView form = webView(child(register).getView());
        String completed = "https://www.shop.example/member/register-customer?op=registerComplete";
        // The WebViewClient must take over the completion URL (returning true) instead of letting
        // the WebView load it; the card and code in its query drive the activation and login.
        assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, completed + "&cardId=2900000000017&validationCode=1234"));
        // After login the form loads the completion URL without the card and code parameters.
        waitFor(app, "the member logged in", () -> Screens.isLogin() && completed.equals(shadowOf(form).getLastLoadedUrl()));
        assertEquals("2900000000017", PreferencesHelper.getString(main, "card_id"));
    }

    /** A link tapped while the app runs: the system hands it to the splash screen, which hands it to a main screen. */
    private static MainActivity open(AppDriver app, String link) {
        Activity before = app.current();
        app.current().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app.current(), SplashActivity.class));
        waitFor(app, "the next screen for " + link, () -> app.current() != before && !(app.current() instanceof SplashActivity));
        return app.current() instanceof MainActivity ? (MainActivity) app.current() : null;
    }
}
