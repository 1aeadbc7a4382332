/*
 * Searches streamers by text and shows the matches in a swipe-to-refresh list. A
 * RequestSearchStreamersTask runs the query off the main thread using the text held in search. It
 * then refills the shared streamers list in place and tells the adapter to redraw. A search starts
 * when the activity is created, when the user confirms the field from the keyboard, and on each
 * pull-to-refresh. All three use the same search field, so a pull repeats the last confirmed
 * query.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetro.livit.Adapters.LivitStreamerToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Query text sent by every request. It starts as a single space, so the request made on
     * creation sends that before anything is typed. It changes only when the user confirms the
     * field.
     */
    private String search = " ";
    private TextView textViewSearch;
    private RecyclerView rv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LivitStreamerToRVAdapter adapter;

    /**
     * The instance passed to the adapter. Results are written into it in place, and the adapter is
     * then notified.
     */
    private List<LivitStreamer> streamers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setupActionBar();

        // run the search when the user confirms the text
        textViewSearch = (TextView) findViewById(R.id.search);
        textViewSearch.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Accepts the custom search id, the search, null and done IME actions, or
                        // a hardware Enter key seen on its down event.
                        if (actionId == R.id.action_search
                                || actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_NULL
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            // make a query
                            search = textViewSearch.getText().toString();
                            // Each confirm starts a new task and earlier ones are not cancelled,
                            // so whichever finishes last decides the rows shown.
                            new RequestSearchStreamersTask().execute();
                        }
                        // Returning false leaves the action unconsumed, so the framework's default
                        // handling still runs.
                        return false;
                    }
                });

        rv = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        if(rv != null)
            rv.setLayoutManager(llm);

        streamers = new ArrayList<>();

        adapter = new LivitStreamerToRVAdapter(this, streamers);
        rv.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting defers the spinner and the first search until after onCreate has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                new RequestSearchStreamersTask().execute();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRefresh() {
        // Called after a pull, with the spinner already showing. It repeats the query held in
        // search and does not read the field again.
        new RequestSearchStreamersTask().execute();
    }

    class RequestSearchStreamersTask extends AsyncTask<Void, Void, List<LivitStreamer>> {
        @Override
        protected void onPreExecute() {
            // Turns the spinner on for every caller, including keyboard confirms, which do not set
            // it themselves.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<LivitStreamer> doInBackground(Void... voids) {
            // Runs on a background thread and reads search at that moment, not when the task was
            // created.
            return LivitRequest.requestSearchStreamers(LivitUser.CurrentUser(), search, 0);
        }

        @Override
        protected void onPostExecute(List<LivitStreamer> result) {
            // The spinner stops either way, so a pull can try again. A null result leaves the old
            // rows as they are.
            swipeRefreshLayout.setRefreshing(false);
            if(result != null) {
                streamers.clear();
                streamers.addAll(result);
                adapter.notifyDataSetChanged();
                // An empty result still clears the old rows, then tells the user nobody matched.
                if(result.size() == 0)
                    Toast.makeText(SearchActivity.this, "Nobody was found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Styles the support action bar with a custom layout holding a title and two icons. On
     * versions below Honeycomb, nothing here runs.
     */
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

            // These ids belong to the custom action bar layout, which findViewById can reach
            // because it is part of the activity's window.
            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            textviewTitle.setText(R.string.title_activity_search);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            // Only the back arrow is used on this screen. The right icon is taken out of the
            // layout with GONE.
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
