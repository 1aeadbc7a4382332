/*
 * Lets the user write feedback in four text fields and hands it to a mail app. onCreate binds the
 * To, Cc, Subject and Body views and fills in the recipient. setupActionBar, which must run after
 * setContentView, replaces the action bar with a custom layout. Its right text button builds an
 * ACTION_SEND intent from whatever the fields hold at that moment, and its left text button goes
 * back. Fonts come from the Calligraphy wrapper applied in attachBaseContext.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetro.livit.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * The field views are looked up once in onCreate and read only when Send is tapped, so the
     * mail carries their text at that moment.
     */
    private TextView textViewTo;
    private TextView textViewCc;
    private TextView textViewSubject;
    private TextView textViewBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setupActionBar();

        textViewTo = (TextView) findViewById(R.id.feedback_to);
        textViewCc = (TextView) findViewById(R.id.feedback_cc);
        textViewSubject = (TextView) findViewById(R.id.feedback_subject);
        textViewBody = (TextView) findViewById(R.id.feedback_body);

        // The recipient is set by code, not by the layout. Whatever the To view holds at Send time
        // becomes the single EXTRA_EMAIL entry.
        textViewTo.setText("feedback@company.example");

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy applies its fonts to views inflated through the wrapped context, so the
        // wrapping has to happen here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        // Below this API level the whole block is skipped, so neither Send nor Cancel gets a
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            // With only DISPLAY_SHOW_CUSTOM set, the default title and home views are hidden, so
            // the custom layout set next is the whole bar.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);


            // Change the window insets, so the title is not spaced
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // These ids are found through the activity's view tree because setCustomView has just
            // attached the custom bar view to it.
            TextView textTitle = (TextView) findViewById(R.id.actionbar_textview);
            textTitle.setText(R.string.title_activity_feedback);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);

            TextView textViewRight = (TextView) findViewById(R.id.actionbar_righttextview);
            textViewRight.setVisibility(View.VISIBLE);
            textViewRight.setText(R.string.feedback_send);

            textViewRight.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle mail.
                    intent.setType("message/rfc822");

                    String to = textViewTo.getText().toString();
                    String cc = textViewCc.getText().toString();
                    String subj = textViewSubject.getText().toString();
                    String body = textViewBody.getText().toString();

                    // EXTRA_EMAIL and EXTRA_CC take string arrays. Each holds exactly one entry,
                    // the whole field text, even when that text is empty.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
                    intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
                    intent.putExtra(Intent.EXTRA_SUBJECT, subj);
                    intent.putExtra(Intent.EXTRA_TEXT, body);

                    try {
                        // createChooser shows the picker every time instead of using a remembered
                        // default app.
                        startActivity(Intent.createChooser(intent, "Send feedback..."));
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                    // This runs after either the chooser launch or the no-client toast, so the
                    // form closes in both cases and the typed text is not kept.
                    finish();
                }
            });


            TextView textViewLeft = (TextView) findViewById(R.id.actionbar_lefttextview);
            textViewLeft.setVisibility(View.VISIBLE);
            textViewLeft.setText(R.string.cancel);

            textViewLeft.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Cancel shares the back path, which also finishes the activity.
                    onBackPressed();
                }
            });

        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }




}
