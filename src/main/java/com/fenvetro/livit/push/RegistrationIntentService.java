/*
 * Runs on the IntentService worker thread. It asks InstanceID for a GCM token under the sender id
 * from resources and, if a user is signed in, sends that token with the device's ANDROID_ID
 * through LivitRequest.requestInstallationMusor. The outcome is stored under SENT_TOKEN_TO_SERVER
 * in the default shared preferences. REGISTRATION_COMPLETE is then broadcast locally after a
 * success or a caught exception.
 */
package com.fenvetro.livit.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this install's GCM token and sends it to the server for the signed-in user, then tells
 * StreamsActivity.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network, which onHandleIntent allows because it runs off the
            // main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            LivitUser user = LivitUser.CurrentUser();
            // With no signed-in user nothing is written, so SENT_TOKEN_TO_SERVER keeps its earlier
            // value.
            if (user != null) {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                Boolean sent = LivitRequest.requestInstallationMusor(user, token, deviceId);
                // Boolean.TRUE.equals stores false for a null result instead of failing on
                // unboxing.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, Boolean.TRUE.equals(sent)).apply();
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, TAG, "Failed to complete token refresh: " + ex.getMessage());
            // Any exception from the token or request step is logged and recorded as not sent.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // The broadcast carries no result; receivers must read SENT_TOKEN_TO_SERVER to learn
        // whether the send worked.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
