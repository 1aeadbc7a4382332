/*
 * Shows one user's profile with a list of their streams. When the starting intent carries no
 * "userid" extra, it shows the signed-in user. Each resume runs RequestUserTask, which loads the
 * profile on a background thread, hands it to the list adapter and the title bar, and then starts
 * RequestUserStreamsTask to fill the shared allStreams list. The adapter holds that same list
 * object, so the tasks change its contents in place and only notify the adapter. The swipe spinner
 * is shared state: it starts on resume or on a pull and is stopped by whichever request ends the
 * chain.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetro.livit.Adapters.LivitStreamToRVAdapter;
import com.fenvetro.livit.LivitApplication;
import com.fenvetro.livit.LivitPlatform.LivitFeed;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UserActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Id of the profile shown. It is set once in onCreate and read by both tasks and by the action
     * bar setup.
     */
    private Integer userID;

    private RecyclerView rv;
    private LivitStreamToRVAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textviewTitle;
    private RelativeLayout no_streams_layout;
    private TextView no_streams_text;

    /**
     * Profile loaded by RequestUserTask. It stays null until the first successful load, and
     * onRefresh uses that to decide what to reload.
     */
    private LivitStreamer user;

    /**
     * Backing list handed to the adapter. Only its contents are replaced and it is never
     * reassigned, so the adapter keeps seeing the same object.
     */
    private List<LivitStream> allStreams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Without a signed-in user the screen cannot build its requests, so it hands over to the
        // splash flow and closes before any view setup.
        if (LivitUser.CurrentUser()==null) {
            ((LivitApplication)getApplication()).runSplash();
            finish();
            return;
        }

        Integer default_user_id = LivitUser.CurrentUser().id;
        // The default makes the screen show the signed-in user's own profile when no extra is
        // given.
        userID = getIntent().getIntExtra("userid", default_user_id);

        // This must run after userID is set, because it picks the right icon by comparing userID
        // with the signed-in user.
        setupActionBar();

        rv=(RecyclerView)findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        if (rv!=null) {
            rv.setLayoutManager(llm);
        }

        allStreams = new ArrayList<>();
        // The profile is still null here; RequestUserTask assigns it to the adapter once it loads.
        adapter = new LivitStreamToRVAdapter(this, allStreams, user);
        rv.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        no_streams_layout = (RelativeLayout) findViewById(R.id.no_streams_layout);
        no_streams_text = (TextView) findViewById(R.id.no_streams_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the profile and then the streams. The spinner starts here and is
        // stopped when the streams answer, or when the profile request fails.
        swipeRefreshLayout.setRefreshing(true);
        adapter.refreshStoppped = false;
        new RequestUserTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter flag is set here while the screen is paused and cleared again in onResume;
        // the adapter is the one that reads it.
        adapter.refreshStoppped = true;
        LivitUtils.runClean(getBaseContext());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so its font settings apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only the streams and reuses the profile that is already loaded;
        // with none loaded yet, as after a failed request, it loads the profile and then the streams.
        if (user == null) new RequestUserTask().execute();
        else new RequestUserStreamsTask().execute();
    }

    /**
     * Builds a custom action bar with a back button on the left, a title that reads as loading
     * until the profile arrives, and a right icon chosen by whose profile this is. This only
     * happens on Honeycomb and later; on older versions the bar is left as it is.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
            // Zero insets let the custom view span the whole toolbar width.
            parent.setContentInsetsAbsolute(0,0);
            textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            textviewTitle.setText(R.string.title_activity_loading);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);

            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);

            leftIcon.setImageResource(R.drawable.button_navigation_back);

            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();

                }
            });

            // The user's own profile gets a settings shortcut, and any other profile gets a home
            // button.
            if (LivitUser.CurrentUser().id.equals(userID)) {

                rightIcon.setImageResource(R.drawable.icon_settings);
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getBaseContext(), OptionsActivity.class);
                        startActivity(intent);

                    }
                });
            } else {

                rightIcon.setImageResource(R.drawable.icon_home);
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This profile closes first, so going back from the streams screen does
                        // not return to it.
                        finish();

                        Intent intent = new Intent(getBaseContext(), StreamsActivity.class);
                        // Reorder-to-front together with clear-top brings an existing
                        // StreamsActivity forward and drops the activities above it, instead of
                        // stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        Runtime.getRuntime().gc();
                    }
                });
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        // Closing the profile also empties Picasso's image cache through PicassoTools.
        PicassoTools.clearCache(Picasso.with(this));
    }

    /**
     * Loads the user's streams and rebuilds allStreams from the answer.
     */
    class RequestUserStreamsTask extends AsyncTask<Void, Void, LivitFeed> {

        @Override
        protected void onPreExecute() {

            // Shows the spinner even when this task is started directly instead of from onResume.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected LivitFeed doInBackground(Void... params) {

            return LivitRequest.requestUserStreams(LivitUser.CurrentUser(), userID, 0); // offset zero always

        }

        @Override
        protected void onPostExecute(LivitFeed result) {

            // The spinner stops either way, so a pull can try again. A null result leaves the
            // current list and the empty message unchanged.
            swipeRefreshLayout.setRefreshing(false);
            if (result!=null) {
                // Rebuilds the list in the order live, upcoming, saved. For example, a feed with 1
                // live, 0 upcoming and 2 saved streams gives three rows, with the live one first.
                allStreams.clear();
                allStreams.addAll(result.live);
                allStreams.addAll(result.upcoming);
                allStreams.addAll(result.saved);

                adapter.notifyDataSetChanged();

                if (allStreams.size()==0) {
                    no_streams_layout.setVisibility(View.VISIBLE);
                    String no_text = getResources().getString(R.string.no_streams);

                    // user is non-null here because this task only starts after a profile has
                    // loaded, either from RequestUserTask or past onRefresh's null check. On the
                    // user's own profile the message starts with "You have " before the no_streams
                    // text; for anyone else it starts with their display name and " has ".
                    if (LivitUser.CurrentUser().id.equals(userID)) {
                        no_text = "You have "+no_text;
                    } else {
                        no_text = user.displayName+" has "+no_text;
                    }

                    no_streams_text.setText(no_text);
                } else {
                    no_streams_layout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the profile for userID and, on success, chains the stream request, so streams are
     * always fetched with a profile already in hand.
     */
    class RequestUserTask extends AsyncTask<Void, Void, LivitStreamer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected LivitStreamer doInBackground(Void... params) {

            return LivitRequest.requestUser(LivitUser.CurrentUser(), userID);

        }

        @Override
        protected void onPostExecute(LivitStreamer result) {

            if (result!=null) {
                user = result;
                adapter.user = user;
                adapter.notifyDataSetChanged();

                // For the username kai the title becomes "@kai", replacing the loading text set in
                // setupActionBar.
                textviewTitle.setText(String.format("@%s", user.username));

                new RequestUserStreamsTask().execute();
            } else {
                // Without a profile no stream request follows, so the spinner has to be stopped
                // here.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

}
