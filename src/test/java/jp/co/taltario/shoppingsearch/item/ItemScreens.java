/*
 * Static helpers shared by the item tests. View lookup and text collection walk the window's view
 * tree depth first and skip every subtree that is not shown, so hidden views never match or
 * contribute text. showsText matches substrings against the collected texts, and currentFragment
 * asks MainActivity for its child fragment. logIn fills and submits the login form, then replays
 * the caller's return to the front; get reads a URL's body. WAIT bounds every polling call in the
 * item tests.
 */
package jp.co.taltario.shoppingsearch.item;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;

/** Small helpers to drive the item screens through their real views. */
final class ItemScreens {
    /**
     * Every runUntil in the item tests gets this bound; when it passes, runUntil returns false and
     * the wrapping assert fails.
     */
    static final Duration WAIT = Duration.ofSeconds(60);
    static final String MAIL = "hanako@example.com";
    static final String PASSWORD = "hanako123";

    private ItemScreens() {
    }

    /** The first shown view with the id in the activity's window. */
    @SuppressWarnings("unchecked")
    static <T extends View> T shown(Activity activity, int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned. A missing or hidden view gives null.
        return (T) find(activity.getWindow().getDecorView(), id);
    }

    /**
     * Same search below any root, for example a dialog's view tree instead of the activity window.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T shown(View root, int id) {
        return (T) find(root, id);
    }

    /**
     * Pre-order depth-first search: a shown view with the id is returned before its children are
     * searched, and among siblings the first match in child order wins. isShown is false if the
     * view or any ancestor is not visible, so a hidden subtree is cut off whole.
     */
    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the texts again on every call, so it can sit inside a runUntil predicate and see
     * the screen as it changes.
     */
    static boolean showsText(AppDriver app, String text) {
        return showsText(app.texts(), text);
    }

    /**
     * True when any one collected text contains the fragment; a phrase split across two views does
     * not match, and an empty list gives false.
     */
    static boolean showsText(List<String> texts, String text) {
        for (String shown : texts) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts shown in an activity's window (the driver's texts() reads only the last activity started). */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Adds the trimmed text of each shown TextView, including subclasses such as buttons and edit
     * fields, in tree order; blank texts are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Throws ClassCastException if the activity is not a MainActivity.
     */
    static Fragment currentFragment(Activity main) {
        return ((MainActivity) main).getCurrentChildFragment();
    }

    /**
     * Logs in on the LoginActivity the app has started, then hands its result back to the caller as a device does
     * when the caller comes back to the front (restart, start, result, resume).
     */
    static void logIn(AppDriver app, Activity caller) {
        // Precondition: the app has already put LoginActivity on top, for example after a tap on a
        // member-only action.
        Activity login = app.current();
        if (!(login instanceof LoginActivity)) {
            throw new AssertionError("no login screen: " + login);
        }
        ((TextView) login.findViewById(R.id.login_mail_or_id)).setText(MAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_login).performClick();
        // Finishing is the sign that the login screen accepted the credentials; otherwise the
        // error lists the shown texts, such as a refusal message.
        if (!app.runUntil(WAIT, login::isFinishing)) {
            throw new AssertionError("login did not finish: " + app.texts());
        }
        // The shadow keeps the result code and intent that LoginActivity passed to setResult.
        ShadowActivity result = shadowOf(login);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Robolectric does not move the caller through its return on its own, so the calls are
        // made by hand in device order. The result is delivered after onStart and before onResume,
        // where a device delivers onActivityResult.
        instrumentation.callActivityOnPause(caller);
        instrumentation.callActivityOnStop(caller);
        instrumentation.callActivityOnRestart(caller);
        instrumentation.callActivityOnStart(caller);
        // The login's own start intent identifies which of the caller's for-result requests this
        // result answers.
        shadowOf(caller).receiveResult(login.getIntent(), result.getResultCode(), result.getResultIntent());
        instrumentation.callActivityOnResume(caller);
    }

    /** A GET answered by the stand-in servers. */
    static String get(String url) throws Exception {
        // try-with-resources closes the stream; the whole body is read as UTF-8, and a connection
        // failure or error status throws instead of returning text.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
