/*
 * Publishes live video over RTSP and runs the live screen around it: comments, viewers and
 * counters arrive over a socket. Frames come from the phone camera, encoded as H.264 and AAC by
 * the streaming library's Session, or in 360 mode from a native source. The user moves between
 * panels (initial, schedule, links, saved links, add link, live) by switching layout visibility
 * and rebinding the shared action bar views. Going live first asks the server to prepare a stream
 * record; once it returns an external id, toggleStream builds the RTSP address and starts the
 * client, and the Session callbacks then join the socket room and register the listeners. In 360
 * mode a background thread feeds H.264 frames from a native library into a MediaCodec that draws
 * onto a media view; rendered frames are converted to YUV and posted to the video track. Stopping
 * goes through stopAndShowSaveDialog, which ends the broadcast and offers to save it.
 */
package com.fenvetro.livit.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvetro.livit.Adapters.LivitCommentToRVAdapter;
import com.fenvetro.livit.Adapters.LivitLinkToRVAdapter;
import com.fenvetro.livit.Adapters.LivitViewerToRVAdapter;
import com.fenvetro.livit.LivitApplication;
import com.fenvetro.livit.LivitPlatform.LivitComment;
import com.fenvetro.livit.LivitPlatform.LivitConstants;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitLink;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.dialogs.StreamFinishDialog;
import com.fenvetro.livit.listeners.OnSwipeTouchListener;
import com.obnebex.fly.streaming.adapters.MediaAdapter;
import com.obnebex.fly.streaming.fragments.player.ExoVideoPlayerFragment;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.squareup.picasso.Picasso;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.rtp.BitrateController;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A fullscreen activity to handle streaming
 */
