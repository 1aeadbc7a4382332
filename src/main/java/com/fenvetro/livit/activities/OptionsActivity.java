/*
 * Binds four switches to boolean preferences. Each switch carries its preference key in its view
 * tag, so one listener writes whichever switch changed. Keys that start with user_ also start
 * SaveSettingsTask, which calls LivitUser.saveSettings() off the UI thread and only logs the
 * result.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Options of the signed-in user: the three account settings LivitUser.saveSettings() sends, the
 * front-camera choice StreamingActivity reads, and the way to the feedback screen.
 */
public class OptionsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private static String TAG = "OptionsActivity";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        setupActionBar();

        // The store LivitApplication hands LivitUser; the defaults are the ones LivitUser reads with.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bindSwitch(R.id.options_autofollow, "user_autofollow", true);
        bindSwitch(R.id.options_receivepush, "user_receivepush", true);
        bindSwitch(R.id.options_sendpush, "user_sendpush", true);
        // The selfie switch is off by default, unlike the three user_ settings.
        bindSwitch(R.id.options_selfie, "options_selfie", false);

        findViewById(R.id.options_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), FeedbackActivity.class));
            }
        });
    }

    /**
     * The saved value is applied before the listener is attached, so opening the screen doesn't
     * write the preference or start a save.
     */
    private void bindSwitch(int id, String key, boolean defValue) {
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setTag(key);
        button.setChecked(prefs.getBoolean(key, defValue));
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The tag set in bindSwitch is the preference key.
        String key = (String) button.getTag();
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putBoolean(key, isChecked).apply();
        // The selfie choice stays on this device; the user_ settings are also sent to the server.
        if (key.startsWith("user_")) {
            // Every toggle of a user_ switch starts its own save.
            new SaveSettingsTask().execute();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Same custom action bar as the other screens, with a back icon and the options title; skipped
     * below API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);

            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            textviewTitle.setText(R.string.title_activity_options);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back icon goes through the onBackPressed override below.
                    OptionsActivity.this.onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The result is only logged: a failed save shows nothing, and the local preference keeps the
     * new value.
     */
    class SaveSettingsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitUser.saveSettings();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Crashlytics.log(Log.DEBUG, TAG, "settings saved: " + result);
        }
    }
}
