package com.fenvetro.livit;

import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.EntryActivity;
import com.fenvetro.livit.activities.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches SplashActivity under Robolectric against the stand-in
 * server and prints each screen it reaches. Options (system properties): livit.user and
 * livit.password sign in as an email user through LivitUser, as the app does (signing that user up
 * first when the server doesn't know it); facebook.* give the Facebook identity, twitter.* the
 * Twitter one; livit.seconds how long to run. Not part of the test run: start it with -Dtest=LivitStart.
 */
@RunWith(RobolectricTestRunner.class)
public class LivitStart {

    @Test
    public void start() throws Exception {
        LivitServer.ensureStarted();
        AppHost.resetSession();
        String user = System.getProperty("livit.user");
        if (user != null) {
            String password = System.getProperty("livit.password", "password");
            if (!LivitUser.loginWithUsername(user, password)) {
                LivitUser.signUp(user + "@example.com", user, password, user, "");
            }
        }
        AppHost host = new AppHost();
        host.print = true;
        host.startApp();
        if (System.getProperty("facebook.id") != null) {
            host.waitFor(EntryActivity.class).findViewById(R.id.button_sign_in_with_facebook).performClick();
        }
        if (System.getProperty("twitter.id") != null) {
            host.waitFor(EntryActivity.class).findViewById(R.id.button_access_with_twitter_or_email).performClick();
            host.waitFor(SignUpActivity.class).findViewById(R.id.signup_twitter).performClick();
        }
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("livit.seconds", "10"));
        while (System.currentTimeMillis() < end) {
            host.step();
            Thread.sleep(100);
        }
        host.finish();
    }
}
