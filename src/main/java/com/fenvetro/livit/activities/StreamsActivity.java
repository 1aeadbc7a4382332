/*
 * Shows the signed-in user's stream feed in a RecyclerView whose adapter shares the allStreams
 * list, so every change to that list is followed by an adapter notify call. On resume and on
 * pull-to-refresh, RequestFeedTask fetches feed page 0 off the main thread, then rebuilds
 * allStreams as deduplicated live streams followed by upcoming and saved ones, and switches
 * between the list and an empty-state view. Socket listeners set up in splashPlayer insert,
 * replace or remove single streams on the UI thread as the server announces them. Toolbar and icon
 * buttons open the groups, global, streaming and profile screens, and a looping splash video plays
 * until the first feed result arrives.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.fenvetro.livit.Adapters.LivitStreamToRVAdapter;
import com.fenvetro.livit.LivitPlatform.LivitFeed;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.push.RegistrationIntentService;

import io.socket.emitter.Emitter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StreamsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code passed to the Play services error dialog; nothing in this activity reads it
     * back.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private final static String TAG = "StreamsActivity";

    private LivitStreamToRVAdapter adapter;
    private RecyclerView rv;
    /**
     * The same list instance is handed to the adapter in onCreate, so it must only be changed on
     * the UI thread and each change must be reported with a notify call.
     */
    private List<LivitStream> allStreams;
    private SwipeRefreshLayout swipeRefreshLayout;
    private VideoView videoHolder;
    /**
     * Empty-state view, shown in place of the list when the feed comes back with no streams at
     * all.
     */
    private RelativeLayout hang_livvy;
    /**
     * Badge for pending group events, filled in each time the activity resumes.
     */
    private Button icon_new_events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streams);

        setupActionBar();

        rv=(RecyclerView) findViewById(R.id.rv);

        hang_livvy = (RelativeLayout) findViewById(R.id.hang_livvy);

        ImageView img = (ImageView)findViewById(R.id.livvy_arm);
        // Keeps X fixed and stretches Y from 1 to 1.05; reversing every 500 ms with infinite
        // repeats, the arm grows 5% and shrinks back in a loop.
        ScaleAnimation scaleAnimation = new  ScaleAnimation( 1, 1, 1, 1.05f );
        scaleAnimation.setInterpolator( new AccelerateDecelerateInterpolator() );
        scaleAnimation.setRepeatCount( Animation.INFINITE );
        scaleAnimation.setRepeatMode( Animation.REVERSE );
        scaleAnimation.setDuration( 500L );
        scaleAnimation.setStartTime( 1000L );
        img.startAnimation(scaleAnimation);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        if (rv!=null) rv.setLayoutManager(llm);

        allStreams = new ArrayList<>();
        // The adapter reads allStreams directly, so it starts empty and fills when RequestFeedTask
        // completes.
        adapter = new LivitStreamToRVAdapter(this, allStreams);
        adapter.showGoToGlobal=false;
        rv.setAdapter(adapter);

        ImageView groupsButton = (ImageView)findViewById(R.id.feed_groups);
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), GroupsActivity.class);
                startActivity(intent);
            }
        });

        ImageView startStreamButton = (ImageView)findViewById(R.id.startstream);
        startStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Streaming is allowed only when verified is present and non-zero; null and 0 both
                // fall to the dialog, and null is also logged so a missing value can be told apart
                // from an unverified user.
                if(LivitUser.CurrentUser().verified!=null && LivitUser.CurrentUser().verified!=0){
                    Intent intent = new Intent(getBaseContext(), StreamingActivity.class);
                    startActivity(intent);
                }else{
                    if(LivitUser.CurrentUser().verified==null) Crashlytics.log(Log.ERROR, "StreamsActivity.onCreate", "LivitUser.CurrentUser().verified is null");
                    new AlertDialog.Builder(StreamsActivity.this)
                            .setTitle("Oops")
                            .setMessage(R.string.verify_before_content)
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        });

        ImageView globalButton = (ImageView)findViewById(R.id.global);
        globalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), GlobalActivity.class);
                startActivity(intent);
            }
        });

        icon_new_events = (Button)findViewById(R.id.icon_new_events);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };


        // The registration service starts only when Play services reports success; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            // Start IntentService to register this application for push messages.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        videoHolder = (VideoView) findViewById(R.id.videoview);
        // The list was just created, so the splash video is set up here; if setup throws, the
        // video view is hidden and the screen goes on without it.
        if(allStreams.size()==0){
            try {
                splashPlayer();
            }catch (Exception e){
                videoHolder.setVisibility(View.GONE);
            }
        }



    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. A user-fixable problem shows the library's
     * error dialog, and any other code logs and finishes the activity; both of those paths return
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Crashlytics.log(Log.INFO, TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // Plays the splash video in a loop and subscribes to live stream changes
    public void splashPlayer(){
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_feed);

        videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        videoHolder.setVideoURI(video);

        // Restarts the player when it ends to make the splash loop; the position check skips a
        // restart when playback never advanced.
        videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp!=null)
                    if (mp.getCurrentPosition()>0)
                        mp.start();
            }
        });

        // Returning true marks the error as handled, so the completion listener is not called and
        // the loop does not restart a failed video; the view is hidden and cleared instead.
        videoHolder.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Crashlytics.log(Log.ERROR, TAG, "Video Player Error!!" + Integer.toString(what)+" / "+Integer.toString(extra));
                videoHolder.stopPlayback();
                videoHolder.setVisibility(View.GONE);
                videoHolder.setVideoURI(null);
                return true;
            }
        });

        videoHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The listeners are set up here, so live socket updates reach this screen only after
        // splashPlayer has run.
        LivitSocket.setListenerStreamNew(respNewStream);
        LivitSocket.setListenerStreamDelete(respStreamDelete);
        LivitSocket.setListenerStreamUpdate(respStreamUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        if(videoHolder != null) videoHolder.resume();
        // Cleared here and set again in onPause, so the adapter's flag stays true whenever the
        // screen is not in the foreground.
        adapter.refreshStoppped=false;
        // The spinner is shown before the task starts so the feed reload is visible at once on
        // every return to the screen.
        swipeRefreshLayout.setRefreshing(true);
        new RequestFeedTask().execute();

        if(LivitUser.CurrentUser().groupevents != null) {
            // Counts above 99 are capped, so 150 shows as "99+" and 7 shows as "7"; a count of 0
            // hides the badge.
            icon_new_events.setText(LivitUser.CurrentUser().groupevents>99?"99+":LivitUser.CurrentUser().groupevents.toString());
            icon_new_events.setVisibility(LivitUser.CurrentUser().groupevents>0?View.VISIBLE:View.GONE);
            icon_new_events.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), GroupsActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so it mirrors the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        if(videoHolder != null) videoHolder.suspend();
        adapter.refreshStoppped=true;

        // Runs on every pause, after the adapter flag has been set.
        LivitUtils.runClean(getBaseContext());
    }

    @Override
    protected void onDestroy() {
        if(videoHolder != null) videoHolder.stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's wrapper so its custom fonts apply to views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRefresh() {
        new RequestFeedTask().execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            // The custom action bar view must be set before its parent can be cast to Toolbar and
            // its child views looked up below.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);

            //to remove the default insets on the left
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);
            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            // The title reads as loading until RequestFeedTask swaps in the streams title.
            textviewTitle.setText(R.string.title_activity_loading);

            ImageView leftIcon=(ImageView)findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon=(ImageView)findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.INVISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(R.drawable.icon_user);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), UserActivity.class);
                    // Opens the profile of the current user, identified by the "userid" extra.
                    intent.putExtra("userid", LivitUser.CurrentUser().id);
                    startActivity(intent);
                }
            });
        }
    }

    class RequestLiveStreamsTask extends AsyncTask<Void, Void, List<LivitStream>>
    {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<LivitStream> doInBackground(Void... params) {
            return LivitRequest.requestLive(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(List<LivitStream> result) {
            if(result != null) {
                allStreams.clear();
                allStreams.addAll(result);
                swipeRefreshLayout.setRefreshing(false);
                adapter.showGoToGlobal=false;
                adapter.notifyDataSetChanged();
                TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
                textviewTitle.setText(R.string.title_activity_streams);
                rv.setVisibility(View.VISIBLE);
                hang_livvy.setVisibility(View.INVISIBLE);
                videoHolder.setVideoURI(null);
                if(videoHolder.isPlaying()){
                    Runnable hideVideo = new Runnable() {
                        @Override
                        public void run() {
                            videoHolder.setZOrderOnTop(true);
                            videoHolder.stopPlayback();
                            videoHolder.setVisibility(View.GONE);
                        }
                    };
                    videoHolder.postDelayed(hideVideo, 1000);
                }
            }
        }
    }

    /**
     * Loads feed page 0 for the current user in the background and rebuilds the whole list from it
     * on the main thread.
     */
    class RequestFeedTask extends AsyncTask<Void, Void, LivitFeed>
    {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected LivitFeed doInBackground(Void... params) {
            return LivitRequest.requestFeedPage(LivitUser.CurrentUser(), 0);
        }

        @Override
        protected void onPostExecute(LivitFeed result) {
            // The spinner stops before the null check, so a failed request ends the refresh but
            // leaves the previous list and views as they were.
            swipeRefreshLayout.setRefreshing(false);
            if(result != null){
                allStreams.clear();
                // remove duplicate ids from the live list, keeping the first occurrence
                for(int i=result.live.size()-1; i > 0; i--){
                    for(int j=i-1; j >= 0; j--){
                        if(result.live.get(i).id.equals(result.live.get(j).id)){
                            result.live.remove(i);
                            break;
                        }
                    }
                }
                // Order in the list is live first, then upcoming, then saved.
                allStreams.addAll(result.live);
                allStreams.addAll(result.upcoming);
                allStreams.addAll(result.saved);
                TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
                textviewTitle.setText(R.string.title_activity_streams);
                // Uses the live count after duplicates are removed, so a feed with only upcoming
                // or saved streams still sets the flag.
                adapter.showGoToGlobal = result.live.size()==0;
                adapter.notifyDataSetChanged();
                // An empty feed shows the empty-state view and hides the list; any stream reverses
                // that.
                if(allStreams.size()==0){
                    hang_livvy.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.INVISIBLE);
                }else{
                    rv.setVisibility(View.VISIBLE);
                    hang_livvy.setVisibility(View.INVISIBLE);
                }

                // The splash keeps playing for another second, then is moved on top, stopped and
                // removed from layout.
                if(videoHolder.isPlaying()){
                    Runnable hideVideo = new Runnable() {
                        @Override
                        public void run() {
                            videoHolder.setZOrderOnTop(true);
                            videoHolder.stopPlayback();
                            videoHolder.setVisibility(View.GONE);
                        }
                    };
                    videoHolder.postDelayed(hideVideo, 1000);
                }
            }
        }
    }

    /**
     * Socket callback for a new stream: parses the JSON into a LivitStream, URL-decodes the
     * display name and title, defaults a missing state to 0, and adds it to the top of the list on
     * the UI thread. Any parse or decode error is logged and the event dropped.
     */
    Emitter.Listener respNewStream = new Emitter.Listener() {
        @Override
        public void call(final Object... resp) {
            Crashlytics.log(Log.DEBUG, "StreamsActivity.respNewStream", resp.length>0?"resp:"+resp[0]:"no resp");
            if (resp == null || resp.length <= 0) {
                return;
            }
            try{
                JSONObject obj = (JSONObject)resp[0];
                LivitStream newItem = new Gson().fromJson(obj.toString(), LivitStream.class);
                newItem.displayName = URLDecoder.decode(newItem.displayName, "UTF-8");
                newItem.title = URLDecoder.decode(newItem.title, "UTF-8");
                if (newItem.state==null) newItem.state=0;
                // The list change is posted to the UI thread because the adapter and the feed task
                // read and rebuild allStreams there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allStreams.add(0, newItem);
                        rv.scrollToPosition(0);
                        // the "go to global" row, when shown, stays above the streams
                        adapter.notifyItemInserted(adapter.getItemCount() - allStreams.size());
                    }
                });
            }catch(Exception e){
                Crashlytics.log(Log.ERROR, "StreamsActivity.respNewStream", e.getMessage());
            }
        }
    };

    /**
     * Socket callback for a changed stream: the parsed, decoded stream replaces the entry with the
     * same id, if any, and only that row is refreshed; an id not in the list changes nothing.
     */
    Emitter.Listener respStreamUpdate = new Emitter.Listener() {
        @Override
        public void call(final Object... resp) {
            Crashlytics.log(Log.DEBUG, "StreamsActivity.respStreamUpdate", resp.length>0?"resp:"+resp[0]:"no resp");
            if (resp == null || resp.length <= 0) {
                return;
            }
            try{
                JSONObject obj = (JSONObject)resp[0];
                LivitStream newItem = new Gson().fromJson(obj.toString(), LivitStream.class);
                newItem.displayName = URLDecoder.decode(newItem.displayName, "UTF-8");
                newItem.title = URLDecoder.decode(newItem.title, "UTF-8");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(LivitStream item: allStreams) {
                            if (item.id.equals(newItem.id)) {
                                final int position = allStreams.indexOf(item);
                                allStreams.set(position, newItem);
                                // The list position plus adapter.getItemCount() minus
                                // allStreams.size() gives the adapter row; with no extra rows in
                                // the adapter, row equals position.
                                adapter.notifyItemChanged(position + adapter.getItemCount() - allStreams.size());
                                // Leaving the loop right after the set keeps the iteration from
                                // going on past the match.
                                break;
                            }
                        }
                    }
                });
            }catch(Exception e)
            {
                Crashlytics.log(Log.ERROR, "StreamsActivity.respStreamUpdate", e.getMessage());
            }
        }
    };

    /**
     * Socket callback for a removed stream: reads "id" from the JSON, where optInt gives 0 when
     * the key is missing or not a number, and removes the first matching stream on the UI thread.
     */
    Emitter.Listener respStreamDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... resp) {
            Crashlytics.log(Log.DEBUG, "StreamsActivity.respStreamDelete", resp.length>0?"resp:"+resp[0]:"no resp");
            if (resp == null || resp.length <= 0) {
                return;
            }
            try{
                final Integer deletedId = ((JSONObject)resp[0]).optInt("id");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(LivitStream item: allStreams){
                            if(item.id.equals(deletedId))
                            {
                                final int position = allStreams.indexOf(item);
                                // Removing from the list while the for-each loop iterates is only
                                // allowed because the break follows at once; going on would make
                                // the iterator throw ConcurrentModificationException.
                                allStreams.remove(item);
                                // the "go to global" row, when shown, stays above the streams
                                int row = position + adapter.getItemCount() - allStreams.size();
                                adapter.notifyItemRemoved(row);
                                // Rebinds the rows from the removed position onward so rows that
                                // moved up redraw with their new positions.
                                adapter.notifyItemRangeChanged(row, allStreams.size());
                                break;
                            }
                        }
                    }
                });
            }catch(Exception e){
                Crashlytics.log(Log.ERROR, "StreamsActivity.respStreamDelete", e.getMessage());
            }
        }
    };
}
