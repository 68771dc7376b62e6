/*
 * Drives the account dialogs of MainActivity, opened from the Settings tab (tab 4), against
 * parse-server. It clicks buttons and types into fields by id, then checks the current ParseUser,
 * the toasts, the server and the dialogs that open. The account dialog's yes button reads "Log in"
 * while the user is anonymous and "Log out" after a log in. Log-in runs through LogInDialog, and
 * sign-up through SignUpDialog opened from it. createAccount makes the account directly with the
 * SDK and logs out again, so each dialog flow starts anonymous. Steps that need the server are
 * awaited with idleUntil, until a dialog closes or a new one becomes the latest.
 */
package org.torvodor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The account dialogs as the Settings tab's account button opens them, against parse-server.
 */
public class AccountTest extends AppTest {

    private static final String PASSWORD = "secret";

    private MainActivity activity;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own name from
     * System.nanoTime and does not meet accounts made by other tests or runs on the same server.
     */
    private final String name = "user" + System.nanoTime();
    private final String email = name + "@example.com";

    @Before
    public void startOnSettings() {
        activity = startAtTab(4);
    }

    @Test
    public void signUpCreatesTheAccountAndLogsIn() throws Exception {
        // On the anonymous account dialog, yes opens the log-in dialog, and that dialog's sign-up
        // button opens SignUpDialog.
        click(accountDialog(), R.id.warning_dialog_button_yes);
        click(ShadowDialog.getLatestDialog(), R.id.login_button_signup);
        Dialog signUp = ShadowDialog.getLatestDialog();
        assertTrue(signUp instanceof SignUpDialog);
        type(signUp, R.id.signup_username, name);
        type(signUp, R.id.signup_password, PASSWORD);
        type(signUp, R.id.signup_email, email);
        click(signUp, R.id.signup_button_signup);

        idleUntil("the sign-up", () -> !signUp.isShowing());
        assertEquals("Successfully Signed up", ShadowToast.getTextOfLatestToast());
        // Sign-up must leave a real account as the current user, not the anonymous one it started
        // from.
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // Counting on the server proves exactly one account with this name was created there, not
        // only a local user.
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", name).count());
    }

    @Test
    public void logInThenLogOut() throws Exception {
        createAccount();

        Dialog account = accountDialog();
        // createAccount logged out, so the account dialog offers a log in.
        assertEquals("Log in", text(account, R.id.warning_dialog_button_yes));
        click(account, R.id.warning_dialog_button_yes);
        Dialog logIn = ShadowDialog.getLatestDialog();
        type(logIn, R.id.login_username, name);
        type(logIn, R.id.login_password, PASSWORD);
        click(logIn, R.id.login_button_login);

        idleUntil("the log in", () -> !logIn.isShowing());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals("Successfully Logged In", ShadowToast.getTextOfLatestToast());

        account = accountDialog();
        assertEquals("Log out", text(account, R.id.warning_dialog_button_yes));
        click(account, R.id.warning_dialog_button_yes);
        // No wait is needed here: right after the click's idle(), the current user is anonymous
        // again.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals("Log in", text(accountDialog(), R.id.warning_dialog_button_yes));
    }

