/*
 * Stand-in for the Twitter Kit's sign-in activity: instead of the web sign-in, the signed-in
 * identity is the "twitter.id" (a number) and "twitter.name" settings (JVM system properties).
 * With an id it returns RESULT_OK, the id and the name; with none, RESULT_CANCELED, as when the
 * user backs out.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OAuthActivity extends Activity {

    static final String EXTRA_USER_ID = "com.twitter.user_id";
    static final String EXTRA_USER_NAME = "com.twitter.user_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = System.getProperty("twitter.id", "");
        if (id.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, Long.parseLong(id))
                    .putExtra(EXTRA_USER_NAME, System.getProperty("twitter.name", "")));
        }
        finish();
    }
}
