/*
 * Turns incoming GCM push messages into a system notification, but only while a Livit user is
 * logged in. It reads the "message", "t" and "id" keys from the push bundle. The one-letter type
 * picks the target activity and the extra it receives. Group-chat pushes are dropped while that
 * chat is in the foreground, and unknown types are dropped as well. Each shown notification is
 * posted under the same notification id. After posting, the Livit socket is reconnected if it has
 * dropped and the user has a socket address.
 */
package com.fenvetro.livit.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.GroupChatActivity;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.UserActivity;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String pushMessage = data.getString("message");
        String pushType = data.getString("t");
        String pushId = data.getString("id");
        data.getString("sound");
        Crashlytics.log(Log.INFO, TAG, "From: " + from + " | Push: " + data);

        // Pushes that arrive with no current user are logged to Crashlytics but produce no
        // notification.
        if(LivitUser.CurrentUser() != null)
            sendNotification(pushMessage, pushType, pushId);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(final String message, final String pushType, final String pushId) {
        Intent intent = new Intent();
        Boolean showNotification = true;
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric "id". The
        // parse runs before the switch, so this also happens for types that never use the id.
        final Integer id = Integer.parseInt(pushId);

        // A switch on a null String throws NullPointerException, so a push without a "t" key stops
        // here.
        switch (pushType) {
            case "G":
                // GroupChatActivity.isInForeground is read as a static flag, so no chat
                // notification is raised while any group chat screen is showing, whichever group
                // it is.
                if(GroupChatActivity.isInForeground == false) { //Only if the group chat is not already in the foreground
                    intent = new Intent(this, GroupChatActivity.class);
                    intent.putExtra("groupid", id);
                } else
                    showNotification = false;
                break;
            case "N":
                intent = new Intent(this, PlayActivity.class);
                intent.putExtra("streamid", id);
                break;
            case "P":
                intent = new Intent(this, PlayActivity.class);
                intent.putExtra("streamid", id);
                break;
            // "S" and "R" open the current user's own profile, and the push id is ignored for
            // them.
            case "S":
                intent = new Intent(this, UserActivity.class);
                intent.putExtra("userid", LivitUser.CurrentUser().id);
                break;
            case "R":
                intent = new Intent(this, UserActivity.class);
                intent.putExtra("userid", LivitUser.CurrentUser().id);
                break;
            case "F":
                intent = new Intent(this, PlayActivity.class);
                intent.putExtra("streamid", id);
                break;
            // Unknown types get no notification and no socket reconnect, because both sit behind
            // showNotification.
            default:
                Crashlytics.log(Log.DEBUG, "", "Unknown pushType " + pushType);
                showNotification = false;
        }

        if(showNotification == true) {
            // Setting the action to the push id makes intents for different ids unequal under
            // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, a repeated id
            // reuses the existing PendingIntent and refreshes its extras.
            intent.setAction(pushId);
            // If the target activity is already in the task, the activities above it are cleared
            // and the existing instance gets the intent through onNewIntent instead of being
            // recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Livit Now")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 means each new push replaces whatever notification this service
            // showed before.
            notificationManager.notify(0, notificationBuilder.build());


            if (LivitSocket.isConnected() == false) {
                // The socket is rebuilt only when the user object carries a socketIp.
                if (LivitUser.CurrentUser() != null && LivitUser.CurrentUser().socketIp != null)
                    LivitSocket.initSocket(LivitUser.CurrentUser().socketIp);
            }
        }
    }
}
