/*
 * Fetches a user by the id given to execute and, when the request returns a profile, shows it in a
 * new UserInfoDialog over the given activity. The loop over a one-element array runs exactly once.
 * The dialog is not shown if the activity is finishing by the time the result arrives, and a null
 * result shows nothing.
 */
package com.fenvetro.livit.dialogs;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;

public class UserInfoDialogTask extends AsyncTask<Integer, Void, LivitStreamer> {

    private Activity activity;
    private UserInfoDialog dialog;

    public UserInfoDialogTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(LivitStreamer result) {

        if (result != null) {
            for (LivitStreamer user : new LivitStreamer[]{result}) {
                dialog = new UserInfoDialog(activity);
                dialog.user = user;
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }

    }

    @Override
    protected LivitStreamer doInBackground(Integer... args) {
        // Only the first id passed to execute is used.
        return LivitRequest.requestUser(LivitUser.CurrentUser(), args[0]);
    }
}
