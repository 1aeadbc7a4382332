/*
 * Runs a Facebook login and maps it onto a Livit account, with all state kept in static fields.
 * logIn registers a callback and starts the SDK login, and the host activity must pass its results
 * through onActivityResult. On success, a Graph "me" request fills the profile fields. A
 * background task then tries a Livit login by Facebook id and falls back to sign-up. A newly
 * created user has their Facebook friends fetched and mass-followed. Each successful path ends in
 * openNext, which opens StreamsActivity and finishes the activity that called logIn.
 */
package com.fenvetro.livit.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.StreamsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookUtils {

    /**
     * This stays null until logIn runs, so earlier activity results are ignored.
     */
    public static CallbackManager callbackManager;

    /**
     * These fields are written by the Graph callback on the UI thread and read by the AsyncTasks
     * in their background threads.
     */
    private static String email;
    private static String extId;
    private static String displayname;
    private static String username;
    private static List<String> friends;

    /**
     * The token is kept so the friends request can be made after sign-up.
     */
    private static AccessToken accessToken;
    /**
     * The activity given to logIn is used for toasts and navigation, and openNext finishes it. A
     * second logIn call replaces it.
     */
    private static Activity curActivity;

    /**
     * The host activity must call this from its own onActivityResult, or the login callback never
     * fires.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This signs out of the Facebook SDK only, and no LivitUser state is touched here.
     */
    public static void logOut() {
        LoginManager.getInstance().logOut();
    }

    public static void logIn(Activity activity) {
        curActivity = activity;

        // A new manager is created on each call and registered on the shared LoginManager
        // singleton.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Crashlytics.log(Log.DEBUG, "LoginActivity", "Login success");

                        accessToken = loginResult.getAccessToken();

                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // On a Graph error, a toast is shown and the flow stops,
                                        // and no Livit task runs.
                                        if (response.getError() != null) {
                                            Toast.makeText(curActivity, response.getError().toString(), Toast.LENGTH_LONG).show();
                                        } else {
                                            // optString returns an empty string for absent fields,
                                            // so a profile without an email passes "" to sign-up.
                                            email = object.optString("email");
                                            extId = object.optString("id");
                                            displayname = object.optString("name");
                                            // The username is the display name lowercased with all
                                            // whitespace removed, so "Big Blue Sky" becomes
                                            // "bigbluesky".
                                            username = displayname.toLowerCase().replaceAll("\\s+", "");

                                            new UserLoginFBTask().execute();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // This limits the "me" response to the three fields read above.
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Crashlytics.log(Log.DEBUG, "LoginActivity", "Login cancelled");
                        Toast.makeText(curActivity, "Facebook login cancelled", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Crashlytics.log(Log.DEBUG, "LoginActivity", error.getMessage());
                        Toast.makeText(curActivity, "Facebook login error " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        // Starting the login here delivers its result through onActivityResult to the callback
        // registered above.
        LoginManager.getInstance().logInWithReadPermissions(curActivity, Arrays.asList("user_about_me", "email", "user_friends"));
    }

    /**
     * openNext brings StreamsActivity forward, then finishes the login activity and requests a
     * garbage collection.
     */
    private static void openNext() {
        Intent intent = new Intent(curActivity, StreamsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        curActivity.startActivity(intent);
        curActivity.finish();

        Runtime.getRuntime().gc();
    }

    /**
     * Network calls run in doInBackground, while onPostExecute runs on the UI thread where toasts
     * and navigation are allowed.
     */
    static private class UserLoginFBTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitUser.loginWithFacebook(extId);
        }

        @Override
        protected void onPostExecute(Boolean signUp) {
            // A false or null result, whatever its cause, leads to a sign-up attempt rather than
            // an error message.
            if ((signUp != null) && signUp) {
                openNext();
            } else {
                // Login failed: try to create the user instead
                new UserCreateFBTask().execute();
            }
        }
    }

    static private class UserCreateFBTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // This depends on email, username, displayname and extId already being set by the
            // Graph callback.
            return LivitUser.signUpFacebook(email, username, displayname, extId);
        }

        @Override
        protected void onPostExecute(Boolean signUp) {
            if ((signUp != null) && signUp) {
                if(signUp){
                    // A null or false isnew means the account already existed, so the friend
                    // import is skipped.
                    if ((LivitUser.CurrentUser().isnew != null) && LivitUser.CurrentUser().isnew) {
                        Crashlytics.log(Log.DEBUG, "LoginActivity", "Facebook user created");

                        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                            @Override
                            public void onCompleted(JSONArray objects, GraphResponse response) {
                                friends = new ArrayList<String>();
                                // Entries without an "id" throw inside the try and are skipped
                                // silently.
                                for (int i=0; i<objects.length(); i++) {
                                    try {
                                        String fbId = objects.getJSONObject(i).getString("id");
                                        friends.add(fbId);
                                    } catch (Exception e) {
                                    }
                                }
                                // The follow request is made only when at least one friend id was
                                // collected.
                                if (friends.size() > 0) {
                                    new UserAddFBFriendsTask().execute();
                                } else {
                                    openNext();
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    } else {
                        openNext();
                    }
                }
            } else {
                // The text comes from the shared LivitRequest.lastError. message is preferred over
                // desc, and since errorStr starts empty the result is that text plus a newline.
                LivitError error = LivitRequest.lastError;
                String errorStr = "";
                if(error != null) {
                    if(error.message != null)
                        errorStr = error.message + '\n' + errorStr;
                    else if(error.desc != null)
                        errorStr = error.desc + '\n' + errorStr;
                }
                // On failure the user stays on the current activity.
                Toast.makeText(curActivity, "Facebook user creation error " + errorStr, Toast.LENGTH_LONG).show();
            }
        }
    }

    static private class UserAddFBFriendsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // This sends the current user, their Facebook id and the collected friend ids in one
            // request.
            return LivitRequest.requestMassFollow(LivitUser.CurrentUser(), extId, friends);
        }

        @Override
        protected void onPostExecute(Boolean addFBFriends) {
            if ((addFBFriends != null) && addFBFriends) {
                Crashlytics.log(Log.DEBUG, "Entry activity", "FB friends added");
            } else {
                LivitError error = LivitRequest.lastError;
                String errorStr = "";
                if(error != null) {
                    if(error.message != null)
                        errorStr = error.message + '\n' + errorStr;
                    else if(error.desc != null)
                        errorStr = error.desc + '\n' + errorStr;
                }
                Crashlytics.log(Log.DEBUG, "Entry activity", "FB friends not added: " + errorStr);
            }
            // Navigation goes ahead whether or not the follow succeeded, and a failure is only
            // logged.
            openNext();
        }
    }
}
