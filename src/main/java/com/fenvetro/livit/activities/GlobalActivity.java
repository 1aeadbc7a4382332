/*
 * Shows live streams from the global room as a list and as map markers, with a separate list of
 * top streamers, and keeps both current. onResume loads both lists through AsyncTasks, and a swipe
 * reloads only the live list. onCreate joins the global socket room; once the server acknowledges
 * the join, push events add or remove single streams. A Timer polls every 10 seconds for viewer
 * and clap counts and writes them into the list items. All these paths share liveStreams, markers
 * and mMap, and each marker's snippet holds its stream id so that deletes and map taps can find
 * the stream again.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.fenvetro.livit.Adapters.LivitLiveStreamToRVAdapter;
import com.fenvetro.livit.Adapters.LivitStreamerToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitTopStreamers;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GlobalActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback {

    private SwipeRefreshLayout swipeRefreshLayoutLive;
    private RelativeLayout swingLivvy;

    /**
     * This list is changed only in place (clear, addAll, add, remove), never reassigned, and each
     * change is followed by an adapterLive notify call.
     */
    private List<LivitStream> liveStreams;
    private List<LivitStreamer> topStreamers;

    private LivitLiveStreamToRVAdapter adapterLive;
    private LivitStreamerToRVAdapter adapterTop;

    private RecyclerView rvLive;
    private RecyclerView rvTop;

    /**
     * mMap stays null until onMapReady. Every marker path checks it, so streams that arrive before
     * the map is ready get no marker until the next full load.
     */
    private GoogleMap mMap;
    /**
     * Holds the markers added to the map. Each snippet is a stream id as a string, which
     * respStreamDelete matches against.
     */
    private List<Marker> markers;

    /**
     * The polling timer, created in callRequestStreaminfoViewersTimer. onBackPressed cancels it
     * and sets it to null.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady.
        mapFragment.getMapAsync(this);

        setupActionBar();


        // Top Streamers
        rvTop = (RecyclerView)findViewById(R.id.rvTop);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        if (rvTop != null) rvTop.setLayoutManager(llm);
        topStreamers = new ArrayList<>();
        adapterTop = new LivitStreamerToRVAdapter(this, topStreamers);
        // topStreamers starts empty; RequestTopStreamersTask fills it from onResume.
        rvTop.setAdapter(adapterTop);

        // Live Streams
        rvLive = (RecyclerView)findViewById(R.id.rv);

        // A LayoutManager can be attached to only one RecyclerView, so the live list gets a new
        // one.
        llm = new LinearLayoutManager(this);
        if (rvLive != null) rvLive.setLayoutManager(llm);

        markers = new ArrayList<>();
        liveStreams = new ArrayList<>();
        adapterLive = new LivitLiveStreamToRVAdapter(this, liveStreams);
        rvLive.setAdapter(adapterLive);

        swipeRefreshLayoutLive = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayoutLive.setOnRefreshListener(this);

        // Show 'Swing a Livvy' when there is nothing happening
        swingLivvy = (RelativeLayout)findViewById(R.id.swing_livvy);


        TabHost tabs = (TabHost) findViewById(R.id.tabhost);
        // setup() must be called before adding tabs when the TabHost is found by id instead of
        // being owned by a TabActivity.
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.layout1);
        spec.setIndicator("STARS");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag2");
        spec.setContent(R.id.layout2);
        spec.setIndicator("LIST");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag3");
        spec.setContent(R.id.layout3);
        spec.setIndicator("MAP");
        tabs.addTab(spec);

        // Index 1 is the second tab added, LIST, so the live list is shown first.
        tabs.setCurrentTab(1);


        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {

            }
        });


        ImageView startStreamButton = (ImageView) findViewById(R.id.startstream);
        startStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getBaseContext(), StreamingActivity.class);
                startActivity(intent);
            }
        });


        final ImageView img = (ImageView) findViewById(R.id.livvy_drop);

        // Swings between -15 and +15 degrees around a pivot at the horizontal centre of the top
        // edge, reversing every second without end.
        final RotateAnimation rotateAnimation = new RotateAnimation(-15, 15,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);

        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setStartTime(2000L);

        img.startAnimation(rotateAnimation);

        // The join acknowledgement, not this call, registers the new-stream and delete-stream
        // listeners, so push events are handled only after the server answers.
        LivitSocket.joinRoom("global", respJoinRoom);
        // Polling starts before onResume has loaded anything; timer runs are skipped while the
        // list is empty.
        callRequestStreaminfoViewersTimer();

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The polling timer and the room membership are released here on back, not in onPause;
        // the timer is also stopped at destroy, which a rotation or another way out reaches.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LivitSocket.leaveRoom("global", respLeaveRoom);
        finish();
        Runtime.getRuntime().gc();
    }


    @Override
    protected void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        // Both lists are reloaded on every resume, so coming back from another activity refreshes
        // them.
        super.onResume();
        // The spinner shows at once; RequestLiveStreamsTask turns it off when its request ends.
        swipeRefreshLayoutLive.setRefreshing(true);
        (new GlobalActivity.RequestTopStreamersTask()).execute();
        (new GlobalActivity.RequestLiveStreamsTask()).execute();
    }



    @Override
    protected void onPause() {
        super.onPause();

		LivitUtils.runClean(this.getBaseContext());

    }


    /**
     * A swipe reloads only the live list; top streamers are refreshed only in onResume.
     */
    @Override
    public void onRefresh() {

        (new GlobalActivity.RequestLiveStreamsTask()).execute();
    }


    /**
     * Called when the server acknowledges the join. Any response in args[0] is only logged, and
     * the listeners are registered whatever it says.
     */
    Ack respJoinRoom = new Ack() {

        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "GlobalActivity.joinroom", args.length > 0 ? "resp:" + args[0] : "no resp");

            LivitSocket.setListenerGlobalStreamNew(respNewStream);
            LivitSocket.setListenerGlobalStreamDelete(respStreamDelete);
        }
    };

    /**
     * Acknowledgement of leaving the room; the response is only logged.
     */
    Ack respLeaveRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "GlobalActivity.leaveroom", args.length > 0 ? "resp:" + args[0] : "no resp");
        }
    };

    /**
     * Push handler for one new stream. It parses the stream with Gson, URL-decodes displayName and
     * title, then appends it to the list and adds a marker on the UI thread.
     */
    Emitter.Listener respNewStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            Crashlytics.log(Log.DEBUG, "GlobalActivity.respNewStream", args.length > 0 ? "resp:" + args[0] : "no resp");

            try {
                if (args != null) {
                    if (args.length > 0) {
                        // This runs on the socket's thread. The list, the adapter and the map are
                        // changed only inside runOnUiThread, after a list load that came first.
                        JSONObject obj = (JSONObject)args[0];
                        final LivitStream newItem = new Gson().fromJson(obj.toString(), LivitStream.class);

                        // Names arrive URL-encoded. For example, "Jo%20Ann" or "Jo+Ann" decodes to
                        // "Jo Ann".
                        newItem.displayName = URLDecoder.decode(newItem.displayName, "UTF-8");
                        newItem.title = URLDecoder.decode(newItem.title, "UTF-8");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The stream is appended at the end. Since the list now has at
                                // least one item, the list view is shown and the empty-state view
                                // is hidden.
                                liveStreams.add(newItem);
                                adapterLive.notifyDataSetChanged();
                                rvLive.setVisibility(View.VISIBLE);
                                swingLivvy.setVisibility(View.GONE);
                                if (mMap != null) {
                                    if (newItem.latitude != null && newItem.longitude != null) {
                                        LatLng itemLatLng = new LatLng(newItem.latitude.floatValue(), newItem.longitude.floatValue());
                                        // The snippet carries the stream id so respStreamDelete
                                        // and the marker tap can map this marker back to its
                                        // stream. This title joins displayName and title, while a
                                        // full load builds it from title and username.
                                        Marker marker = mMap.addMarker(new MarkerOptions().position(itemLatLng).title(newItem.displayName + ":" + newItem.title).snippet(newItem.id.toString()));

                                        markers.add(marker);
                                        // The camera jumps to the newest stream without animation.
                                        mMap.moveCamera(CameraUpdateFactory.newLatLng(itemLatLng));
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any parse, cast or decode failure is only logged, and that event is dropped.
                Crashlytics.log(Log.ERROR, "GlobalActivity.respNewStream", e.getMessage());
            }
        }
    };






    /**
     * Push handler for a removed stream. It reads the stream id, removes the first list item with
     * that id, and removes every marker whose snippet equals it.
     */
    Emitter.Listener respStreamDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            Crashlytics.log(Log.DEBUG, "GlobalActivity.respStreamDelete", args.length > 0 ? "resp:" + args[0] : "no resp");

            try {
                if (args.length > 0) {
                    JSONObject obj = (JSONObject)args[0];
                    // optInt returns 0 when "id" is missing or not numeric, so such an event
                    // removes a stream only if one has id 0.
                    final Integer deletedId = obj.optInt("id");

                    // The list is searched and changed on the UI thread, like the adapter and map.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (LivitStream item : liveStreams) {
                                // The boxed Integers are compared with equals, not ==, so ids
                                // outside the small-integer cache still match.
                                if (item.id.equals(deletedId)) {

                                    final int position = liveStreams.indexOf(item);

                                    // Removing inside the for-each is followed directly by break, which
                                    // ends the loop before the iterator advances again. Only the first
                                    // matching stream is removed.
                                    liveStreams.remove(item);

                                    adapterLive.notifyItemRemoved(position);
                                    // Rows from position onward shift up by one, so they are rebound
                                    // with their new positions.
                                    adapterLive.notifyItemRangeChanged(position, liveStreams.size());


                                    // Matching markers are removed from the map but stay in the
                                    // markers list until the next full load clears it.
                                    for (Marker marker : markers) {
                                        if (marker.getSnippet().equals(deletedId.toString())) {
                                            marker.remove();
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "GlobalActivity.respStreamDelete", e.getMessage());
            }
        }
    };


    /**
     * Uses the same custom bar layout as FeedbackActivity, but here the back icon calls
     * onBackPressed and the search icon opens SearchActivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);


            // Change the window insets, so the title is not spaced
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            TextView textTitle = (TextView) findViewById(R.id.actionbar_textview);
            textTitle.setText(R.string.title_activity_global);

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            // Both icons are set visible here, since FeedbackActivity hides these same views in
            // the same layout.
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);

            leftIcon.setImageResource(R.drawable.button_navigation_back);
            rightIcon.setImageResource(R.drawable.button_search);

            leftIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    onBackPressed();
                }
            });

            rightIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getBaseContext(), SearchActivity.class);
                    startActivity(intent);
                }
            });

        }
    }




    /**
     * Runs at once and then every 10 seconds on the Timer's own thread. A run that finds the list
     * empty skips the request, so nothing is polled until a load or a push adds a stream. Each
     * call replaces the timer field.
     */
    public void callRequestStreaminfoViewersTimer() {

        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                if (liveStreams.size() > 0) {
                    (new GlobalActivity.RequestStreaminfoViewersTask()).execute();
                }
            }
        };
        timer.schedule(doAsynchronousTask, 0, 10000); //execute in every 10000 ms
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Stores the map so later loads and pushes can add markers, and sets a tap handler that shows
     * the marker title in a snackbar with a Watch action.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The snippet holds the stream id as text, for example "42", set when the marker
                // was added. parseInt turns it back into the Integer used for the lookup.
                final Integer streamId = Integer.parseInt(marker.getSnippet());
                String msg = marker.getTitle();

                // The snackbar is anchored to layout3, the MAP tab's content.
                Snackbar.make(findViewById(R.id.layout3), msg, Snackbar.LENGTH_LONG).setAction("Watch", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LivitStream strm = null;
                        // The stream is looked up when Watch is tapped, not when the snackbar
                        // appeared, so the list as it is at tap time decides.
                        for (LivitStream item : liveStreams) {
                            if (item.id != null) {
                                if (item.id.equals(streamId)) {
                                    strm = item;
                                    break;
                                }
                            }
                        }

                        // The stream may have ended while the snackbar was shown
                        if (strm == null) {
                            return;
                        }

                        // PlayActivity receives the id, URL and type under these three extra keys.
                        Intent intent = new Intent(getBaseContext(), PlayActivity.class);
                        intent.putExtra("streamid", streamId);
                        intent.putExtra("streamurl", strm.streamUrl);
                        intent.putExtra("streamtype", strm.type);
                        startActivity(intent);
                    }
                }).show();
                // Returning true consumes the tap, so the map does not show its default info
                // window or move the camera.
                return true;
            }
        });


    }



    /**
     * Fetches all live streams off the UI thread. On the UI thread it then replaces the list
     * contents, rebuilds every marker and switches between the list and the empty-state view.
     */
    class RequestLiveStreamsTask extends AsyncTask<Void, Void, List<LivitStream>> {

        @Override
        protected void onPreExecute() {
            swipeRefreshLayoutLive.setRefreshing(true);
        }

        @Override
        protected List<LivitStream> doInBackground(Void... params) {
            // Runs on a worker thread; the returned list is passed to onPostExecute on the UI
            // thread.
            return LivitRequest.requestLive(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(List<LivitStream> result) {
            swipeRefreshLayoutLive.setRefreshing(false);
            // A null result changes nothing else.
            if (result != null) {
                liveStreams.clear();
                // For example, zero streams sets rvLive to GONE and swingLivvy to VISIBLE, while
                // one or more streams does the reverse.
                if (result.size() == 0) {
                    rvLive.setVisibility(View.GONE);
                    swingLivvy.setVisibility(View.VISIBLE);
                } else {
                    rvLive.setVisibility(View.VISIBLE);
                    swingLivvy.setVisibility(View.GONE);
                }


                liveStreams.addAll(result);

                if (mMap != null) {
                    // mMap.clear removes every marker, so markers is cleared too and both stay in
                    // step before the rebuild. Streams without latitude or longitude get no
                    // marker.
                    mMap.clear();
                    markers.clear();

                    for (int i = 0; i < liveStreams.size(); i++) {
                        LivitStream item = liveStreams.get(i);
                        if (item != null) {
                            if (item.latitude != null && item.longitude != null) {

                                LatLng itemLatLng = new LatLng(item.latitude.floatValue(), item.longitude.floatValue());
                                Marker marker = mMap.addMarker(new MarkerOptions().position(itemLatLng).title(item.title + "\nby @" + item.username).snippet(item.id.toString()));
                                markers.add(marker);
                                // Each marker moves the camera in turn, so it ends on the last
                                // stream that has coordinates.
                                mMap.moveCamera(CameraUpdateFactory.newLatLng(itemLatLng));
                            }
                        }
                    }
                }

                adapterLive.notifyDataSetChanged();
            }
        }
    }




    /**
     * Loads top streamers off the UI thread and replaces the contents of topStreamers. A null
     * result leaves the old list on screen.
     */
    class RequestTopStreamersTask extends AsyncTask<Void, Void, LivitTopStreamers> {

        @Override
        protected LivitTopStreamers doInBackground(Void... params) {
            return LivitRequest.requestTopStreamers(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(LivitTopStreamers result) {
            if (result != null) {
                topStreamers.clear();
                topStreamers.addAll(result.topStreamers);
                adapterTop.notifyDataSetChanged();
            }
        }
    }




    /**
     * Polls live counts. It sends the ids of the current streams, writes the returned numbers into
     * the matching items, then refreshes the list.
     */
    class RequestStreaminfoViewersTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject object = null;

            try {
                // Ids are taken from the list as it stands when the task runs. Any exception here
                // or in the request is logged and yields null, which onPostExecute ignores.
                List<Integer> ids = new ArrayList<Integer>();
                for (LivitStream item : liveStreams) {
                    ids.add(item.id);
                }
                object = LivitRequest.requestStreamInfoViewers(LivitUser.CurrentUser(), ids);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "GlobalActivity.RequestStreaminfoViewersTask", e.getMessage());
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {

                // The response is keyed by stream id as a string. Each value that is a JSON object
                // holds "c" for claps and "v" for viewers, so {"42":{"c":3,"v":17}} sets stream 42
                // to 17 viewers and 3 claps. Values that are not objects are skipped, and a
                // missing "c" or "v" becomes 0.
                Iterator<?> keys = result.keys();

                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    try {
                        if ( result.get(key) instanceof JSONObject ) {

                            JSONObject streamInfo = ((JSONObject)result.get(key));
                            int claps = streamInfo.optInt("c");
                            int viewers = streamInfo.optInt("v");

                            for (LivitStream item : liveStreams) {
                                // Each key is matched against the string form of an item's id.
                                // Streams missing from the response keep their old counts, and
                                // keys with no matching stream are ignored.
                                if (item.id.toString().equals(key)) {
                                    item.viewerscount = viewers;
                                    item.claps = claps;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }


                // The list is refreshed once after all keys are applied, even if none of them
                // matched.
                adapterLive.notifyDataSetChanged();
            }
        }
    }

}
