/*
 * Start-up screen that decides where the app goes next. Once onCreate returns, it checks
 * connectivity. Offline, it shows a retry dialog. Online with no current user, it opens
 * EntryActivity. Otherwise it fetches a light copy of the user in the background, copies some
 * fields onto the stored current user and opens StreamsActivity. A failed fetch shows the same
 * dialog with the error text, and its OK button reruns the whole check.
 */
package com.fenvetro.livit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;

public class SplashActivity extends AppCompatActivity {

    private static String TAG_LOG = "SplashActivity";

    private ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A zero delay still queues the work on the main thread, so it runs after onCreate returns
        // rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Requesting user light");
                checkConnectionAndUser();
            }
        }, 0);
    }

    private void checkConnectionAndUser() {
        if(LivitUtils.isOnline(this)) {
            if(LivitUser.CurrentUser() != null) {
                // A previous task that has finished is dropped first. In every case the field is
                // then overwritten with the newly launched task.
                if(getUserTask != null && getUserTask.getStatus() == AsyncTask.Status.FINISHED) {
                    try {
                        getUserTask.cancel(true);
                    } finally {
                        getUserTask = null;
                    }
                }
                getUserTask = new RequestUserLightTask().execute();
            } else {
                // finish() removes the splash, so Back from EntryActivity does not return here.
                Intent intent = new Intent(getBaseContext(), EntryActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            showErrorDialog("Device is not connected to the Internet, please check connection\nDo you want to try again?");
        }
    }

    private void showErrorDialog(String message) {
        Crashlytics.log(Log.DEBUG, "showErrorDialog", message);
        // QUESTION DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                checkConnectionAndUser();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        // Not cancelable, so Back cannot dismiss it. The user must pick OK, which retries, or NO,
        // which closes the screen.
        dialog.setCancelable(false);
        // Skips showing when the activity is already closing, since there is no live window for
        // the dialog.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    AsyncTask getUserTask;

    class RequestUserLightTask extends AsyncTask<Void, Void, LivitUser> {

        @Override
        protected LivitUser doInBackground(Void... voids) {
            return LivitUser.requestUserLight();
        }

        @Override
        protected void onPostExecute(LivitUser result) {
            if(result != null) {
                // Only these five fields are copied. The rest of the stored current user stays as
                // it was.
                LivitUser.CurrentUser().socketIp = result.socketIp;
                LivitUser.CurrentUser().state = result.state;
                LivitUser.CurrentUser().superStar = result.superStar;
                LivitUser.CurrentUser().verified = result.verified;
                LivitUser.CurrentUser().groupevents = result.groupevents;
                LivitUser.logUser();
                Intent intent = new Intent(getBaseContext(), StreamsActivity.class);
                // CLEAR_TOP with REORDER_TO_FRONT brings an existing StreamsActivity forward if
                // there is one. finish() then drops the splash from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                Runtime.getRuntime().gc();
            } else {
                LivitError error = LivitRequest.lastError;
                String message = "Try again?";
                // error.message wins over error.desc. For example, a message of "Timeout" gives
                // "Timeout\nTry again?", and with neither set the text is just "Try again?".
                if(error != null) {
                    if(error.message != null)
                        message = error.message + "\n" + message;
                    else if(error.desc != null)
                        message = error.desc + "\n" + message;
                }
                showErrorDialog(message);
            }
        }
    }

}
