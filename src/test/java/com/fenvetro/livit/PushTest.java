/*
 * Exercises push handling under Robolectric. One job restarts the app once per account signed in
 * on the same install and checks that each start sends the registration token exactly once. It
 * counts the sends through a wrapping ProxySelector and the finished rounds through
 * REGISTRATION_COMPLETE broadcasts. The other job starts MyGcmListenerService with push intents,
 * then reads the posted notification and the intent its tap would start.
 */
package com.fenvetro.livit;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.activities.UserActivity;
import com.fenvetro.livit.push.MyGcmListenerService;
import com.fenvetro.livit.push.QuickstartPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: push registration and the notifications pushes post. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends LivitTestBase {

    @Test
    public void feedRegistersTokenForEachAccountOnOneInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These are AtomicIntegers because captured locals must be effectively final, yet the
        // anonymous classes and lambdas below update and read them.
        AtomicInteger sent = new AtomicInteger(), completed = new AtomicInteger();
        ProxySelector proxies = ProxySelector.getDefault();
        // Every URI the app connects to passes through select, so counting paths that end in
        // /installation/musor counts token sends while the wrapped selector still picks the route.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("/installation/musor")) sent.incrementAndGet();
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        try {
            signUpNewUser("push");
            // After start n both counters must equal n: 2 sends after the second start show the
            // token went out again for the new account rather than being skipped for this install.
            for (int start = 1; start <= 2; start++) {
                if (start == 2) { // the account is deleted and another signs up on this install
                    assertTrue(LivitRequest.requestDeleteUser(LivitUser.CurrentUser()));
                    signUpNewUser("push2");
                }
                // A new host restarts the app, so registration runs again with whichever account
                // is current.
                host.finish();
                host = new AppHost();
                host.startApp();
                host.waitFor(StreamsActivity.class);
                // run copies the loop variable for the lambda, which needs an effectively final
                // value.
                int run = start;
                host.waitUntil("registration " + run, () -> completed.get() == run);
                // Written on each send: true again only if the server took the second account's token.
                assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
                assertEquals(run, sent.get());
            }
        } finally {
            // Restores the system-wide selector so later tests stop counting through this one.
            ProxySelector.setDefault(proxies);
        }
    }

    /** Delivers a push as Play services would: the listener service started with the message. */
    private Notification push(String type, String id) {
        // Clearing earlier notifications makes getNotification(0) return only this push's
        // notification, or null when the push was dropped.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .setAction("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender")
                .putExtra("message", "Push " + type)
                .putExtra("t", type)
                .putExtra("id", id)
                .putExtra("sound", "default");
        // The notification is read right after startService returns, so the service must have
        // posted it by then.
        host.startService(intent);
        return shadowOf(manager).getNotification(0);
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesPostNotificationsOpeningTheirScreens() {
        assertNull(push("N", "1")); // no signed-in user: dropped
        LivitUser me = signUpNewUser("note");
        // Columns: push type, screen a tap opens, int extra that screen reads, id pushed. N with
        // id 8 opens PlayActivity with streamid 8, while S and R open UserActivity with the
        // signed-in user's id whatever id was pushed.
        Object[][] cases = {
                {"N", PlayActivity.class, "streamid", 8},
                {"P", PlayActivity.class, "streamid", 9},
                {"F", PlayActivity.class, "streamid", 10},
                {"S", UserActivity.class, "userid", 11},
                {"R", UserActivity.class, "userid", 12},
        };
        for (Object[] c : cases) {
            String type = (String) c[0];
            Notification notification = push(type, c[3].toString());
            assertEquals("Livit Now", shadowOf(notification).getContentTitle().toString());
            assertEquals("Push " + type, shadowOf(notification).getContentText().toString());
            Intent tap = tap(notification);
            assertEquals(type, ((Class<?>) c[1]).getName(), tap.getComponent().getClassName());
            int expected = c[1] == UserActivity.class ? me.id : (Integer) c[3];
            // A missing extra reads as -1 and fails against the expected id.
            assertEquals(type, expected, tap.getIntExtra((String) c[2], -1));
        }
        // An unknown type posts nothing even with a user signed in.
        assertNull(push("X", "13"));

        // Tapping the profile push opens my profile.
        host.launch(tap(push("S", "14")), -1);
        host.waitForText("@" + me.username);
        assertTrue(host.current() instanceof UserActivity);
    }
}