public class StreamingActivity extends AppCompatActivity implements View.OnClickListener, RtspClient.Callback,
        Session.Callback, SurfaceHolder.Callback {
    /**
     * Request codes for the three runtime permission prompts; onRequestPermissionsResult switches
     * on them to tell which prompt answered. REQUEST_EXTERNAL_STORAGE shares the value 1 with
     * PICK_IMAGE_REQUEST, but the two never meet: permission answers and picked images come back
     * through different callbacks.
     */
    private static final int REQUEST_RECORD_AUDIO = 3;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Storage read and write are asked for in one prompt, yet verifyPermissions checks only the
     * write permission to decide whether that prompt is needed.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};
    private static String[] PERMISSIONS_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
    /**
     * Lets anonymous listeners and dialogs inside this class reach the activity as a Context,
     * where a bare this would mean the inner object.
     */
    final Context context = this;
    /**
     * Group from the launching intent; 0 means no group. The group button uses this value to
     * choose between opening the group picker and clearing the group.
     */
    private Integer groupId;
    private String groupName;
    /**
     * Capture defaults for ordinary camera streaming. configure() overwrites framerate and
     * initial_bitrate with the 360 source's values, and toggle360() puts back 30 fps and 768 kbps
     * when 360 mode is left.
     */
    private int framerate = 30;
    private int streamingWidth = 1280;
    private int streamingHeight = 720;
    /**
     * 768 * 1000 = 768000 bits per second. In VBR mode onBitrateUpdate keeps its target roughly
     * between 0.7 and 2 times this value, i.e. about 537600 to 1536000.
     */
    private int initial_bitrate = 768 * 1000;
    /**
     * Set by the two go-public buttons; onBitrateUpdate retunes the encoder only when this is
     * true.
     */
    private boolean vbr = false;
    /**
     * Wall-clock milliseconds recorded in onSessionStarted. It stays null until the first session
     * starts, and the orientation report then uses 0 seconds.
     */
    private Long start_time;  // time when broadcast started
    /**
     * Counters fed by socket events off the UI thread. viewsCount and clapsCount are read only
     * when the end-of-stream dialog is built.
     */
    private int viewersCount = 0;
    private int viewsCount = 0;
    private int clapsCount = 0;
    private RecyclerView rv;
    private EditText textViewSay;

    private LivitApplication livitApplication() {
        return (LivitApplication) getApplication();
    }

    private SurfaceView mSurfaceView;
    private TextView mEditTextURI, mTextBitrate;
    private ImageButton mButtonStart, mButtonCamera, mButtonFlash, mButtonSettings;
    private ProgressBar mProgressBar;
    /**
     * Created once in onCreate and released in onDestroy. mClient publishes what mSession encodes,
     * so the session is built before the client is bound to it.
     */
    private Session mSession;
    private RtspClient mClient;

    private TextView viewers_count;


    /**
     * Last comment typed by the user. RequestCreateComment reads this field in the background
     * instead of taking a parameter, so it sends whatever the field holds when the task runs.
     */
    private String comment;
    private LivitCommentToRVAdapter adapterComments;
    /**
     * Backing list of the comments adapter. The newest comment sits at index 0, and the list is
     * changed only on the UI thread.
     */
    private List<LivitComment> comments;
    private RecyclerView rvViewers;
    private LivitViewerToRVAdapter adapterViewers;
    /**
     * Viewers shown in the horizontal strip, one entry per id. The list is changed only inside
     * runOnUiThread blocks posted by the presence listeners.
     */
    private List<LivitStreamer> viewers;

    private RelativeLayout initial_layout;
    private RelativeLayout streaming_layout;

    RelativeLayout schedule_layout;
    private RelativeLayout links_layout;
    private RelativeLayout links_saved_layout;
    private RelativeLayout links_add_layout;

    DatePicker date_picker;
    TimePicker time_picker;
    LinearLayout time_pickers;
    private RecyclerView rv_links;
    private RecyclerView rv_links_saved;
    private LivitLinkToRVAdapter adapterLinks;
    private LivitLinkToRVAdapter adapterLinksSaved;
    /**
     * links holds the links attached to this stream and is handed to stream.links when the links
     * panel is left. links_saved holds every link the user has added and is persisted as JSON by
     * SaveLinks.
     */
    private List<LivitLink> links;
    private List<LivitLink> links_saved;

    private ImageButton button_clap;

    private TextView textviewTitle;
    private TextView actionbar_righttextview;
    private TextView actionbar_lefttextview;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView rightIcon2;
    private ImageView lefticon3;
    Button button_schedule;
    Button button_schedule_create;
    Button button_go_public;
    Button button_links;
    Button button_add_stream_pic;

    Button button_twitter;
    Button button_facebook;
    Button button_switch_camera;
    EditText stream_title;
    ImageView stream_pic;
    private EditText add_link;
    private EditText add_name;
    /**
     * Holds a LivitConstants orientation value, not degrees; setCorrectPreviewOrientation maps 0,
     * 90, 180 and 270 degrees onto it.
     */
    private int mStreamingOrientation = 0;

    /**
     * Static, so the last known facing carries into the next instance. onCreate seeds it from the
     * options_selfie preference, and it is later overwritten from the live camera info.
     */
    private static Boolean isFrontCamera = false;
    private Uri streamPicUri;
    private Bitmap streamPicBitmap;
    private LivitStream stream;
    /**
     * Request code for the image chooser started by the add-picture button and checked in
     * onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 1;

    Button button_group_stream;

    Button button_360_stream;
    Button button_360_stream_1;
    Button button_360_stream_2;
    Button button_360_stream_3;
    Button button_360_stream_4;
    /**
     * Static choice set by the four numbered 360 buttons. Values 1 to 3 pick the decoder colour
     * format in configure; 4 or null leave the format to the decoder. The plain 360 button does
     * not touch it, so an earlier choice carries over.
     */
    private static Integer mode360;

    private int visibility_flags = View.STATUS_BAR_HIDDEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onCreate");
        // Window features have to be requested before content is set. The overlay feature is
        // therefore asked for here, ahead of super.onCreate and setContentView, through the plain,
        // window and support APIs alike.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole life of this screen, not only while live.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        setContentView(R.layout.activity_streaming);

        // get group id
        groupId = getIntent().getIntExtra("groupid", 0);
        groupName = getIntent().getStringExtra("groupname");


        // Runs before any Setup*Screen call because it looks up the action bar title and icon
        // views those methods use.
        setupActionBar();

        // Runtime prompts exist only from API 23; on older releases permissions are granted at
        // install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Check and request permissions

            verifyPermissions(this);
        }
        initial_layout = (RelativeLayout) findViewById(R.id.initial_layout);


        button_schedule = (Button) findViewById(R.id.button_schedule);
        button_go_public = (Button) findViewById(R.id.button_go_public);
        button_go_public_vbr = (Button) findViewById(R.id.button_go_public_vbr);

        button_group_stream = (Button)findViewById(R.id.button_group_stream);
        button_360_stream = (Button)findViewById(R.id.button_360_stream);

        button_links = (Button) findViewById(R.id.button_links);
        button_twitter = (Button) findViewById(R.id.button_twitter);
        button_facebook = (Button) findViewById(R.id.button_facebook);
        button_switch_camera = (Button) findViewById(R.id.button_switch_camera);

        // Read once here: the 360 button is enabled at full opacity only if a camera was reported
        // connected when the screen was created.
        if(livitApplication().isCameraConnected()) {
            button_360_stream.setEnabled(true);
            button_360_stream.setAlpha(1);
        }
        else {
            button_360_stream.setEnabled(false);
            button_360_stream.setAlpha(0.5f);
        }

        button_360_stream_1 = (Button)findViewById(R.id.button_360_stream_1);
        button_360_stream_2 = (Button)findViewById(R.id.button_360_stream_2);
        button_360_stream_3 = (Button)findViewById(R.id.button_360_stream_3);
        button_360_stream_4 = (Button)findViewById(R.id.button_360_stream_4);
        button_360_stream_1.setOnClickListener(this);
        button_360_stream_2.setOnClickListener(this);
        button_360_stream_3.setOnClickListener(this);
        button_360_stream_4.setOnClickListener(this);

        button_schedule.setOnClickListener(this);
        button_go_public.setOnClickListener(this);
        button_go_public_vbr.setOnClickListener(this);
        button_group_stream.setOnClickListener(this);
        button_360_stream.setOnClickListener(this);

        button_links.setOnClickListener(this);
        button_twitter.setOnClickListener(this);
        button_facebook.setOnClickListener(this);
        button_switch_camera.setOnClickListener(this);

        stream_title = (EditText) findViewById(R.id.stream_title);
        stream_title.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the custom done action, a null action, IME done, or a hardware Enter key
                // press. Only then is the typed title copied into the stream and the keyboard
                // hidden.
                if (actionId == R.id.done || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    stream.title = stream_title.getText().toString();
                    stream_title.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        schedule_layout = (RelativeLayout) findViewById(R.id.schedule_layout);
        button_pick_time = (Button) findViewById(R.id.button_pick_time);
        button_pick_time.setOnClickListener(this);
        button_schedule_create = (Button) findViewById(R.id.button_schedule_create);
        button_schedule_create.setOnClickListener(this);
        button_add_stream_pic = (Button) findViewById(R.id.button_add_stream_pic);
        button_add_stream_pic.setOnClickListener(this);
        time_pickers = (LinearLayout) findViewById(R.id.time_pickers);
        date_picker = (DatePicker) findViewById(R.id.date_picker);
        time_picker = (TimePicker) findViewById(R.id.time_picker);
        stream_pic = (ImageView) findViewById(R.id.stream_pic);

        date_picker.getCalendarView().setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Both picker listeners rebuild the full moment from both pickers, so changing
                // either the day or the time re-evaluates it. DatePicker months are zero-based
                // like GregorianCalendar's, so they pass through unchanged.
                Calendar cal = new GregorianCalendar(date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth(),
                        time_picker.getCurrentHour(),
                        time_picker.getCurrentMinute());

                // Create is enabled only for a moment strictly later than now. For example, today
                // at the current hour and minute has zero seconds, so it falls at or before now
                // and the button stays gray.
                if (cal.getTime().after(new Date())) {
                    button_schedule_create.setEnabled(true);
                    button_schedule_create.setBackgroundResource(R.drawable.button_filled_9);

                } else {
                    button_schedule_create.setEnabled(false);
                    button_schedule_create.setBackgroundResource(R.drawable.button_gray_9);
                }

            }
        });

        time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar cal = new GregorianCalendar(date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth(),
                        time_picker.getCurrentHour(),
                        time_picker.getCurrentMinute());

                if (cal.getTime().after(new Date())) {
                    button_schedule_create.setEnabled(true);
                    button_schedule_create.setBackgroundResource(R.drawable.button_filled_9);

                } else {
                    button_schedule_create.setEnabled(false);
                    button_schedule_create.setBackgroundResource(R.drawable.button_gray_9);
                }

            }
        });

        streaming_layout = (RelativeLayout) findViewById(R.id.streaming_layout);
        links_layout = (RelativeLayout) findViewById(R.id.links_layout);
        links_saved_layout = (RelativeLayout) findViewById(R.id.links_layout_saved);

        rv = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Reversed so that item 0, where respNewComment inserts the newest comment, appears at the
        // bottom of the list.
        llm.setReverseLayout(true);
        if (rv != null) {
            rv.setLayoutManager(llm);
        }

        links_add_layout = (RelativeLayout) findViewById(R.id.links_add_layout);

        add_link = (EditText) findViewById(R.id.add_link);
        add_name = (EditText) findViewById(R.id.add_name);


        comments = new ArrayList<>();
        adapterComments = new LivitCommentToRVAdapter(this, comments);
        rv.setAdapter(adapterComments);

        rvViewers = (RecyclerView) findViewById(R.id.rvViewers);
        LinearLayoutManager llmV = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        if (rvViewers != null) {
            rvViewers.setLayoutManager(llmV);
        }

        viewers = new ArrayList<>();
        adapterViewers = new LivitViewerToRVAdapter(this, viewers);
        rvViewers.setAdapter(adapterViewers);

        button_clap = (ImageButton) findViewById(R.id.button_clap);
        button_clap.setOnClickListener(this);

        viewers_count = (TextView) findViewById(R.id.viewers_count);

        rv_links = (RecyclerView) findViewById(R.id.rv_links);
        if (rv_links != null) {
            rv_links.setLayoutManager(new LinearLayoutManager(this));
        }
        links = new ArrayList<>();
        adapterLinks = new LivitLinkToRVAdapter(this, links);
        rv_links.setAdapter(adapterLinks);

        rv_links_saved = (RecyclerView) findViewById(R.id.rv_links_saved);
        if (rv_links_saved != null) {
            rv_links_saved.setLayoutManager(new LinearLayoutManager(this));
        }
        links_saved = new ArrayList<>();

        // Must run before adapterLinksSaved is created. LoadLinks replaces the links_saved list
        // object, and the adapter has to wrap the loaded list, not the empty one created just
        // above.
        LoadLinks();

        // saved links should be unselected
        adapterLinksSaved = new LivitLinkToRVAdapter(this, links_saved, true);
        rv_links_saved.setAdapter(adapterLinksSaved);

        mButtonStart = (ImageButton) findViewById(R.id.start);
        mButtonFlash = (ImageButton) findViewById(R.id.flash);
        mButtonCamera = (ImageButton) findViewById(R.id.camera);
        mButtonSettings = (ImageButton) findViewById(R.id.settings);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mEditTextURI = (TextView) findViewById(R.id.uri);
        mTextBitrate = (TextView) findViewById(R.id.bitrate);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);


        mButtonStart.setOnClickListener(this);
        mButtonFlash.setOnClickListener(this);
        mButtonCamera.setOnClickListener(this);
        mButtonSettings.setOnClickListener(this);

        // The tag records flash state as the strings "on" and "off". The flash click handler and
        // onPreviewStarted read and reset it.
        mButtonFlash.setTag("off");

        // Get front camera option from user settings
        isFrontCamera = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("options_selfie", false);


        // Configures the SessionBuilder
        mSession = SessionBuilder.getInstance()
                .setContext(getApplicationContext())
                .setAudioEncoder(SessionBuilder.AUDIO_AAC)
                .setAudioQuality(new AudioQuality(44100, 96000))
                .setVideoEncoder(SessionBuilder.VIDEO_H264)
                .setVideoQuality(new VideoQuality(streamingWidth, streamingHeight, framerate, initial_bitrate))
                .setSurfaceView(mSurfaceView)
                .setCallback(this).build();



        // Configures the RTSP client
        mClient = new RtspClient();
        // The client takes its media from this session, and its RTSP updates come back to this
        // activity through onRtspUpdate.
        mClient.setSession(mSession);
        mClient.setCallback(this);

        // Select the streaming method of the video track
        mSession.getVideoTrack().setStreamingMethod((byte) 2);


        // The preference decides only the first camera; switchCamera and onPreviewStarted take
        // over afterwards.
        if (isFrontCamera) {
            mSession.getVideoTrack().setCamera(CameraInfo.CAMERA_FACING_FRONT);
        }

        // Disable face detection
        mSession.getVideoTrack().setFaceDetection(false);

        // Preview starts from surfaceCreated, not here, so the camera appears once the surface
        // exists.
        mSurfaceView.getHolder().addCallback(this);

        // A horizontal swipe in either direction switches camera, or in 360 mode flips the
        // upside-down flag.
        mSurfaceView.setOnTouchListener(new OnSwipeTouchListener(context) {
            @Override
            public void onSwipeRight() {
                switchCamera();
            }

            @Override
            public void onSwipeLeft() {
                switchCamera();
            }

        });

        // The stream record is filled step by step: defaults below, title and group from the UI,
        // then server ids from RequestPrepareTask.
        stream = new LivitStream();

        textViewSay = (EditText) findViewById(R.id.say);
        textViewSay.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.send || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A one-character message is dropped silently, yet the key press is still
                    // reported as handled. The text is copied into the comment field before being
                    // cleared because the request task reads that field.
                    if (textViewSay.getText().length() > 1) {
                        comment = textViewSay.getText().toString();
                        textViewSay.setText("");
                        textViewSay.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        new RequestCreateComment().execute();
                    }

                    handled = true;
                }
                return handled;
            }
        });
        // Defaults for a fresh stream. WAITING makes RequestPrepareTask go straight on to
        // publishing, while scheduleStream switches the state to SCHEDULED.
        stream.title = "";
        stream.state = LivitConstants.LivitStreamStatus.WAITING;
        stream.orientation = LivitConstants.LivitStreamOrientation.NORMAL;
        stream.type = LivitConstants.LivitStreamType.STREAM_TYPE_ANDROID;

        // Both branches show the initial panel. With a group, the title is replaced by the
        // preparing title, and the group name, when present, is added on a second line at 18sp.
        if (groupId != 0) {
            stream.groupId = groupId;
            stream.groupName = groupName;
            SetupInitialScreen();
            textviewTitle.setText(R.string.title_activity_prepare_for_streaming);

            if (groupName != null) {
                textviewTitle.setSingleLine(false);
                textviewTitle.setText(textviewTitle.getText().toString() + "\n" + groupName);
                textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        } else {
            SetupInitialScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onResume called");

    }

    @Override
    public void onNewIntent(Intent intent) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onNewIntent called");

        // getIntExtra falls back to 0, and the name to null, when the new intent carries no group,
        // which clears the group.
        groupId = intent.getIntExtra("groupid", 0);
        groupName = intent.getStringExtra("groupname");
        updateGroupUI();
    }

    /**
     * Copies the current group into the stream and shows it in the title. The group button is
     * drawn pressed while a name is set.
     */
    private void updateGroupUI() {
        stream.groupId = groupId;
        stream.groupName = groupName;

        textviewTitle.setText(R.string.title_activity_prepare_for_streaming);

        if (groupName != null) {
            textviewTitle.setSingleLine(false);
            textviewTitle.setText(textviewTitle.getText().toString() + "\n" + groupName);
            textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            button_group_stream.setPressed(true);
        }
        else {
            button_group_stream.setPressed(false);
        }
    }

    private void switchCamera() {
        // In 360 mode the camera itself is not touched. The flag flips between NORMAL and
        // ROTATE_180, the button icon follows, and the media view is told to draw upside down.
        if (mIs360) {
            is360UpsideDown = !is360UpsideDown;

            Crashlytics.log(Log.VERBOSE, "StreamingActivity.switchCamera", "is360UpsideDown = " + is360UpsideDown);

            stream.orientation = is360UpsideDown ? LivitConstants.LivitStreamOrientation.ROTATE_180 : LivitConstants.LivitStreamOrientation.NORMAL;

            button_switch_camera.setCompoundDrawablesWithIntrinsicBounds(is360UpsideDown ? R.drawable.rotate360camera_down : R.drawable.rotate360camera, 0, 0, 0);

            mMediaView.setIsUpsideDown(is360UpsideDown);
        } else {
            if (mSession != null) {
                if (mSession.getVideoTrack() != null) {
                    // While streaming, the video track swaps camera itself and the orientation is
                    // recomputed for the new sensor; otherwise the session performs the switch.
                    if (mSession.isStreaming()) {
                        mSession.getVideoTrack().swapCamera();
                        setCorrectPreviewOrientation();
                    } else {
                        mSession.switchCamera();
                    }
                }
            }

        }
    }

    /**
     * Asks for storage, camera and microphone in three separate requests, each only when not yet
     * granted, one at a time: a request made while another is open is answered at once with
     * empty results. Each grant asks for the next one missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void verifyPermissions(Activity activity) {
        // Check if we have write permission
        int permission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Returns right after the first missing permission is requested. The remaining checks run
        // again from onRequestPermissionsResult once that one is granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            activity.requestPermissions(
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return;
        }

        permission = activity.checkSelfPermission(Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            activity.requestPermissions(
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
            );
            return;
        }

        permission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            activity.requestPermissions(
                    PERMISSIONS_RECORD_AUDIO,
                    REQUEST_RECORD_AUDIO
            );
        }
    }

    /**
     * A denial, an empty result or an unknown request code leaves granted false, which
     * closes the activity. Each of the three requests arrives here separately, so one denial ends
     * the screen even if the others were granted; a grant asks for the next one missing.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (grantResults != null) {
            if (grantResults.length > 0) {
                switch (permsRequestCode) {

                    case REQUEST_EXTERNAL_STORAGE:
                        granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;


                        Toast.makeText(context, granted ? "REQUEST_EXTERNAL_STORAGE Granted" : "REQUEST_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                        break;
                    case REQUEST_CAMERA:
                        granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;


                        Toast.makeText(context, granted ? "REQUEST_CAMERA Granted" : "REQUEST_CAMERA Denied", Toast.LENGTH_SHORT).show();
                        break;
                    case REQUEST_RECORD_AUDIO:
                        granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;


                        Toast.makeText(context, granted ? "REQUEST_RECORD_AUDIO Granted" : "REQUEST_RECORD_AUDIO Denied", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        if (!granted) {
            if (!isFinishing()) finish();
        } else {
            verifyPermissions(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Everything here, including the lookup of the title and icon views, happens only on API
        // 11 and above; below that those fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            // A fully transparent background lets the camera preview show under the overlaid bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setElevation(0);
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            // Removes the toolbar's default content insets so the custom view spans the full
            // width.
            parent.setContentInsetsAbsolute(0, 0);

            textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            rightIcon2 = (ImageView) findViewById(R.id.actionbar_righticon2);
            lefticon3 = (ImageView) findViewById(R.id.actionbar_lefticon3);
            actionbar_righttextview = (TextView) findViewById(R.id.actionbar_righttextview);
            actionbar_lefttextview = (TextView) findViewById(R.id.actionbar_lefttextview);
        }
    }

    /**
     * Each Setup*Screen method hides the other panels, shows its own and rebinds the shared action
     * bar views. Click listeners on those views are overwritten by whichever screen sets them
     * last.
     */
    private void SetupInitialScreen() {
        schedule_layout.setVisibility(View.GONE);
        stream_pic.setVisibility(View.GONE);
        links_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.GONE);
        streaming_layout.setVisibility(View.GONE);

        initial_layout.setVisibility(View.VISIBLE);

        textviewTitle.setText(R.string.streaming_go_public);
        actionbar_righttextview.setVisibility(View.GONE);
        actionbar_lefttextview.setVisibility(View.GONE);

        rightIcon2.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
        lefticon3.setVisibility(View.GONE);

        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageResource(R.drawable.button_close_bold);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close goes through onBackPressed, which does nothing while the RTSP client is
                // streaming.
                onBackPressed();
            }
        });
        // Keeps the keyboard from popping up for the title field when this panel returns.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        stream_title.clearFocus();

    }

    /**
     * Schedule panel: shows the picker area and the stream picture. Back returns to the initial
     * panel without clearing the chosen date or picture.
     */
    private void SetupScheduleScreen() {
        links_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.GONE);
        streaming_layout.setVisibility(View.GONE);
        initial_layout.setVisibility(View.GONE);
        schedule_layout.setVisibility(View.VISIBLE);
        stream_pic.setVisibility(View.VISIBLE);
        stream_title.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stream_title.getWindowToken(), 0);

        textviewTitle.setText(R.string.streaming_schedule_stream);
        actionbar_righttextview.setVisibility(View.GONE);
        actionbar_lefttextview.setVisibility(View.GONE);

        rightIcon2.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
        lefticon3.setVisibility(View.GONE);
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageResource(R.drawable.button_navigation_back);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupInitialScreen();
            }
        });
    }

    /**
     * Live panel: the four action bar icons become close, mute, flash and a live badge.
     */
    private void SetupLiveScreen() {
        schedule_layout.setVisibility(View.GONE);
        stream_pic.setVisibility(View.GONE);
        links_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.GONE);
        initial_layout.setVisibility(View.GONE);

        streaming_layout.setVisibility(View.VISIBLE);
        stream_title.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stream_title.getWindowToken(), 0);

        textviewTitle.setText(R.string.streaming_go_public);
        actionbar_righttextview.setVisibility(View.GONE);
        actionbar_lefttextview.setVisibility(View.GONE);

        rightIcon2.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
        lefticon3.setVisibility(View.VISIBLE);
        leftIcon.setVisibility(View.VISIBLE);

        leftIcon.setImageResource(R.drawable.button_close_bold);

        rightIcon2.setImageResource(R.drawable.button_mute);
        rightIcon.setImageResource(R.drawable.button_flash);
        lefticon3.setImageResource(R.drawable.icon_live);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Stopping needs a 1500 ms hold on the close icon. ACTION_DOWN records the time and posts
        // a check for 1500 ms later; if the finger is still down then, the check stops the stream
        // and shows the save dialog. Lifting earlier clears pressed and shows a hint for 1500 ms
        // instead. Returning true consumes every touch on the icon.
        leftIcon.setOnTouchListener(new OnTouchListener() {
            private boolean pressed;
            private long timer;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    timer = System.currentTimeMillis();
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pressed) {
                                long now = System.currentTimeMillis();

                                // The elapsed-time test guards against a check posted by an
                                // earlier press. A second ACTION_DOWN restarts the timer, so the
                                // older check finds less than 1500 ms and only clears pressed.
                                if (now - timer >= 1500) {
                                    stopAndShowSaveDialog();
                                }
                                pressed = false;
                            }
                        }
                    }, 1500);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pressed) {
                        actionbar_lefttextview.setVisibility(View.VISIBLE);
                        actionbar_lefttextview.setText("Hold X\nto stop");
                        actionbar_lefttextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        actionbar_lefttextview.setOnClickListener(null);

                        actionbar_lefttextview.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                actionbar_lefttextview.setVisibility(View.INVISIBLE);
                            }
                        }, 1500);
                    }
                    pressed = false;
                }
                return true;
            }
        });

        // Goes through the flash button's click so that its on/off tag stays the single record of
        // flash state.
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the camera flash
                mButtonFlash.callOnClick();
            }
        });
        rightIcon2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the device microphone mute through AudioManager. The current value is
                // read back each time, so the icon follows the device setting rather than a local
                // flag.
                AudioManager myAudioManager = (AudioManager)
                        getSystemService(Context.AUDIO_SERVICE);
                if (myAudioManager != null) {
                    Boolean is_muted = myAudioManager.isMicrophoneMute();
                    is_muted = !is_muted;
                    rightIcon2.setPressed(is_muted);
                    myAudioManager.setMicrophoneMute(is_muted);
                    Toast.makeText(v.getContext(), is_muted ? "Mic muted" : "Mic unmuted", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Links panel. Back returns to the initial panel, attaches the current links to the stream and
     * shows the active links icon when at least one link is attached.
     */
    private void SetupLinksScreen() {
        streaming_layout.setVisibility(View.GONE);
        initial_layout.setVisibility(View.GONE);
        schedule_layout.setVisibility(View.GONE);
        stream_pic.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.GONE);
        links_layout.setVisibility(View.VISIBLE);
        stream_title.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stream_title.getWindowToken(), 0);

        textviewTitle.setText(R.string.links_links);
        actionbar_righttextview.setVisibility(View.GONE);
        actionbar_lefttextview.setVisibility(View.GONE);

        rightIcon2.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
        leftIcon.setVisibility(View.VISIBLE);
        lefticon3.setVisibility(View.GONE);

        leftIcon.setImageResource(R.drawable.button_navigation_back);
        rightIcon2.setImageResource(R.drawable.ic_bookmark);
        rightIcon.setImageResource(R.drawable.icon_bar_add);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupInitialScreen();

                // The list object itself is handed to the stream, so later changes to links are
                // also seen through stream.links.
                stream.links = links;
                if (links.size() > 0)
                    button_links.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_links_active, 0, 0, 0);
                else
                    button_links.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_links_inactive, 0, 0, 0);
            }
        });
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupAddLinkScreen();
            }
        });
        rightIcon2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupLinksSavedScreen();
            }
        });
    }

    /**
     * Saved-links panel. Going back rebuilds links from the saved entries the user ticked, in
     * saved order, and persists the saved list again.
     */
    private void SetupLinksSavedScreen() {
        streaming_layout.setVisibility(View.GONE);
        initial_layout.setVisibility(View.GONE);
        schedule_layout.setVisibility(View.GONE);
        stream_pic.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.GONE);
        links_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.VISIBLE);
        stream_title.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stream_title.getWindowToken(), 0);

        textviewTitle.setText(R.string.links_saved);
        actionbar_righttextview.setVisibility(View.GONE);
        actionbar_lefttextview.setVisibility(View.GONE);

        rightIcon2.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
        leftIcon.setVisibility(View.VISIBLE);
        lefticon3.setVisibility(View.GONE);

        leftIcon.setImageResource(R.drawable.button_navigation_back);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupLinksScreen();
                // Because links is cleared and refilled, any link unticked here is dropped from
                // this stream even if it was just added.
                links.clear();
                for (LivitLink link : links_saved)
                    if (link.selected)
                        links.add(link);
                adapterLinks.notifyDataSetChanged();
                SaveLinks();
            }
        });
    }

    /**
     * Add-link panel: Cancel and Done replace the icons, and Enter in the address field triggers
     * Done through callOnClick.
     */
    private void SetupAddLinkScreen() {
        streaming_layout.setVisibility(View.GONE);
        initial_layout.setVisibility(View.GONE);
        schedule_layout.setVisibility(View.GONE);
        stream_pic.setVisibility(View.GONE);
        links_layout.setVisibility(View.GONE);
        links_saved_layout.setVisibility(View.GONE);
        links_add_layout.setVisibility(View.VISIBLE);

        add_link.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.done || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    actionbar_righttextview.callOnClick();
                    add_link.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        textviewTitle.setText(R.string.links_add);
        actionbar_righttextview.setVisibility(View.VISIBLE);
        actionbar_lefttextview.setVisibility(View.VISIBLE);

        rightIcon2.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
        lefticon3.setVisibility(View.GONE);
        leftIcon.setVisibility(View.GONE);

        actionbar_lefttextview.setText(R.string.cancel);
        actionbar_righttextview.setText(R.string.done);

        actionbar_lefttextview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupLinksScreen();
            }
        });

        actionbar_righttextview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!add_name.getText().toString().isEmpty() && !add_link.getText().toString().contentEquals("http://")) {
                    LivitLink newLink = new LivitLink();
                    newLink.text = add_name.getText().toString();
                    newLink.url = add_link.getText().toString();
                    newLink.selected = true;
                    add_name.setText("");
                    add_link.setText("http://");
                    links.add(newLink);
                    adapterLinks.notifyDataSetChanged();

                    links_saved.add(newLink);
                    adapterLinksSaved.notifyDataSetChanged();

                    SetupLinksScreen();

                    SaveLinks();

                } else {
                    Toast.makeText(v.getContext(), "Please fill link's name and address", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Serialises the whole saved list with Gson under the "saved_links" key. apply writes to disk
     * in the background, while reads through the same preferences see the new value at once.
     */
    public void SaveLinks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        Gson gson = new Gson();
        String saved_links = gson.toJson(links_saved);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_links", saved_links);
        Crashlytics.log(Log.DEBUG, "Saved links", saved_links);
        editor.apply();
    }

    /**
     * Replaces links_saved with the list read from preferences and unticks every entry, so each
     * new stream starts with no saved link attached. With nothing saved, the empty list from
     * onCreate is kept; a parse failure is logged and leaves the current list in place.
     */
    public void LoadLinks() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


            if (prefs.contains("saved_links")) {
                Type listType = new TypeToken<ArrayList<LivitLink>>() {
                }.getType();
                // The "[]" default is not reached here because contains() was checked first.
                String saved_links = prefs.getString("saved_links", "[]");
                Gson gson = new Gson();
                links_saved = gson.fromJson(saved_links, listType);

                for (LivitLink link : links_saved) {
                    link.selected = false;
                }
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "LoadLinks", ex.getMessage());
            Crashlytics.logException(ex);
        }
        
    }

    /**
     * mIs360 tracks 360 mode. m360stopped is the stop flag polled by the decode thread and is true
     * whenever that thread should not run.
     */
    private boolean mIs360 = false;
    private boolean m360stopped = true;

    @Override
    public void onBackPressed() {
        // Back is swallowed while the RTSP client is streaming. Every path that calls
        // onBackPressed, such as the close icon or the error dialog, therefore does nothing until
        // the stream is stopped.
        if (mClient != null && mClient.isStreaming()) {
            // back is ignored while streaming
        } else if (!isFinishing()) {
            super.onBackPressed();
            // Setting the flag after leaving lets the decode thread end its loop and release the
            // decoder.
            if (mIs360) {
                m360stopped = true;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the font library can apply its typefaces to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    Button button_pick_time;
    Button button_go_public_vbr;

    @Override
    public void onClick(View v) {
        // One click handler serves every view registered with this activity, dispatched on view
        // id.
        switch (v.getId()) {
            case R.id.start:
                // Starts/stops streaming
                Crashlytics.log(Log.DEBUG, "StreamingActivity", "onClick start");

                toggleStream();
                break;
            case R.id.button_clap:
                // Claps travel over the socket; the acknowledgement is only logged.
                LivitSocket.doClap(respClap);
                break;

            case R.id.button_facebook:
                Toast.makeText(v.getContext(), "Facebook (In development)", Toast.LENGTH_SHORT).show();
                break;
            case R.id.button_twitter:
                Toast.makeText(v.getContext(), "Twitter (In development)", Toast.LENGTH_SHORT).show();
                break;
            // The title is read from the field here too, in case the user never pressed done. On
            // the first go toggleStream finds no external id and asks the server to prepare one.
            case R.id.button_go_public:
                vbr = false;
                SetupLiveScreen();
                stream.title = stream_title.getText().toString();
                toggleStream();
                break;
            case R.id.button_go_public_vbr:
                vbr = true;
                SetupLiveScreen();
                stream.title = stream_title.getText().toString();
                toggleStream();
                break;

            // The number set here selects the decoder colour format in configure. toggle360 enters
            // 360 mode, or leaves it if it was already on.
            case R.id.button_360_stream_1:
                mode360 = 1;
                toggle360();
                break;

            case R.id.button_360_stream_2:
                mode360 = 2;
                toggle360();
                break;

            case R.id.button_360_stream_3:
                mode360 = 3;
                toggle360();
                break;

            case R.id.button_360_stream_4:
                mode360 = 4;
                toggle360();
                break;

            case R.id.button_group_stream:
                // With no group the picker screen is opened; with a group the button clears it.
                if (groupId == 0) {
                    Intent intent = new Intent(v.getContext(), GroupsActivity.class);
                    v.getContext().startActivity(intent);
                }
                else {
                    groupId = 0;
                    groupName = null;
                    updateGroupUI();
                }
                break;

            case R.id.button_360_stream:
                toggle360();
                break;
            case R.id.button_switch_camera:
                switchCamera();
                break;


            case R.id.button_schedule:
                SetupScheduleScreen();
                break;
            case R.id.button_links:
                SetupLinksScreen();
                break;

            // The camera and settings buttons both switch camera.
            case R.id.camera:
            case R.id.settings:
                Crashlytics.log(Log.DEBUG, "StreamingActivity", "onClick camera");

                // Switch between the front facing and back facing camera of the phone
                switchCamera();
                break;
            case R.id.flash:
                Crashlytics.log(Log.DEBUG, "StreamingActivity", "onClick flash");

                // Flips the tag and pressed look, then asks the session to toggle the flash. Both
                // branches set the same image, so only the pressed state changes the look.
                if (mButtonFlash.getTag().equals("on")) {
                    mButtonFlash.setTag("off");
                    mButtonFlash.setPressed(false);
                    mButtonFlash.setImageResource(R.drawable.button_flash);
                } else {
                    mButtonFlash.setPressed(true);
                    mButtonFlash.setImageResource(R.drawable.button_flash);
                    mButtonFlash.setTag("on");
                }
                mSession.toggleFlash();
                break;

            case R.id.button_pick_time:
                // Showing places the pickers one height below and slides them to 0, while the
                // create and picture buttons slide up by that height. The other branch slides
                // everything back and marks the pickers INVISIBLE when the slide ends.
                if (time_pickers.getVisibility()== View.INVISIBLE) {
                    time_pickers.setVisibility(View.VISIBLE);
                    time_pickers.setTranslationY(time_pickers.getHeight());
                    button_schedule_create.animate().translationY(-time_pickers.getHeight());
                    button_add_stream_pic.animate().translationY(-time_pickers.getHeight());
                    time_pickers.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            time_pickers.setVisibility(View.VISIBLE);
                            time_pickers.setTranslationY(time_pickers.getHeight());
                            time_pickers.setAlpha(1);
                        }
                    }).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                }
                else{
                    button_schedule_create.animate().translationY(0);
                    button_add_stream_pic.animate().translationY(0);
                    time_pickers.animate().translationY(time_pickers.getHeight()).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            time_pickers.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                break;
            case R.id.button_schedule_create:
                scheduleStream();
                break;
            case R.id.button_add_stream_pic:
                // A chooser for any image type; the result comes back to onActivityResult under
                // PICK_IMAGE_REQUEST.
                Intent intentPic = new Intent();
                intentPic.setType("image/*");
                intentPic.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intentPic, "Select Picture"), PICK_IMAGE_REQUEST);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Get the Uri of data

            try {
                // The bitmap is decoded now and kept for UploadStreamImageTask, which sends it
                // once the scheduled stream is created. The view loads the image separately
                // through Picasso. A failure is logged and leaves the previous bitmap.
                streamPicUri = data.getData();
                Crashlytics.log(Log.DEBUG, "pick_image", "image uri=" + streamPicUri);
                // Keep the bitmap for upload and show the picked image
                streamPicBitmap = MediaStore.Images.Media.getBitmap(
                        getApplicationContext().getContentResolver(),
                        streamPicUri);
                Picasso.with(stream_pic.getContext())
                        .load(streamPicUri)
                        .into(stream_pic);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "pick_stream_image", e.getMessage());
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onDestroy");

        super.onDestroy();
        // The client is released before the session it publishes from. The surface callback is
        // removed so a late surface event cannot restart the preview on a released session.
        mClient.release();
        mSession.release();
        mSurfaceView.getHolder().removeCallback(this);
        if (mIs360) {
            // Clearing the static csd0 makes the next configure reopen the native source and read
            // its size and frame rate again.
            m360stopped = true;
            csd0 = null;
        }
    }


    /**
     * Re-enables the start and camera buttons after a session starts, stops or fails to connect.
     */
    private void enableUI() {
        mButtonStart.setEnabled(true);
        mButtonCamera.setEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change recomputes the preview and stream orientation.
        setCorrectPreviewOrientation();
    }

    private void setCorrectPreviewOrientation() {

        // 360 orientation is handled instead by the upside-down flag in switchCamera.
        if (mIs360) {
            // do nothing
        } else {
            // Display rotation converted to degrees and combined below with the camera sensor's
            // mounting angle.
            int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
            int displayOrientation = 0;

            int streamingOrientation = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    displayOrientation = 0;
                    break;
                case Surface.ROTATION_90: // Landscape mode
                    displayOrientation = 90;
                    break;
                case Surface.ROTATION_180:
                    displayOrientation = 180;
                    break;
                case Surface.ROTATION_270: // Landscape mode upside down
                    displayOrientation = 270;
                    break;
            }

            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(mSession.getCamera(), cameraInfo);
            isFrontCamera = cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;


            // The front camera is mirrored, so the angles are added and then inverted: sensor 270
            // with display 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. The back camera
            // subtracts: sensor 90 with display 0 gives (90-0+360)%360 = 90.
            if (isFrontCamera) {
                displayOrientation = (cameraInfo.orientation + displayOrientation) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation - displayOrientation + 360) % 360;
            }

            // The stream is not mirrored, so the front camera undoes the inversion:
            // displayOrientation 90 gives streamingOrientation 270. A back camera streams at the
            // display angle.
            if (isFrontCamera) {
                streamingOrientation = (360 - displayOrientation) % 360;
            } else {
                streamingOrientation = displayOrientation;
            }

            // A value other than the four multiples of 90 leaves the previous
            // mStreamingOrientation in place.
            switch (streamingOrientation) {

                case 0://PORTRAIT
                    mStreamingOrientation = LivitConstants.LivitStreamOrientation.NORMAL;
                    break;
                case 90://LANDSCAPE
                    mStreamingOrientation = LivitConstants.LivitStreamOrientation.ROTATE_90;
                    break;
                case 180://UPSIDE DOWN PORTRAIT
                    mStreamingOrientation = LivitConstants.LivitStreamOrientation.ROTATE_180;
                    break;
                case 270://UPSIDE DOWN LANDSCAPE
                    mStreamingOrientation = LivitConstants.LivitStreamOrientation.ROTATE_270;
                    break;
            }

            if (stream != null) {
                if (stream.orientation != null) {
                    // Acts only on a change. While live, the change is reported at the elapsed
                    // second rounded up, so 12.3 s after the start becomes 13. Preview and
                    // streaming orientation are pushed to the video track and camera only in this
                    // branch, so an unchanged value sends nothing.
                    if (!stream.orientation.equals(mStreamingOrientation)) {
                        stream.orientation = mStreamingOrientation;
                        if (mSession.isStreaming()) {
                            long now = System.currentTimeMillis();
                            double streaming_seconds = ((start_time != null ? (now - start_time) : 0) / (double) 1000);
                            int time = (int) Math.ceil(streaming_seconds);
                            new RequestSaveOrientationTask(mStreamingOrientation, time).execute();
                        }

                        Crashlytics.log(Log.DEBUG, "StreamingActivity.setCorrectPreviewOrientation", "orientation = " + String.format("%d(%d)", mStreamingOrientation, streamingOrientation));

                        if (mSession != null) {
                            if (mSession.getVideoTrack() != null) {
                                mSession.getVideoTrack().setPreviewOrientation(displayOrientation);
                                mSession.getVideoTrack().setStreamingOrientation(streamingOrientation);
                                if (mSession.getVideoTrack().getCameraInstance() != null) {
                                    mSession.getVideoTrack().getCameraInstance().setDisplayOrientation(displayOrientation);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The result is ignored and the comment list is not touched here; new entries come only from
     * respNewComment.
     */
    class RequestCreateComment extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            return LivitRequest.requestCreateComment(LivitUser.CurrentUser(), stream.streamId, comment);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Reports the new orientation at the given second of the stream. The outcome is toasted unless
     * the activity is finishing or the request returned null.
     */
    class RequestSaveOrientationTask extends AsyncTask<Void, Void, Boolean> {

        private Integer orientation;
        private Integer second;

        RequestSaveOrientationTask(Integer orientation, Integer second) {
            this.orientation = orientation;
            this.second = second;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return LivitRequest.requestStreamOrientation(LivitUser.CurrentUser(), stream.streamId, second, orientation, null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && !isFinishing()) {
                if (result) {
                    Toast.makeText(getApplicationContext(), "Orientation was saved", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Orientation was not saved", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the server to keep the finished stream, then closes the activity whatever the outcome,
     * a null result included.
     */
    class RequestSaveTask extends AsyncTask<Void, Void, Boolean> {

        RequestSaveTask() {

        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return LivitRequest.requestStreamSave(LivitUser.CurrentUser(), stream.streamId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && !isFinishing()) {
                if (result) {
                    Toast.makeText(getApplicationContext(), "Stream was saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Stream was not saved", Toast.LENGTH_SHORT).show();
                }
            }
            finish();
        }
    }

    /**
     * Marks the stream SCHEDULED with the picked date and time, formatted by LivitUtils.
     * RequestPrepareTask then sees SCHEDULED, uploads the picture if there is one and closes the
     * screen instead of publishing.
     */
    private void scheduleStream() {
        stream.state = LivitConstants.LivitStreamStatus.SCHEDULED;
        stream.title = stream_title.getText().toString();

        Calendar cal = new GregorianCalendar(date_picker.getYear(),
                date_picker.getMonth(),
                date_picker.getDayOfMonth(),
                time_picker.getCurrentHour(),
                time_picker.getCurrentMinute());


        stream.started = LivitUtils.DateToRequestString(cal.getTime());

        new RequestPrepareTask().execute();
    }

    public void toggleStream() {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "toggleStream");

        // The spinner shows on both paths. It is hidden by onSessionStarted, onSessionStopped,
        // onSessionError or a failed RTSP connection.
        mProgressBar.setVisibility(View.VISIBLE);
        // Toggles streaming
        if (!mClient.isStreaming()) {

            // Starting takes two steps. Without an external id the server is asked first;
            // RequestPrepareTask calls toggleStream again once the id is stored, and that call
            // takes the else branch.
            if (stream.extId == null) {
                // request a stream from the server

                new RequestPrepareTask().execute();


            } else {

                // The publish address is the fixed RTSP prefix with the external id appended. It
                // is written to the URI view and then parsed back from it.
                String url = String.format("%s%s", "rtsp://publish.streamhost.example:1935/app/", stream.extId);
                Crashlytics.log(Log.DEBUG, "StreamingActivityLink", String.format("http://live.streamhost.example/app/%s/playlist.m3u8", stream.extId));
                mEditTextURI.setText(url);
                Crashlytics.log(Log.DEBUG, "StreamingActivity.stream_url", url);




                // Configures the RTSP client
                Pattern uri = Pattern.compile("rtsp://(.+):(\\d*)/(.+)");



                // Parse the URI into host, port and path
                Matcher m = uri.matcher(mEditTextURI.getText());
                m.find();
                String ip = m.group(1);
                String port = m.group(2);
                String path = m.group(3);
                mClient.setCredentials("", "");
                mClient.setServerAddress(ip, Integer.parseInt(port));
                mClient.setStreamPath("/" + path);
                // Results come back through onSessionStarted on success or onRtspUpdate on a
                // connection error.
                mClient.startStream();
                Crashlytics.log(Log.DEBUG, "StreamingActivity", "startStream");
            }
        } else {
            Crashlytics.log(Log.DEBUG, "StreamingActivity", "stopStream");
            try {
                // Stop order: the bitrate controller is released first, the 360 decode loop is
                // told to stop, then the client stops. onSessionStopped later clears the external
                // id, so the next start prepares a new stream.
                if(bitrateController != null)
                    bitrateController.release();
                if (mIs360) {
                    m360stopped = true;
                }
                mClient.stopStream();
            } catch (Exception ex) {
                Crashlytics.log(Log.ERROR, "StreamingActivity.stopStream", ex.getMessage());
                Crashlytics.logException(ex);
            }
        }
    }

    class RequestPrepareTask extends AsyncTask<Void, Void, LivitStream> {
        RequestPrepareTask() {
        }

        @Override
        protected LivitStream doInBackground(Void... args) {
            // The whole stream record, including title, state, orientation, type and group, is
            // sent to the server.
            return LivitRequest.requestStreamPrepare(LivitUser.CurrentUser(), stream);
        }

        @Override
        protected void onPostExecute(LivitStream result) {
            if (result == null) {
                // On failure the server's message is preferred over its description; with neither,
                // the toast reads only "Streaming failed ". The screen then returns to the initial
                // panel.
                LivitError err = LivitRequest.lastError;
                String message = "";

                if (err != null) {
                    if (err.message != null) {
                        message = err.message + "\n" + message;
                    } else if (err.desc != null) {
                        message = err.desc + "\n" + message;
                    }

                }
                Toast.makeText(getApplicationContext(), "Streaming failed " + message, Toast.LENGTH_LONG).show();
                SetupInitialScreen();
            } else {
                // The server id is stored as both id and streamId. streamId is used by the socket
                // room and by the comment, orientation and save requests; extId builds the RTSP
                // address and names the picture upload.
                stream.created = result.created;
                stream.extId = result.extId;
                stream.id = result.id;
                stream.rtmpUrl = result.rtmpUrl;
                stream.streamId = result.id;

                // A SCHEDULED stream ends here, and the picture upload runs after finish() has
                // been called. A WAITING stream loops back into toggleStream, which now finds
                // extId set and connects.
                if (stream.state.equals(LivitConstants.LivitStreamStatus.SCHEDULED)) {
                    Toast.makeText(rv.getContext(), "Stream is scheduled", Toast.LENGTH_LONG).show();
                    if (streamPicUri != null && !streamPicUri.equals("") && streamPicBitmap != null) {
                        new UploadStreamImageTask().execute();
                    }
                    finish();
                } else if (stream.state.equals(LivitConstants.LivitStreamStatus.WAITING)) {
                    toggleStream();
                }

            }
        }
    }


    /**
     * Acknowledgements for socket calls; each only logs its first argument.
     */
    Ack respJoinRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.joinroom", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {

            }
        }
    };

    Ack respLeaveRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.leaveroom", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {

            }
        }
    };


    Ack respClap = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.doclap", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {

            }
        }
    };

    /**
     * Socket callbacks arrive off the UI thread, so the list is changed and the adapter is
     * notified on the UI thread. Text and name arrive URL-encoded and are decoded as UTF-8. New
     * comments go to index 0, which the reversed layout shows at the bottom, and the list scrolls
     * there.
     */
    Emitter.Listener respNewComment = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.newComment", args.length > 0 ? "resp:" + args[0] : "no resp");

            if (args != null)
                try {
                    if (args.length > 0) {
                        JSONObject data = (JSONObject) args[0];
                        // The payload is turned into a JSON string and mapped onto LivitComment. A
                        // comment with no text or name makes URLDecoder throw, and the catch drops
                        // that comment.
                        final LivitComment cmt = new Gson().fromJson(data.toString(), LivitComment.class);
                        cmt.text = URLDecoder.decode(cmt.text, "UTF-8");
                        cmt.name = URLDecoder.decode(cmt.name, "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                comments.add(0, cmt);
                                adapterComments.notifyDataSetChanged();
                                rv.scrollToPosition(0);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "StreamingActivity.newComment", ex.getMessage());
                    Crashlytics.logException(ex);
                }
        }
    };

    Emitter.Listener respPresenceNew = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.presence.new", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {
                try {
                    // The payload is an array of presence entries, and entries without an id are
                    // skipped. The duplicate check and the append run on the UI thread, so a
                    // viewer already in the list, or listed twice in one event, is added once.
                    JSONArray data_array = (JSONArray) args[0];
                    for (int i = 0; i < data_array.length(); i++) {
                        JSONObject data = data_array.getJSONObject(i);
                        if (data.has("id")) {


                            final Integer newViewerId = data.getInt("id");
                            final String newViewerName = data.optString("name");
                            // The viewer list is read and changed on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean newViewerExists = false;

                                    for (final LivitStreamer v : viewers) {
                                        if (v.id.equals(newViewerId)) {
                                            newViewerExists = true;
                                        }
                                    }

                                    if (!newViewerExists) {
                                        final LivitStreamer viewer = new LivitStreamer();
                                        viewer.id = newViewerId;
                                        viewer.username = newViewerName;
                                        viewers.add(viewer);
                                        // Notifying a single insertion at the end spares the strip
                                        // from rebinding every viewer.
                                        adapterViewers.notifyItemInserted(viewers.size() - 1);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "StreamingActivity.respPresenceNew", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    Emitter.Listener respPresenceDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.presence.delete", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {
                try {
                    JSONArray data_array = (JSONArray) args[0];
                    for (int i = 0; i < data_array.length(); i++) {
                        JSONObject data = data_array.getJSONObject(i);
                        if (data.has("id")) {
                            final Integer oldViewerId = data.getInt("id");
                            // The broadcaster's own id is ignored. Any other id removes its
                            // matching entries from the viewer strip on the UI thread.
                            if (LivitUser.CurrentUser().id.equals(oldViewerId)) {
                            } else {
                                // The viewer list is read and changed on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < viewers.size(); j++) {
                                            LivitStreamer streamer = viewers.get(j);
                                            if (streamer.id.equals(oldViewerId)) {
                                                viewers.remove(j);
                                                adapterViewers.notifyItemRemoved(j);
                                                // After index j is removed, the rows from j onward
                                                // are told to rebind so their positions stay
                                                // current.
                                                adapterViewers.notifyItemRangeChanged(j, viewers.size());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "StreamingActivity.respPresenceDelete", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * The stream's claps total, shown by the end-of-stream dialog.
     */
    Emitter.Listener respClapsTotal = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.claps.total", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {
                // optInt keeps the previous count when the key is missing or not a number. The
                // value is written from the socket thread and read only when stopAndShowSaveDialog
                // builds its dialog.
                clapsCount = ((JSONObject) args[0]).optInt("claps", clapsCount);
            }
        }
    };

    Emitter.Listener respCounterUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.counter.update", args.length > 0 ? "resp:" + args[0] : "no resp");
            if (args.length > 0) {
                try {
                    JSONObject data_object = (JSONObject) args[0];
                    // "c" is the live viewer count and "v" the total views, and only "c" updates
                    // the screen: 1 reads "1 viewer" and 3 reads "3 viewers". A missing key leaves
                    // that counter unchanged.
                    if (data_object.has("c")) {
                        viewersCount = data_object.getInt("c");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewers_count.setText(viewersCount + (viewersCount == 1 ? " viewer" : " viewers"));
                            }
                        });
                    }
                    if (data_object.has("v")) {
                        viewsCount = data_object.getInt("v");
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "StreamingActivity.respCounterUpdate", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    @Override
    public void onBitrateUpdate(long bitrate) {
        // The measured rate arrives in bits per second and is shown in kbps, so 768000 reads "768
        // kbps".
        mTextBitrate.setText(bitrate / 1000 + " kbps");

        // VBR moves the encoder target toward the measured rate, within a band of 0.7 to 2 times
        // the initial rate. From a target of 768000, a reading of at least 844800 raises it 5% to
        // 806400, and a reading under 614400 lowers it 10% to 691200. The bounds are checked
        // before the step, so one step can end just outside the band: 1500000 rises to 1575000.
        if (vbr) {
            // Readings of 150000 bps or less are treated as bad and only logged.
            if (bitrate > 150000) {
                if (bitRate * 1.1 <= bitrate && bitRate < 2 * initial_bitrate) {
                    // The compound assignment casts back to int, dropping any fraction.
                    bitRate *= 1.05;
                    setRates(mSession.getVideoTrack().getmMediaCodec(), bitRate);
                } else if (bitRate * 0.8 > bitrate && bitRate > 0.7 * initial_bitrate) {
                    bitRate *= 0.9;
                    setRates(mSession.getVideoTrack().getmMediaCodec(), bitRate);
                }
            } else {
                Crashlytics.log(Log.DEBUG, "StreamingActivity.onBitrateUpdate", "Something is wrong bitrate is too low: " + bitrate / 1000 + " kbps.");
            }
        }
    }

    /**
     * Current VBR target in bits per second. onSessionStarted resets it to initial_bitrate, so
     * each session starts from the configured rate.
     */
    private int bitRate;

    /**
     * Changes the running encoder's bitrate through a MediaCodec parameter bundle. A codec that is
     * not running throws IllegalStateException, which is logged, and the method returns false.
     */
    private boolean setRates(MediaCodec mediaCodec, int bps) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity.onBitrateUpdate", "setRates: " + bps + " kbps.");
        boolean res = false;
        try {
            android.os.Bundle bitrate = new android.os.Bundle();
            bitrate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
            mediaCodec.setParameters(bitrate);
            res = true;
        } catch (IllegalStateException e) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity.onBitrateUpdate", "setRates failed" + e);
            Crashlytics.logException(e);
        }

        return res;
    }

    @Override
    public void onPreviewStarted() {
        // For the front camera the flash button is disabled and reset to off; for the back camera
        // it is re-enabled. Orientation is recomputed because the camera, and with it the sensor
        // angle, may have changed.
        isFrontCamera = mSession.getCamera() == CameraInfo.CAMERA_FACING_FRONT;
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onPreviewStarted, isFront=" + isFrontCamera);

        if (mSession.getCamera() == CameraInfo.CAMERA_FACING_FRONT) {
            mButtonFlash.setEnabled(false);

            mButtonFlash.setTag("off");
            mButtonFlash.setImageResource(R.drawable.button_flash);
        } else {
            mButtonFlash.setEnabled(true);
        }

        setCorrectPreviewOrientation();
    }

    @Override
    public void onSessionConfigured() {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onSessionConfigured");
    }

    BitrateController bitrateController;

    @Override
    public void onSessionStarted() {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onSessionStarted");
        // The controller gets the running encoder, the initial rate and the video packetizer's RTP
        // socket. toggleStream releases it on stop.
        bitrateController = new BitrateController(mSession.getVideoTrack().getmMediaCodec(), initial_bitrate, mSession.getVideoTrack().getPacketizer().getRtpSocket(), null);
        if (mIs360) {
            // In 360 mode the media view's rendered frames come back through respNewFrame, which
            // converts them and posts them to the encoder.
            mMediaView.getRootView().setEncoderCallback(respNewFrame);
        }
        start_time = System.currentTimeMillis();
        // The VBR target starts from the rate the encoder was configured with.
        bitRate = initial_bitrate;

        textviewTitle.setText(R.string.title_activity_streaming);
        if (groupName != null) {
            textviewTitle.setSingleLine(false);
            textviewTitle.setText(textviewTitle.getText().toString()+"\n"+groupName);
            textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        }
        textViewSay.setVisibility(View.VISIBLE);
        rv.setVisibility(View.VISIBLE);
        // The socket room is keyed by the server stream id. The listeners registered next route
        // this stream's comments, presence, counters and claps to the handlers above.
        LivitSocket.joinRoom(stream.streamId.toString(), respJoinRoom);
        LivitSocket.setListenerCommentNew(respNewComment);
        LivitSocket.setListenerPresenceNew(respPresenceNew);
        LivitSocket.setListenerPresenceDelete(respPresenceDelete);
        LivitSocket.setListenerCounterUpdate(respCounterUpdate);
        LivitSocket.setListenerClapsTotal(respClapsTotal);
        enableUI();
        mButtonStart.setImageResource(R.drawable.icon_live);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSessionStopped() {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onSessionStopped");
        enableUI();
        mButtonStart.setImageResource(R.drawable.icon_go_public);
        mProgressBar.setVisibility(View.GONE);

        // Clearing extId forces the next start to prepare a new stream record on the server.
        stream.extId = null;
        LivitSocket.leaveRoom(stream.streamId.toString(), respLeaveRoom);
    }

    @Override
    public void onSessionError(int reason, int streamType, Exception e) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onSessionError: " + e.getMessage());
        Crashlytics.logException(e);
        mProgressBar.setVisibility(View.GONE);
        // Unsupported settings show the video quality that was rejected. A missing flash resets
        // the flash button and falls through to the generic case, which shows the exception
        // message. Each dialog's OK goes through onBackPressed.
        switch (reason) {
            case Session.ERROR_CONFIGURATION_NOT_SUPPORTED:
                VideoQuality quality = mSession.getVideoTrack().getVideoQuality();
                logError("The following settings are not supported on this phone: " + quality.toString() + " (" + e.getMessage() + ")");
                e.printStackTrace();
                break;
            case Session.ERROR_CAMERA_HAS_NO_FLASH:
                mButtonFlash.setImageResource(R.drawable.button_flash);
                mButtonFlash.setTag("off");
                // fall through
            default:
                if (e != null) {
                    logError(e.getMessage());
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onRtspUpdate(int message, Exception e) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onRtspUpdate: " + (e == null ? "" : e.getMessage()));
        Crashlytics.logException(e);
        // Only connection failure and wrong credentials are handled: the spinner is hidden, the
        // buttons re-enabled and the error shown. Other updates are only logged.
        switch (message) {
            case RtspClient.ERROR_CONNECTION_FAILED:
            case RtspClient.ERROR_WRONG_CREDENTIALS:
                mProgressBar.setVisibility(View.GONE);
                enableUI();
                logError(e.getMessage());
                e.printStackTrace();
                break;
        }
    }

    private void logError(String msg) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "logError: " + msg);
        // Displays a popup to report the error to the user
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // OK calls onBackPressed, which closes the screen unless the client is still streaming.
        // The dialog is skipped while the activity is finishing, so a late error does not try to
        // show over a closing window.
        builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                StreamingActivity.this.onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();

        if (!isFinishing()) {
            dialog.show();
        }
    }

    // Implements SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only size changes of this activity's own surface are logged; nothing is reconfigured.
        if (mSurfaceView.getHolder() == holder) {
            Crashlytics.log(Log.DEBUG, "StreamingActivity", "surfaceChanged " + format + ":" + width + ":" + height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "surfaceCreated");
        // The camera preview starts once this view's surface exists, since the preview needs a
        // surface to draw into.
        if (mSession != null && mSurfaceView.getHolder() == holder) {
            mSession.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing is released when the surface goes away; the session and client are released in
        // onDestroy.
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "surfaceDestroyed");
    }

    /**
     * State for the 360 decode path. denominator, videoWidth and videoHeight are static like csd0,
     * so a later configure that finds csd0 set reuses them without asking the native source again.
     */
    private byte[] buffer;
    private MediaCodec mDecoder;
    MediaFormat format;
    private static int denominator;
    private static int videoHeight;
    private static int videoWidth;


    /**
     * Synchronized on the activity, so two configure calls cannot overlap. The first call after
     * csd0 is cleared opens the native source, keeps its returned bytes as the decoder's
     * codec-specific data, and reads size, frame rate and timestamp divisor; later calls reuse
     * them. It then sets the session's video quality to the source size, builds an AVC decoder
     * that renders into the given surface and starts the draw thread.
     */
    synchronized void configure(Surface surface) {
        try {


            if (csd0 == null) {
                buffer = openFile(LivitConstants.Fly360URL);

                csd0 = ByteBuffer.wrap(buffer);
                // The native divisor is scaled down by 1000 with integer division, so 90000
                // becomes 90. The draw loop divides every frame timestamp by the result.
                denominator = (getDenominator() / 1000);
                videoHeight = getNativeVideoHeight();
                videoWidth = getNativeVideoWidth();
                framerate = getNativeFramerate();

                // One YUV 4:2:0 frame takes width × height × 3/2 bytes: 1280 × 720 gives 1382400.
                resultImage = new byte[(videoWidth * videoHeight * 3 / 2)];
                // A reported rate of 0 or 1 falls back to 15 fps.
                if (framerate <= 1) {
                    framerate = 15;
                }
            }

            // Sources taller than 752 rows lower the starting encoder rate to 500 kbps; smaller
            // ones keep the current initial_bitrate.
            if (videoHeight > 752) {
                initial_bitrate = 500 * 1000;
            }

            if (mSession != null) {
                // The encoder is reconfigured to the 360 source's own size and frame rate.
                mSession.setVideoQuality(new VideoQuality(videoWidth, videoHeight, framerate, initial_bitrate));
            }
            mMediaView.onVideoSizeChanged(videoWidth, videoHeight, 0, 0.0f);

            livitApplication().use3G();

            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
            format.setByteBuffer("csd-0", csd0);

            // Modes 1, 2 and 3 ask for planar, semi-planar and flexible YUV 4:2:0 output; mode 4
            // or no mode sets no colour format.
            if (mode360 != null) {
                switch (mode360) {
                    case 1:
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                        break;
                    case 2:
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        break;
                    case 3:
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                        break;
                }
            }

            format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, videoWidth);
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, videoHeight);
            // Input buffers are sized at width × height bytes, the largest compressed frame this
            // decoder is configured to accept.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoWidth * videoHeight);

            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mDecoder.configure(format, surface, null, 0);
            mDecoder.start();
            // mConfigured lets the draw loop start feeding frames. The input and output buffer
            // arrays fetched here are refreshed by decode when the decoder reports a change.
            mConfigured = true;
            inputBuffers = mDecoder.getInputBuffers();
            outputBuffers = mDecoder.getOutputBuffers();
            startDrawing();
        } catch (Exception e) {
            // Failures are only logged, and the draw thread is not started. Codec errors also log
            // their diagnostic text on API 21 and above.
            Crashlytics.logException(e);

            Crashlytics.log(Log.ERROR, "StreamingActivity.configure360", e.getMessage());
            if (e instanceof MediaCodec.CodecException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Crashlytics.log(Log.ERROR, "StreamingActivity.configure360", "DiagnosticInfo= " + ((MediaCodec.CodecException) e).getDiagnosticInfo());
                }
            }
        }
    }


    private boolean mConfigured = false;
    private boolean VERBOSE = false;

    private int counter;
    private Boolean is360UpsideDown = false;

    /**
     * Clears the stop flag and starts a thread that feeds native frames to the decoder until
     * m360stopped is set or the activity finishes. The decoder is stopped and released and the
     * source closed on this same thread after the loop, so teardown never overlaps a decode call.
     */
    private void startDrawing() {
        m360stopped = false;
        drawLooper = new Thread(new Runnable() {
            @Override
            public void run() {


                while (!m360stopped && !isFinishing()) {
                    if (mConfigured) {
                        try {
                            // get the next H.264 frame from the native reader
                            buffer = outputFrame();
                            dts = getLastTimeStamp() / denominator;

                            if (buffer != null) {
                                decode(buffer, dts);
                            }
                        } catch (Exception ex) {
                            Crashlytics.log(Log.ERROR, "StreamingActivity.doDraw360", ex.getMessage());
                            Crashlytics.logException(ex);
                        }
                    }

                }

                Crashlytics.log(Log.ERROR, "StreamingActivity.doDraw360", "Stop decoder");
                mDecoder.stop();
                Crashlytics.log(Log.ERROR, "StreamingActivity.doDraw360", "Release decoder");
                mDecoder.release();

                Crashlytics.log(Log.ERROR, "StreamingActivity.doDraw360", "closeFile");
                closeFile();
                Crashlytics.log(Log.ERROR, "StreamingActivity.doDraw360", "closeFile done");
            }
        });
        drawLooper.start();
    }

    private Thread drawLooper = null;
    private int inputBufferIndex;
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;
    private int outputBufferIndex;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private long dts;

    /**
     * Feeds one frame, repeating until it is queued. Each attempt waits up to 0.5 s for an input
     * buffer and drains at most one output. After 101 failed attempts it throws, and the draw loop
     * logs that and reads the next frame.
     */
    private void decode(byte[] data, long dts) throws Exception {
        counter = 0;
        do {
            inputBufferIndex = mDecoder.dequeueInputBuffer(500000);
            if (inputBufferIndex >= 0) {
                // fill inputBuffers[inputBufferIndex] with valid data
                if (inputBuffers == null || inputBuffers.length <= inputBufferIndex) {
                    inputBuffers = mDecoder.getInputBuffers();
                }
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                // A frame larger than the buffer's capacity makes put throw, and the caller's
                // catch drops that frame.
                inputBuffer.put(data);

                // The scaled native timestamp is passed straight through as the presentation time.
                mDecoder.queueInputBuffer(inputBufferIndex, 0, data.length, dts, 0);
            } else {
                counter += 1;
                if (counter > 100) {
                    throw new Exception("Failed to dequeue input buffer for 100 times");
                }
                if (VERBOSE)
                    Crashlytics.log(Log.VERBOSE, "StreamingActivity.decode", "No input buffer available...");
            }

            outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 500000);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (VERBOSE)
                    Crashlytics.log(Log.VERBOSE, "StreamingActivity.decode", "No output buffer available...");
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mDecoder.getOutputBuffers();
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.decode", "encoder output buffers changed");
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = mDecoder.getOutputFormat();
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.decode", "encoder output format changed: " + format);
            } else if (outputBufferIndex < 0) {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.decode", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
            } else {
                // true renders the decoded frame onto the surface given to configure, which
                // belongs to the media view.
                mDecoder.releaseOutputBuffer(outputBufferIndex, true);
            }
        } while (inputBufferIndex < 0);
    }

    /**
     * Flips 360 mode. Entering: the media fragment replaces the camera view, the camera preview is
     * stopped and the camera released, the track switches to method 5, and a poll waits for the
     * connection before calling resume360. Leaving: the decode loop is stopped, the static codec
     * data cleared, and the camera path restored at 1280×720, 30 fps and 768 kbps with method 2.
     */
    private void toggle360() {
        mIs360 = !mIs360;

        if (mIs360) {

            show360Surface();
            if (mSession != null) {
                mSession.getVideoTrack().stopPreview();
                if (mSession.getVideoTrack().getCameraInstance() != null) {
                    mSession.getVideoTrack().getCameraInstance().release();
                }

                mSession.getVideoTrack().setIs360(mIs360);
                mSession.getVideoTrack().setStreamingMethod((byte) 5);
            }

            livitApplication().useWiFi();

            // The first check runs after 500 ms, then every 100 ms until WiFi is active. If the
            // camera is not connected at a check, polling stops and resume360 is not reached.
            mSurfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (livitApplication().isCameraConnected()) {
                        if (livitApplication().isWiFiActivated())
                            resume360();
                        else mSurfaceView.postDelayed(this, 100);
                    }
                }
            }, 500);

            // A 360 stream starts NORMAL; switchCamera toggles ROTATE_180 from here.
            stream.orientation = LivitConstants.LivitStreamOrientation.NORMAL;

            stream.type = LivitConstants.LivitStreamType.STREAM_TYPE_360FLY;

            button_switch_camera.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rotate360camera, 0, 0, 0);

            button_360_stream.setPressed(true);
        } else {
            m360stopped = true;
            csd0 = null;

            // The fragment is hidden rather than removed; a new one is created the next time 360
            // mode starts.
            mMediaView.setVisible(false);
            if (shotglass != null) {
                shotglass.setVisibility(View.INVISIBLE);
            }

            stream.type = LivitConstants.LivitStreamType.STREAM_TYPE_ANDROID;

            button_switch_camera.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_toggle_camera, 0, 0, 0);

            button_360_stream.setPressed(false);
            if (mSession != null) {
                // Restores the defaults that configure may have replaced for the 360 source.
                initial_bitrate = 768 * 1000;
                framerate = 30;
                try {
                    mSession.getVideoTrack().setIs360(mIs360);
                    mSession.getVideoTrack().setStreamingMethod((byte) 2);
                    mSession.setVideoQuality(new VideoQuality(streamingWidth, streamingHeight, framerate, initial_bitrate));
                    mSurfaceView.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Crashlytics.log(Log.VERBOSE, "StreamingActivity.toggle360", ex.getMessage());
                    Crashlytics.logException(ex);
                }


            }
        }
    }

    private View shotglass;

    private void show360Surface() {
        // A new panorama fragment is made each time. commitAllowingStateLoss lets the replace go
        // through even after the activity's state has been saved, where commit would throw.
        mMediaView = ExoVideoPlayerFragment.newInstance(MediaView.Perspective.Panorama);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.shotglass, mMediaView);
        ft.commitAllowingStateLoss();
        mSurfaceView.setVisibility(View.INVISIBLE);
        mMediaView.setVisible(true);
    }

    /**
     * Shows the container and waits for the media view's surface texture. Then, on the UI thread,
     * it disables the sensor, applies the upside-down flag and stream type, enables interaction,
     * wraps the renderer's texture in a Surface and hands it to configure as the decoder's output.
     */
    private void resume360() {

        shotglass = findViewById(R.id.shotglass);
        shotglass.setVisibility(View.VISIBLE);
        mMediaView.setMediaAdapter(new MediaAdapter() {
            @Override
            public void onError(int error) {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.resume360", "setMediaAdapter.onError " + error);
            }

            @Override
            public void onEndReached() {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.resume360", "setMediaAdapter.onEndReached");
            }

            @Override
            public void onMediaViewReady(SurfaceTexture surfaceTexture) {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.resume360", "setMediaAdapter.onMediaViewReady");
                super.onMediaViewReady(surfaceTexture);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMediaView.setSensorEnabled(false);
                        // Carries over an orientation chosen with switchCamera before the view was
                        // ready.
                        if (stream.orientation.equals(LivitConstants.LivitStreamOrientation.ROTATE_180))
                            mMediaView.setIsUpsideDown(true);

                        mMediaView.setStreamType(stream.type);

                        Crashlytics.log(Log.VERBOSE, "StreamingActivity.resume360", "setMediaAdapter.onMediaViewReady Calling configure");
                        mMediaView.getRootView().getViewController().enableInteraction(true);
                        Surface surface = new Surface(mMediaView.getRootView().getRenderer().getSurface());
                        configure(surface);
                    }
                });
            }

            @Override
            public void onPlaybackStarted() {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.resume360", "setMediaAdapter.onPlaybackStarted");
            }
        });
    }

    private ExoVideoPlayerFragment mMediaView;

    /**
     * Sends the chosen picture for the scheduled stream, named by its external id. It runs after
     * the activity was told to finish, so its toasts use the application context. The bitmap is
     * recycled only after a successful upload, and a false result shows nothing.
     */
    public class UploadStreamImageTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            return LivitRequest.requestStreamFileUpload(LivitUser.CurrentUser(), stream.extId, streamPicBitmap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Stream image was not uploaded", Toast.LENGTH_LONG).show();
            } else if (result) {
                streamPicBitmap.recycle();
                Toast.makeText(getApplicationContext(), "Stream image was uploaded", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reused YUV output buffer, first sized in configure; respNewFrame replaces it with each
     * converted frame.
     */
    private byte[] resultImage;

    static {
        // The library loads when the class is initialised, before any native method below can be
        // called.
        System.loadLibrary("ffmpegutils");
    }

    /**
     * Static, so the codec-specific data outlives one activity instance; null means the next
     * configure must reopen the native source.
     */
    private static ByteBuffer csd0 = null;

    /**
     * How this class uses the native helpers: openFile's bytes become csd-0, outputFrame and
     * getLastTimeStamp feed the draw loop, and closeFile ends it. The size and rate getters set up
     * the decoder, and convertToYUV and glReadPixelsPBO serve the frame listeners.
     */
    private static native byte[] openFile(String inputName);


    private static native void closeFile();

    private static native int getNativeFramerate();

    private static native int getNativeVideoWidth();

    private static native int getNativeVideoHeight();

    private static native byte[] outputFrame();

    private static native long getLastTimeStamp();

    private static native int getDenominator();

    private static native void glReadPixelsPBO(int x, int y, int width, int height, int format, int type, int bufSize);

    private static native byte[] readAndConvert(int x, int y, int w, int h, int format1, int type1, int format2, int type2);


    private static native void drawFrame(Bitmap bmpImg);

    private static native void drawFrameAt(Bitmap bmpImg, int iFrame);

    private static native byte[] convertToYUV(byte[] rgbdata, int planar);


    private static final float[] NEGATIVE = {1.0f, 0, 0, 0, 255.0f, // red
            0, 1.0f, 0, 0, 255.0f, // green
            0, 0, 1.0f, 0, 255.0f, // blue
            0, 0, 0, -1.0f, 255.0f,};

    /**
     * Registered in onSessionStarted and called with the rendered frame's bytes. The flag passed
     * to convertToYUV is 1 when the video track reports planar input unsupported and 0 when it is
     * supported. Every frame is converted, but one is posted to the encoder only while the session
     * is streaming.
     */
    Emitter.Listener respNewFrame = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args != null) {
                try {
                    if (args.length > 0) {
                        boolean planar = !mSession.getVideoTrack().isPlanarSupported();
                        resultImage = convertToYUV((byte[]) args[0], planar ? 1 : 0);

                        if (mSession != null && mSession.isStreaming()) {
                            mSession.getVideoTrack().postFrame(resultImage, 0);
                        }
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.VERBOSE, "StreamingActivity.respNewFrame", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * Asks the native helper to read pixels from the origin as RGBA unsigned bytes; failures are
     * logged.
     */
    Emitter.Listener respGLReadPixelsPBO = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                glReadPixelsPBO(0, 0, videoWidth, videoWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
            } catch (Exception ex) {
                Crashlytics.log(Log.VERBOSE, "StreamingActivity.respGLReadPixelsPBO", ex.getMessage());
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Builds a YUV 4:2:0 frame in resultImage from a buffer of 4 bytes per pixel. Byte 0 of every
     * pixel fills the first plane; bytes 1 and 2 of the top-left pixel of each 2×2 block fill the
     * two chroma samples. For a 4×2 image the first plane is 8 bytes and chroma starts at 8:
     * planar puts 2 bytes at 8 and 2 at 10, while semi-planar interleaves them over 8 to 11. The
     * input must hold width × height × 4 bytes.
     */
    public byte[] RGBAtoYUV(byte[] buf) {

        final int width = videoWidth;
        final int height = videoHeight;
        int x = 0;
        int y = 0;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                resultImage[y * width + x] = buf[(y * width + x) * 4];
            }
        }

        int u_width = width / 2;
        int u_height = height / 2;
        int y_offset = width * height;
        int u_offset = u_width * u_height;

        if (mSession.getVideoTrack().isPlanarSupported()) {

            for (y = 0; y < u_height; y++) {
                for (x = 0; x < u_width; x++) {
                    resultImage[y_offset + (y * u_width + x)] = buf[((y * 2) * width + x * 2) * 4 + 1];
                    resultImage[y_offset + u_offset + (y * u_width + x)] = buf[((y * 2) * width + x * 2) * 4 + 2];
                }
            }
        } else {
            for (y = 0; y < u_height; y++) {
                for (x = 0; x < u_width; x++) {
                    resultImage[y_offset + (y * u_width + x) * 2 + 0] = buf[((y * 2) * width + x * 2) * 4 + 1];
                    resultImage[y_offset + (y * u_width + x) * 2 + 1] = buf[((y * 2) * width + x * 2) * 4 + 2];
                }
            }
        }


        // return in YUV format
        return resultImage;
    }

    @Override
    protected void onPause() {
        super.onPause();

        //stop session
        Crashlytics.log(Log.DEBUG, "StreamingActivity", "onPause called");
        // Leaving the screen while live ends the broadcast and asks whether to save it.
        if (mClient.isStreaming()) {
            stopAndShowSaveDialog();
        }
    }

    /**
     * Stops the broadcast and shows a non-cancelable summary with claps and views. Stop closes the
     * activity; stop-and-save runs RequestSaveTask, which closes it when the server answers.
     * Nothing happens when the client is not streaming.
     */
    private void stopAndShowSaveDialog() {
        if (mClient != null) {
            if (mClient.isStreaming()) {
                final StreamFinishDialog dialog = new StreamFinishDialog(context);
                dialog.setUserId(LivitUser.CurrentUser().id);
                dialog.setTitle("Stream ended");
                dialog.setMessage("If you don't save your stream it will be gone forever!");
                dialog.setCancelable(false);
                dialog.setClaps(clapsCount);
                dialog.setViews(viewsCount);
                dialog.setButton_stop_listener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        dialog.dismiss();

                    }
                });
                dialog.setButton_stop_save_listener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RequestSaveTask().execute();
                        dialog.dismiss();
                    }
                });

                if (!isFinishing()) {
                    // The stream is stopped before the dialog shows, and only if the activity is
                    // not already finishing.
                    toggleStream();
                    dialog.show();
                }
            }
        }
    }

}
