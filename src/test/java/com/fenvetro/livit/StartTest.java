/*
 * Covers what the app's start leads to: the entry screen with no user, the feed with a stored
 * session, and a retry dialog when offline or when the server refuses. It also checks that each of
 * the entry screen's two links opens TermsActivity with its own mode extra.
 */
package com.fenvetro.livit;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.activities.EntryActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.activities.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends LivitTestBase {

    @Test
    public void withoutUserSplashOpensEntry() {
        host.startApp();
        host.waitFor(EntryActivity.class);
    }

    @Test
    public void savedSessionOpensFeedWithScheduledStream() throws Exception {
        LivitUser user = signUpNewUser("feed");
        // A scheduled stream the server holds for this user; 86,400,000 ms is 24 hours, so its
        // start is one day ahead.
        LivitStream stream = new LivitStream();
        stream.title = "Tomorrow at noon";
        stream.state = 1;
        stream.type = 3;
        stream.orientation = 1;
        stream.started = LivitUtils.DateToRequestString(new Date(System.currentTimeMillis() + 86400000L));
        assertTrue(LivitRequest.requestStreamPrepare(user, stream) != null);
        AppHost.resetSession(); // only the stored session is left, as after a restart

        host.startApp();
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        host.waitForText("Tomorrow at noon");
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv);
        // The card's title shows once the feed's list has loaded, so the list holds at least that
        // one item.
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void offlineSplashOffersRetry() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the splash screen sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.startApp();
        host.waitUntil("retry dialog", () -> host.dialog() != null);
        assertTrue(shadowOf((AlertDialog) host.dialog()).getMessage().toString().startsWith("Device is not connected"));
    }

    @Test
    public void serverErrorReachesRetryDialog() {
        // The server deletes the account the app still starts with, so a request at start is
        // refused and the dialog shows the server's message with "\nTry again?" appended.
        assertTrue(LivitRequest.requestDeleteUser(signUpNewUser("gone")));
        host.startApp();
        host.waitUntil("retry dialog", () -> host.dialog() != null);
        String message = shadowOf((AlertDialog) host.dialog()).getMessage().toString();
        assertTrue(message, message.endsWith("\nTry again?"));
        assertEquals(LivitRequest.lastError.message + "\nTry again?", message);
    }

    @Test
    public void entryLinksOpenTermsInTheirMode() {
        host.startApp();
        EntryActivity entry = host.waitFor(EntryActivity.class);
        entry.findViewById(R.id.terms_and_service).performClick();
        // Each link passes its own mode extra, terms or privacy, to the same TermsActivity.
        assertEquals("terms", host.waitFor(TermsActivity.class).getIntent().getStringExtra("mode"));
        // Back returns to the entry screen for the second link.
        host.back();
        host.waitFor(EntryActivity.class).findViewById(R.id.privacy_policy).performClick();
        assertEquals("privacy", host.waitFor(TermsActivity.class).getIntent().getStringExtra("mode"));
    }
}
