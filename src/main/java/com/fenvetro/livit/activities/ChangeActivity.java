/*
 * Shows a screen that edits either the current user's email or their password, chosen by the
 * "mode" intent extra: "email" shows the email form, and any other value, or none, shows the
 * password form. The keyboard done actions and the Done text in the action bar all go through
 * doneAction to the check for that mode. A valid email is assigned to the in-memory current user
 * and the screen closes. A valid password change runs updateUserPasswordTask in the background,
 * and mAuthTask stays non-null while it runs to block a second submission.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A screen for changing the current user's email or password.
 */
public class ChangeActivity extends AppCompatActivity {

    // UI references.
    private EditText mEmailView;
    private EditText mCurrentPasswordView;
    private EditText mNewPasswordView;
    private EditText mConfirmPasswordView;
    private View mProgressView;
    /**
     * Only one of these two forms is visible at a time, depending on mode.
     */
    private LinearLayout mEmailCnahgeView;
    private LinearLayout mPasswordCnahgeView;

    /**
     * Non-null while a password update is running; attemptChange returns early while it is set.
     */
    private updateUserPasswordTask mAuthTask = null;
    /**
     * onCreate replaces this default with the intent extra, which can be null.
     */
    private String mode = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);

        // Has to be read before setupActionBar, which picks the title from mode; a missing extra
        // gives null, and the "email".equals checks then choose password mode.
        mode= getIntent().getStringExtra("mode");

        // Set up the action bar.
        setupActionBar();

        mEmailView = (EditText) findViewById(R.id.email);

        mCurrentPasswordView = (EditText) findViewById(R.id.old_password);
        mNewPasswordView = (EditText) findViewById(R.id.new_password);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the layout's done id, IME_NULL, IME_ACTION_DONE or an Enter key-down,
                // and returning true consumes it; Enter key-up does not match, so each press
                // submits only once.
                if (id == R.id.done || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE || (
                        keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doneAction();
                    return true;
                }
                return false;
            }
        });
        // The same handler on the last password field lets the keyboard submit the password form.
        mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.done || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE || (
                        keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doneAction();
                    return true;
                }
                return false;
            }
        });


        mProgressView = findViewById(R.id.login_progress);

        mEmailCnahgeView = (LinearLayout) findViewById(R.id.email_change_form);
        mPasswordCnahgeView = (LinearLayout) findViewById(R.id.password_change_form);
        if ("email".equals(mode)) {
            mEmailCnahgeView.setVisibility(View.VISIBLE);
            mPasswordCnahgeView.setVisibility(View.GONE);
            // Pre-fills the field with the current user's saved email.
            mEmailView.setText(LivitUser.CurrentUser().email);
        } else {
            mEmailCnahgeView.setVisibility(View.GONE);
            mPasswordCnahgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its custom fonts apply to views inflated
        // by this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Set up the action bar, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Below Honeycomb the action bar is not set up, so the form can be submitted only from the
        // keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Use a custom view with a title, a done button and a back icon.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            // Setting only DISPLAY_SHOW_CUSTOM hides the default title and home icon, leaving the
            // custom layout in their place.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            getSupportActionBar().setCustomView(R.layout.actionbar);
            // The custom view sits inside a Toolbar; zeroing its insets lets the layout use the
            // full width.
            Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0,0);

            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            if ("email".equals(mode)) textviewTitle.setText(R.string.title_activity_change_email);
            else  textviewTitle.setText(R.string.title_activity_change_password);
            TextView textviewRight = (TextView) findViewById(R.id.actionbar_righttextview);
            textviewRight.setVisibility(View.VISIBLE);
            textviewRight.setText(R.string.done);
            textviewRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doneAction();
                }
            });
            // The left icon acts as back, and the right icon is hidden because the right text
            // already serves as Done.
            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeActivity.this.onBackPressed();
                }
            });
        }
    }

    /**
     * Sends the submission to the check for the current mode, so both forms can share one Done
     * button and the keyboard handlers.
     */
    public void doneAction() {
        if ("email".equals(mode)) {
            attemptChangeEmail();
        } else {
            attemptChange();
        }
    }

    /**
     * Also used by both success paths to close the screen; finish runs after super.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Validates the entered email and stores it on the current user.
     * If the email is missing or invalid, the error is shown instead.
     */
    private void attemptChangeEmail() {

        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the change attempt.
        String email = mEmailView.getText().toString();

        // Set by any failed check so that nothing is stored.
        boolean cancel = false;
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        // On success only the in-memory current user changes; SaveUser is not called here.
        if (cancel) {
            // There was an error; focus the email field.
            mEmailView.requestFocus();
        } else {
            // save it
            LivitUser.CurrentUser().email = email;
            // return
            onBackPressed();
        }
    }


    /**
     * Attempts to change the password using the values of the form.
     * If there are form errors (invalid or missing passwords, mismatching
     * confirmation), the errors are presented and no request is made.
     */
    private void attemptChange() {
        // Ignores the submission while an update is still running.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mCurrentPasswordView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the change attempt.
        String curPassword = mCurrentPasswordView.getText().toString();
        String newPassword = mNewPasswordView.getText().toString();
        String confirmPassword = mConfirmPasswordView.getText().toString();

        boolean cancel = false;
        // The checks run in order and each failure overwrites this, so the last failing field gets
        // focus; for example, an empty new password with a mismatched confirmation focuses the
        // confirmation.
        View focusView = null;

        // Check for valid password
        if (TextUtils.isEmpty(curPassword)) {
            mCurrentPasswordView.setError(getString(R.string.error_field_required));
            focusView = mCurrentPasswordView;
            cancel = true;
        } else if (!TextUtils.isEmpty(curPassword) && !isPasswordValid(curPassword)) {
            mCurrentPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mCurrentPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(newPassword)) {
            mNewPasswordView.setError(getString(R.string.error_field_required));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (!TextUtils.isEmpty(newPassword) && !isPasswordValid(newPassword)) {
            mNewPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mNewPasswordView;
            cancel = true;
        }
        // Runs even when the new password has already failed; two empty fields are equal and pass
        // here, but the empty check above still blocks them.
        if (!confirmPassword.equals(newPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_incorrect_confirm_password));
            focusView = mConfirmPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to update the password.
            mAuthTask = new updateUserPasswordTask(curPassword, newPassword);
            // The task takes no parameters, so a null Void is passed.
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Only requires an '@' somewhere in the text, so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Needs more than four characters: "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }


    /**
     * Represents an asynchronous update password for the user.
     */
    public class updateUserPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String mOldPassword;
        private final String mNewPassword;

        updateUserPasswordTask(String oldPassword, String newPassword) {
            mOldPassword = oldPassword;
            mNewPassword = newPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; a null result means the request failed, and onPostExecute
            // then reads LivitRequest.lastError.
            return LivitRequest.requestUpdateUserPassword(LivitUser.CurrentUser(), mOldPassword, mNewPassword);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the form can be submitted again whatever the result.
            mAuthTask = null;

            // On null, the last request error's description is shown on the current-password
            // field; a false result matches neither branch, so the screen stays open.
            if (success == null) {
                LivitError error = LivitRequest.lastError;
                mCurrentPasswordView.setError(getString(R.string.error_incorrect_password) + ": " + error.desc);
                mCurrentPasswordView.requestFocus();
            }
            else if (success) {
                // Keeps the in-memory user's password in step with the server after a successful
                // change.
                LivitUser.CurrentUser().password = mNewPassword;
                Toast.makeText(getApplicationContext(), "User password was updated", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard here too means a cancelled task does not block later submissions.
            mAuthTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
