/*
 * A name submitted in the text field goes through createGroup, which stores it in groupName, and
 * then RequestCreateGroupTask, which opens GroupChatActivity for the new group on success. The
 * group list is an ArrayList shared with the adapter and refilled in place by RequestGroupsTask,
 * on resume and on swipe. Failed requests show the message from LivitRequest.lastError.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.Adapters.LivitGroupToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitGroup;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the current user's groups and creates new ones. The list is reloaded on every resume.
 */
public class GroupsActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    private TextView newGroupName;
    /**
     * Set by createGroup and read by RequestCreateGroupTask on both threads: for the request and
     * for the chat screen's extra.
     */
    private String groupName;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LivitGroupToRVAdapter adapter;

    private List<LivitGroup> groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        setupActionBar();

        newGroupName = (TextView) findViewById(R.id.new_group_name);
        newGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // The done action, the null action or a hardware Enter key-down submits the name;
                // returning true marks the action as handled.
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    createGroup();
                    handled = true;
                }
                return handled;
            }
        });

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));

        groups = new ArrayList<>();
        adapter = new LivitGroupToRVAdapter(this, groups);
        rv.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start too, and again after returning from a created group's chat, so the
        // new group appears.
        new RequestGroupsTask().execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRefresh() {
        new RequestGroupsTask().execute();
    }

    /**
     * An empty name is ignored.
     */
    private void createGroup() {
        // Only a completely empty field is ignored; a name made of spaces is still sent.
        if (newGroupName.getText().length() > 0) {
            groupName = newGroupName.getText().toString();
            // The field is cleared before the request, so the name must be typed again if creation
            // fails.
            newGroupName.setText("");

            // Hide soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newGroupName.getWindowToken(), 0);

            new RequestCreateGroupTask().execute();
        }
    }

    /**
     * Loads on a background thread and swaps the list contents on the UI thread, with the spinner
     * on while it runs. Resume and swipe can each start one, and each fills the list when it
     * finishes.
     */
    class RequestGroupsTask extends AsyncTask<Void, Void, List<LivitGroup>> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<LivitGroup> doInBackground(Void... voids) {
            return LivitRequest.requestGroupsList(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(List<LivitGroup> result) {
            // The spinner is turned off whatever the outcome.
            swipeRefreshLayout.setRefreshing(false);
            // On failure the previous list stays on screen.
            if (result != null) {
                groups.clear();
                groups.addAll(result);
                adapter.notifyDataSetChanged();
            } else {
                LivitError error = LivitRequest.lastError;
                Crashlytics.log(Log.ERROR, "GroupsActivity", "groups not loaded");
                // Appends the error's message, or nothing when no error was recorded.
                Toast.makeText(GroupsActivity.this, "Groups were not loaded " +
                        (error != null ? error.message : ""), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A new group opens its chat, with the current user as its leader and only member.
     */
    class RequestCreateGroupTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The Integer result is used as the new group's id, and null as failure.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            return LivitRequest.requestCreateGroup(LivitUser.CurrentUser(), groupName);
        }

        @Override
        protected void onPostExecute(Integer groupId) {
            // A null id means the group wasn't created.
            if (groupId == null) {
                LivitError error = LivitRequest.lastError;
                Toast.makeText(getApplicationContext(), "Group was not created " +
                        (error != null ? error.message : ""), Toast.LENGTH_LONG).show();
            } else {
                Crashlytics.log(Log.DEBUG, "GroupsActivity", "created group " + groupId);
                Intent intent = new Intent(GroupsActivity.this, GroupChatActivity.class);
                // Uses the groupid and leaderid keys that GroupMembersActivity also reads;
                // groupname is the text that was typed into the field.
                intent.putExtra("groupid", groupId);
                intent.putExtra("leaderid", LivitUser.CurrentUser().id);
                intent.putExtra("groupname", groupName);
                intent.putExtra("usercount", 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Same custom action bar as the other screens, titled with groups_title; skipped below API 11.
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
            textviewTitle.setText(R.string.groups_title);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
