/*
 * Drives the entry and sign-up screens against the server. It covers Facebook and Twitter sign-up
 * followed by log-in with the same identity, cancelled social logins, email sign-up with its local
 * and server-side validation, email log-in and password reset. The social logins are fed their
 * identity through facebook.* and twitter.* system properties, and an unset id makes them cancel.
 * Accounts carry random suffixes so repeated runs do not clash on usernames or emails. The current
 * user is cleared before the app is started signed out.
 */
package com.fenvetro.livit;

import android.widget.EditText;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.EntryActivity;
import com.fenvetro.livit.activities.SignUpActivity;
import com.fenvetro.livit.activities.StreamsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: Facebook, Twitter and email sign-up and log-in, password reset. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends LivitTestBase {

    /**
     * Removes every identity property any job sets, so one job's identity cannot reach the next
     * job, where an unset id means a cancelled login.
     */
    @After
    public void clearIdentities() {
        for (String key : new String[]{"facebook.id", "facebook.name", "facebook.email", "facebook.friends",
                "twitter.id", "twitter.name", "twitter.email"})
            System.clearProperty(key);
    }

    /**
     * The first eight characters of a random UUID are all hex digits, since its first dash comes
     * later; for example 3f2a9c1b.
     */
    private static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private EntryActivity openEntry() {
        host.startApp();
        return host.waitFor(EntryActivity.class);
    }

    /**
     * Waits for the feed, so facebook.id must be set beforehand or the wait fails.
     */
    private StreamsActivity facebookLogIn() {
        openEntry().findViewById(R.id.button_sign_in_with_facebook).performClick();
        return host.waitFor(StreamsActivity.class);
    }

    @Test
    public void facebookSignsUpFollowsFriendsThenLogsIn() throws Exception {
        // The friend signs up with a Facebook id first, so the later sign-up can match it among
        // the identity's friends.
        String friendFbId = "fb" + unique();
        assertTrue(LivitUser.signUpFacebook("friend@example.com", "friend" + unique(), "Friend", friendFbId));
        Integer friendId = LivitUser.CurrentUser().id;
        // Clearing the current user makes the app start signed out, at the entry screen.
        LivitUser.SetCurrentUser(null);

        String fbId = "fb" + unique();
        String suffix = unique();
        System.setProperty("facebook.id", fbId);
        System.setProperty("facebook.name", "Face Book " + suffix);
        System.setProperty("facebook.email", "fb" + suffix + "@example.com");
        // One known friend and one id no account has; only the known one may end up followed.
        System.setProperty("facebook.friends", friendFbId + ",fb-not-a-user-" + suffix);

        facebookLogIn();
        LivitUser me = LivitUser.CurrentUser();
        assertTrue(me.isnew);
        // The expected username is the display name lowercased with spaces removed: "Face Book
        // 3f2a9c1b" gives facebook3f2a9c1b.
        assertEquals("facebook" + suffix, me.username);
        List<Integer> followed = new ArrayList<>();
        for (LivitStreamer s : LivitRequest.requestUserFriends(me, me.id, 0).users) followed.add(s.id);
        assertEquals(List.of(friendId), followed);

        // The same identity on a fresh start logs the existing user in.
        host.finish();
        LivitUser.SetCurrentUser(null);
        host = new AppHost();
        facebookLogIn();
        assertEquals(me.id, LivitUser.CurrentUser().id);
        // isnew may be false or null on a plain log-in; Boolean.TRUE.equals accepts both.
        assertFalse(Boolean.TRUE.equals(LivitUser.CurrentUser().isnew));
    }

    @Test
    public void cancelledFacebookLoginShowsToast() {
        // No facebook.id is set in this job, so the login cancels and this same entry instance
        // stays on top with nobody signed in.
        EntryActivity entry = openEntry();
        entry.findViewById(R.id.button_sign_in_with_facebook).performClick();
        host.waitUntil("cancel toast", () -> "Facebook login cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() == entry);
        assertNull(LivitUser.CurrentUser());
    }

    private SignUpActivity openSignUp() {
        openEntry().findViewById(R.id.button_access_with_twitter_or_email).performClick();
        return host.waitFor(SignUpActivity.class);
    }

    private static void type(SignUpActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static CharSequence error(SignUpActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /**
     * The action bar's right text is the form's submit button.
     */
    private static void done(SignUpActivity screen) {
        screen.findViewById(R.id.actionbar_righttextview).performClick();
    }

    @Test
    public void emailSignUpValidatesThenOpensFeed() {
        String taken = signUpNewUser("taken").username;
        LivitUser.SetCurrentUser(null);
        SignUpActivity screen = openSignUp();
        // Submitting an empty form flags all four fields as required.
        done(screen);
        String required = screen.getString(R.string.error_field_required);
        for (int id : new int[]{R.id.signup_email, R.id.signup_username, R.id.signup_name, R.id.signup_password})
            assertEquals(required, error(screen, id));

        // Each field now fails a different rule: no @ in the email, a three-letter username is too
        // short and a four-letter password is refused, while the name passes and focus goes to the
        // email field.
        String name = "mail" + unique();
        type(screen, R.id.signup_email, name);
        type(screen, R.id.signup_username, "abc");
        type(screen, R.id.signup_name, "Mail Person");
        type(screen, R.id.signup_password, "abcd");
        done(screen);
        assertEquals(screen.getString(R.string.error_invalid_email), error(screen, R.id.signup_email));
        assertEquals(screen.getString(R.string.error_field_too_short), error(screen, R.id.signup_username));
        assertNull(error(screen, R.id.signup_name));
        assertEquals(screen.getString(R.string.error_invalid_password), error(screen, R.id.signup_password));
        assertTrue(screen.findViewById(R.id.signup_email).hasFocus());

        // Email and password now pass but the username is taken, so the refusal comes from the
        // server and its message ends the toast.
        type(screen, R.id.signup_email, name + "@example.com");
        type(screen, R.id.signup_username, taken);
        type(screen, R.id.signup_password, "secret1");
        done(screen);
        // No toast appears earlier in this job, so any toast is the server's reply.
        host.waitUntil("server error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User creation error " + LivitRequest.lastError.message, ShadowToast.getTextOfLatestToast());

        // A fresh username succeeds: the feed opens, the account keeps the typed email, and the
        // sign-up screen finishes.
        type(screen, R.id.signup_username, name);
        done(screen);
        host.waitFor(StreamsActivity.class);
        assertEquals(name, LivitUser.CurrentUser().username);
        assertEquals(name + "@example.com", LivitUser.CurrentUser().email);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailLogInRejectsWrongPasswordThenOpensFeed() {
        LivitUser user = signUpNewUser("login");
        LivitUser.SetCurrentUser(null);

        SignUpActivity screen = openSignUp();
        // The switch turns the form into log-in mode, which the title shows.
        screen.findViewById(R.id.signup_switch).performClick();
        assertTrue(host.screenText().contains(screen.getString(R.string.signup_title_log_in)));
        type(screen, R.id.signup_username, user.username);
        type(screen, R.id.signup_password, "wrong-password");
        done(screen);
        // A wrong password yields this prefix, a colon and a non-empty detail from the reply,
        // checked once the error has appeared after the request.
        String incorrect = screen.getString(R.string.error_incorrect_password) + ": ";
        host.waitUntil("password error", () -> error(screen, R.id.signup_password) != null);
        String shown = error(screen, R.id.signup_password).toString();
        assertTrue(shown, shown.startsWith(incorrect) && shown.length() > incorrect.length());
        assertNull(LivitUser.CurrentUser());

        // secret1 is the password this job expects signUpNewUser to have set.
        type(screen, R.id.signup_password, "secret1");
        done(screen);
        host.waitFor(StreamsActivity.class);
        assertEquals(user.id, LivitUser.CurrentUser().id);
    }

    @Test
    public void forgotPasswordSendsReset() {
        LivitUser user = signUpNewUser("reset");
        LivitUser.SetCurrentUser(null);

        SignUpActivity screen = openSignUp();
        // Log-in mode comes first, then the forgot link switches the form to reset mode.
        screen.findViewById(R.id.signup_switch).performClick();
        screen.findViewById(R.id.signup_forgot).performClick();
        assertTrue(host.screenText().contains(screen.getString(R.string.signup_title_reset)));
        type(screen, R.id.signup_email, "no-at-sign");
        // The email format is checked before any request, so the error is there without waiting.
        done(screen);
        assertEquals(screen.getString(R.string.error_invalid_email), error(screen, R.id.signup_email));

        type(screen, R.id.signup_email, user.email);
        done(screen);
        // After the reset is sent, the form is back in log-in mode.
        host.waitForText(screen.getString(R.string.signup_reset_sent));
        assertTrue(host.screenText().contains(screen.getString(R.string.signup_title_log_in)));
    }

    private void twitterLogIn() {
        // Does not wait, since the cancel case stays on the sign-up screen.
        openSignUp().findViewById(R.id.signup_twitter).performClick();
    }

    @Test
    public void twitterSignsUpThenLogsInOrCancels() {
        // nanoTime gives a numeric id that differs between runs.
        String twitterId = Long.toString(System.nanoTime());
        String suffix = unique();
        System.setProperty("twitter.id", twitterId);
        System.setProperty("twitter.name", "Tweet Person " + suffix);
        System.setProperty("twitter.email", "tw" + suffix + "@example.com");
        twitterLogIn();
        host.waitFor(StreamsActivity.class);
        LivitUser me = LivitUser.CurrentUser();
        assertTrue(me.isnew);
        // As with Facebook, the expected username is the display name lowercased without spaces.
        assertEquals("tweetperson" + suffix, me.username);

        // The same identity on a fresh start logs the existing user in.
        host.finish();
        LivitUser.SetCurrentUser(null);
        host = new AppHost();
        twitterLogIn();
        host.waitFor(StreamsActivity.class);
        assertEquals(me.id, LivitUser.CurrentUser().id);
        assertFalse(Boolean.TRUE.equals(LivitUser.CurrentUser().isnew));

        // No identity: the login is cancelled and the screen stays.
        host.finish();
        LivitUser.SetCurrentUser(null);
        host = new AppHost();
        System.clearProperty("twitter.id");
        twitterLogIn();
        waitForToast("Twitter login cancelled");
        assertTrue(host.current() instanceof SignUpActivity);
        assertNull(LivitUser.CurrentUser());
    }
}
