/*
 * Walks a first launch through TutorialDialog's pages and checks that agreeing to the terms stores
 * both flags and closes the dialog. The same image, skip and next views are held across all pages,
 * and the dialog changes their drawable and visibility in place. Each page is identified by the
 * drawable resource that Robolectric records as the image's source.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.fragment.dialog.TutorialDialog;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;

/** The first run shows the tutorial pages, then the terms, and accepting them is remembered. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void firstRunWalksTheTutorialPagesToTheTermsAndAccepts() {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> Screens.fragment(app, TutorialDialog.class) != null));
        View root = Screens.fragment(app, TutorialDialog.class).getView();
        ImageView image = root.findViewById(R.id.view_guide1_image);
        View skip = root.findViewById(R.id.view_guide_skip);
        View next = root.findViewById(R.id.view_guide_next);

        // Three guide pages come before the terms page. The check below therefore expects skip
        // VISIBLE for pages 0 and 1 and GONE for page 2.
        int[] pages = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial5};
        for (int page = 0; page < pages.length; page++) {
            assertEquals(pages[page], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(page < 2 ? View.VISIBLE : View.GONE, skip.getVisibility());
            next.performClick();
            // 200 ms of looper time lets the page change apply before the next pass checks the
            // drawable.
            app.run(Duration.ofMillis(200));
        }

        // The terms page: guide buttons gone, the link and the accept button shown; nothing accepted yet.
        assertEquals(R.drawable.user_policy, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, next.getVisibility());
        TextView link = root.findViewById(R.id.user_policy_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_policy_linktext), link.getText().toString());
        // The flag is still false on reaching the terms page, so the later true can only come from
        // the agree tap.
        assertFalse(PreferencesHelper.getBoolean(RuntimeEnvironment.getApplication(), "user_policy_accepted_flag"));

        root.findViewById(R.id.user_policy_agree).performClick();
        app.run(Duration.ofMillis(500));
        // One agree tap sets both the terms flag and the tutorial-watched flag.
        assertTrue(PreferencesHelper.getBoolean(RuntimeEnvironment.getApplication(), "user_policy_accepted_flag"));
        assertTrue(PreferencesHelper.getBoolean(RuntimeEnvironment.getApplication(), "tutorial_watched_flag"));
        // After agreeing, no fragment manager under the current activity still holds the dialog.
        assertEquals(null, Screens.fragment(app, TutorialDialog.class));
    }
}
