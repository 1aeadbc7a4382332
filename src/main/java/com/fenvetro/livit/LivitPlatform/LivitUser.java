/*
 * Keeps one process-wide current user in a static field, backed by SharedPreferences, and maps the
 * server's JSON user record through the Gson names below. The login and sign-up methods get a user
 * from LivitRequest, and only when its token is non-empty do they pass it to SetCurrentUser, which
 * tags Crashlytics and then writes the user to preferences. CurrentUser restores the user from
 * preferences the first time it is needed. SetSharedPreferences has to run first: until it does,
 * SaveUser returns early and LoadSavedUser returns null. Each save with a user also calls
 * LivitSocket.initSocket with that user's socket address.
 */
package com.fenvetro.livit.LivitPlatform;

import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;

public class LivitUser {

    // The shared preferences for our device. Contains login credentials and user settings
    private static SharedPreferences sharedPrefs = null;
    /**
     * Sets the single store used by every save and load in this class, so call it before any of
     * them.
     */
    public static void SetSharedPreferences(SharedPreferences prefs) {
        sharedPrefs = prefs;
    }

    // This is the current user this application is working for
    private static LivitUser currentUser = null;
    /**
     * Passing null logs nothing to Crashlytics, and SaveUser then takes its removal branch, so
     * this also works as a logout.
     */
    public static void SetCurrentUser(LivitUser user) {
        currentUser = user;
        // Log user To Crashlytics
        logUser();

        // and save settings
        SaveUser();
    }
    /**
     * Returns null when there is no store or no saved id and token; the field then stays null, so
     * each later call tries the load again.
     */
    public static LivitUser CurrentUser() {
        // if no current user specified yet load it from settings
        if (currentUser == null) {
            currentUser = LoadSavedUser();
        }
        return currentUser; //return currentUser if it was loaded from saved settings
    }

    // POJO mapping
    @SerializedName("id")
    public Integer id;
    @SerializedName("displayname")
    public String name;
    @SerializedName("about")
    public String about;
    @SerializedName("socketip")
    public String socketIp;
    @SerializedName("settings")
    public LivitUserSettings settings = new LivitUserSettings();
    @SerializedName("verified")
    public Integer verified;
    @SerializedName("isnew")
    public Boolean isnew;
    /**
     * Has no SerializedName, so Gson reads and writes it under the field's own name, "username".
     */
    public String username;
    @SerializedName("email")
    public String email;
    @SerializedName("pwd")
    public String password;
    @SerializedName("token")
    String token;
    @SerializedName("extid")
    String externalId;
    @SerializedName("parseid")
    String parseId;
    @SerializedName("created")
    String created;
    @SerializedName("updated")
    String updated;
    @SerializedName("extemail")
    String externalEmail;
    @SerializedName("groupevents")
    public Integer groupevents;
    @SerializedName("phone")
    String phone;
    @SerializedName("pwdhash")
    String passwordHash;
    @SerializedName("logintype")
    String loginType; // EM - email, FB - Facebook, TW - Twitter
    @SerializedName("superstar")
    public Integer superStar;
    @SerializedName("state")
    public Integer state;

