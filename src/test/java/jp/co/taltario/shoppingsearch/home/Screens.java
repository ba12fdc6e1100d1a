/*
 * Helpers the Home tests use to reach a loaded Home and to find fragments and views without
 * depending on the layout tree. launchLaterRun writes the accepted-terms preference before
 * AppDriver.launch, so the launch counts as a later run, then blocks until Home shows its rankings
 * link. fragment and view are plain lookups that return null instead of failing, so tests can poll
 * them inside runUntil. pull reaches the refresh listener by reflection to start Home's refresh
 * the way a swipe would.
 */
package jp.co.taltario.shoppingsearch.home;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Predicate;

import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;

/** Small helpers shared by the Home-area tests: launching past the first run and finding fragments and views. */
final class Screens {

    private Screens() {
    }

    /** Launches the app as on a later run (the terms already accepted) and waits for Home to show its rankings. */
    static AppDriver launchLaterRun() {
        // The flag is written before launch so the app already sees the terms as accepted when it
        // starts.
        PreferencesHelper.commitBoolean(RuntimeEnvironment.getApplication(), "user_policy_accepted_flag", true);
        AppDriver app = AppDriver.launch(null);
        // The rankings link text is the last condition, so a returned driver has MainActivity in
        // front with HomeFragment attached and populated.
        if (!app.runUntil(Duration.ofSeconds(90), () -> app.current() instanceof MainActivity
                && fragment(app, HomeFragment.class) != null && app.texts().contains("ランキングをもっと見る ›"))) {
            // The message carries every text on screen, so a failure shows what was there instead
            // of Home.
            throw new AssertionError("Home did not load: " + app.texts());
        }
        return app;
    }

    /** The first added fragment of the given type on the current activity, searched through the child managers. */
    static <T extends Fragment> T fragment(AppDriver app, Class<T> type) {
        // Returns null while a non-fragment activity is in front, so callers can keep polling
        // across activity changes.
        if (!(app.current() instanceof FragmentActivity)) {
            return null;
        }
        return fragment((FragmentActivity) app.current(), type);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // A match must also have a view, so a fragment still creating its view is passed over
            // and found on a later poll.
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) {
                return type.cast(fragment);
            }
            // Only added fragments are descended into. The search is depth-first in manager order,
            // so a match among an earlier fragment's children wins over a later sibling.
            if (fragment.isAdded()) {
                T child = find(fragment.getChildFragmentManager(), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The first shown view under root that matches. */
    static View view(View root, Predicate<View> match) {
        // A root that is not shown prunes its whole subtree, since no descendant of a hidden view
        // counts as shown either.
        if (root == null || !root.isShown()) {
            return null;
        }
        // The root is tested before its children, so a matching group is returned rather than a
        // matching child inside it.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls Home down to refresh, as the swipe does (SwipeRefreshLayout keeps its listener to itself). */
    static void pull(View home) throws ReflectiveOperationException {
        // mListener is a private field of SwipeRefreshLayout. Calling the listener it holds runs
        // the refresh the app registered, without simulating touch events.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(jp.co.taltario.R.id.swipelayout))).onRefresh();
    }

    /**
     * The current activity's whole window, which includes header views outside any fragment's
     * view.
     */
    static View decor(AppDriver app) {
        return app.current().getWindow().getDecorView();
    }
}
