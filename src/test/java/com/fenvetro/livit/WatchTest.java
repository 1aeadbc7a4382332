/*
 * Tests PlayActivity end to end under Robolectric. The first helpers set up the world outside the
 * app: streams are prepared, turned live by the owner's socket joining their room, and saved, and
 * a verified fan follows the owner. The next helpers act on the app and stand in for what a device
 * does by itself, such as making the flat view's surface, reporting the video size, touching the
 * screen and letting time pass while waiting. Each job then opens a stream from the feed and
 * checks one behaviour: viewers and comments, orientation changes, the end dialog and its buttons,
 * 360 and Cardboard modes, claps, relive, report, share, links or deletion.
 */
package com.fenvetro.livit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitLink;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.StreamingActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.activities.TermsActivity;
import com.fenvetro.livit.dialogs.ReportVideoDialog;
import com.fenvetro.livit.dialogs.StreamFinishDialog;
import com.fenvetro.vrplayer.streaming.fragments.VRPlayerFragment;
import com.obnebex.fly.streaming.player.DemoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: watching live and saved streams in PlayActivity, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends LivitTestBase {

    // ---- other devices and the server's data ------------------------------------------------

    private static LivitStream prepare(LivitUser owner, String title, int type, int orientation, Integer groupId, List<LivitLink> links) {
        // Builds the stream and has the server prepare it for owner; callers keep the returned
        // object rather than this one, and a null reply fails with the title as message.
        LivitStream stream = new LivitStream();
        stream.title = title;
        stream.state = 8;
        stream.type = type;
        stream.orientation = orientation;
        stream.groupId = groupId;
        stream.links = links;
        LivitStream prepared = LivitRequest.requestStreamPrepare(owner, stream);
        assertNotNull(title, prepared);
        return prepared;
    }

    /** The owner's broadcasting device joins the stream's room, which turns it live. */
    private LivitStream goLive(LivitUser owner, String title, int type, int orientation) throws Exception {
        return goLive(owner, prepare(owner, title, type, orientation, null, null));
    }

    private LivitStream goLive(LivitUser owner, LivitStream stream) throws Exception {
        // Rooms are named by the stream id as a string, as in every joinroom and leaveroom below.
        emit(device(owner), "joinroom", String.valueOf(stream.id));
        return stream;
    }

    private LivitStream saved(LivitUser owner, LivitStream stream) throws Exception {
        goLive(owner, stream);
        // Goes live before saving, so every saved stream in these jobs has first been live.
        assertTrue(LivitRequest.requestStreamSave(owner, stream.id));
        return stream;
    }

    /** A verified user following the owner; signed up last, so the app runs as this user. */
    private static LivitUser fan(LivitUser owner) {
        LivitUser me = signUpNewUser("fan");
        // Confirming makes the user verified, which the comment field needs;
        // unverifiedUserCannotComment signs its user up without this step.
        assertTrue(LivitRequest.requestSendConfirmation(me));
        assertTrue(LivitRequest.requestFollow(me, owner.id));
        return me;
    }

    // ---- the app --------------------------------------------------------------------------

    private View card(String title) {
        // Waits for the feed and then for a row titled title, and finds the row again afterwards
        // because the lambda's result is not kept; the click target is the row's cv view.
        RecyclerView list = (RecyclerView) host.waitFor(StreamsActivity.class).findViewById(R.id.rv);
        host.waitUntil("card " + title, () -> row(list, title) != null);
        return row(list, title).findViewById(R.id.cv);
    }

    /** From the app's start: the feed, then the card of the stream; waits for its header. */
    private PlayActivity openFromFeed(String title, LivitUser owner) {
        host.startApp();
        View card = card(title);
        // The card is clicked only once the app's socket reports a connection, so each job opens
        // the stream with the socket already up.
        host.waitUntil("socket", LivitSocket::isConnected);
        card.performClick();
        PlayActivity play = host.waitFor(PlayActivity.class);
        // The header starts with the owner's handle; for group streams the group name follows on a
        // second line, hence startsWith.
        host.waitUntil("header", () -> text(play, R.id.actionbar_textview).startsWith("@" + owner.username));
        return play;
    }

    /** The flat view's surface appears, as the system makes it on a device. */
    private void flatSurface(PlayActivity play) {
        // The view is added after the screen opens, so the helper waits for it; the listener then
        // gets a 1080x1920 surface on texture 0, as the system would hand over.
        host.waitUntil("flat view", () -> play.findViewById(R.id.plain_view) != null);
        TextureView view = (TextureView) play.findViewById(R.id.plain_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    /** The decoder tells the video's size, as it does on a device with the first frame. */
    private static void videoSize(PlayActivity play, int width, int height) {
        // DemoPlayer keeps its listeners in a private list, read here by reflection; each listener
        // gets the given width and height, with 0 and 1f for the last two arguments.
        List<DemoPlayer.Listener> listeners = ReflectionHelpers.getField(player(play).getPlayer(), "listeners");
        for (DemoPlayer.Listener listener : listeners) listener.onVideoSizeChanged(width, height, 0, 1f);
    }

    /** A finger down and up on the view. */
    private static void tap(View view) {
        // Down at 0 ms and up at 50 ms at the same point (10, 10) reads as a short tap rather than
        // a drag or long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private void waitPlaying(PlayActivity play) {
        // A progress bar faded to alpha 0 is taken as playback having started.
        host.waitUntil("playing", () -> play.findViewById(R.id.progressBar).getAlpha() == 0f);
    }

    private StreamFinishDialog waitEnd() {
        // Each check advances the clock 500 ms so delayed work can run, until a StreamFinishDialog
        // is the shown dialog.
        host.waitUntil("end dialog", () -> {
            advance(500);
            return host.dialog() instanceof StreamFinishDialog;
        });
        return (StreamFinishDialog) host.dialog();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    private static int count(PlayActivity play, int list) {
        return ((RecyclerView) play.findViewById(list)).getAdapter().getItemCount();
    }

    private static VRPlayerFragment player(PlayActivity play) {
        // Returns null when the screen never created its player, as
        // streamTheServerDoesNotKnowStaysLoading expects.
        return (VRPlayerFragment) play.getFragmentManager().findFragmentById(R.id.vrplayer_view);
    }

    private AlertDialog openMore(PlayActivity play) {
        // The right action-bar icon opens the more dialog; one step lets it show before it is
        // read.
        play.findViewById(R.id.actionbar_righticon).performClick();
        host.step();
        return (AlertDialog) host.dialog();
    }

    /** Taps the action of the snackbar the screen shows. */
    private void snackbarAction(View root, String action) {
        // Waits for a view with the action's text that is a Button, so matching message text alone
        // does not count.
        host.waitUntil("snackbar", () -> find(root, action) instanceof Button);
        find(root, action).performClick();
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void watchLiveStream() throws Exception {
        // other acts later from its own device; fan() comes after both sign-ups.
        LivitUser other = signUpNewUser("other");
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = prepare(owner, "Harbour live", 3, 1, null, null);
        Socket ownerDevice = device(owner);
        emit(ownerDevice, "joinroom", String.valueOf(stream.id));
        fan(owner);

        PlayActivity play = openFromFeed("Harbour live", owner);
        assertEquals("@" + owner.username, text(play, R.id.actionbar_textview));
        assertEquals(View.VISIBLE, play.findViewById(R.id.rvViewers).getVisibility());
        // Before anyone else joins, the list holds one viewer and the label is singular.
        assertEquals(1, count(play, R.id.rvViewers));
        assertEquals("1 viewer", text(play, R.id.viewers_count));

        // stream.type 3 is flat: the plain view plays, with no Cardboard button
        flatSurface(play);
        videoSize(play, 1280, 720);
        waitPlaying(play);
        assertEquals(View.VISIBLE, play.findViewById(R.id.plain_view).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.vr_view).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.button_cardboard).getVisibility());

        // a tap hides the overlay, the next one shows it
        tap(play.findViewById(R.id.plain_view));
        assertEquals(View.INVISIBLE, play.findViewById(R.id.play_layout).getVisibility());
        tap(play.findViewById(R.id.plain_view));
        assertEquals(View.VISIBLE, play.findViewById(R.id.play_layout).getVisibility());

        Socket otherDevice = device(other);
        // A second device joining raises the count to 2 with the plural label; its leaving brings
        // back 1 viewer.
        emit(otherDevice, "joinroom", String.valueOf(stream.id));
        host.waitUntil("2 viewers", () -> count(play, R.id.rvViewers) == 2 && text(play, R.id.viewers_count).equals("2 viewers"));
        // A comment made through the server reaches the open screen, shown with its author's
        // handle.
        assertTrue(LivitRequest.requestCreateComment(other, stream.id, "Hello from the pier"));
        RecyclerView comments = (RecyclerView) play.findViewById(R.id.rv_comments);
        host.waitUntil("comment", () -> row(comments, "Hello from the pier") != null);
        assertNotNull(find(row(comments, "Hello from the pier"), "@" + other.username));
        emit(otherDevice, "leaveroom", String.valueOf(stream.id));
        host.waitUntil("1 viewer", () -> count(play, R.id.rvViewers) == 1 && text(play, R.id.viewers_count).equals("1 viewer"));

        // the broadcaster turns the phone: a live stream follows 8 s later
        assertTrue(LivitRequest.requestStreamOrientation(owner, stream.id, 3, 6, null));
        View video = play.findViewById(R.id.vrplayer_view);
        // Each check advances 1000 ms, so the turn to 90 degrees is expected after about eight
        // checks rather than at once.
        host.waitUntil("turned", () -> {
            advance(1000);
            return video.getRotation() == 90f;
        });

        // the broadcaster stops: the playlist closes and the end dialog shows
        emit(ownerDevice, "leaveroom", String.valueOf(stream.id));
        waitEnd();
    }

    @Test
    public void watchSavedStreamReplaysOrientationsThenEnds() throws Exception {
        LivitUser other = signUpNewUser("other");
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = prepare(owner, "Recorded dive", 3, 1, null, null);
        goLive(owner, stream);
        // Two orientation records come before the save; the replay is expected to show the first
        // as 270 degrees and, within 600 ms of advanced time, the second as 90 degrees.
        assertTrue(LivitRequest.requestStreamOrientation(owner, stream.id, 0, 8, null));
        assertTrue(LivitRequest.requestStreamOrientation(owner, stream.id, 1, 6, null));
        assertTrue(LivitRequest.requestStreamSave(owner, stream.id));
        // another user watched the recording and clapped
        Socket otherDevice = device(other);
        emit(otherDevice, "joinroom", String.valueOf(stream.id));
        emit(otherDevice, "do.clap");
        // The end dialog below expects 1 clap and 2 views from this setup.
        assertNotNull(LivitRequest.requestStreamStartWatch(other, stream.id));
        fan(owner);

        PlayActivity play = openFromFeed("Recorded dive", owner);
        // A saved stream hides the viewers list.
        assertEquals(View.GONE, play.findViewById(R.id.rvViewers).getVisibility());
        View video = play.findViewById(R.id.vrplayer_view);
        flatSurface(play);
        videoSize(play, 1280, 720);
        waitPlaying(play);
        host.waitUntil("first orientation", () -> video.getRotation() == 270f);
        advance(600);
        assertEquals(90f, video.getRotation(), 0f);

        StreamFinishDialog end = waitEnd();
        assertTrue(host.screenText().contains("Stream Ended!"));
        assertEquals("1", ((TextView) end.findViewById(R.id.clap_count)).getText().toString());
        assertEquals("2", ((TextView) end.findViewById(R.id.view_count)).getText().toString());
        // A saved stream that is not a group's offers retry, close and relive, but not stream
        // back.
        assertEquals(View.VISIBLE, visibility(end, R.id.button_retry));
        assertEquals(View.VISIBLE, visibility(end, R.id.button_close));
        assertEquals(View.VISIBLE, visibility(end, R.id.button_reliv));
        assertEquals(View.GONE, visibility(end, R.id.button_stream_back));

        // retry plays the recording again, with its orientations
        end.findViewById(R.id.button_retry).performClick();
        // Retry dismisses the dialog and restarts the recording, so the first orientation shows
        // again before a second end dialog.
        host.step();
        assertFalse(end.isShowing());
        host.waitUntil("replayed", () -> video.getRotation() == 270f);
        StreamFinishDialog again = waitEnd();
        again.findViewById(R.id.button_close).performClick();
        host.waitFor(StreamsActivity.class);
        // the player's screen is gone, and with it the lock that kept the screen bright
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void groupStreamEndOffersStreamBack() throws Exception {
        // The camera screen this job ends on opens with camera, audio and storage already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LivitUser owner = signUpNewUser("lead");
        Integer group = LivitRequest.requestCreateGroup(owner, "Night divers");
        saved(owner, prepare(owner, "Group dive", 3, 1, group, null));
        LivitUser me = fan(owner);
        assertTrue(LivitRequest.requestGroupSync(owner, group, Collections.singletonList(me.id), new ArrayList<>()));

        PlayActivity play = openFromFeed("Group dive", owner);
        // The header adds the group name on a second line.
        assertEquals("@" + owner.username + "\nNight divers", text(play, R.id.actionbar_textview));
        flatSurface(play);
        StreamFinishDialog end = waitEnd();
        // A group stream's end dialog hides relive and offers stream back, which opens
        // StreamingActivity with the group's id and name as extras.
        assertEquals(View.GONE, visibility(end, R.id.button_reliv));
        end.findViewById(R.id.button_stream_back).performClick();
        StreamingActivity streaming = host.waitFor(StreamingActivity.class);
        assertEquals((int) group, streaming.getIntent().getIntExtra("groupid", 0));
        assertEquals("Night divers", streaming.getIntent().getStringExtra("groupname"));
    }

    @Test
    public void cardboardButtonSwitches360Modes() throws Exception {
        LivitUser owner = signUpNewUser("star");
        goLive(owner, "Upside down 360", 1, 3);
        fan(owner);

        // a phone with the ABI the code offers Cardboard on
        String[] abis = Build.SUPPORTED_ABIS;
        // The ABI is swapped in only while the screen opens, and restored in finally even when
        // opening fails, so later tests keep the real array.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"armeabi-v7a"});
        PlayActivity play;
        try {
            play = openFromFeed("Upside down 360", owner);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
        // stream.type 1 is the 360 view, which reports ready itself
        waitPlaying(play);
        VRPlayerFragment player = player(play);
        assertEquals(View.VISIBLE, play.findViewById(R.id.vr_view).getVisibility());
        // The view controller's private flag shows that this stream is drawn upside down.
        assertTrue((Boolean) ReflectionHelpers.getField(player.getVRView().getViewController(), "mIsUpsideDown"));

        View cardboard = play.findViewById(R.id.button_cardboard);
        assertEquals(View.VISIBLE, cardboard.getVisibility());
        // Each click swaps which of vr_view and cardboard_view is shown, after one step.
        cardboard.performClick();
        host.step();
        assertEquals(View.VISIBLE, play.findViewById(R.id.cardboard_view).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.vr_view).getVisibility());
        cardboard.performClick();
        host.step();
        assertEquals(View.VISIBLE, play.findViewById(R.id.vr_view).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.cardboard_view).getVisibility());
    }

    @Test
    public void commentOfMoreThanOneCharacterComesBackOverTheSocket() throws Exception {
        LivitUser owner = signUpNewUser("star");
        goLive(owner, "Talk show", 1, 1);
        LivitUser me = fan(owner);

        PlayActivity play = openFromFeed("Talk show", owner);
        TextView say = (TextView) play.findViewById(R.id.say);
        // The field is enabled because the fan was verified.
        assertTrue(say.isEnabled());
        say.setText("x");
        // A single character is not sent: the text stays and nothing is posted, which the count of
        // 1 at the end confirms.
        say.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
        assertEquals("x", say.getText().toString());

        say.setText("Great show");
        say.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A longer comment clears the field at once and comes back over the socket as the only
        // row, with the sender's handle.
        assertEquals("", say.getText().toString());
        RecyclerView comments = (RecyclerView) play.findViewById(R.id.rv_comments);
        host.waitUntil("comment", () -> row(comments, "Great show") != null);
        assertNotNull(find(row(comments, "Great show"), "@" + me.username));
        assertEquals(1, count(play, R.id.rv_comments));
    }

    @Test
    public void unverifiedUserCannotComment() throws Exception {
        LivitUser owner = signUpNewUser("star");
        goLive(owner, "Quiet show", 1, 1);
        // This follower skips the confirmation fan() sends, and is signed up last so the app runs
        // as them.
        assertTrue(LivitRequest.requestFollow(signUpNewUser("new"), owner.id));

        PlayActivity play = openFromFeed("Quiet show", owner);
        TextView say = (TextView) play.findViewById(R.id.say);
        assertFalse(say.isEnabled());
        assertEquals(play.getString(R.string.verify_to_post), say.getText().toString());
    }

    @Test
    public void clapsReachTheEndDialog() throws Exception {
        LivitUser other = signUpNewUser("other");
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = saved(owner, prepare(owner, "Clap along", 3, 1, null, null));
        fan(owner);

        PlayActivity play = openFromFeed("Clap along", owner);
        // Two claps here and one from another device make 3, read from the screen's private
        // clapsCount field.
        play.findViewById(R.id.button_clap).performClick();
        play.findViewById(R.id.button_clap).performClick();
        Socket otherDevice = device(other);
        emit(otherDevice, "joinroom", String.valueOf(stream.id));
        emit(otherDevice, "do.clap");
        host.waitUntil("3 claps", () -> (Integer) ReflectionHelpers.getField(play, "clapsCount") == 3);

        flatSurface(play);
        StreamFinishDialog end = waitEnd();
        // The end dialog shows the same total.
        assertEquals("3", ((TextView) end.findViewById(R.id.clap_count)).getText().toString());
    }

    @Test
    public void reLivAndReport() throws Exception {
        LivitUser owner = signUpNewUser("star");
        goLive(owner, "Street food", 1, 1);
        fan(owner);

        PlayActivity play = openFromFeed("Street food", owner);
        // actionbar_lefticon2 is the relive button; after the relive succeeds it turns invisible.
        View reliv = play.findViewById(R.id.actionbar_lefticon2);
        assertEquals(View.VISIBLE, reliv.getVisibility());
        reliv.performClick();
        waitForToast("Stream relived");
        assertEquals(View.INVISIBLE, reliv.getVisibility());

        AlertDialog more = openMore(play);
        // For a viewer who is not the owner the negative button is Report; the owner sees Delete
        // there.
        assertEquals(play.getString(R.string.report), more.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        ReportVideoDialog report = (ReportVideoDialog) host.dialog();
        report.findViewById(R.id.button_report1).performClick();
        waitForToast("Stream was reported");
        assertFalse(report.isShowing());

        // a second report of the same stream is refused by the server, silently
        ShadowToast.reset();
        // The second report is refused, so its dialog closes with no toast, and the third dialog
        // is closed without reporting; the null check covers both, since toasts were reset just
        // before.
        openMore(play).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        report = (ReportVideoDialog) host.dialog();
        report.findViewById(R.id.button_report3).performClick();
        host.step();
        assertFalse(report.isShowing());
        openMore(play).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        report = (ReportVideoDialog) host.dialog();
        report.findViewById(R.id.button_close).performClick();
        host.step();
        assertFalse(report.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersChooserWithTextAndPreview() throws Exception {
        // A mail app that accepts text and JPEG sends gives the chooser one target; the test
        // expects the target intent to be aimed at its package.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.ComposeActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        send.addDataType("image/jpeg");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = goLive(owner, "Sunset", 1, 1);
        // Uploads a 64x48 picture for the stream, which the share intent attaches as its JPEG
        // preview.
        assertTrue(LivitRequest.requestStreamFileUpload(owner, stream.extId, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        fan(owner);

        PlayActivity play = openFromFeed("Sunset", owner);
        AlertDialog more = openMore(play);
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the chooser leaves the app, so it is read before the host steps on; Picasso hands its
        // results over in batches a moment apart
        long end = System.currentTimeMillis() + AppHost.TIMEOUT;
        // Polls for up to AppHost.TIMEOUT, advancing 250 ms and sleeping 20 ms each round; peeking
        // leaves the started intent in place for the reads below.
        while (shadowOf(play).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            advance(250);
            Thread.sleep(20);
        }
        Intent chooser = shadowOf(play).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this Liv", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", target.getPackage());
        // The text joins the owner's username and a share link carrying the stream's extId,
        // separated by CRLF.
        assertEquals("Check out " + owner.username + "'s Liv!\r\nhttp://share.example/?v=" + stream.extId,
                target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", target.getType());
        assertNotNull(target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void linksOpenInTerms() throws Exception {
        LivitUser owner = signUpNewUser("star");
        LivitLink link = new LivitLink();
        link.text = "Festival programme";
        link.url = "http://festival.example/programme";
        goLive(owner, prepare(owner, "Festival", 1, 1, null, Collections.singletonList(link)));
        fan(owner);

        PlayActivity play = openFromFeed("Festival", owner);
        // The second right icon opens the links panel, which takes over the header with Links.
        play.findViewById(R.id.actionbar_righticon2).performClick();
        host.step();
        assertEquals(View.VISIBLE, play.findViewById(R.id.links_layout).getVisibility());
        assertEquals("Links", text(play, R.id.actionbar_textview));
        RecyclerView links = (RecyclerView) play.findViewById(R.id.rv_links);
        row(links, "Festival programme").performClick();
        // A link opens TermsActivity with its URL in the mode extra and its text as the title.
        TermsActivity terms = host.waitFor(TermsActivity.class);
        assertEquals("http://festival.example/programme", terms.getIntent().getStringExtra("mode"));
        assertEquals("Festival programme", terms.getIntent().getStringExtra("title"));
        // The first back returns from TermsActivity to the same screen instance; the second closes
        // the links panel rather than the screen, bringing back the overlay and the owner's
        // header.
        host.back();
        assertTrue(play == host.waitFor(PlayActivity.class));
        host.back();
        assertEquals(View.VISIBLE, play.findViewById(R.id.play_layout).getVisibility());
        assertEquals("@" + owner.username, text(play, R.id.actionbar_textview));
    }

    @Test
    public void ownerIsOfferedDeleteNotReportOrReLiv() throws Exception {
        LivitUser owner = signUpNewUser("star");
        saved(owner, prepare(owner, "My own dive", 3, 1, null, null));

        PlayActivity play = openFromFeed("My own dive", owner);
        // The owner gets no relive button, and the more dialog's negative button reads Delete.
        assertEquals(View.GONE, play.findViewById(R.id.actionbar_lefticon2).getVisibility());
        AlertDialog more = openMore(play);
        assertEquals(play.getString(R.string.delete), more.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        more.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.step();

        flatSurface(play);
        StreamFinishDialog end = waitEnd();
        // The end dialog likewise hides relive for the owner; retry restarts playback before the
        // deletion.
        assertEquals(View.GONE, visibility(end, R.id.button_reliv));
        end.findViewById(R.id.button_retry).performClick();
        host.step();

        // Deletion asks for confirmation through a snackbar with a Delete action; once the stream
        // is deleted, the feed is shown and the card disappears.
        openMore(play).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        snackbarAction(play.getWindow().getDecorView(), "Delete");
        waitForToast("Stream was deleted");
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv);
        host.waitUntil("card gone", () -> row(list, "My own dive") == null);
    }

    @Test
    public void deleteMyStreamByLongPressOnMyCard() throws Exception {
        LivitUser owner = signUpNewUser("star");
        saved(owner, prepare(owner, "Old rehearsal", 3, 1, null, null));

        host.startApp();
        View card = card("Old rehearsal");
        // A long press on one's own card asks for deletion through the same snackbar; card()
        // waited for the feed, so the current activity is the feed.
        card.performLongClick();
        StreamsActivity feed = (StreamsActivity) host.current();
        snackbarAction(feed.getWindow().getDecorView(), "Delete");
        waitForToast("Stream was deleted");
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv);
        host.waitUntil("card gone", () -> row(list, "Old rehearsal") == null);
    }

    @Test
    public void playerErrorReachesEndDialog() throws Exception {
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = saved(owner, prepare(owner, "Vanishing", 3, 1, null, null));
        fan(owner);

        PlayActivity play = openFromFeed("Vanishing", owner);
        // the recording goes away before the player opens it
        assertTrue(LivitRequest.requestStreamDelete(owner, stream.id));
        flatSurface(play);
        host.waitUntil("end dialog", () -> host.dialog() instanceof StreamFinishDialog);
        // Close returns to the feed.
        host.dialog().findViewById(R.id.button_close).performClick();
        host.waitFor(StreamsActivity.class);
    }

    @Test
    public void streamTheServerDoesNotKnowStaysLoading() throws Exception {
        LivitUser owner = signUpNewUser("star");
        LivitStream stream = saved(owner, prepare(owner, "Gone soon", 3, 1, null, null));
        fan(owner);

        host.startApp();
        View card = card("Gone soon");
        host.waitUntil("socket", LivitSocket::isConnected);
        // Deleting after the feed has shown the card lets the card be clicked for a stream the
        // server no longer has.
        assertTrue(LivitRequest.requestStreamDelete(owner, stream.id));
        // Clearing the last error lets the wait below notice only the refusal of this click's
        // request.
        LivitRequest.lastError = null;
        card.performClick();
        PlayActivity play = host.waitFor(PlayActivity.class);
        host.waitUntil("refused", () -> LivitRequest.lastError != null);
        host.step();
        // The screen keeps its loading title and creates no player, and its more icon opens
        // nothing; back still returns to the feed.
        assertEquals(play.getString(R.string.title_activity_loading), text(play, R.id.actionbar_textview));
        assertNull(player(play));
        play.findViewById(R.id.actionbar_righticon).performClick();
        assertNull(host.dialog());
        host.back();
        host.waitFor(StreamsActivity.class);
    }
}