    /** Save currentUser to saved settings */
    public static void SaveUser() {
        // Without a store there is nothing to save to or remove from.
        if (sharedPrefs == null) {
            return;
        }
        // One editor serves both branches, so a save or a full clear reaches the store in the
        // single apply at the end.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // A null current user falls to the else branch, which removes every saved user key.
        if (sharedPrefs != null && currentUser != null) {
            LivitSocket.initSocket(currentUser.socketIp);
            editor.putInt("user_id", currentUser.id);
            editor.putString("user_extid", currentUser.externalId);
            editor.putString("user_token", currentUser.token);
            editor.putString("user_username", currentUser.username);
            editor.putString("user_email", currentUser.email);
            editor.putString("user_logintype", currentUser.loginType);
            // When the user has no socket address the key is left as it is, so an address saved
            // earlier stays in place.
            if (currentUser.socketIp != null) {
                editor.putString("user_socketip", currentUser.socketIp);
            }
            if (currentUser.settings != null) {
                // The Integer flags are stored as booleans, where only 1 becomes true; a stored 2,
                // for example, is saved as false.
                editor.putBoolean("user_autofollow", currentUser.settings.autoFollow.equals(1));
                editor.putBoolean("user_receivepush", currentUser.settings.receivePush.equals(1));
                editor.putBoolean("user_sendpush", currentUser.settings.sendPush.equals(1));
                editor.putInt("user_userid", currentUser.settings.userId);
            }
        } else {
            // These are the same keys written above, so after this LoadSavedUser finds no user_id
            // and returns null.
            editor.remove("user_id");
            editor.remove("user_extid");
            editor.remove("user_token");
            editor.remove("user_username");
            editor.remove("user_email");
            editor.remove("user_logintype");
            editor.remove("user_socketip");
            editor.remove("user_autofollow");
            editor.remove("user_receivepush");
            editor.remove("user_sendpush");
            editor.remove("user_userid");
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /** load saved user from saved settings */
    public static LivitUser LoadSavedUser() {
        LivitUser user = null;
        // Both id and token are needed, so a store holding only an id is treated as having no
        // saved user.
        if (sharedPrefs != null && sharedPrefs.contains("user_id") && sharedPrefs.contains("user_token")) {
            user = new LivitUser();
            user.settings = new LivitUserSettings();
            sharedPrefs.getAll();
            user.id = sharedPrefs.getInt("user_id", 0);
            // Missing strings load as empty, except the socket address, which loads as null so
            // that null checks elsewhere can see it is absent.
            user.externalId = sharedPrefs.getString("user_extid", "");
            user.token = sharedPrefs.getString("user_token", "");
            user.username = sharedPrefs.getString("user_username", "");
            user.email = sharedPrefs.getString("user_email", "");
            user.loginType = sharedPrefs.getString("user_logintype", "");
            user.socketIp = sharedPrefs.getString("user_socketip", null );
            // Booleans turn back into 1 or 0, and a missing flag loads as 1, so every setting is
            // on by default.
            user.settings.autoFollow = sharedPrefs.getBoolean("user_autofollow", true) ? 1 : 0;
            user.settings.receivePush = sharedPrefs.getBoolean("user_receivepush", true) ? 1 : 0;
            user.settings.sendPush = sharedPrefs.getBoolean("user_sendpush", true) ? 1 : 0;
            user.settings.userId = sharedPrefs.getInt("user_userid", 0);
        }
        return user;
    }

    /**
     * Logs in with a social id under login type "FB"; returns true only when the reply has a
     * non-empty token, and that user then becomes current and is saved.
     */
    public static boolean loginWithFacebook(String facebookId) {
        boolean res = false;
        LivitUser loginUser = LivitRequest.requestForLoginWithSocialId(facebookId, "FB");
        if ((loginUser != null) && (!loginUser.token.isEmpty())) {
            LivitUser.SetCurrentUser(loginUser);
            res = true;
        }
        return res;
    }

    /**
     * Works like loginWithFacebook but sends login type "TW".
     */
    public static boolean loginWithTwitter(String twitterId) {
        boolean res = false;
        LivitUser loginUser = LivitRequest.requestForLoginWithSocialId(twitterId, "TW");
        if ((loginUser != null) && (!loginUser.token.isEmpty())) {
            LivitUser.SetCurrentUser(loginUser);
            res = true;
        }
        return res;
    }

    /**
     * Logs in with a name and password; success follows the same token rule and makes the returned
     * user current.
     */
    public static boolean loginWithUsername(String username, String password) {
        boolean res = false;
        LivitUser loginUser = LivitRequest.requestLoginUser(username, password);
        if ((loginUser != null) && (!loginUser.token.isEmpty())) {
            LivitUser.SetCurrentUser(loginUser);
            res = true;
        }
        return res;
    }

    /**
     * Sends the current user's settings and returns the request's result, or false when there is
     * no current user.
     */
    public static Boolean saveSettings() {
        Boolean res = false;
        if (currentUser != null) {
            // When the server sent no settings, a new object is made and tied to the user's id so
            // the request has an owner.
            if (currentUser.settings == null) {
                currentUser.settings = new LivitUserSettings();
                currentUser.settings.userId = currentUser.id;
            }
            // The flags are read back from preferences rather than from the settings object, so
            // values written under these keys since the last save are the ones sent.
            currentUser.settings.autoFollow = sharedPrefs.getBoolean("user_autofollow", true) ? 1 : 0;
            currentUser.settings.receivePush = sharedPrefs.getBoolean("user_receivepush", true) ? 1 : 0;
            currentUser.settings.sendPush = sharedPrefs.getBoolean("user_sendpush", true) ? 1 : 0;
            res = LivitRequest.requestSaveUserSettings(CurrentUser());
        }
        return res;
    }

    /**
     * Fetches a short record for the current user; the result is returned but not made current,
     * and only its socket address is used here.
     */
    public static LivitUser requestUserLight() {
        LivitUser resUser = LivitRequest.requestUserLight(CurrentUser());
        if (resUser != null && resUser.socketIp != null) {
            LivitSocket.initSocket(resUser.socketIp);
        }
        // Only the socket address is stored, and the editor is opened only when there is an
        // address to write.
        if (sharedPrefs != null && resUser != null) {
            if (resUser.socketIp != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("user_socketip", resUser.socketIp);
                editor.apply();
            }
        }
        return resUser;
    }

    /**
     * Copies the current user's id, email and username to Crashlytics; any error is logged rather
     * than thrown.
     */
    public static void logUser() {
        if (currentUser != null) {
            try {
                // A null id skips the identifier, but the email and name are still set.
                if (currentUser.id != null) {
                    Crashlytics.setUserIdentifier(currentUser.id.toString());
                }
                Crashlytics.setUserEmail(currentUser.email);
                Crashlytics.setUserName(currentUser.username);
            } catch (Exception err) {
                Crashlytics.log(Log.ERROR, "LivitUser.logUser", err.getMessage());
            }
        }
    }

    /**
     * Registers an email user with login type "EM" and no external id, then makes the server's
     * reply current when it has a non-empty token.
     */
    public static boolean signUp(String email, String username, String password, String name, String phone) {
        boolean res = false;
        LivitUser newUser = new LivitUser();
        newUser.username = username;
        newUser.password = password;
        newUser.name = name;
        newUser.email = email;
        newUser.externalEmail = null;
        newUser.loginType = "EM";
        newUser.externalId = null;
        newUser.phone = phone;
        newUser.about = "";
        newUser.verified = 0;
        // The local object is replaced by the server's reply, so fields set above remain only if
        // the server sends them back.
        newUser = LivitRequest.requestCreateUser(newUser);
        if ((newUser != null) && (!newUser.token.isEmpty())) {
            res = true;
            LivitUser.SetCurrentUser(newUser);
        }

        return res;
    }
    /**
     * Registers a "FB" user keyed by its social id, with an empty password and phone, and puts the
     * given email in externalEmail instead of email.
     */
    public static boolean signUpFacebook(String externalEmail, String username, String name, String facebookId) {
        boolean res = false;
        LivitUser newUser = new LivitUser();
        newUser.username = username;
        newUser.password = "";
        newUser.name = name;
        newUser.externalEmail = externalEmail;
        newUser.loginType = "FB";
        newUser.externalId = facebookId;
        newUser.phone = "";
        newUser.about = "";
        newUser.verified = 0;
        newUser = LivitRequest.requestCreateUser(newUser);
        if ((newUser != null) && (!newUser.token.isEmpty())) {
            res = true;
            LivitUser.SetCurrentUser(newUser);
        }

        return res;
    }
    /**
     * Works like signUpFacebook but with login type "TW" and the given social id.
     */
    public static boolean signUpTwitter(String externalEmail, String username, String name, String twitterId) {
        boolean res = false;
        LivitUser newUser = new LivitUser();
        newUser.username = username;
        newUser.password = "";
        newUser.name = name;
        newUser.externalEmail = externalEmail;
        newUser.loginType = "TW";
        newUser.externalId = twitterId;
        newUser.phone = "";
        newUser.about = "";
        newUser.verified = 0;
        newUser = LivitRequest.requestCreateUser(newUser);
        if ((newUser != null) && (!newUser.token.isEmpty())) {
            res = true;
            LivitUser.SetCurrentUser(newUser);
        }

        return res;
    }

}
