/*
 * Stand-in for the Facebook SDK's login activity: instead of a login dialog, the signed-in
 * identity is the "facebook.id" setting (a JVM system property). With an id it returns
 * RESULT_OK and the id; with none, RESULT_CANCELED, as when the user backs out.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_USER_ID = "com.facebook.user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = System.getProperty("facebook.id", "");
        if (id.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, id));
        }
        finish();
    }
}
