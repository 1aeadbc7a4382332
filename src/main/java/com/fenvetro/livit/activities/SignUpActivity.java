/*
 * One form serves three modes, kept as a string in mode. setMode shows the fields the mode needs,
 * doneAction checks them for that mode and starts one task, and mAuthTask blocks a second submit
 * while that task runs. Twitter sign-in is separate: TwitterAuthClient authorizes and asks for the
 * email, then TwitterLoginTask tries a login and falls back to a sign-up. Every successful path
 * ends in openNext, and failures take their text from LivitRequest.lastError.
 */
package com.fenvetro.livit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Email sign-up, log-in and password reset on one screen; the mode picks the fields shown. The
 * Twitter button signs in with Twitter, signing the user up when the server doesn't know the id.
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG_LOG = "SignUpActivity";

    private EditText mEmailView;
    private EditText mUserNameView;
    private EditText mNameView;
    private EditText mPasswordView;
    private TextView mSwitchView;
    private TextView mForgotView;
    private TextView mTitleView;

    /**
     * Non-null while a login, sign-up or reset task runs; each of those tasks clears it when it
     * finishes or is cancelled. The Twitter task never sets it.
     */
    private AsyncTask<Void, Void, Boolean> mAuthTask = null;
    /**
     * Kept in a field because the Twitter SDK delivers its authorization result through
     * onActivityResult, which forwards to this client.
     */
    private TwitterAuthClient mTwitterAuthClient;
    // "signup", "login" or "reset"
    private String mode = "signup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Must run before setMode, which writes the title into the mTitleView that this sets.
        setupActionBar();

        mEmailView = (EditText) findViewById(R.id.signup_email);
        mUserNameView = (EditText) findViewById(R.id.signup_username);
        mNameView = (EditText) findViewById(R.id.signup_name);
        mPasswordView = (EditText) findViewById(R.id.signup_password);
        mSwitchView = (TextView) findViewById(R.id.signup_switch);
        mForgotView = (TextView) findViewById(R.id.signup_forgot);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the custom action id R.id.done, the IME done or null actions, or a
                // hardware Enter key-down.
                if (id == R.id.done || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE || (
                        keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doneAction();
                    return true;
                }
                return false;
            }
        });

        mSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between sign-up and log-in; from reset it goes to log-in, as any mode
                // other than signup does.
                setMode("signup".equals(mode) ? "login" : "signup");
            }
        });

        mForgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode("reset");
            }
        });

        findViewById(R.id.signup_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twitterLogIn();
            }
        });

        setMode("signup");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until the Twitter button is first tapped.
        if (mTwitterAuthClient != null)
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);

        mTitleView = (TextView) findViewById(R.id.actionbar_textview);
        TextView textviewRight = (TextView) findViewById(R.id.actionbar_righttextview);
        textviewRight.setVisibility(View.VISIBLE);
        textviewRight.setText(R.string.done);
        textviewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneAction();
            }
        });
        ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
        ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
        leftIcon.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.GONE);
        leftIcon.setImageResource(R.drawable.button_navigation_back);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Visible fields: sign-up shows email, username, name and password; log-in shows username,
     * password and the forgot link; reset shows only email. The switch link offers the other one
     * of sign-up and log-in.
     */
    private void setMode(String newMode) {
        mode = newMode;
        boolean signUp = "signup".equals(mode);
        boolean reset = "reset".equals(mode);
        mEmailView.setVisibility(signUp || reset ? View.VISIBLE : View.GONE);
        mUserNameView.setVisibility(reset ? View.GONE : View.VISIBLE);
        mNameView.setVisibility(signUp ? View.VISIBLE : View.GONE);
        mPasswordView.setVisibility(reset ? View.GONE : View.VISIBLE);
        mForgotView.setVisibility("login".equals(mode) ? View.VISIBLE : View.GONE);
        mSwitchView.setText(signUp ? R.string.signup_switch_to_login : R.string.signup_switch_to_signup);
        mTitleView.setText(signUp ? R.string.signup_title_sign_up : reset ? R.string.signup_title_reset : R.string.signup_title_log_in);
    }

    public void doneAction() {
        // Returns while a task is running, so repeated taps send only one request.
        if (mAuthTask != null) {
            return;
        }

        // Errors from the last attempt are cleared so that only current problems show.
        mEmailView.setError(null);
        mUserNameView.setError(null);
        mNameView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String username = mUserNameView.getText().toString();
        String name = mNameView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Checked from the bottom field up, so the focus ends on the topmost field in error.
        View focusView = null;
        // Password is required outside reset mode and must be longer than 4 characters: "1234"
        // fails and "12345" passes.
        if (!"reset".equals(mode)) {
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
            } else if (!isPasswordValid(password)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
            }
        }
        // Name is checked only in sign-up, against the same 5-character minimum.
        if ("signup".equals(mode)) {
            if (TextUtils.isEmpty(name)) {
                mNameView.setError(getString(R.string.error_field_required));
                focusView = mNameView;
            } else if (!isStringLongEnough(name)) {
                mNameView.setError(getString(R.string.error_field_too_short));
                focusView = mNameView;
            }
        }
        // Username is required outside reset, but its length is checked only in sign-up, so log-in
        // accepts "bob" and sign-up rejects it.
        if (!"reset".equals(mode)) {
            if (TextUtils.isEmpty(username)) {
                mUserNameView.setError(getString(R.string.error_field_required));
                focusView = mUserNameView;
            } else if ("signup".equals(mode) && !isStringLongEnough(username)) {
                mUserNameView.setError(getString(R.string.error_field_too_short));
                focusView = mUserNameView;
            }
        }
        // Email is required in sign-up and reset and must contain an @.
        if (!"login".equals(mode)) {
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
            } else if (!isEmailValid(email)) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
            }
        }

        // With any error no task starts; only the focus moves.
        if (focusView != null) {
            focusView.requestFocus();
        } else if ("reset".equals(mode)) {
            // Reset needs only the email.
            mAuthTask = new ResetPasswordTask(email);
            mAuthTask.execute();
        } else {
            mAuthTask = new UserLoginTask(email, username, name, password);
            mAuthTask.execute();
        }
    }

    private void twitterLogIn() {
        // A new client is created per tap; the field holds the latest one so that onActivityResult
        // reaches it.
        mTwitterAuthClient = new TwitterAuthClient();
        mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                final TwitterSession session = result.data;
                // After authorization, the SDK is asked for the account's email before the server
                // is called.
                mTwitterAuthClient.requestEmail(session, new Callback<String>() {
                    @Override
                    public void success(Result<String> email) {
                        new TwitterLoginTask(session, email.data).execute();
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        // No email given: the sign-up goes on without one, as with Facebook.
                        new TwitterLoginTask(session, "").execute();
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                // Any authorization failure ends here without a server call; the toast calls it a
                // cancellation.
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Twitter login cancelled: " + exception.getMessage());
                Toast.makeText(getApplicationContext(), "Twitter login cancelled", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only checks for an @, so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // At least 5 characters; nothing else about the content is checked.
        return password.length() > 4;
    }

    private boolean isStringLongEnough(String string) {
        return string.length() > 4;
    }

    /**
     * Prefers the last error's message, then its desc, and otherwise an empty string, so callers
     * can append it without null checks.
     */
    private static String errorText() {
        LivitError error = LivitRequest.lastError;
        if (error == null) return "";
        if (error.message != null) return error.message;
        return error.desc != null ? error.desc : "";
    }

    private void openNext() {
        Intent intent = new Intent(this, StreamsActivity.class);
        // The feed is left alone on the stack, as after the Facebook login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail, mUserName, mName, mPassword;
        /**
         * Captured when the task is built, so switching modes while it runs doesn't change which
         * result branch applies.
         */
        private final boolean mSignUp = "signup".equals(mode);

        UserLoginTask(String email, String username, String name, String password) {
            mEmail = email;
            mUserName = username;
            mName = name;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mSignUp)
                return LivitUser.signUp(mEmail, mUserName, mPassword, mName, "");
            // Log-in uses only the username and password; the email and name fields are ignored.
            return LivitUser.loginWithUsername(mUserName, mPassword);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so the user can submit again, whatever the result.
            mAuthTask = null;
            if (success) {
                Crashlytics.log(Log.DEBUG, TAG_LOG, mSignUp ? "User created" : "User logged in");
                openNext();
            } else if (mSignUp) {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Sign-up failed: " + errorText());
                Toast.makeText(getApplicationContext(), "User creation error " + errorText(), Toast.LENGTH_LONG).show();
            } else {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Login failed: " + errorText());
                mPasswordView.setError(getString(R.string.error_incorrect_password) + ": " + errorText());
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    private class TwitterLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The Twitter user id as text, the Twitter user name, and the email, which is empty when
         * the SDK couldn't provide it.
         */
        private final String mId, mEmail, mName;

        TwitterLoginTask(TwitterSession session, String email) {
            mId = String.valueOf(session.getUserId());
            mName = session.getUserName();
            mEmail = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An existing account is tried first, and sign-up runs only when that login fails. The
            // sign-up username is the name lower-cased with whitespace removed, so "Live Stream
            // Fan" becomes "livestreamfan".
            if (LivitUser.loginWithTwitter(mId))
                return true;
            // Unknown to the server: sign up, with the username made from the name as for Facebook.
            return LivitUser.signUpTwitter(mEmail, mName.toLowerCase().replaceAll("\\s+", ""), mName, mId);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // This task doesn't use mAuthTask, so the email form's guard doesn't cover it.
            if (success) {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Twitter user logged in");
                openNext();
            } else {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Twitter sign-up failed: " + errorText());
                Toast.makeText(getApplicationContext(), "Twitter user creation error " + errorText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;

        ResetPasswordTask(String email) {
            mEmail = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestResetPassword(mEmail);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            mAuthTask = null;
            // A null result counts as failure. On success the form switches to log-in mode, ready
            // for the user to sign in.
            if (sent != null && sent) {
                Toast.makeText(getApplicationContext(), R.string.signup_reset_sent, Toast.LENGTH_LONG).show();
                setMode("login");
            } else {
                Crashlytics.log(Log.DEBUG, TAG_LOG, "Reset failed: " + errorText());
                Toast.makeText(getApplicationContext(), "Password reset error " + errorText(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Clears the guard if the task is cancelled, as the result handler does.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
}
