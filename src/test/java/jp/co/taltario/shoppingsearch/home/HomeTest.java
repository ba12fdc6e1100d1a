/*
 * Drives Home through the app's own views. It waits for the lists that fill asynchronously, checks
 * their counts and what a logged-out Home shows, pulls to refresh, then follows two links. All
 * steps share the Home view and the MainActivity captured at the start. The order matters: the
 * banner click leaves Home for the login screen, and the shop row is then still looked up in the
 * Home view captured earlier.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.CategoryFragment;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;

/** Home shows the stand-in's key visuals, banners, rankings and shop links, refreshes on a pull, routes a banner link
 * and a shop link. Logged out and with the stand-in's Leanplum values (test 16 not B, no point banner), the member card
 * and the point banner stay hidden. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTheStandInContentRefreshesAndRoutesALoginBanner() throws Exception {
        AppDriver app = Screens.launchLaterRun();
        MainActivity main = (MainActivity) app.current();
        View home = Screens.fragment(app, HomeFragment.class).getView();
        RecyclerView banners = home.findViewById(R.id.new_items_banner_recycler_view);
        RecyclerView limited = home.findViewById(R.id.horizontalScrollRecyclerView);
        // Both adapters are set only once their data has arrived, so every count below depends on
        // this wait.
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> banners.getAdapter() != null && limited.getAdapter() != null));

        // At least three key visuals, not an exact count.
        assertTrue(((ViewPager) home.findViewById(R.id.keyvisual_view_pager)).getAdapter().getCount() >= 3);
        assertEquals(4, banners.getAdapter().getItemCount());
        assertEquals(2, limited.getAdapter().getItemCount());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.ranking_view_pager)).getAdapter().getCount());
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("レディース", "メンズ", "シューズ・バッグ", "1位", "カテゴリから探す", "インテリア・雑貨")));
        // Logged out: the price-down area asks to log in, and the member card stays hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.price_down_oshirase_login_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.user_info).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.top_point_banner).getVisibility());

        // A pull reloads the banners into a new adapter.
        RecyclerView.Adapter<?> before = banners.getAdapter();
        Screens.pull(home);
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> banners.getAdapter() != before && banners.getAdapter().getItemCount() == 4));

        // The first limited banner is a login link: logged out, it opens the login screen with the page to show after.
        limited.scrollToPosition(0);
        // A short run lets layout create the view holder, which stays null until position 0 is
        // laid out.
        app.run(Duration.ofMillis(300));
        View cell = limited.findViewHolderForAdapterPosition(0).itemView;
        // The link is on the cell's first descendant that has a click listener, not on the cell
        // itself.
        Screens.view(cell, View::hasOnClickListeners).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> app.current() instanceof LoginActivity));
        assertTrue(app.current().getIntent().getStringExtra("URL").startsWith("https://www.shop.example/member/"));
        // Going to the login screen did not replace the adapter that the pull created.
        assertNotSame(before, banners.getAdapter());

        // A shop link opens that shop's categories.
        View row = Screens.view(home, v -> v instanceof TextView && "インテリア・雑貨".equals(((TextView) v).getText().toString()));
        // The text view itself has no listener, so the loop climbs to the clickable row. If no
        // ancestor has one, the cast fails once getParent returns a parent that is not a View.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Looked up through the MainActivity captured at the start.
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> Screens.fragment(main, CategoryFragment.class) != null));
    }
}
