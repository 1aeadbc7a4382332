/*
 * Searches the current user's friends for one group. The group and leader ids come from the
 * launching intent and are also handed to the adapter. A search runs when the screen opens, on
 * swipe-to-refresh and when the search field is submitted. Each successful result replaces the
 * contents of the list the adapter shows, and the submitted term is kept in a field that the
 * background task reads.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.Adapters.LivitStreamerToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the friends matching the search field; each row's button adds them to or removes them
 * from the group (the leader's screen).
 */
public class GroupMembersActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Term sent by every search. It is a single space until the user submits one, so the first
     * load, and any refresh before a submit, sends that.
     */
    private String search = " ";
    private Integer groupId;
    private Integer leaderId;
    private TextView textViewSearch;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LivitStreamerToRVAdapter adapter;

    private List<LivitStreamer> friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        // Both default to 0 when the extra is missing.
        groupId = getIntent().getIntExtra("groupid", 0);
        leaderId = getIntent().getIntExtra("leaderid", 0);

        setupActionBar();

        textViewSearch = (TextView) findViewById(R.id.search);
        textViewSearch.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Accepts the keyboard's search or done action, or a hardware Enter press;
                        // only the key-down event counts, so one press doesn't search twice.
                        // Returning false leaves the event to the field's default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_NULL
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            search = textViewSearch.getText().toString();
                            new RequestSearchFriendsTask().execute();
                        }
                        return false;
                    }
                });

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // Shared with the adapter: tasks change this list in place and notify, so it must never be
        // replaced by another list.
        friends = new ArrayList<>();
        adapter = new LivitStreamerToRVAdapter(this, friends, leaderId, groupId);
        rv.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted so the spinner is turned on after the layout is attached; the first search starts
        // from there.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                new RequestSearchFriendsTask().execute();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRefresh() {
        new RequestSearchFriendsTask().execute();
    }

    /**
     * Each run queries on a background thread and fills the list on the UI thread, with the
     * spinner on while it runs.
     */
    class RequestSearchFriendsTask extends AsyncTask<Void, Void, List<LivitStreamer>> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<LivitStreamer> doInBackground(Void... voids) {
            return LivitRequest.requestSearchFriends(LivitUser.CurrentUser(), search, groupId, 0);
        }

        @Override
        protected void onPostExecute(List<LivitStreamer> result) {
            // Null means the request failed, so the shown list is kept and the failure is only
            // logged. An empty result clears the list and shows a toast.
            if (result != null) {
                friends.clear();
                friends.addAll(result);
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
                if (result.size() == 0)
                    Toast.makeText(GroupMembersActivity.this, "Nobody was found", Toast.LENGTH_SHORT).show();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Crashlytics.log(Log.ERROR, "GroupMembersActivity", "friends not loaded");
            }
        }
    }

    /**
     * Replaces the action bar with the shared custom layout: a title, a back icon and a hidden
     * right icon. The toolbar insets are zeroed so the custom view spans its full width. Below API
     * 11 nothing is changed.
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
            textviewTitle.setText(R.string.group_members_title);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back icon acts like the system back button.
                    onBackPressed();
                }
            });
        }
    }
}
