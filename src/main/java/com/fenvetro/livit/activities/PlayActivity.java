/*
 * Plays one stream, picked by the "streamid" extra, inside a VR player and lays a socket-driven
 * overlay of comments, viewers, claps and links over it. Startup goes onCreate, then tryConnect
 * joins the socket room, and the room's acknowledgement starts RequestStreamStartWatch. That
 * task's result becomes the shared stream field and drives setupData, loadMedia and handOffPlayer,
 * in that order. Socket listeners pass their UI changes to runOnUiThread or postDelayed and keep
 * the claps, views and viewers counts in fields that the end-of-stream dialog reads. Saved streams
 * replay timed orientation changes, which changeVideoSize turns into rotation, layout size and
 * horizontal scale for flat playback.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvetro.livit.Adapters.CircleTransform;
import com.fenvetro.livit.Adapters.LivitCommentToRVAdapter;
import com.fenvetro.livit.Adapters.LivitLinkToRVAdapter;
import com.fenvetro.livit.Adapters.LivitViewerToRVAdapter;
import com.fenvetro.livit.LivitApplication;
import com.fenvetro.livit.LivitPlatform.LivitComment;
import com.fenvetro.livit.LivitPlatform.LivitConstants;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitLink;
import com.fenvetro.livit.LivitPlatform.LivitOrientation;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.dialogs.ReportVideoDialog;
import com.fenvetro.livit.dialogs.StreamFinishDialog;
import com.fenvetro.livit.dialogs.UserInfoDialogTask;
import com.fenvetro.vrplayer.Public.DefaultMediaAdapter;
import com.fenvetro.vrplayer.Public.DefaultVRImageProvider;
import com.fenvetro.vrplayer.Public.PlayerFactory;
import com.fenvetro.vrplayer.Public.VRPlayer;
import com.fenvetro.vrplayer.Public.VRPlayerMode;
import com.fenvetro.vrplayer.common.utils.media.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlayActivity extends AppCompatActivity {
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    /**
     * True from onResume until onPause. Being static, it is one flag shared by every instance of
     * this screen, not a per-instance field.
     */
    public static boolean isInForeground = false;
    /**
     * Alias for this activity, so anonymous listeners, dialogs and tasks can use it as their
     * Context without writing PlayActivity.this.
     */
    final Activity context = this;
    /**
     * Picked in loadMedia from the stream type and replaced by the cardboard toggle.
     * changeVideoSize resizes the view only while videoMode is 0.
     */
    VRPlayerMode vrPlayerMode;
    private VRPlayer vrPlayer;
    private VideoView videoHolder2;
    private TextView viewers_count;
    private TextView textviewTitle, textViewSay;
    private RelativeLayout play_layout, links_layout;
    private RecyclerView rv_comments, rv_links, rvViewers;
    private List<LivitComment> comments;
    private LivitCommentToRVAdapter adapterComments;
    private LinearLayoutManager llm_comments;
    private List<LivitLink> links;
    private LivitLinkToRVAdapter adapterLinks;
    private List<LivitStreamer> viewers;
    private LivitViewerToRVAdapter adapterViewers;
    private ImageButton button_clap, button_cardboard;
    private View top_gradient, bottom_gradient, vrPlayerView;
    private int clapsCount;
    /**
     * Starts at 1, so the label reads "1 viewer" until setupData sees a positive
     * stream.viewerscount or a counter update arrives with a "c" value.
     */
    private int viewersCount = 1;
    private int viewsCount;
    /**
     * Taken from the "streamid" extra, with 0 when the extra is absent. tryConnect joins a room
     * only for values above 0, so a 0 here means nothing is loaded.
     */
    private Integer streamID;
    private Integer streamType;
    private ProgressDialog progressDialog;
    private LivitStream stream;
    private ActionBar actionBar;
    private ImageView backIcon, moreIcon, relivImage, avatarImage, linksIcon;
    private String comment;
    /**
     * Read by the finish dialog's dismiss listener. It is set to true just before the dialog
     * shows, and only the retry button sets it to false.
     */
    private Boolean bCloseActivity;
    /**
     * Comes from the "isforwarded" extra and is set to 1 once a reliv request finishes. The reliv
     * button is shown only while this is null or 0.
     */
    private Integer isForwarded;

    /**
     * Set to false when the player is created and at end of media, and to true at playback start.
     * Taps toggle the overlay only while it is true.
     */
    private boolean mIsPlaying;
    private View mProgressBar;
    /**
     * Rotation in degrees, one of 0, 90, 180 or 270. An orientation code that matches none of the
     * switch cases leaves the previous value in place.
     */
    private int mStreamingOrientation = 0;
    /**
     * The first positive video size the adapter reports. It is kept so onConfigurationChanged and
     * the orientation runnables can lay out again without a new size event.
     */
    private int videoWidth, videoHeight;

    //flag used to determine when the initial setup takes place
    private boolean videoSizeSetupDone = false;

    /**
     * Playback position in milliseconds. It is saved in onPause while the VR player is playing and
     * restored from the bundle's "position" entry. onResume and the finish dialog's retry button
     * seek back to it.
     */
    private int stopPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so these calls come before
        // super.onCreate and setContentView. The keep-screen-on flag stops the display from
        // sleeping during playback.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        super.onCreate(savedInstanceState);
        // After a recreation, playback resumes from the saved position once the player exists and
        // onResume seeks to it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("position")) {
                this.stopPosition = savedInstanceState.getInt("position");
            }
        }
        setContentView(R.layout.activity_play);

        // With no signed-in user, the splash flow is started and this screen closes at once, so
        // none of the views below are wired up.
        if (LivitUser.CurrentUser() == null) {
            ((LivitApplication) getApplication()).runSplash();
            finish();
        } else {
            setupActionBar();

            // Both extras default to 0 when absent. A streamID of 0 makes tryConnect do nothing,
            // which leaves the title showing the loading text.
            this.streamID = getIntent().getIntExtra("streamid", 0);
            this.isForwarded = getIntent().getIntExtra("isforwarded", 0);

            play_layout = (RelativeLayout) this.findViewById(R.id.play_layout);
            links_layout = (RelativeLayout) this.findViewById(R.id.links_layout);

            this.top_gradient = findViewById(R.id.top_gradient);
            this.bottom_gradient = findViewById(R.id.bottom_gradient);

            rv_comments = (RecyclerView) findViewById(R.id.rv_comments);
            llm_comments = new LinearLayoutManager(this);
            // With reverse layout, item 0 sits at the bottom. New comments are inserted at index
            // 0, and scrollToPosition(0) keeps the newest one in view.
            llm_comments.setReverseLayout(true);
            if (rv_comments != null) {
                rv_comments.setLayoutManager(llm_comments);
            }
            comments = new ArrayList<>();
            adapterComments = new LivitCommentToRVAdapter(this, comments);
            rv_comments.setAdapter(adapterComments);
            rv_comments.setHasFixedSize(true);

            // Keeps up to 10 off-screen comment rows built, so short scrolls reuse rows instead of
            // binding them again.
            rv_comments.setItemViewCacheSize(10);

            rv_links = (RecyclerView) findViewById(R.id.rv_links);
            if (rv_links != null) {
                rv_links.setLayoutManager(new LinearLayoutManager(this));
            }
            links = new ArrayList<>();
            adapterLinks = new LivitLinkToRVAdapter(this, links);
            rv_links.setAdapter(adapterLinks);

            rvViewers = (RecyclerView) findViewById(R.id.rvViewers);
            // Viewer avatars scroll sideways in a single row.
            LinearLayoutManager llmV = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            if (rvViewers != null) {
                rvViewers.setLayoutManager(llmV);
            }

            viewers = new ArrayList<>();
            adapterViewers = new LivitViewerToRVAdapter(this, viewers);
            rvViewers.setAdapter(adapterViewers);

            button_clap = (ImageButton) this.findViewById(R.id.button_clap);
            // The clap goes out over the socket only. clapsCount is not changed here; it changes
            // in setupData and respClapsTotal.
            button_clap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LivitSocket.doClap(respClap);
                }
            });


            this.viewers_count = (TextView) this.findViewById(R.id.viewers_count);

            videoHolder2 = (VideoView) this.findViewById(R.id.videoview2);

            textViewSay = (TextView) this.findViewById(R.id.say);
            // Posting is disabled only when verified is exactly 0. A null verified value still
            // allows comments.
            if (LivitUser.CurrentUser().verified != null && LivitUser.CurrentUser().verified == 0) {
                textViewSay.setEnabled(false);
                textViewSay.setText(R.string.verify_to_post);
            } else {

                // Attach an listener to read the message when return/enter is pressed
                textViewSay.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Accepts the layout's custom send action id, the IME null and done
                        // actions, or a hardware Enter key-down. Any other action returns false,
                        // so the default handling still runs.
                        if (
                                (actionId == R.id.send)
                                        || (actionId == EditorInfo.IME_NULL)
                                        || (actionId == EditorInfo.IME_ACTION_DONE)
                                        ||
                                        ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                ) {
                            // Text must be at least two characters long, so a single character is
                            // ignored. The action is still consumed, because true is returned.
                            if (textViewSay.getText().length() > 1) {
                                // The text goes into the comment field, which RequestCreateComment
                                // reads in the background. The box is cleared and the keyboard
                                // hidden before the request starts.
                                comment = textViewSay.getText().toString();
                                textViewSay.setText("");
                                textViewSay.clearFocus();

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                new RequestCreateComment().execute();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The comment list and viewer count stay hidden until setupData or loadMedia have real
            // data to show.
            rv_comments.setVisibility(View.GONE);
            viewers_count.setVisibility(View.GONE);

            // Starts the chain: room join, then stream fetch, then setup and player start.
            tryConnect();
        }
    }

    /**
     * Needs a network connection. When the socket is down, it is started with the user's socketIp
     * and the code waits one second before joining. Any exception from that reconnect is logged,
     * and the join is tried anyway. Joining the room triggers respJoinRoom, which fetches the
     * stream.
     */
    private void tryConnect() {
        if (LivitUtils.isOnline(context)) {
            if (streamID > 0) {
                if (!LivitSocket.isConnected()) {
                    // Try to reconnect
                    try {
                        Crashlytics.log(Log.DEBUG, "PlayActivity.tryConnect", "Socket not connected, reconnecting");
                        LivitSocket.initSocket(LivitUser.CurrentUser().socketIp);
                        Thread.sleep(1000);

                    } catch (Exception ex) {
                        Crashlytics.log(Log.DEBUG, "PlayActivity.tryConnect", ex.getMessage());
                        Crashlytics.logException(ex);
                    }
                }

                // The join acknowledgement, not this call, starts the stream fetch, so all setup
                // waits for the server's reply.
                LivitSocket.joinRoom(streamID.toString(), respJoinRoom);
            }
        } else {
            // When offline, the dialog below offers a retry, which calls tryConnect again, or a
            // way out through onBackPressed.
            showErrorDialog("Device is not connected to the Internet, please check connection\nDo you want to try again?");
        }
    }

    /**
     * Shows a blocking dialog whose OK button reruns tryConnect and whose NO button leaves the
     * screen. It is not shown if the activity is already finishing.
     */
    private void showErrorDialog(String message) {
        Crashlytics.log(Log.DEBUG, "showErrorDialog", message);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tryConnect();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        // Not cancelable, so back presses and outside taps cannot close it. The user must choose
        // retry or leave.
        dialog.setCancelable(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Wraps the base context with Calligraphy so the custom fonts apply to views inflated by this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Installs a transparent custom action bar with back, more, reliv, avatar and links icons, and
     * wires their clicks. All of this is skipped below Honeycomb.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar = getSupportActionBar();
            // A fully transparent background lets the video show through, which matches the
            // overlay window feature requested in onCreate.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setElevation(0);

            // Zeroing the toolbar's content insets lets the custom view run edge to edge.
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            textviewTitle = (TextView) this.findViewById(R.id.actionbar_textview);
            textviewTitle.setText(R.string.title_activity_loading);
            backIcon = (ImageView) this.findViewById(R.id.actionbar_lefticon);
            moreIcon = (ImageView) this.findViewById(R.id.actionbar_righticon);
            relivImage = (ImageView) this.findViewById(R.id.actionbar_lefticon2);
            avatarImage = (ImageView) this.findViewById(R.id.actionbar_lefticon3);
            linksIcon = (ImageView) this.findViewById(R.id.actionbar_righticon2);

            backIcon.setVisibility(View.VISIBLE);
            moreIcon.setVisibility(View.VISIBLE);
            // The reliv button starts hidden. setupData shows it only to viewers who neither own
            // the stream nor have forwarded it.
            relivImage.setVisibility(View.GONE);

            backIcon.setImageResource(R.drawable.button_navigation_back);
            moreIcon.setImageResource(R.drawable.button_more);
            relivImage.setImageResource(R.drawable.button_reliv);
            linksIcon.setImageResource(R.drawable.button_links_inactive);

            backIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            relivImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new RequestStreamReliv().execute();
                }
            });
            moreIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Nothing happens until a stream with a userId has loaded. The owner gets a
                    // delete action and everyone else a report action. Share is offered only when
                    // the stream has an extId.
                    if ((stream != null) && (stream.userId != null)) {
                        //Options choice
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.stream_options);
                        if (LivitUser.CurrentUser().id.equals(stream.userId)) {
                            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDeleteDialog();
                                }
                            });
                        } else {
                            builder.setNegativeButton(R.string.report, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showReportDialog();
                                }
                            });
                        }
                        if (stream.extId != null) {
                            builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showShareDialog();
                                }
                            });
                        }
                        builder.setNeutralButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            });

            linksIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowLinks();
                }
            });
        }
    }

    public void showShareDialog() {
        // Chooses a preview frame index from frameCount. For example, 5 frames gives index 4 and a
        // ".4" suffix. A count of 2 gives index 1, and null gives 0; neither adds a suffix,
        // because only indexes above 1 do.
        int currentIndex = Math.max(0, ((stream.frameCount != null) ? stream.frameCount : 0) - 1);
        String previewUrl = String.format("%s%s%s", "http://storage.googleapis.com/", "example-streams/", stream.extId);
        if (currentIndex > 1) previewUrl += "." + currentIndex;

        // Picasso loads the preview asynchronously. Success and failure both reach doShare, the
        // failure case with a null bitmap so the share goes out as text only.
        Picasso.with(this.context)
                .load(previewUrl)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        doShare(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        doShare(null);
                    }


                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
    }

    /**
     * Builds one share intent per app that can handle the base ACTION_SEND, then shows them in a
     * chooser.
     */
    public void doShare(Bitmap preview) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareUrl = LivitConstants.LivitShareURL + stream.extId;
        String shareSubject = "Check out " + stream.username + "'s Liv!";
        String shareBody = "Check out " + stream.username + "'s Liv!\r\n" + shareUrl;
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        //Try to generate the image path from preview
        Uri imageUri = null;
        // When a preview bitmap is given, it is inserted into the MediaStore, and the returned
        // content Uri is attached as an image. Any exception is logged and the share goes on
        // without the image.
        if (preview != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                preview.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), preview, "Title", null));

                // Switching the base intent to image/jpeg makes the activity query below list apps
                // that accept images rather than plain text.
                sharingIntent.setType("image/jpeg");
            } catch (Exception ex) {
                Crashlytics.logException(ex.fillInStackTrace());
            }
        }

        //Find intents
        PackageManager pm = context.getPackageManager();
        // Each resolved activity gets its own intent with the same subject. That intent carries
        // the full body plus the image, or for the single package matched by name, only the share
        // URL.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);

            if (ri.activityInfo.packageName.equals("com.facebook.katana")) {
                // Facebook gets the link only
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            } else {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                if (imageUri != null) {
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    targetedShareIntent.setType("image/jpeg");
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // Pinning the package sends the intent straight to that app and not back through the
            // system chooser.
            targetedShareIntent.setPackage(packageName);

            // Activities whose name contains "ComposerActivity" are also targeted by class, so
            // that exact screen opens. Activities containing "DMActivity" are left out of the
            // list.
            if (ri.activityInfo.name.contains("ComposerActivity")) {
                targetedShareIntent.setClassName((packageName), ri.activityInfo.name);
            }

            if (!ri.activityInfo.name.contains("DMActivity")) {
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        // The first collected intent becomes the chooser's base, and the rest are added as initial
        // intents. This needs at least one resolved activity in the list.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_this_liv));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

        startActivity(chooserIntent);
    }

    /**
     * Asks for confirmation in a Snackbar; only its Delete action starts RequestDeleteStreamTask
     * for the current streamID.
     */
    public void showDeleteDialog() {
        Snackbar.make(this.moreIcon, "Do you want to delete this stream?\nYou cannot undo this action!", Snackbar.LENGTH_LONG)
                .setAction("Delete", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RequestDeleteStreamTask(streamID).execute();
                    }
                })
                .show();
    }

    /**
     * Each of the three report buttons sends one abuse type for the loaded stream and closes the
     * dialog. The close button only dismisses it.
     */
    public void showReportDialog() {
        Crashlytics.log(Log.DEBUG, "PlayActivity", "showReportDialog");
        final ReportVideoDialog dialog = new ReportVideoDialog(context);
        dialog.setButton_report1_listener(new View.OnClickListener() {
            public void onClick(View v) {
                new RequestReportStreamTask(LivitConstants.LivitAbuseType.Inappropriate).execute();
                dialog.dismiss();
            }
        });
        dialog.setButton_report2_listener(new View.OnClickListener() {
            public void onClick(View v) {
                new RequestReportStreamTask(LivitConstants.LivitAbuseType.Offensive).execute();
                dialog.dismiss();
            }
        });
        dialog.setButton_report3_listener(new View.OnClickListener() {
            public void onClick(View v) {
                new RequestReportStreamTask(LivitConstants.LivitAbuseType.Copyrighted).execute();
                dialog.dismiss();
            }
        });
        dialog.setButton_close_listener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Swaps the playback overlay for the links panel and hides the action bar icons. onBackPressed
     * undoes exactly this.
     */
    private void ShowLinks() {
        this.links_layout.setVisibility(View.VISIBLE);
        this.play_layout.setVisibility(View.INVISIBLE);

        this.moreIcon.setVisibility(View.INVISIBLE);
        this.relivImage.setVisibility(View.INVISIBLE);
        this.avatarImage.setVisibility(View.INVISIBLE);
        this.linksIcon.setVisibility(View.INVISIBLE);

        textviewTitle.setText(R.string.links_links);
    }

    @Override
    public void onBackPressed() {
        // While the links panel is open, back closes the panel instead of the screen. It restores
        // the icons, shows the reliv button under the same rule setupData uses, and puts back the
        // plain "@" title.
        if ((links_layout != null) && (links_layout.getVisibility() == View.VISIBLE)) {
            links_layout.setVisibility(View.INVISIBLE);
            play_layout.setVisibility(View.VISIBLE);

            moreIcon.setVisibility(View.VISIBLE);
            // The reliv button is restored only for viewers who do not own the stream and have
            // not forwarded it.
            if (!LivitUser.CurrentUser().id.equals(stream.userId) && ((isForwarded == null) || (isForwarded == 0))) {
                relivImage.setVisibility(View.VISIBLE);
            }
            avatarImage.setVisibility(View.VISIBLE);
            linksIcon.setVisibility(View.VISIBLE);

            textviewTitle.setText("@" + stream.username);
        } else {
            // Leaving sends a leave-room message for this stream before finishing, so the server
            // can drop this viewer from the room.
            super.onBackPressed();
            LivitSocket.leaveRoom(streamID.toString(), respLeaveRoom);
            finish();
        }
    }

    protected void onPause() {
        isInForeground = false;

        super.onPause();
        Crashlytics.log(Log.DEBUG, "PlayActivity", "onPause called");
        // The position is saved only when the VR player is actually playing. A paused player keeps
        // whatever position was saved before.
        if ((vrPlayer != null) && (vrPlayer.isPlaying())) {
            this.stopPosition = this.vrPlayer.getCurrentPosition();
            vrPlayer.pause();
        }
        if ((videoHolder2 != null) && (videoHolder2.isPlaying())) {
            videoHolder2.pause();
        }
    }

    // When the activity starts to interact with the user.
    protected void onResume() {
        super.onResume();
        isInForeground = true;

        Crashlytics.log(Log.DEBUG, "PlayActivity", "onResume called");
        // Restarts from the saved position whenever the player exists and is not playing,
        // including the first resume after a recreation.
        if ((vrPlayer != null) && (!vrPlayer.isPlaying())) {
            vrPlayer.seekTo(this.stopPosition);
            vrPlayer.start();
        }
    }

    // When the activity is about to be destroyed.
    protected void onDestroy() {
        // Stops the second video view if it is running, then stops the VR player and clears the
        // media adapter set in loadMedia.
        if ((videoHolder2 != null) && (videoHolder2.isPlaying())) {
            videoHolder2.stopPlayback();
        }
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Crashlytics.log(Log.DEBUG, "PlayActivity", "onConfigurationChanged");

        // Reapplies the layout with the stored video size, because screen width and height swap on
        // rotation. Until a size has been seen, both values are 0.
        changeVideoSize(videoWidth, videoHeight);
    }

    /**
     * Starts a second, plain VideoView only when the stream and its child are both LIVE and the
     * child has a URL. Otherwise it returns and the view keeps its layout visibility.
     */
    public void handOffPlayer() {
        if ((stream.child != null) && (stream.child.streamUrl != null) && (stream.state.equals(LivitConstants.LivitStreamStatus.LIVE)) && (stream.child.state.equals(LivitConstants.LivitStreamStatus.LIVE))) {
            videoHolder2.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        Uri video2 = Uri.parse(stream.child.streamUrl);
        // This progress dialog closes when the second video is prepared, when setting its URI
        // throws, or when the user cancels it.
        final ProgressDialog progressDialog2 = new ProgressDialog(context);
        progressDialog2.setTitle("Livit");
        progressDialog2.setMessage("Connecting to second video...");
        progressDialog2.setCancelable(true);
        if (!isFinishing()) {
            progressDialog2.show();
        }
        try {
            videoHolder2.setVideoURI(video2);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "PlayActivity", "Second video " + e.getMessage());
            Crashlytics.logException(e);
            progressDialog2.dismiss();
        }
        videoHolder2.requestFocus();
        // Playback of the second video starts only in the prepared callback, once the media player
        // is ready.
        videoHolder2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog2.dismiss();
                videoHolder2.start();
            }
        });
        // Consume all touches on the second video
        videoHolder2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Fills the overlay from the loaded stream: title, avatar, reliv button, viewers, counts,
     * comments and links. It then registers the socket listeners, which read the stream field, so
     * it must run after the stream is set.
     */
    private void setupData() {
        this.textviewTitle.setText(String.format("@%s", stream.username));

        // With a group name, the title becomes two lines, "@user" above the group name, at 18sp.
        // Otherwise it stays one line at 20sp.
        if (stream.groupName != null) {
            this.textviewTitle.setSingleLine(false);
            this.textviewTitle.setText(String.format("@%s\n%s", stream.username, stream.groupName));
            this.textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            this.textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        // The avatar URL ends with the numeric userId. It is drawn as a circle, with a placeholder
        // shown while it loads. Tapping it opens the user info dialog for that id.
        String avatarUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars-preview/", stream.userId);
        Transformation transformation = new CircleTransform(true);
        Picasso.with(avatarImage.getContext())
                .load(avatarUrl)
                .fit()
                .transform(transformation)
                .placeholder(R.drawable.avatar_placeholder)
                .into(avatarImage);
        avatarImage.setVisibility(View.VISIBLE);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserInfoDialogTask(context).execute(stream.userId);
            }
        });

        // The reliv button appears only for someone other than the owner who has not already
        // forwarded this stream.
        if (!LivitUser.CurrentUser().id.equals(stream.userId) && ((isForwarded == null) || (isForwarded == 0))) {
            relivImage.setVisibility(View.VISIBLE);
        }
        viewers.clear();
        viewers.addAll(stream.viewers);
        adapterViewers.notifyDataSetChanged();
        // The viewer strip is shown only for LIVE streams. Other states hide it, though the list
        // is still filled.
        if (stream.state.equals(LivitConstants.LivitStreamStatus.LIVE)) {
            rvViewers.setVisibility(View.VISIBLE);
        } else {
            rvViewers.setVisibility(View.GONE);
        }

        // A zero or negative viewerscount keeps the current count. For example, 0 leaves the label
        // at "1 viewer", and 3 gives "3 viewers".
        if (stream.viewerscount > 0) this.viewersCount = stream.viewerscount;
        viewers_count.setText(this.viewersCount + ((this.viewersCount == 1) ? " viewer" : " viewers"));
        // The end dialog's counts start from the loaded stream; socket events update them.
        this.clapsCount = stream.claps;
        this.viewsCount = stream.views;

        // Comments come in newest first to match the reversed layout. The list shows only when
        // there is at least one comment.
        comments.clear();
        comments.addAll(stream.comments);
        adapterComments.notifyDataSetChanged();
        if (stream.comments.size() > 0) {
            rv_comments.setVisibility(View.VISIBLE);
        }
        rv_comments.scrollToPosition(0);
        // The fade check runs 100 ms later so the layout has placed the rows before the visible
        // range is measured.
        rv_comments.postDelayed(setFadingEdgeLength, 100);

        // With no links, the links icon stays hidden and the links list keeps whatever it held.
        if (stream.links.size() > 0) {
            this.links.clear();
            this.links.addAll(this.stream.links);
            this.adapterLinks.notifyDataSetChanged();

            linksIcon.setVisibility(View.VISIBLE);
        } else {
            linksIcon.setVisibility(View.INVISIBLE);
        }

        //Socket.io messages
        LivitSocket.setListenerCommentNew(respNewComment);
        LivitSocket.setListenerPresenceNew(respPresenceNew);
        LivitSocket.setListenerPresenceDelete(respPresenceDelete);
        LivitSocket.setListenerCounterUpdate(respCounterUpdate);
        LivitSocket.setListenerStreamUpdateOrientation(respUpdateOrientation);
        LivitSocket.setListenerClapsTotal(respClapsTotal);
    }

    /**
     * Scans the regular codec list for a decoder, skipping encoders, whose supported types match
     * the MIME type ignoring case. It returns true at the first match. Requires API 21 for
     * REGULAR_CODECS and getCodecInfos.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean verifyDecoderAvailable(String mimeType) {
        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase(mimeType)) {
                    Log.i("PlayActivity", "Found codec " + codecInfo.getName() + " for the type " + mimeType);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing before loadMedia has created the player.
     */
    private void releaseMediaPlayer() {
        if (vrPlayer != null) {
            vrPlayer.stop();
            vrPlayer.setMediaAdapter(null);
        }
    }

    /**
     * Shows the end-of-stream dialog with the current claps and views counts. It runs on end of
     * media and on player error, in both cases with a null player argument.
     */
    public void onCompletion(MediaPlayer mp) {
        Crashlytics.log(Log.DEBUG, "PlayActivity", "Video playback finished");

        final StreamFinishDialog dialog = new StreamFinishDialog(context);
        if ((stream != null) && (stream.userId != null))
            dialog.setUserId(stream.userId);

        dialog.setTitle("Stream Ended!");
        // Dismissing leaves the screen unless the retry button has just set bCloseActivity to
        // false. Back, close, reliv and group-back dismissals all leave.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (bCloseActivity) {
                    onBackPressed();
                }
            }
        });
        dialog.setClaps(this.clapsCount);
        dialog.setViews(this.viewsCount);
        // Retry seeks to stopPosition, which was last set in onPause, not at the end of the media,
        // and restarts the player before dismissing.
        dialog.setButton_retry_listener(new View.OnClickListener() {
            public void onClick(View v) {
                if (vrPlayer != null) {
                    vrPlayer.seekTo(stopPosition);
                    vrPlayer.start();
                }
                bCloseActivity = false;
                dialog.dismiss();
            }
        });
        dialog.setButton_close_listener(new View.OnClickListener() {
            public void onClick(View v) {
                bCloseActivity = true;
                dialog.dismiss();
            }
        });
        // Group streams offer a way back to the group's stream list. Otherwise, a viewer who does
        // not own the stream is offered a reliv. The owner of a stream outside a group gets
        // neither button.
        if ((stream != null) && (stream.groupId != null)) {
            dialog.setButton_stream_back_listener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, StreamingActivity.class);
                    intent.putExtra("groupid", stream.groupId);
                    intent.putExtra("groupname", stream.groupName);
                    startActivity(intent);
                    bCloseActivity = true;
                    dialog.dismiss();
                }
            });
        } else if ((stream != null) && (stream.userId != null) && (!LivitUser.CurrentUser().id.equals(stream.userId))) {
            dialog.setButton_reliv_listener(new View.OnClickListener() {
                public void onClick(View v) {
                    new RequestStreamReliv().execute();
                    bCloseActivity = true;
                    dialog.dismiss();
                }
            });
        }

        // Skipped while finishing, so no dialog is attached to a window that is going away.
        if (!isFinishing()) {
            bCloseActivity = true; // finish activity after dismissing dialog
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Starts a given MediaPlayer. For saved streams with at least one recorded orientation, it
     * also starts the orientation schedule from its first entry.
     */
    private void startPlayback(MediaPlayer mp) {
        if (mp != null) {
            mp.start();
            if (stream.state.equals(LivitConstants.LivitStreamStatus.SAVED)
                    && stream.orientations.size() > 0) {
                updateSavedOrientation(0);
            }
        }
    }

    /**
     * Schedules the orientation change at the given index, then chains itself to the next one. It
     * stops when the index passes the list end, when the stream, orientations or player are
     * missing, or when the activity is finishing.
     */
    private void updateSavedOrientation(final Integer index) {
        if ((stream == null) || (stream.orientations == null)) return;

        if (index < stream.orientations.size()) {
            if (vrPlayer != null) {
                LivitOrientation newOrientation = stream.orientations.get(index);
                final Integer orientation = newOrientation.orientation;
                // The change is set to fire 500 ms before its recorded second. For example, second
                // 12 at position 4000 ms gives 12000 - 4000 - 500 = 7500 ms. A past time clamps to
                // 0 and applies at once.
                final long change_time = Math.max(0, (newOrientation.second * 1000) - vrPlayer.getCurrentPosition() - 500);

                // Posting through the player view runs the change on the UI thread, where
                // changeVideoSize can touch layout params.
                vrPlayerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            stream.orientation = orientation;
                            changeVideoSize(videoWidth, videoHeight);
                            updateSavedOrientation(index + 1);
                        }
                    }
                }, change_time);
            }
        }
    }

    /**
     * Maps stream.orientation to degrees, then, for flat mode only, rotates the player view and
     * sizes it to fit the screen while keeping the video's aspect ratio.
     */
    private void changeVideoSize(int videoWidth, int videoHeight) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindowManager().getDefaultDisplay().getRotation();

        // With no stream or no orientation, the previous mStreamingOrientation is kept.
        if (this.stream != null) {
            if (this.stream.orientation != null) {
                switch (this.stream.orientation) {
                    case LivitConstants.LivitStreamOrientation.ROTATE_270:
                        mStreamingOrientation = 270;
                        break;
                    case LivitConstants.LivitStreamOrientation.ROTATE_180:
                        mStreamingOrientation = 180;
                        break;
                    case LivitConstants.LivitStreamOrientation.ROTATE_90:
                        mStreamingOrientation = 90;
                        break;
                    case LivitConstants.LivitStreamOrientation.NORMAL:
                        mStreamingOrientation = 0;
                        break;
                }
            }
        }

        // Only flat playback (videoMode 0) is laid out here. The 360 and cardboard modes keep
        // their own layout, and videoSizeSetupDone stays false for them.
        if ((vrPlayerView != null) && (vrPlayerMode.videoMode == 0)) {
            Crashlytics.log(Log.DEBUG, "PlayActivity", "Orientation = " + mStreamingOrientation);

            vrPlayerView.setRotation(mStreamingOrientation);

            // Compares the aspect ratios of video and screen. For example, 1920x1080 video on a
            // 1080x1920 screen gives 1.78 against 0.5625.
            float scale = 1.0f * videoWidth / (videoHeight * 1.0f);
            float screenScale = 1.0f * width / (height * 1.0f);

            Crashlytics.log(Log.DEBUG, "PlayActivity", "Scale = " + scale);

            RelativeLayout.LayoutParams lp;
            // Unrotated case: a video wider than the screen fills the width. In the example, the
            // view becomes 1080 by (int)(1080 / 1.78) = 607. A narrower video fills the height
            // instead.
            if (mStreamingOrientation % 180 == 0) {
                if (scale <= screenScale) {
                    lp = new RelativeLayout.LayoutParams((int) (height * scale), height);
                } else {
                    lp = new RelativeLayout.LayoutParams(width, (int) (width / scale));
                }
                vrPlayerView.setScaleX(1.0f);
            } else {
                // For 90 or 270 degrees, the ratio is inverted, since the view is turned on its
                // side. For example, 720x1280 video gives 0.5625, and inverted 1.78.
                scale = 1.0f / scale;
                if (scale > screenScale) {
                    lp = new RelativeLayout.LayoutParams((int) (width * scale), width);
                } else {
                    lp = new RelativeLayout.LayoutParams(height, (int) (height * scale));
                }
                // If the unrotated view is wider than the screen, it is squeezed horizontally.
                // With 720x1280 video on a 1080x1920 screen, the view is 1920 by 1080, wider than
                // 1080, so scaleX becomes 1 / 1.78, about 0.5625.
                if (lp.width > width) {
                    this.vrPlayerView.setScaleX(1.0f / scale);
                } else {
                    this.vrPlayerView.setScaleX(1.0f);
                }
            }

            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            vrPlayerView.setLayoutParams(lp);

            videoSizeSetupDone = true;
        }
    }

    /**
     * Creates the VR player in the vrplayer_view slot, picks its mode from the stream type, wires
     * the cardboard toggle and the media callbacks, and builds the connect dialog. It requires
     * that stream is set. None of this happens if the activity is finishing.
     */
    private void loadMedia() {
        Crashlytics.log(Log.DEBUG, "PlayActivity", "Loading url: " + this.stream.streamUrl);

        mProgressBar = this.findViewById(R.id.progressBar);

        if (!isFinishing()) {
            vrPlayer = PlayerFactory.newPlayer();

            vrPlayer.replaceFragment(this, R.id.vrplayer_view);

            vrPlayer.setVrImageProvider(new DefaultVRImageProvider() {
                @Override
                public Bitmap bottomImage() {
                    return BitmapUtils.decodeBitmapFromResource(PlayActivity.this, R.drawable.image_vr_bottom_small);
                }

                @Override
                public Bitmap loadingImage() {
                    return BitmapUtils.decodeBitmapFromResource(PlayActivity.this, R.drawable.sphere_placeholder);
                }
            });

            // The four known camera types get 360-style modes built with different values. Any
            // other type falls back to flat mode 0, the only mode that changeVideoSize lays out.
            switch (this.stream.type) {
                case LivitConstants.LivitStreamType.STREAM_TYPE_360FLY:
                    vrPlayerMode = new VRPlayerMode(1, 1);
                    break;
                case LivitConstants.LivitStreamType.STREAM_TYPE_OZO:
                    vrPlayerMode = new VRPlayerMode(1, 3, 2);
                    break;
                case LivitConstants.LivitStreamType.STREAM_TYPE_PANO:
                    vrPlayerMode = new VRPlayerMode(1, 2);
                    break;
                case LivitConstants.LivitStreamType.STREAM_TYPE_SONY:
                    vrPlayerMode = new VRPlayerMode(1, 2);
                    break;
                default:
                    vrPlayerMode = new VRPlayerMode(0);
                    break;
            }
            vrPlayer.setupWithMode(vrPlayerMode);

            button_cardboard = (ImageButton) this.findViewById(R.id.button_cardboard);
            button_cardboard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggle between 360 mode (1) and cardboard VR mode (2)
                    if (vrPlayerMode.videoMode == 1) {
                        // The toggle carries over vrFormat and leftEyePosition. Modes other than 1
                        // or 2 are set up again unchanged.
                        vrPlayerMode = new VRPlayerMode(2, (vrPlayerMode.vrFormat), vrPlayerMode.leftEyePosition);
                    } else if (vrPlayerMode.videoMode == 2) {
                        vrPlayerMode = new VRPlayerMode(1, (vrPlayerMode.vrFormat), vrPlayerMode.leftEyePosition);
                    }
                    vrPlayer.setupWithMode(vrPlayerMode);
                }
            });

            viewers_count.setVisibility(View.VISIBLE);
            // The cardboard button shows only in mode 1 on a device that lists the armeabi-v7a
            // ABI. From Lollipop on, every supported ABI is checked; earlier devices check only
            // the primary CPU ABI.
            button_cardboard.setVisibility(View.INVISIBLE);
            if (vrPlayerMode.videoMode == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    for (String type : Build.SUPPORTED_ABIS) {
                        if (type.equalsIgnoreCase("armeabi-v7a")) {
                            button_cardboard.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    if (Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) {
                        button_cardboard.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The view reference is taken after the player fragment is placed, so it refers to the
            // view that changeVideoSize and the orientation runnables act on.
            vrPlayerView = this.findViewById(R.id.vrplayer_view);
            mIsPlaying = false;

            // These callbacks link player events to this screen. Errors and end of media open the
            // end dialog, view readiness starts loading the URL, and the first playback start
            // begins saved-orientation replay. Taps toggle the overlay, and the first real size
            // sets the layout.
            vrPlayer.setMediaAdapter(new DefaultMediaAdapter(vrPlayer) {
                private boolean uiVisible = true;

                @Override
                public void onError(int error) {
                    // The error code is logged, then handled like a normal end, so the user sees
                    // the end dialog with retry and close.
                    Crashlytics.logException(new Exception(String.format("Video Error: %d", error)));
                    onCompletion(null);
                }

                @Override
                public void onEndReached() {
                    // Clearing mIsPlaying means a restart from the dialog counts as a first start
                    // again, so a saved stream's orientation schedule is set up once more.
                    mIsPlaying = false;
                    onCompletion(null);
                }

                @Override
                public void onMediaViewReady(SurfaceTexture texture) {
                    // The URL is loaded only after the surface exists, on the UI thread.
                    // ROTATE_180 streams also get player orientation value 3 first.
                    super.onMediaViewReady(texture);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vrPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            if ((stream.orientation != null) && stream.orientation.equals(LivitConstants.LivitStreamOrientation.ROTATE_180)) {
                                vrPlayer.setOrientation(3);
                            }

                            Crashlytics.log(Log.DEBUG, "PlayActivity", "Loading 360 url: " + stream.streamUrl);
                            vrPlayer.prepareWithURL(stream.streamUrl);
                            Crashlytics.log(Log.DEBUG, "PlayActivity", "prepareVideo called");
                        }
                    });
                }

                @Override
                public void onPlaybackStarted() {
                    super.onPlaybackStarted();
                    // A saved stream replays its recorded orientations from each start.
                    if (!mIsPlaying && stream.state.equals(LivitConstants.LivitStreamStatus.SAVED))
                        updateSavedOrientation(0);
                    mIsPlaying = true;
                    // The progress bar is made fully transparent rather than removed, so it no
                    // longer shows once frames start.
                    mProgressBar.setAlpha(0f);
                }

                // Taps are ignored until playback starts. After that, each tap toggles between the
                // full overlay and the immersive flags below, which hide the overlay, gradients
                // and system bars.
                @Override
                public void onSingleTap() {
                    super.onSingleTap();

                    if (mIsPlaying) {
                        uiVisible = !uiVisible;

                        if (uiVisible) {
                            vrPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            play_layout.setVisibility(View.VISIBLE);
                            top_gradient.setVisibility(View.VISIBLE);
                            bottom_gradient.setVisibility(View.VISIBLE);
                        } else {
                            vrPlayerView.setSystemUiVisibility(visibility_flags);
                            play_layout.setVisibility(View.INVISIBLE);
                            top_gradient.setVisibility(View.INVISIBLE);
                            bottom_gradient.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    super.onVideoSizeChanged(width, height);

                    // initial size setup only
                    if ((width > 0) && (height > 0) && (!videoSizeSetupDone)) {
                        Crashlytics.log(Log.DEBUG, "PlayActivity", "Video size changed: " + width + "x" + height);
                        videoWidth = width;
                        videoHeight = height;
                        changeVideoSize(width, height);
                    }
                }
            });

            viewers_count.setVisibility(View.VISIBLE);

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Livit");
            progressDialog.setMessage("Connecting...");
            progressDialog.setCancelable(true);
        }
    }

    /**
     * Hides the status and navigation bars, with sticky immersive mode, so a swipe shows them only
     * briefly. It is used when a tap hides the overlay.
     */
    private int visibility_flags = View.STATUS_BAR_HIDDEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Turns off the comment list's fading edge when every comment fits on screen, and sets it to
     * 50dp otherwise. It runs after a short delay, once rows are laid out.
     */
    private final Runnable setFadingEdgeLength = new Runnable() {
        @Override
        public void run() {
            int firstComplete = llm_comments.findFirstCompletelyVisibleItemPosition();
            int lastComplete = llm_comments.findLastCompletelyVisibleItemPosition();
            // For example, with 5 comments and fully visible positions 0 to 4, the count is 4 - 0
            // + 1 = 5, so there is no fade. With 12 comments, the list fades.
            if ((lastComplete - firstComplete + 1) == comments.size()) {
                rv_comments.setFadingEdgeLength(0);
            } else {
                rv_comments.setFadingEdgeLength(LivitUtils.dpToPixels(context, 50.0f));
            }
        }
    };

    /**
     * Runs when the server acknowledges the join. Whatever it contains, the stream fetch starts,
     * so a failed join still loads the stream over HTTP.
     */
    Ack respJoinRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.joinroom", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            new PlayActivity.RequestStreamStartWatch().execute();
            if (args.length > 0) {
            }
        }
    };

    /**
     * Only logs the server's reply to leaving the room.
     */
    Ack respLeaveRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.leaveroom", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if (args.length > 0) {
            }
        }
    };

    /**
     * Only logs the clap acknowledgement. The claps total reaches this screen through
     * respClapsTotal and setupData.
     */
    Ack respClap = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.doclap", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if (args.length > 0) {
            }
        }
    };

    /**
     * Runs on the socket thread. The text and name are URL-decoded before the comment is inserted
     * at the top, on the UI thread. A decoding or parsing failure drops the message before it
     * reaches the list.
     */
    Emitter.Listener respNewComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.newComment", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            // The JSON is parsed with Gson, and text and name are decoded as UTF-8, on the socket
            // thread. Only the list change goes to the UI thread.
            if (args != null) {
                try {
                    if (args.length > 0) {
                        JSONObject obj = (JSONObject) args[0];
                        final LivitComment newItem = new Gson().fromJson(obj.toString(), LivitComment.class);
                        newItem.text = URLDecoder.decode(newItem.text, "UTF-8");
                        newItem.name = URLDecoder.decode(newItem.name, "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The newest comment goes to index 0, the bottom of the reversed
                                // list. The list is shown if it was hidden, scrolled to the newest
                                // comment, and its fade check is rerun.
                                comments.add(0, newItem);
                                if (rv_comments.getVisibility() != View.VISIBLE) {
                                    rv_comments.setVisibility(View.VISIBLE);
                                }
                                adapterComments.notifyDataSetChanged();
                                rv_comments.scrollToPosition(0);
                                rv_comments.postDelayed(setFadingEdgeLength, 100);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.newComment", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * Adds viewers from a JSON array of presence objects. Entries without an "id" are skipped, and
     * an entry whose id is already in the strip is not added twice.
     */
    Emitter.Listener respPresenceNew = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.presence.new", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if ((args.length > 0)) {
                try {
                    JSONArray response_ack = (JSONArray) args[0];
                    for (int i = 0; i < response_ack.length(); i++) {
                        JSONObject obj = response_ack.getJSONObject(i);
                        if (obj.has("id")) {
                            final int id = obj.getInt("id");
                            final String name = obj.optString("name");
                            // The strip's list is read and changed on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The duplicate check runs on the UI thread, right before the
                                    // insert, against the list as it is at that moment.
                                    boolean is_new = true;
                                    for (LivitStreamer l : viewers) {
                                        if (l.id.equals(id)) {
                                            is_new = false;
                                        }
                                    }
                                    if (is_new) {
                                        LivitStreamer newItem = new LivitStreamer();
                                        newItem.id = id;
                                        newItem.username = name;
                                        viewers.add(newItem);
                                        // Only the appended row is announced, so the strip adds
                                        // one item instead of rebinding every row.
                                        adapterViewers.notifyItemInserted(viewers.size() - 1);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.respPresenceNew", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * Removes viewers by id from a JSON array of presence objects. The current user's own id is
     * ignored, so this device never removes itself from its own strip.
     */
    Emitter.Listener respPresenceDelete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.presence.delete", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if ((args.length > 0)) {
                try {
                    JSONArray response_ack = (JSONArray) args[0];
                    for (int i = 0; i < response_ack.length(); i++) {
                        JSONObject obj = response_ack.getJSONObject(i);
                        if (obj.has("id")) {
                            final int id = obj.getInt("id");
                            if (!LivitUser.CurrentUser().id.equals(id)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < viewers.size(); j++) {
                                            if (viewers.get(j).id.equals(id)) {
                                                viewers.remove(j);
                                                adapterViewers.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.respPresenceDelete", ex.getMessage());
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
            Crashlytics.log(Log.DEBUG, "PlayActivity.claps.total", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if (args.length > 0) {
                // A message without "claps" keeps the current count, because optInt falls back to
                // clapsCount.
                clapsCount = ((JSONObject) args[0]).optInt("claps", clapsCount);
            }
        }
    };

    /**
     * Handles counter messages: "c" sets the live viewer count and its label, and "v" sets the
     * views count that the end dialog shows. Either key can come without the other.
     */
    Emitter.Listener respCounterUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.counter.update", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if ((args.length > 0)) {
                try {
                    JSONObject obj = (JSONObject) args[0];
                    if (obj.has("c")) {
                        viewersCount = obj.getInt("c");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The label uses the singular only for exactly 1. For example, 1
                                // gives "1 viewer" and 0 gives "0 viewers".
                                viewers_count.setText("" + viewersCount + ((viewersCount == 1) ? " viewer" : " viewers"));
                            }
                        });
                    }
                    if (obj.has("v")) {
                        viewsCount = obj.getInt("v");
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.respCounterUpdate", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * Applies an orientation change announced for this stream after a delay. Messages for other
     * stream ids, or any that arrive before the player exists, are ignored.
     */
    Emitter.Listener respUpdateOrientation = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "PlayActivity.stream.updateorientation", ((args.length > 0) ? "resp:" + args[0] : "no resp"));
            if ((args.length > 0)) {
                try {
                    JSONObject msg = (JSONObject) args[0];
                    Integer streamId = msg.optInt("streamid");

                    // optInt returns 0 for a missing key, so a message without "streamid" matches
                    // only a stream whose id is 0.
                    if (streamId.equals(stream.id)
                            && (vrPlayer != null)) {
                        final Integer second = msg.optInt("second");
                        final Integer orientation = msg.optInt("orientation");
                        // For a saved stream, the change waits until its recorded second. For
                        // example, second 30 at position 25000 ms waits 5000 ms, and a past second
                        // applies at once.
                        long change_time = Math.max(0, (second * 1000) - vrPlayer.getCurrentPosition());
                        if (stream.state.equals(LivitConstants.LivitStreamStatus.LIVE)) {
                            // Live streams apply the change after a fixed 8 second delay
                            change_time = 8000;
                        }
                        vrPlayerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    stream.orientation = orientation;
                                    changeVideoSize(videoWidth, videoHeight);
                                }
                            }
                        }, change_time);
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.respUpdateOrientation", ex.getMessage());
                    Crashlytics.logException(ex);
                }
            }
        }
    };

    /**
     * Deletes a stream in the background. A null result means the request failed, and the toast
     * then adds the last error's message, or its desc when there is no message. True shows a
     * confirmation and leaves through onBackPressed, which also leaves the room.
     */
    public class RequestDeleteStreamTask extends AsyncTask<Void, Void, Boolean> {
        private int streamid;

        RequestDeleteStreamTask(int streamid) {
            this.streamid = streamid;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return LivitRequest.requestStreamDelete(LivitUser.CurrentUser(), streamid);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                LivitError livitError = LivitRequest.lastError;
                String message = "";
                if (livitError != null) {
                    if (livitError.message != null) {
                        message = livitError.message + "\n" + message;
                    } else if (livitError.desc != null) {
                        message = livitError.desc + "\n" + message;
                    }
                }
                Toast.makeText(context, "Stream was not deleted\n" + message, Toast.LENGTH_LONG).show();
            } else if (result) {
                Toast.makeText(context, "Stream was deleted", Toast.LENGTH_LONG).show();
                onBackPressed();
            } else {
                Toast.makeText(context, "Stream was not deleted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends an abuse report of the given type for the loaded stream. Only a true result shows a
     * toast; null or false pass silently.
     */
    private class RequestReportStreamTask extends AsyncTask<Void, Void, Boolean> {
        private int type;

        RequestReportStreamTask(int type) {
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return LivitRequest.requestAbuseReport(LivitUser.CurrentUser(), stream, type);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result) {
                    Toast.makeText(context, "Stream was reported", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches the stream for streamID after the room join. On success, it stores the stream and
     * runs setupData, loadMedia and handOffPlayer in that order, because each later step reads the
     * views or player that the earlier ones set up. A null result leaves the screen in its loading
     * state.
     */
    private class RequestStreamStartWatch extends AsyncTask<Void, Void, LivitStream> {
        @Override
        protected LivitStream doInBackground(Void... arg0) {
            return LivitRequest.requestStreamStartWatch(LivitUser.CurrentUser(), streamID);
        }

        @Override
        protected void onPostExecute(LivitStream mStream) {
            // Any exception in setup is logged and then thrown again.
            if (mStream != null) {
                stream = mStream;
                try {
                    setupData();
                    loadMedia();
                    handOffPlayer();
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.requestStreamStartWatch", ex.getMessage());
                    Crashlytics.logException(ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Forwards the loaded stream. A null result only logs the error message, and true shows a
     * toast.
     */
    private class RequestStreamReliv extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            return LivitRequest.requestStreamReliv(LivitUser.CurrentUser(), stream);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                LivitError err = LivitRequest.lastError;
                if ((err != null) && (err.message != null)) {
                    Crashlytics.log(Log.ERROR, "PlayActivity.Reliv", err.message);
                }
            } else if (result) {
                Toast.makeText(getApplicationContext(), "Stream relived", Toast.LENGTH_SHORT).show();
            }
            // The stream is marked as forwarded and the button hidden whatever the result, so the
            // reliv button cannot be pressed again on this screen.
            isForwarded = 1;
            relivImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts the text stored in the comment field for this streamID. Nothing is added to the list
     * here; comments enter it only through setupData and respNewComment.
     */
    private class RequestCreateComment extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            return LivitRequest.requestCreateComment(LivitUser.CurrentUser(), streamID, comment);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
