package com.fenvetro.livit;

import com.fenvetro.livit.LivitPlatform.LivitUser;

import org.junit.After;
import org.junit.Before;

import java.util.UUID;

import io.socket.client.IO;
import okhttp3.OkHttpClient;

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

    /** Signs a new email user up through LivitUser, as the sign-up screen does; it becomes current. */
    protected static LivitUser signUpNewUser(String prefix) {
        String name = prefix + UUID.randomUUID().toString().substring(0, 8);
        if (!LivitUser.signUp(name + "@example.com", name, "secret1", prefix + " Person", "")) {
            throw new AssertionError("sign-up failed for " + name);
        }
        return LivitUser.CurrentUser();
    }
}
