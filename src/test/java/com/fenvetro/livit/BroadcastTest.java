/*
 * Drives the broadcast flow end to end through AppHost. Most tests sign up a user, open the
 * broadcast screen from the feed with a chosen set of permissions, then click views, send touches
 * and permission answers, and check the screen, toasts, dialogs, log lines, and what the server
 * reports through LivitRequest or a viewer's socket. Checks against the server poll through
 * host.waitUntil, because the app's calls run on background threads. The 360 camera test starts a
 * second server process on another port and points the HTTP proxy property at it, restoring it in
 * finally.
 */
package com.fenvetro.livit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.preference.PreferenceManager;

import com.fenvetro.livit.LivitPlatform.LivitChatMessage;
import com.fenvetro.livit.LivitPlatform.LivitFeed;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.GroupsActivity;
import com.fenvetro.livit.activities.StreamingActivity;
import com.fenvetro.livit.activities.StreamsActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import net.majorkernelpanic.streaming.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import io.socket.client.Socket;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: going live from the phone camera and the 360fly camera, scheduling, links, groups, stop and save. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest extends LivitTestBase {

    /**
     * The four permissions the screen requests in turn: storage first, then the camera, then the
     * microphone.
     */
    private static final String[] ALL = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO};

    /**
     * The tests treat a user as verified once requestSendConfirmation succeeds. Without it, the
     * go-live button shows the verify dialog instead of the broadcast screen.
     */
    private static LivitUser verifiedUser(String prefix) {
        LivitUser user = signUpNewUser(prefix);
        assertTrue(LivitRequest.requestSendConfirmation(user));
        return user;
    }

    /** From the app's start, the feed's go-live button opens the broadcast screen with these permissions granted. */
    private StreamingActivity openBroadcast(String... granted) {
        // Granted before the app starts, so the screen's permission checks see them when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        host.startApp();
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        // The click waits for a connected socket, so the broadcast screen opens with one.
        host.waitUntil("socket", LivitSocket::isConnected);
        feed.findViewById(R.id.startstream).performClick();
        // step launches the activity that the click started.
        host.step();
        return host.waitFor(StreamingActivity.class);
    }

    /**
     * The wait ends when the streaming layout is visible and the action bar title starts with
     * LIVE; a group stream shows LIVE\nDivers, for example.
     */
    private void goLive(StreamingActivity screen, String title, int button) {
        ((EditText) screen.findViewById(R.id.stream_title)).setText(title);
        screen.findViewById(button).performClick();
        host.waitUntil("live screen", () -> screen.findViewById(R.id.streaming_layout).getVisibility() == View.VISIBLE
                && text(screen, R.id.actionbar_textview).startsWith("LIVE"));
    }

    /** The user's stream with this title, once the server lists it in that part of the user's feed. */
    private LivitStream waitForStream(LivitUser user, String title, Function<LivitFeed, List<LivitStream>> part) {
        // A one-element array lets the lambda hand out the match. Each poll fetches only page 0,
        // and the last stream there with the title wins.
        LivitStream[] found = new LivitStream[1];
        host.waitUntil(title + " in the feed", () -> {
            for (LivitStream s : part.apply(LivitRequest.requestFeedPage(user, 0))) {
                if (title.equals(s.title)) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Compares only the latest toast, so a toast already replaced by a later one never matches.
     */
    private void waitForLatestToast(String text) {
        host.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The orientation is the sensor rotation in degrees that ShadowCamera reports for the camera.
     */
    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * A down, move, up gesture at y 300 over 100 ms of event time, passing the midpoint. From 500
     * to 100 it moves left through x 300.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * A single event at (10, 10); tests pair DOWN and UP themselves to control how long a press
     * lasts.
     */
    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /** Another user's device, in the stream's room. */
    private Socket viewerSocket(LivitUser viewer, int streamId) throws Exception {
        // The socket joins the room named by the stream id as a decimal string, so stream 42 joins
        // room "42".
        Socket socket = device(viewer);
        socket.emit("joinroom", String.valueOf(streamId));
        return socket;
    }

    /**
     * Checks that a follower finds the stream in the live part of the feed and in the global live
     * list. The broadcaster's screen then shows the bitrate, the viewer list and count, comments
     * both ways and claps, and drops the viewer on disconnect.
     */
    @Test
    public void goLiveFromPhoneCameraReachesFollowersWithCommentsViewersAndClaps() throws Exception {
        LivitUser viewer = signUpNewUser("viewer");
        LivitUser me = verifiedUser("cast");
        assertTrue(LivitRequest.requestFollow(viewer, me.id));
        // Storage and camera are granted and the microphone is not, so the screen requests only
        // RECORD_AUDIO.
        StreamingActivity screen = openBroadcast(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);

        // the microphone is asked for; the user allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // The answer is delivered by calling the callback directly with the request code the
        // screen used.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("REQUEST_RECORD_AUDIO Granted", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse("no 360fly camera is connected", screen.findViewById(R.id.button_360_stream).isEnabled());

        goLive(screen, "Morning run", R.id.button_go_public);
        LivitStream live = waitForStream(viewer, "Morning run", feed -> feed.live);
        // This phone-camera stream is stored with type 3, while the 360 camera path below yields
        // 1.
        assertEquals(Integer.valueOf(3), live.type);
        boolean global = false;
        // Keeps scanning but remembers any match by id.
        for (LivitStream s : LivitRequest.requestLive(viewer)) global |= s.id.equals(live.id);
        assertTrue("the global list shows it", global);
        advance(1000);
        assertEquals("864 kbps", text(screen, R.id.bitrate));

        Socket socket = viewerSocket(viewer, live.id);
        try {
            AtomicInteger claps = new AtomicInteger();
            // The claps.total event carries a JSON object; optInt yields 0 when its claps field is
            // missing.
            socket.on("claps.total", args -> claps.set(((JSONObject) args[0]).optInt("claps")));
            RecyclerView viewers = (RecyclerView) screen.findViewById(R.id.rvViewers);
            // The broadcaster must see the viewer both as a row in the list and in the count text.
            host.waitUntil("the viewer", () -> viewers.getAdapter().getItemCount() == 1);
            host.waitForText("1 viewer");

            assertTrue(LivitRequest.requestCreateComment(viewer, live.id, "Nice view"));
            host.waitForText("Nice view");
            host.waitForText("@" + viewer.username);
            EditText say = (EditText) screen.findViewById(R.id.say);
            say.setText("Thanks for watching");
            // The keyboard's done action sends the comment.
            say.onEditorAction(EditorInfo.IME_ACTION_DONE);
            host.waitForText("Thanks for watching");

            screen.findViewById(R.id.button_clap).performClick();
            host.waitUntil("clap", () -> claps.get() == 1);

            // Disconnecting is the viewer leaving. The disconnect in finally also closes the
            // socket when an assertion fails earlier.
            socket.disconnect();
            host.waitForText("0 viewers");
            host.waitUntil("the viewer left", () -> viewers.getAdapter().getItemCount() == 0);
        } finally {
            socket.disconnect();
        }
    }

    /**
     * Registers two cameras, then checks that flash follows the camera and a swipe switches
     * cameras. It also checks that the variable-bitrate button makes the encoder follow the
     * measured rate, and that switching cameras while live updates the stored orientation.
     */
    @Test
    public void adaptiveBitrateFlashMuteAndCameraSwitchReportOrientation() {
        LivitUser me = verifiedUser("cast");
        // The two cameras get different sensor orientations, 90 and 270 degrees.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        StreamingActivity screen = openBroadcast(ALL);
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
        View flash = screen.findViewById(R.id.flash);

        // the preview surface appears: back camera, flash available
        screen.surfaceCreated(surface.getHolder());
        // Runs what surfaceCreated posted before flash is checked.
        host.step();
        assertTrue(flash.isEnabled());
        screen.findViewById(R.id.button_switch_camera).performClick();
        host.step();
        assertFalse("the front camera has no flash", flash.isEnabled());
        // A leftward swipe from x 500 to 100 goes back to the back camera, so flash is enabled
        // again.
        swipe(surface, 500, 100);
        host.step();
        assertTrue(flash.isEnabled());

        goLive(screen, "Adaptive", R.id.button_go_public_vbr);
        LivitStream live = waitForStream(me, "Adaptive", feed -> feed.live);
        assertEquals("landscape from the back camera", Integer.valueOf(6), live.orientation);
        advance(1000);
        boolean raised = false;
        // No log line under this tag may carry a zero first rate, and at least one must start with
        // setRates: 806400.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StreamingActivity.onBitrateUpdate")) {
            assertFalse(item.msg, item.msg.startsWith("setRates: 0 "));
            raised |= item.msg.startsWith("setRates: 806400 ");
        }
        assertTrue("the encoder rate follows the measured rate", raised);

        // The first right icon turns the flash on, seen as the tag "on". The second mutes the
        // microphone, which AudioManager then reports.
        screen.findViewById(R.id.actionbar_righticon).performClick();
        assertEquals("on", flash.getTag());
        screen.findViewById(R.id.actionbar_righticon2).performClick();
        assertEquals("Mic muted", ShadowToast.getTextOfLatestToast());
        assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // while live a swipe swaps to the front camera, and the new orientation is reported
        swipe(surface, 100, 500);
        waitForLatestToast("Orientation was saved");
        // The feed is polled until the stored orientation becomes 8.
        assertEquals(Integer.valueOf(8), waitForStream(me, "Adaptive", feed -> feed.live).orientation);
    }

    /**
     * The stored preference is set before the screen opens. The session's camera is then read by
     * reflection from the mSession field.
     */
    @Test
    public void selfieOptionStartsOnTheFrontCamera() {
        verifiedUser("selfie");
        // as OptionsActivity's front camera switch stores it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("options_selfie", true).apply();
        StreamingActivity screen = openBroadcast(ALL);
        Session session = ReflectionHelpers.getField(screen, "mSession");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, session.getCamera());
    }

    /**
     * The camera is withheld and then denied. The screen shows a toast and finishes, and the waits
     * let step pop it back to the feed.
     */
    @Test
    public void deniedPermissionShowsToastAndCloses() {
        verifiedUser("cast");
        StreamingActivity screen = openBroadcast(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.step();
        assertEquals("REQUEST_CAMERA Denied", ShadowToast.getTextOfLatestToast());
        host.waitFor(StreamsActivity.class);
    }

    /**
     * With nothing granted up front, each request follows the answer to the one before it:
     * storage, then camera, then microphone.
     */
    @Test
    public void firstLaunchAsksForEachPermissionInTurn() {
        verifiedUser("first");
        StreamingActivity screen = openBroadcast();
        for (String[] asked : new String[][]{{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, {CAMERA}, {RECORD_AUDIO}}) {
            assertArrayEquals(asked, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            // the user allows it; the answer returns as the system sends it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // The answer arrives as an activity result for the permission request intent. new
            // int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every name counts as granted.
            shadowOf(screen).receiveResult(screen.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        }
        // step runs what the last answer posted; the toast then reports the microphone.
        host.step();
        assertEquals("REQUEST_RECORD_AUDIO Granted", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unverifiedUserIsAskedToVerifyFirst() {
        signUpNewUser("fresh");
        host.startApp();
        // Unlike openBroadcast, nothing waits for the socket, and no permissions are granted.
        host.waitFor(StreamsActivity.class).findViewById(R.id.startstream).performClick();
        host.step();
        AlertDialog oops = (AlertDialog) host.dialog();
        assertNotNull(oops);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.verify_before_content),
                shadowOf(oops).getMessage().toString());
        // The dialog shows over the feed; no broadcast screen was launched.
        assertTrue(host.current() instanceof StreamsActivity);
    }

    @Test
    public void shareButtonsAreInDevelopment() {
        verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        screen.findViewById(R.id.button_facebook).performClick();
        assertEquals("Facebook (In development)", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.button_twitter).performClick();
        assertEquals("Twitter (In development)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goLiveIn360FromConnectedCamera() throws Exception {
        // The camera's server listens on the main server's port plus 2 and is started with
        // --camera-connected. The proxy property is pointed at it so the app talks to it.
        int port = LivitServer.port() + 2;
        Process camera = new ProcessBuilder("java", "-jar", "stubs/server/target/livit-server.jar",
                "--port", String.valueOf(port), "--camera-connected").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            System.setProperty("http.proxyPort", String.valueOf(port));
            LivitApplication app = (LivitApplication) RuntimeEnvironment.getApplication();
            // Checks every 50 ms until the port accepts connections and the app reports the
            // camera; the assertion fails once TIMEOUT passes.
            for (long end = System.currentTimeMillis() + AppHost.TIMEOUT; !listening(port) || !app.isCameraConnected(); Thread.sleep(50)) {
                assertTrue("the camera is seen", System.currentTimeMillis() < end);
            }
            LivitUser me = verifiedUser("fly");
            StreamingActivity screen = openBroadcast(ALL);
            assertTrue(screen.findViewById(R.id.button_360_stream).isEnabled());

            screen.findViewById(R.id.button_360_stream_1).performClick();
            advance(500);
            // the camera's stream plays: its frames reach the started decoder from the drawing thread
            host.waitUntil("the camera's frames decoded", () -> ReflectionHelpers.<Long>getField(screen, "dts") > 0);
            // The decoder is configured and the drawing thread is still running; the shotglass
            // view is shown, and the session uses the camera's square 1504 px format.
            assertTrue(ReflectionHelpers.<Boolean>getField(screen, "mConfigured"));
            assertTrue(ReflectionHelpers.<Thread>getField(screen, "drawLooper").isAlive());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.shotglass).getVisibility());
            Session session = ReflectionHelpers.getField(screen, "mSession");
            assertEquals("1504x1504 px, 30 fps, 500 kbps", session.getVideoTrack().getVideoQuality().toString());
            assertFalse("back on the phone's network", app.isWiFiActivated());

            goLive(screen, "Over the bay", R.id.button_go_public);
            assertEquals("a 360fly stream", Integer.valueOf(1), waitForStream(me, "Over the bay", feed -> feed.live).type);
        } finally {
            // Stops the camera server and restores the proxy to the main server's port, even if an
            // assertion failed.
            camera.destroy();
            System.setProperty("http.proxyPort", String.valueOf(LivitServer.port()));
        }
    }

    /**
     * True once something accepts a TCP connection on localhost at that port; any exception counts
     * as not listening.
     */
    private static boolean listening(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A past date keeps create disabled and tomorrow enables it. A cover image comes back through
     * onActivityResult. Creating returns to the feed, uploads the image and lists the stream under
     * upcoming, where a refresh shows it.
     */
    @Test
    public void scheduleInTheFutureWithCover() throws Exception {
        LivitUser me = verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        ((EditText) screen.findViewById(R.id.stream_title)).setText("Tomorrow's hike");
        screen.findViewById(R.id.button_schedule).performClick();
        assertEquals("Schedule Stream", text(screen, R.id.actionbar_textview));
        screen.findViewById(R.id.button_pick_time).performClick();
        host.step();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_pickers).getVisibility());
        DatePicker date = (DatePicker) screen.findViewById(R.id.date_picker);
        TimePicker time = (TimePicker) screen.findViewById(R.id.time_picker);
        View create = screen.findViewById(R.id.button_schedule_create);
        // -1 picks yesterday, which lies in the past even one hour later.
        pick(date, time, -1);
        assertFalse("yesterday can't be picked", create.isEnabled());
        pick(date, time, 1);
        assertTrue(create.isEnabled());

        // a cover picture from the gallery
        screen.findViewById(R.id.button_add_stream_pic).performClick();
        host.step();
        // The content resolver's shadow serves the PNG bytes for this URI.
        Uri cover = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(cover, new ByteArrayInputStream(png()));
        // The picture request is answered by calling onActivityResult directly with request code 1
        // and the URI.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onActivityResult",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().setData(cover)));

        create.performClick();
        StreamsActivity home = host.waitFor(StreamsActivity.class);
        waitForLatestToast("Stream image was uploaded");
        waitForStream(me, "Tomorrow's hike", feed -> feed.upcoming);
        home.onRefresh(); // pulled down
        host.waitForText("Tomorrow's hike");
    }

    /**
     * Sets the date to days from today and moves the hour forward, wrapping 23 to 0. At 23:30
     * today with days 1, this gives tomorrow at 00:30, still in the future.
     */
    private static void pick(DatePicker date, TimePicker time, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Only the hour changes; a wrap to 0 does not move the date already set.
        time.setHour((time.getHour() + 1) % 24);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zero pixels, so this encodes a black 16x9 picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Opens the add-link form and fills in the name. It fills the address only when one is given,
     * then submits with the keyboard's done action.
     */
    private void addLink(StreamingActivity screen, String name, String address) {
        screen.findViewById(R.id.actionbar_righticon).performClick();
        assertEquals("Add Link", text(screen, R.id.actionbar_textview));
        ((EditText) screen.findViewById(R.id.add_name)).setText(name);
        EditText link = (EditText) screen.findViewById(R.id.add_link);
        if (address != null) link.setText(address);
        link.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
    }

    /**
     * Saving a link needs both fields; with either empty, a toast shows and the form stays open.
     * In the saved library, clicking a row's card toggles whether that link is attached, and
     * delete removes it. The stream goes live with only the link still attached.
     */
    @Test
    public void linksNeedANameAndAnAddressAndAreChosenFromTheSavedLibrary() {
        LivitUser me = verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        screen.findViewById(R.id.button_links).performClick();
        assertEquals("Links", text(screen, R.id.actionbar_textview));

        addLink(screen, "Route map", null); // the address as the field starts
        assertEquals("Please fill link's name and address", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.links_add_layout).getVisibility());
        addLink(screen, "", "http://maps.example/route");
        assertEquals("Please fill link's name and address", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.links_add_layout).getVisibility());
        // Leaves the form after the two rejected attempts.
        screen.findViewById(R.id.actionbar_lefttextview).performClick();
        addLink(screen, "Route map", "http://maps.example/route");
        assertEquals("Links", text(screen, R.id.actionbar_textview));
        addLink(screen, "Old blog", "http://blog.example/old");
        RecyclerView attached = (RecyclerView) screen.findViewById(R.id.rv_links);
        row(screen, R.id.rv_links, "Old blog");

        // the library: the blog is unselected, so only the map stays attached
        screen.findViewById(R.id.actionbar_righticon2).performClick();
        assertEquals("Saved Links", text(screen, R.id.actionbar_textview));
        row(screen, R.id.rv_links_saved, "Old blog").findViewById(R.id.link_cv).performClick();
        // The left icon returns from the library to the attached list.
        screen.findViewById(R.id.actionbar_lefticon).performClick();
        host.step();
        assertEquals(1, attached.getAdapter().getItemCount());
        row(screen, R.id.rv_links, "Route map");

        // the blog is selected again and the map deleted from the library
        screen.findViewById(R.id.actionbar_righticon2).performClick();
        row(screen, R.id.rv_links_saved, "Old blog").findViewById(R.id.link_cv).performClick();
        row(screen, R.id.rv_links_saved, "Route map").findViewById(R.id.button_delete).performClick();
        host.step();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_links_saved)).getAdapter().getItemCount());
        screen.findViewById(R.id.actionbar_lefticon).performClick();
        host.step();
        row(screen, R.id.rv_links, "Old blog");
        assertEquals(1, attached.getAdapter().getItemCount());

        // Returns from the links view to the first screen before going live.
        screen.findViewById(R.id.actionbar_lefticon).performClick();
        goLive(screen, "With links", R.id.button_go_public);
        LivitStream live = waitForStream(me, "With links", feed -> feed.live);
        assertEquals(1, live.links.size());
        assertEquals("Old blog", live.links.get(0).text);
        assertEquals("http://blog.example/old", live.links.get(0).url);
    }

    /**
     * The group button opens the groups list. Picking a group's go-live icon returns to the same
     * broadcast screen with the group's name in its title. The stream then carries the group id
     * and posts a STRM message that a member sees in the group chat.
     */
    @Test
    public void groupButtonPicksGroupAndTheStreamGoesToItsChat() {
        LivitUser member = signUpNewUser("memb");
        LivitUser me = verifiedUser("lead");
        Integer group = LivitRequest.requestCreateGroup(me, "Divers");
        assertTrue(LivitRequest.requestGroupSync(me, group, Collections.singletonList(member.id), new ArrayList<Integer>()));
        StreamingActivity screen = openBroadcast(ALL);

        screen.findViewById(R.id.button_group_stream).performClick();
        host.step();
        GroupsActivity groups = host.waitFor(GroupsActivity.class);
        row(groups, R.id.rv, "Divers").findViewById(R.id.icon_go_live).performClick();
        host.step();
        // An identity check: the original screen is on top again, not a new one.
        assertTrue(screen == host.waitFor(StreamingActivity.class));
        assertEquals("Prepare for Streaming\nDivers", text(screen, R.id.actionbar_textview));

        goLive(screen, "Reef dive", R.id.button_go_public);
        assertEquals("LIVE\nDivers", text(screen, R.id.actionbar_textview));
        LivitStream live = waitForStream(me, "Reef dive", feed -> feed.live);
        assertEquals(group, live.groupId);
        host.waitUntil("the stream in the group's chat", () -> {
            for (LivitChatMessage message : LivitRequest.requestGroupChatList(member, group, 0)) {
                if ("STRM".equals(message.type)) return true;
            }
            return false;
        });
    }

    /**
     * With the account deleted, the go-live call fails. The toast shows the server's message, and
     * the initial layout stays in place of the streaming one.
     */
    @Test
    public void failedPrepareShowsTheErrorAndStaysOnTheFirstScreen() {
        LivitUser me = verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        assertTrue(LivitRequest.requestDeleteUser(me)); // the account is deleted on another device
        ((EditText) screen.findViewById(R.id.stream_title)).setText("Never");
        screen.findViewById(R.id.button_go_public).performClick();
        waitForLatestToast("Streaming failed Invalid token\n");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.initial_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.streaming_layout).getVisibility());
    }

    /**
     * Back is ignored while live. A short tap only shows the hold hint, and no dialog appears even
     * after advance(1500). Holding the close icon ends the stream and opens the end dialog, whose
     * clap count includes the broadcaster's own clap. Save keeps the stream in the saved part of
     * the feed.
     */
    @Test
    public void holdXStopsAndSaveKeepsTheStream() {
        LivitUser me = verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        goLive(screen, "Sunset", R.id.button_go_public);
        waitForStream(me, "Sunset", feed -> feed.live);
        screen.findViewById(R.id.button_clap).performClick();
        host.back();
        assertTrue("back is ignored while live", screen == host.current());

        View close = screen.findViewById(R.id.actionbar_lefticon);
        touch(close, MotionEvent.ACTION_DOWN);
        touch(close, MotionEvent.ACTION_UP);
        assertEquals("Hold X\nto stop", text(screen, R.id.actionbar_lefttextview));
        advance(1500);
        assertNull(host.dialog());
        long down = System.currentTimeMillis();
        touch(close, MotionEvent.ACTION_DOWN);
        // The press is held for 1.5 s of wall-clock time, then advance adds 1.5 s; no UP event is
        // sent.
        host.waitUntil("a 1.5 s hold", () -> System.currentTimeMillis() - down >= 1500);
        advance(1500);
        host.waitUntil("the end dialog", () -> host.dialog() != null);
        Dialog end = host.dialog();
        assertEquals("Stream ended", ((TextView) end.findViewById(R.id.title)).getText().toString());
        assertEquals("my clap is counted", "1", ((TextView) end.findViewById(R.id.clap_count)).getText().toString());
        end.findViewById(R.id.button_stop_save).performClick();
        waitForLatestToast("Stream was saved");
        host.waitFor(StreamsActivity.class);
        waitForStream(me, "Sunset", feed -> feed.saved);
    }

    /**
     * Pausing the live screen ends the stream on the server, and resuming it shows the end dialog.
     * Choosing stop without saving leaves nothing in any part of the feed.
     */
    @Test
    public void leavingWhileLiveStopsAndDiscardDropsTheStream() {
        LivitUser me = verifiedUser("cast");
        StreamingActivity screen = openBroadcast(ALL);
        goLive(screen, "Short one", R.id.button_go_public);
        LivitStream live = waitForStream(me, "Short one", feed -> feed.live);

        // the user switches to another app and comes back
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Instrumentation calls the lifecycle methods directly, outside AppHost's stack, as
        // leaving the app and coming back would.
        system.callActivityOnPause(screen);
        host.waitUntil("the stream ended", () -> {
            for (LivitStream s : LivitRequest.requestLive(me)) if (s.id.equals(live.id)) return false;
            return true;
        });
        system.callActivityOnResume(screen);
        Dialog end = host.dialog();
        assertNotNull(end);
        end.findViewById(R.id.button_stop).performClick();
        host.waitFor(StreamsActivity.class);
        LivitFeed after = LivitRequest.requestFeedPage(me, 0);
        assertTrue("nothing is kept", after.live.isEmpty() && after.saved.isEmpty() && after.upcoming.isEmpty());
    }
}
