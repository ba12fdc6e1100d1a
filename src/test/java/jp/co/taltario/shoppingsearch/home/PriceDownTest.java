/*
 * Exercises Home's price-down notice section, from its logged-out prompt to the listed discounts.
 * The test taps Home's login button and fills the login form. It waits for the global login state
 * and for the login activity to finish. It then adds three favourites through FavoriteApi, starts
 * Home's refresh with Screens.pull, and waits for the notice recycler to show rows. The Home view
 * captured before login is reused throughout, so MainActivity and its HomeFragment view must stay
 * the same across the login round trip.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.api.FavoriteApi;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;

/** Home's price-down notices: the login prompt logs in, and after a pull Home lists the favourites that got cheaper. */
@RunWith(RobolectricTestRunner.class)
public class PriceDownTest {

    @Test
    public void afterLoginHomeListsTheFavouritesThatGotCheaper() throws Exception {
        AppDriver app = Screens.launchLaterRun();
        MainActivity main = (MainActivity) app.current();
        View home = Screens.fragment(app, HomeFragment.class).getView();
        home.findViewById(R.id.price_down_oshirase_login_button).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> app.current() instanceof LoginActivity));
        Activity login = app.current();
        ((EditText) login.findViewById(R.id.login_mail_or_id)).setText("hanako@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("hanako123");
        login.findViewById(R.id.login_login).performClick();
        // Both conditions are awaited so that the later taps land on Home again, not on the
        // closing login screen.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> ShoppingSearchApplication.getApp().getGlobalData().isLogin()
                && login.isFinishing()));

        // Two discounted items and one at its usual price become favourites.
        for (String code : new String[] {"TLT0125A0001", "TLT0125A0005", "TLT0125A0002"}) {
            // The callbacks do nothing; the outcome of each add is judged only by what Home lists
            // after the refresh.
            FavoriteApi.getSharedInstance().addFavorite(code, new FavoriteApi.AddFavoriteCallbackListener() {
                @Override
                public void success() {
                }

                @Override
                public void failed(String errorMessage) {
                }
            });
            // One second of looper time after each add gives that request time to run before the
            // next one is issued.
            app.run(Duration.ofSeconds(1));
        }
        Screens.pull(home);
        RecyclerView notices = home.findViewById(R.id.price_down_oshirase_recycler_view);
        // A visible recycler with a non-empty adapter is the first sign the refresh has bound
        // notices. The extra second below lets the remaining rows settle before the count is read.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> notices.getVisibility() == View.VISIBLE
                && notices.getAdapter() != null && notices.getAdapter().getItemCount() > 0));
        app.run(Duration.ofSeconds(1));
        // The favourite at its usual price is dropped; the two cheaper ones show their discounts.
        assertEquals(2, notices.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        // The predicate always ends in false, so view never stops at a match and visits every
        // shown descendant. The add inside the predicate collects each TextView's text as a side
        // effect.
        Screens.view(notices, v -> v instanceof TextView && texts.add(((TextView) v).getText().toString()) && false);
        // One notice carries a single discount label and the other a maximum-discount label, so
        // both must be among the collected texts.
        assertTrue(texts.containsAll(List.of("20%OFF", "最大20%OFF")));
        // Once logged in, the login prompt block is gone from Home.
        assertEquals(View.GONE, home.findViewById(R.id.price_down_oshirase_login_view).getVisibility());
        home.findViewById(R.id.more_price_down_oshirase).performClick();
        // The see-more link opens a web page inside MainActivity, so the fragment is searched on
        // main rather than on whatever activity is current.
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> Screens.fragment(main, WebViewFragment.class) != null));
    }
}
