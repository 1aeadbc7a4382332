/*
 * Stand-in for the Facebook SDK's Graph requests /me and /me/friends. The answers are built from
 * the identity settings (JVM system properties "facebook.name", "facebook.email" and
 * "facebook.friends", comma-separated ids) for the user the access token names; the callback
 * runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The request itself runs here on the main thread, whereas the real SDK's executeAsync
        // does its network work on a background task and only delivers the callback on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String fields = "," + parameters.getString("fields", "id,name") + ",";
        // Every response here has a null error, unlike the real SDK, which sets one when a request
        // fails.
        GraphResponse response = new GraphResponse(null);
        try {
            if (meCallback != null) {
                JSONObject me = new JSONObject();
                me.put("id", accessToken.userId);
                if (fields.contains(",name,"))
                    me.putOpt("name", setting("facebook.name"));
                if (fields.contains(",email,"))
                    me.putOpt("email", setting("facebook.email"));
                Log.i("GraphRequest", "/me: " + me);
                meCallback.onCompleted(me, response);
            } else {
                JSONArray friends = new JSONArray();
                String ids = setting("facebook.friends");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        if (!id.trim().isEmpty())
                            friends.put(new JSONObject().put("id", id.trim()));
                    }
                }
                Log.i("GraphRequest", "/me/friends: " + friends);
                friendsCallback.onCompleted(friends, response);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    private static String setting(String name) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? null : value;
    }
}
