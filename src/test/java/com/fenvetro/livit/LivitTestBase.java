package com.fenvetro.livit;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitUser;

import org.junit.After;
import org.junit.Before;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server and a fresh host with no signed-in user before each test. */
public abstract class LivitTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        LivitServer.ensureStarted();
        AppHost.resetSession();
        // socket.io shares one OkHttpClient (5 requests a host) among all sockets, and the app
        // never closes one: a fresh client per test, as in a fresh app process.
        IO.setDefaultOkHttpCallFactory(new OkHttpClient());
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.finish();
    }

    /** Sockets of other users' devices, closed after each test. */
    private final List<Socket> devices = new ArrayList<>();

    @After
    public void closeDevices() {
        for (Socket socket : devices) socket.close();
    }

    /** Another device of the user: a socket.io connection, with its own HTTP client and the user's token. */
    protected Socket device(LivitUser user) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.query = "token=" + ReflectionHelpers.getField(user, "token");
        options.transports = new String[]{"polling"};
        options.forceNew = true;
        options.callFactory = new OkHttpClient();
        Socket socket = IO.socket(user.socketIp, options);
        devices.add(socket);
        socket.connect();
        await("device socket", socket::connected);
        return socket;
    }

    /** Emits an event with an ack and waits for the ack. */
    protected static void emit(Socket socket, String event, Object... args) {
        AtomicBoolean acked = new AtomicBoolean();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Ack) reply -> acked.set(true);
        socket.emit(event, all);
        await(event, acked::get);
    }

    /** Waits for another device's socket thread, without stepping the app (which may not have started yet). */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + AppHost.TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the app's clock on. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void waitForToast(String text) {
        host.waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** The view, the root or one inside it, that shows the text, or null; hidden views show nothing. */
    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The drawable resource an image view shows. */
    protected static int resource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The laid-out row of the list that shows the text, or null. */
    protected View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The row of the screen's list that shows the text, once there is one. */
    protected View row(Activity screen, int listId, String text) {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        host.waitUntil("row " + text, () -> row(list, text) != null);
        return row(list, text);
    }

    /** Signs a new email user up through LivitUser, as the sign-up screen does; it becomes current. */
    protected static LivitUser signUpNewUser(String prefix) {
        String name = prefix + UUID.randomUUID().toString().substring(0, 8);
        if (!LivitUser.signUp(name + "@example.com", name, "secret1", prefix + " Person", "")) {
            throw new AssertionError("sign-up failed for " + name);
        }
        return LivitUser.CurrentUser();
    }
}
