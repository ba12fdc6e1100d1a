/*
 * Collects the helpers that the main-screen tests use to drive the app under Robolectric. launch
 * sets the terms-accepted preference before starting the app, so the run ends up on MainActivity.
 * Every tap or dialog answer is followed by a short run of the app's loop, which lets posted work
 * settle before the caller looks. waitFor turns AppDriver.runUntil into an assertion bounded at 60
 * seconds. logIn, returnResult and isLogin together let a test get through the login screen and
 * deliver its result to the screen that opened it. The alert helpers read the latest dialog that
 * Robolectric recorded.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;

/** Small driving steps shared by the main-screen tests: what a user's taps and waits come to. */
final class Screens {
    /**
     * These are the credentials logIn types; its final isLogin assertion passes only if the login
     * chain accepts them.
     */
    static final String MAIL = "hanako@example.com";
    static final String PASSWORD = "hanako123";

    private Screens() {
    }

    /** Starts the app as a user who has accepted the terms before, and waits for the main screen. */
    static AppDriver launch(String link) {
        // This must be committed before AppDriver.launch. The wait below accepts only
        // MainActivity, so a start that stops on any other screen fails after 60 seconds.
        PreferencesHelper.commitBoolean(RuntimeEnvironment.getApplication(), "user_policy_accepted_flag", true);
        AppDriver app = AppDriver.launch(link);
        waitFor(app, "the main screen", () -> app.current() instanceof MainActivity);
        return app;
    }

    static void waitFor(AppDriver app, String what, BooleanSupplier condition) {
        // runUntil reports false when the condition is still unmet after 60 seconds, and the
        // message then names what was awaited.
        assertTrue("waited for " + what, app.runUntil(Duration.ofSeconds(60), condition));
    }

    static void tap(AppDriver app, View view) {
        // performClick runs the listener at once; the 300 ms run that follows lets posted work
        // such as fragment transactions finish before the caller checks.
        view.performClick();
        app.run(Duration.ofMillis(300));
    }

    static Fragment child(MainActivity main) {
        return main.getCurrentChildFragment();
    }

    /** The header icon of that class (favourite, cart or menu). */
    static View headerIcon(MainActivity main, Class<? extends View> type) {
        // Only the header layout's direct children are searched, and the first child of the type
        // wins. An AssertionError is thrown when no child matches.
        ViewGroup icons = main.findViewById(R.id.header_icon_layout);
        for (int i = 0; i < icons.getChildCount(); i++) {
            if (type.isInstance(icons.getChildAt(i))) {
                return icons.getChildAt(i);
            }
        }
        throw new AssertionError("no header icon " + type.getSimpleName());
    }

    /** The first WebView in the view tree (the web screens add theirs in code, without an id). */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The search is depth-first in child order. The loop condition guards the cast, so a leaf
        // that is not a WebView falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertMessage() {
        AlertDialog dialog = latestAlert();
        // Returns null both when no alert was ever shown and when the latest one has been
        // dismissed, so a test can assert that no alert is open.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void answerAlert(AppDriver app, int button) {
        // An alert must already exist here, otherwise latestAlert is null; the button is OK or
        // CANCEL below.
        latestAlert().getButton(button).performClick();
        app.run(Duration.ofMillis(300));
    }

    /** Types the member's mail and password into the login screen and taps the login button; waits until it closes. */
    static void logIn(AppDriver app, LoginActivity login) {
        ((TextView) login.findViewById(R.id.login_mail_or_id)).setText(MAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText(PASSWORD);
        tap(app, login.findViewById(R.id.login_login));
        // The wait is for the login activity to finish, and then the login state is read from the
        // application's global data.
        waitFor(app, "the login chain", login::isFinishing);
        assertTrue(isLogin());
    }

    /** Hands a finished activity's result back to the activity that started it, as the system does. */
    static void returnResult(Activity caller, Activity finished) {
        // Robolectric does not pass results between activities by itself. Call this after the
        // finished activity has set its result, for example once logIn has seen it finishing.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static boolean isLogin() {
        return ShoppingSearchApplication.getApp().getGlobalData().isLogin();
    }

    /**
     * Button codes for answerAlert.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
