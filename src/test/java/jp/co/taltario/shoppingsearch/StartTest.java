/*
 * Checks the start-up chain from end to end: a plain launch must reach MainActivity within 60 s
 * with the home tab selected and must leave auth_token, card_id and duid in the preferences.
 */
package jp.co.taltario.shoppingsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startUpChainReachesTheHomeTab() {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.runUntil(Duration.ofSeconds(60), () -> app.current() instanceof MainActivity));
        assertEquals(MainActivity.BottomNavigationTabIndex.HOME, ((MainActivity) app.current()).getSelectedTab());
        for (String key : new String[] {"auth_token", "card_id", "duid"}) {
            // The key is the assertion message, so a failure names the missing preference.
            assertNotNull(key, PreferencesHelper.getString(RuntimeEnvironment.getApplication(), key));
        }
    }
}
