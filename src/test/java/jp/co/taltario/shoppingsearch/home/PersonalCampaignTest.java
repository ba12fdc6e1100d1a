/*
 * Drives the app from a later-run Home to the campaign screen and checks what that screen binds.
 * The test waits for the key-visual view whose tag equals the image URL and clicks it. It then
 * polls until PersonalCampaignFragment is attached and its recycler holds more than two rows
 * before reading any text. list looks the recycler up again on every call, because the fragment
 * does not exist yet when polling starts.
 */
package jp.co.taltario.shoppingsearch.home;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.fragment.HomeFragment;
import jp.co.taltario.shoppingsearch.fragment.PersonalCampaignFragment;

/** The key visual's campaign link opens the campaign's list: its title, period header, items and notes. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCampaignTest {

    @Test
    public void theKeyVisualCampaignLinkListsTheCampaignItems() {
        AppDriver app = Screens.launchLaterRun();
        View home = Screens.fragment(app, HomeFragment.class).getView();
        String image = "https://www.shop.example/img/kv/kv_spring.png";
        // The view is looked up twice, once inside the wait and again to click it, because the
        // wait's lambda returns only a boolean and cannot hand the found view back.
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> Screens.view(home, v -> image.equals(v.getTag())) != null));
        Screens.view(home, v -> image.equals(v.getTag())).performClick();

        // More than two rows means the header plus at least two item cells are bound. The adapter
        // is checked for null before its count is read, because the list may still be loading.
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> Screens.fragment(app, PersonalCampaignFragment.class) != null
                && list(app).getAdapter() != null && list(app).getAdapter().getItemCount() > 2));
        assertTrue(app.texts().contains("会員様限定 春のまとめ買いセール"));
        RecyclerView.Adapter<?> adapter = list(app).getAdapter();
        // The header (campaign period) comes first, then the item cells.
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        assertTrue(app.texts().contains("カートにて表示価格から30%OFF"));
        assertTrue(app.texts().contains("→表示価格より30%OFF"));
        assertTrue(app.texts().stream().anyMatch(t -> t.contains("2099年12月31日 23:59")));
        // Matches any price text that starts with the yen sign and carries the tax-included
        // marker, so the check holds whatever the price figure is.
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("¥") && t.contains("税込")));
    }

    private static RecyclerView list(AppDriver app) {
        return Screens.fragment(app, PersonalCampaignFragment.class).getView().findViewById(R.id.mainRecyclerView);
    }
}