    @Test
    public void resetPasswordSendsTheLink() throws Exception {
        createAccount();

        click(logInDialog(), R.id.login_button_reset_password);
        Dialog reset = ShadowDialog.getLatestDialog();
        type(reset, R.id.warning_dialog_edit_text, email);
        click(reset, R.id.warning_dialog_button_yes);

        // The reset dialog counts as answered once another dialog is the latest; that dialog
        // carries the server's result, and the reset dialog itself is closed.
        idleUntil("the reset answer", () -> ShadowDialog.getLatestDialog() != reset);
        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals("A link to reset your password was sent to " + email + ".", text(answer, R.id.warning_dialog_text));
        assertFalse(reset.isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        createAccount();

        Dialog logIn = logInDialog();
        type(logIn, R.id.login_username, name);
        type(logIn, R.id.login_password, "wrong");
        click(logIn, R.id.login_button_login);

        // A failed log-in opens an error dialog on top of the log-in dialog, which stays open with
        // its button clickable again, so another attempt can be made.
        idleUntil("the login error", () -> ShadowDialog.getLatestDialog() != logIn);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Login failed", text(error, R.id.warning_dialog_title));
        // The text is the server's error message, shown as it came.
        assertEquals("Invalid username/password.", text(error, R.id.warning_dialog_text));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertTrue(logIn.isShowing());
        assertTrue(logIn.findViewById(R.id.login_button_login).isClickable());
    }

    @Test
    public void emptyPasswordIsNotSent() throws Exception {
        Dialog logIn = logInDialog();
        type(logIn, R.id.login_username, name);
        // The password field is left empty; the warning is the latest dialog straight after the
        // click's idle(), with no wait on the server.
        click(logIn, R.id.login_button_login);

        Dialog missing = ShadowDialog.getLatestDialog();
        assertEquals("Please fill in all fields.", text(missing, R.id.warning_dialog_text));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertTrue(logIn.findViewById(R.id.login_button_login).isClickable());
    }

    @Test
    public void logInGivesTheLocalTestsToTheAccount() throws Exception {
        // on this phone: a test of an earlier account, then one without an account
        ParseUser other = new ParseUser();
        other.setUsername("other" + System.nanoTime());
        other.setPassword(PASSWORD);
        other.signUp();
        String otherTest = saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 21, 48.5, 9.5));
        ParseUser.logOut();
        createAccount();
        String anonymousTest = saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 21, 48.5, 9.5));
        // The test saved while anonymous has no UserName in the local history yet.
        assertNull(localEntry(anonymousTest).get("UserName"));

        Dialog logIn = logInDialog();
        type(logIn, R.id.login_username, name);
        type(logIn, R.id.login_password, PASSWORD);
        click(logIn, R.id.login_button_login);
        idleUntil("the log in", () -> !logIn.isShowing());

        // Log-in fills in the account name only on entries without one; the entry of the earlier
        // account keeps that account's name.
        assertEquals(name, localEntry(anonymousTest).get("UserName"));
        assertEquals(other.getUsername(), localEntry(otherTest).get("UserName"));
        // The server-side User of the test may be set after the log-in dialog has closed, so the
        // query is polled until a match appears.
        idleUntil("the test's User", () -> ParseQuery.getQuery("Speedtest2").whereEqualTo("User", ParseUser.getCurrentUser()).count() > 0);
        List<ParseObject> tests = ParseQuery.getQuery("Speedtest2").whereEqualTo("User", ParseUser.getCurrentUser()).find();
        // Exactly one server test points at the account: the anonymous one, not the earlier
        // account's.
        assertEquals(1, tests.size());
        assertEquals(anonymousTest, tests.get(0).getObjectId());
    }

    /** An account on the server, with the phone's user anonymous again. */
    private void createAccount() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(PASSWORD);
        user.setEmail(email);
        user.signUp();
        ParseUser.logOut();
    }

    /** The local history entry of the test saved to Parse under this objectId. */
    private HashMap<String, Object> localEntry(String objectId) {
        for (HashMap<String, Object> entry : new SpeedTestHistory().getSpeedTestHistory(activity))
            if (objectId.equals(entry.get("ObjectId")))
                return entry;
        // Returns null when no entry carries that objectId; the tests call this only for tests
        // they saved.
        return null;
    }

    private Dialog accountDialog() {
        // idle() lets the click's handler run, so the dialog it opens is the latest one when it is
        // read.
        activity.findViewById(R.id.settings_button_account).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog logInDialog() {
        click(accountDialog(), R.id.warning_dialog_button_yes);
        Dialog logIn = ShadowDialog.getLatestDialog();
        // Fails early if the account dialog opened something else, before ids are looked up in the
        // wrong dialog.
        assertTrue(logIn instanceof LogInDialog);
        return logIn;
    }

    private static void click(Dialog dialog, int id) {
        ((Button) dialog.findViewById(id)).performClick();
        // Every click idles, so a dialog opened by the click is the latest before the caller reads
        // it.
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
