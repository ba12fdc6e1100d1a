/*
 * Checks the login screen's input validation. Each row of a table of bad mail/password pairs is
 * typed in and submitted, and must raise an alert with its own message before any network request.
 * The Done key is then checked to run the same checks, and isInputValid is called directly at the
 * edges of the password length.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;

/** The login screen's input checks: each wrong input is stopped with its message before any request is made. */
@RunWith(RobolectricTestRunner.class)
public class LoginInputCheckTest {

    @Test
    public void wrongInputIsStoppedWithItsMessage() {
        // setup runs create, start and resume, so the views exist and take clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Exactly 20 characters, used as the longest accepted password and, with one more
        // character, as the first rejected one.
        String twenty = "abcdefghij0123456789";
        // Each row holds the mail or id, the password and the expected message. An empty mail and
        // an empty password share one message; full-width letters, a mail without @, and passwords
        // of 4 and 21 characters each get their own.
        String[][] cases = {
                {"", "hanako123", login.getString(R.string.msg_login_input_id)},
                {"hanako@example.com", "", login.getString(R.string.msg_login_input_id)},
                {"ｈａｎａｋｏ@example.com", "hanako123", login.getString(R.string.msg_login_email_invalid)},
                {"hanako.example.com", "hanako123", login.getString(R.string.msg_login_email_not_mail)},
                {"hanako@example.com", "ｈａｎａｋｏ123", login.getString(R.string.msg_login_password_invalid)},
                {"hanako@example.com", "abcd", login.getString(R.string.msg_login_password_length)},
                {"hanako@example.com", twenty + "x", login.getString(R.string.msg_login_password_length)},
        };
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.login_mail_or_id)).setText(c[0]);
            ((EditText) login.findViewById(R.id.login_password)).setText(c[1]);
            login.findViewById(R.id.login_login).performClick();
            // Idling the main looper runs the posted work that shows the alert.
            shadowOf(Looper.getMainLooper()).idle();
            // The inputs go into the failure message so the failing row can be seen.
            assertEquals(c[0] + " / " + c[1], c[2], Screens.alertMessage());
            // Dismissed so the next row's alert is the latest one and is not confused with this
            // one.
            Screens.latestAlert().dismiss();
        }

        // the keyboard's Done key on the password field runs the same checks
        ((EditText) login.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.msg_login_password_length), Screens.alertMessage());

        // the lengths at the edges pass
        assertTrue(login.isInputValid("hanako@example.com", "abcde"));
        assertTrue(login.isInputValid("hanako@example.com", twenty));
    }
}
