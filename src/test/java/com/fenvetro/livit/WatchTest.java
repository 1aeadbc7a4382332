package com.fenvetro.livit;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.StreamsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: watching live and saved streams in PlayActivity, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends LivitTestBase {

    /** Sockets of other devices (owners, other viewers), closed after each test. */
    private final List<Socket> devices = new ArrayList<>();

    @After
    public void closeDevices() {
        System.out.println("T after " + System.currentTimeMillis());
        for (Socket socket : devices) socket.close();
    }

    /** Another device of the user, connected to the server's socket.io endpoint. */
    private Socket device(LivitUser user) throws Exception {
        IO.Options options = new IO.Options();
        options.query = "token=" + ReflectionHelpers.getField(user, "token");
        options.transports = new String[]{"polling"};
        Socket socket = IO.socket(user.socketIp, options);
        devices.add(socket);
        socket.on(Socket.EVENT_ERROR, a -> { System.out.println("DEV error " + System.currentTimeMillis() + " " + a[0]); if (a[0] instanceof Throwable) ((Throwable) a[0]).printStackTrace(System.out); });
        socket.on(Socket.EVENT_DISCONNECT, a -> System.out.println("DEV disconnect " + System.currentTimeMillis() + " " + a[0]));
        socket.on(Socket.EVENT_CONNECT, a -> System.out.println("DEV connect " + System.currentTimeMillis()));
        socket.connect();
        await("device socket", socket::connected);
        return socket;
    }

    private void join(Socket socket, String room) throws InterruptedException {
        AtomicBoolean joined = new AtomicBoolean();
        socket.emit("joinroom", room, (io.socket.client.Ack) args -> joined.set(true));
        await("joined " + room, joined::get);
    }

    /** Waits for another device, without stepping the app (which may not have started yet). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + AppHost.TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static LivitStream prepare(LivitUser owner, String title, int type, int orientation) {
        LivitStream stream = new LivitStream();
        stream.title = title;
        stream.state = 8;
        stream.type = type;
        stream.orientation = orientation;
        LivitStream prepared = LivitRequest.requestStreamPrepare(owner, stream);
        assertNotNull(title, prepared);
        return prepared;
    }

    /** The owner's broadcasting device joins the stream's room, which turns it live. */
    private LivitStream goLive(LivitUser owner, String title, int type, int orientation) throws Exception {
        LivitStream stream = prepare(owner, title, type, orientation);
        join(device(owner), String.valueOf(stream.id));
        return stream;
    }

    /** A verified user following the owner; signed up last, so the app runs as this user. */
    private static LivitUser fan(LivitUser owner) {
        LivitUser me = signUpNewUser("fan");
        assertTrue(LivitRequest.requestSendConfirmation(me));
        assertTrue(LivitRequest.requestFollow(me, owner.id));
        return me;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** From the app's start: the feed, then the card of the stream with this title. */
    private PlayActivity openFromFeed(String title) {
        host.startApp();
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv);
        host.waitUntil("card " + title, () -> row(list, title) != null);
        host.waitUntil("socket", LivitSocket::isConnected);
        row(list, title).findViewById(R.id.cv).performClick();
        return host.waitFor(PlayActivity.class);
    }

    private static String text(PlayActivity play, int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void watchLive360Stream() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        long t0 = System.currentTimeMillis();
        LivitUser owner = signUpNewUser("star");
        System.out.println("T signup " + (System.currentTimeMillis() - t0));
        LivitStream stream = goLive(owner, "Round the world", 1, 1);
        System.out.println("T live " + (System.currentTimeMillis() - t0));
        LivitUser me = fan(owner);
        System.out.println("T fan " + (System.currentTimeMillis() - t0));

        PlayActivity play = openFromFeed("Round the world");
        System.out.println("T play " + (System.currentTimeMillis() - t0));
        host.waitUntil("header", () -> text(play, R.id.actionbar_textview).equals("@" + owner.username));
        host.waitUntil("playing", () -> play.findViewById(R.id.progressBar).getAlpha() == 0f);
        System.out.println(host.screenText());
        System.out.println("T end " + (System.currentTimeMillis() - t0));
    }
}
