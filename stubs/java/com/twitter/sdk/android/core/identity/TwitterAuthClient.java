/*
 * Stand-in for the Twitter Kit's auth client: authorize starts the stand-in OAuthActivity for a
 * result, and that result, handed back through onActivityResult, becomes success with the session
 * or failure (cancelled) of the callback. requestEmail answers on the main thread with the
 * "twitter.email" setting (a JVM system property), or fails when it is not set, as for a user
 * without an email address.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null)
            return;
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            pending.success(new Result<>(new TwitterSession(data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(OAuthActivity.EXTRA_USER_NAME))));
        } else {
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    public void requestEmail(TwitterSession session, final Callback<String> callback) {
        final String email = System.getProperty("twitter.email", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (email.isEmpty()) {
                    callback.failure(new TwitterException("The user has no email address."));
                } else {
                    callback.success(new Result<>(email));
                }
            }
        });
    }
}
