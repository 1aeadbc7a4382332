/*
 * Shows the entry screen, where a looping splash video plays behind buttons for Facebook sign-in,
 * sign-up and the terms and privacy pages. onCreate wires those buttons and starts the video
 * through splashPlayer, which also assigns videoHolder. onResume, onPause and onDestroy then
 * resume, suspend and stop that video and switch Facebook app-event logging on and off. Activity
 * results are handed to FacebookUtils.
 */
package com.fenvetro.livit.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.fenvetro.livit.R;
import com.fenvetro.livit.utilities.FacebookUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EntryActivity extends AppCompatActivity {
    private TextView linkTermsAndService;
    private TextView linkPrivacyPolicy;
    private Button buttonSignInWithFacebook;
    private Button buttonAccess_with_twitter_or_email;
    private VideoView videoHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry);

        // The platform action bar is hidden when present, otherwise the support library's bar, so
        // either kind of theme shows no bar.
        if(getActionBar() != null) {
            getActionBar().hide();
        } else if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        linkTermsAndService = (TextView)findViewById(R.id.terms_and_service);
        linkPrivacyPolicy = (TextView)findViewById(R.id.privacy_policy);
        buttonSignInWithFacebook = (Button)findViewById(R.id.button_sign_in_with_facebook);
        buttonAccess_with_twitter_or_email = (Button)findViewById(R.id.button_access_with_twitter_or_email);

        buttonSignInWithFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logs out before logging in, so each tap starts the login from a signed-out
                // state.
                FacebookUtils.logOut();
                FacebookUtils.logIn(EntryActivity.this);
            }
        });

        buttonAccess_with_twitter_or_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runSignUp();
            }
        });

        linkTermsAndService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTerms();
            }
        });

        linkPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPolicy();
            }
        });

        // A failure while setting up the video is logged, and the screen stays usable without it.
        try {
            splashPlayer();
        } catch(Exception ex) {
            Crashlytics.log(Log.ERROR, "StreamsActivity", "splashPlayer Error" + ex.getMessage());
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, so the login started by FacebookUtils.logIn can receive its
        // outcome.
        FacebookUtils.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // videoHolder must already be set by splashPlayer in onCreate; resume and suspend keep
        // playback in step with the screen being visible.
        videoHolder.resume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoHolder.suspend();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        videoHolder.stopPlayback();
        super.onDestroy();
    }

    private void runSignUp() {
        Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
        startActivity(intent);
    }

    private void openTerms() {
        Intent intent = new Intent(getBaseContext(), TermsActivity.class);
        intent.putExtra("mode", "terms");
        startActivity(intent);
    }

    private void openPolicy() {
        Intent intent = new Intent(getBaseContext(), TermsActivity.class);
        intent.putExtra("mode", "privacy");
        startActivity(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Sets up the background video so that it starts once prepared, repeats on completion, shuts
     * itself down on errors and ignores touches.
     */
    public void splashPlayer() {

        videoHolder = (VideoView) findViewById(R.id.videoview);
        // Splash video bundled as a raw resource.
        videoHolder.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_entry));

        videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting from the completion callback makes the video loop; the position test
                // skips the restart when playback never advanced.
                if(mp != null && mp.getCurrentPosition() > 0) {
                    mp.start();
                }
            }
        });

        videoHolder.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Crashlytics.log(Log.ERROR, "EntryActivity", "Video Player Error!!" + Integer.toString(what) + " / " + Integer.toString(extra));
                // Stopping playback and clearing the uri leaves the view empty. Returning true
                // marks the error as handled, so VideoView shows no error dialog of its own.
                videoHolder.stopPlayback();
                videoHolder.setVideoURI(null);
                return true;
            }

        });


        videoHolder.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the video view's own touch handling, such as showing
                // media controls, from running.
                return true;
            }
        });

    }

}
