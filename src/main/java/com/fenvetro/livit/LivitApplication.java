/*
 * Hands the default preference store to LivitUser on start, can restart the app at SplashActivity,
 * and probes the camera's status URL on a background thread. The probe's answer is kept in
 * volatile fields for callers on the UI thread. Network traffic can be pinned to Wi-Fi or cellular
 * by binding the whole process to a matching network, and isWiFiActivated reports that binding.
 */
package com.fenvetro.livit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitConstants;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.SplashActivity;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The app's Application: restores the stored session, restarts the flow
 * at SplashActivity and keeps track of the 360fly camera's Wi-Fi link.
 */
public class LivitApplication extends Application {

    private static String TAG_LOG = "LivitApplication";

    // Last answer of the camera's status URL; read on the UI thread, refreshed in the background.
    private volatile boolean cameraConnected = false;
    /**
     * Set before a probe thread starts and cleared when it ends, so repeated calls don't start a
     * new probe while one is pending.
     */
    private volatile boolean cameraCheckRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LivitUser.SetSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        checkCamera();
    }

    public void runSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed to start an activity from the Application context; CLEAR_TASK removes
        // the activities already in the task, so the splash screen starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Returns the answer of an earlier probe and only starts a new one, so a change in the camera
     * link shows up on a later call.
     */
    public boolean isCameraConnected() {
        checkCamera();
        return cameraConnected;
    }

    private void checkCamera() {
        if (cameraCheckRunning) return;
        cameraCheckRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(LivitConstants.Fly360Status).openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    InputStream in = connection.getInputStream();
                    // The \\A delimiter makes Scanner return the whole body as one token; a
                    // missing connected field reads as false.
                    connected = new JSONObject(new Scanner(in).useDelimiter("\\A").next()).optBoolean("connected");
                    in.close();
                } catch (Exception ex) {
                    Crashlytics.log(Log.DEBUG, TAG_LOG, "360fly camera not reachable: " + ex.getMessage());
                }
                cameraConnected = connected;
                cameraCheckRunning = false;
            }
        }).start();
    }

    public void useWiFi() {
        bindProcessTo(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public void use3G() {
        bindProcessTo(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isWiFiActivated() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at the network the process is bound to, not the system default; null capabilities
        // give false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getBoundNetworkForProcess());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void bindProcessTo(int transport) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network in getAllNetworks() order that has the transport wins; when there is
        // none, the current binding is left as it is.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(transport)) {
                cm.bindProcessToNetwork(network);
                return;
            }
        }
        Crashlytics.log(Log.DEBUG, TAG_LOG, "No network with transport " + transport);
    }
}
