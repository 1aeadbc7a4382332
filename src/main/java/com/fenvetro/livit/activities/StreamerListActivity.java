/*
 * Shows a list of streamers chosen by the "mode" extra. "top" loads the top streamers, "followers"
 * loads the followers of the user whose id is in the "userid" extra, and any other value loads
 * that user's friends. The list reloads each time the activity resumes and on each
 * pull-to-refresh. Each load is a background task whose result refills the shared streamers list
 * in place before the adapter is notified. The action bar title follows the mode, its left icon
 * goes back and its right icon opens SearchActivity.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.Adapters.LivitStreamerToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitTopStreamers;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUserList;
import com.fenvetro.livit.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StreamerListActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Id from the "userid" extra, 0 when absent. Only the followers and friends requests use it.
     */
    private Integer userID;
    /**
     * Read from the "mode" extra and dereferenced by onResume, onRefresh, the user list task and
     * setupActionBar, so the starting intent must supply it.
     */
    private String mode;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv;
    private LivitStreamerToRVAdapter adapter;

    /**
     * Instance given to the adapter. Both tasks clear and refill it, then notify the adapter.
     */
    private List<LivitStreamer> streamers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamerlist);

        userID = getIntent().getIntExtra("userid", 0);
        mode = getIntent().getStringExtra("mode");

        setupActionBar();

        rv = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        if(rv != null)
            rv.setLayoutManager(llm);

        streamers = new ArrayList<>();

        adapter = new LivitStreamerToRVAdapter(this, streamers);
        rv.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        swipeRefreshLayout.setRefreshing(true);
        // Loading here rather than in onCreate reloads the list each time the screen returns to
        // the foreground, such as coming back from SearchActivity.
        if(mode.equals("top"))
            new RequestTopStreamersTask().execute();
        else
            new RequestUserlistTask().execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Pull-to-refresh reloads the list, as onResume does.
     */
    @Override
    public void onRefresh() {
        if(mode.equals("top"))
            new RequestTopStreamersTask().execute();
        else
            new RequestUserlistTask().execute();
    }

    class RequestUserlistTask extends AsyncTask<Void, Void, LivitUserList> {
        @Override
        protected void onPreExecute() {
            // Keeps the spinner on for every caller. onResume has already set it, and a pull shows
            // it by itself.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected LivitUserList doInBackground(Void... voids) {
            // Only "followers" asks for followers. Every other mode that reaches this task,
            // "friends" included, asks for friends.
            if(mode.equals("followers"))
                return LivitRequest.requestUserFollowers(LivitUser.CurrentUser(), userID, 0);
            return LivitRequest.requestUserFriends(LivitUser.CurrentUser(), userID, 0);
        }

        @Override
        protected void onPostExecute(LivitUserList result) {
            // The spinner stops either way; on a null result the old rows are kept.
            swipeRefreshLayout.setRefreshing(false);
            if(result != null) {
                streamers.clear();
                // The returned users replace the old rows. An empty list simply empties the
                // screen, with no message shown.
                streamers.addAll(result.users);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the top streamers for the current user. Unlike RequestUserlistTask, it does not use
     * userID.
     */
    class RequestTopStreamersTask extends AsyncTask<Void, Void, LivitTopStreamers> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected LivitTopStreamers doInBackground(Void... voids) {
            return LivitRequest.requestTopStreamers(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(LivitTopStreamers result) {
            // As with the user list, the spinner stops either way, and a null result keeps the
            // previous rows.
            swipeRefreshLayout.setRefreshing(false);
            if(result != null) {
                streamers.clear();
                streamers.addAll(result.topStreamers);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            //Setting action bar background
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            //To set your own custom design
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            //Remove default margins
            parent.setContentInsetsAbsolute(0, 0);

            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            // Three separate checks. A mode matching none of them leaves whatever title the custom
            // layout already holds.
            if(mode.equals("followers"))
                textviewTitle.setText(R.string.title_activity_followers);
            if(mode.equals("friends"))
                textviewTitle.setText(R.string.title_activity_friends);
            if(mode.equals("top"))
                textviewTitle.setText(R.string.title_activity_stars);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            // Unlike the search screen, both icons are shown here: back on the left and search on
            // the right.
            rightIcon.setVisibility(View.VISIBLE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            rightIcon.setImageResource(R.drawable.button_search);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Opens SearchActivity on top without finishing this screen, so Back returns here and
            // onResume reloads the list.
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), SearchActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
