/*
 * Tests the discovery screens under Robolectric: the feed of followed and own streams, the global
 * list with its map and top-streamers tabs, search, user profiles with their follower lists, and
 * follow buttons. Each test first creates users, follows and streams directly through
 * LivitRequest. It then starts the app and drives it by clicking views and waiting on conditions
 * through the shared host. Streams come from prepare, which sets a start a day ahead for state 1,
 * or from goLive, which also has the owner's device emit joinroom. Rows are found by their visible
 * text, and position scrolls to any position whose holder is not yet bound before checking it.
 */
package com.fenvetro.livit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.activities.GlobalActivity;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.SearchActivity;
import com.fenvetro.livit.activities.StreamerListActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.activities.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the feed, the global list and map, top streamers, search, profiles and following. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends LivitTestBase {

    /**
     * Fixes type 3 and orientation 1 for every test stream and asks the server to prepare it for
     * owner. Null latitude and longitude leave the stream without coordinates, which the map test
     * relies on. The assertion message is the title, so a failed prepare names the stream it was
     * for.
     */
    private static LivitStream prepare(LivitUser owner, String title, int state, Float latitude, Float longitude) {
        LivitStream stream = new LivitStream();
        stream.title = title;
        stream.state = state;
        stream.type = 3;
        stream.orientation = 1;
        stream.latitude = latitude;
        stream.longitude = longitude;
        // 86400000 ms is 24 hours, so a state-1 stream always starts a day after the test runs and
        // is still upcoming while the test checks it. Other states leave started unset.
        if (state == 1) stream.started = LivitUtils.DateToRequestString(new Date(System.currentTimeMillis() + 86400000L));
        LivitStream prepared = LivitRequest.requestStreamPrepare(owner, stream);
        assertNotNull(title, prepared);
        return prepared;
    }

    /**
     * An upcoming stream with no location, which is the state-1 path of prepare.
     */
    private static LivitStream schedule(LivitUser owner, String title) {
        return prepare(owner, title, 1, null, null);
    }

    /** The owner's broadcasting device joins the stream's room, which turns it live. */
    private LivitStream goLive(LivitUser owner, String title, Float latitude, Float longitude) throws URISyntaxException {
        // The emit must follow prepare because it needs the id the server assigned. The owner's
        // socket from device is used, not a viewer's.
        LivitStream stream = prepare(owner, title, 8, latitude, longitude);
        emit(device(owner), "joinroom", String.valueOf(stream.id));
        return stream;
    }

    /**
     * Returns user rather than star, so signing up, following and assigning fit in one expression
     * such as follower(signUpNewUser("fan"), star).
     */
    private static LivitUser follower(LivitUser user, LivitUser star) {
        assertTrue(LivitRequest.requestFollow(user, star.id));
        return user;
    }

    /** The list row that shows the text, scrolled into view, or null. */
    @Override
    protected View row(RecyclerView list, String text) {
        // A non-negative index from position means that holder was bound when it matched, so
        // itemView is read without a second null check.
        int i = position(list, text);
        return i < 0 ? null : list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The adapter position of the row that shows the text, or -1; scrolls through the list. */
    private int position(RecyclerView list, String text) {
        // The item count is read on every pass, so rows added while scrolling are still visited.
        // The first match wins, so with duplicate texts the lower position is returned. An unbound
        // holder gets one scroll and host.step before a retry; if it is still null, that position
        // is skipped rather than failing.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                host.step();
                holder = list.findViewHolderForAdapterPosition(i);
            }
            if (holder != null && find(holder.itemView, text) != null) return i;
        }
        return -1;
    }

    /** The profile header, the first row of the user's list. */
    private View header(RecyclerView list) {
        // Scrolls back to the top and steps, so position 0 is bound even after deeper rows were
        // visited. Returns null while the list is empty or not laid out, which lets callers poll
        // it inside waitUntil.
        list.scrollToPosition(0);
        host.step();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    private View waitForRow(RecyclerView list, String text) {
        // The condition's result is not kept, so the row is looked up once more after the wait
        // succeeds.
        host.waitUntil("row " + text, () -> row(list, text) != null);
        return row(list, text);
    }

    /**
     * Throws if the row has no view with that id or if the view is not a TextView, which fails the
     * calling test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen, int id) {
        return (RecyclerView) screen.findViewById(id);
    }

    /** A pull on the list: the widget shows the spinner and tells its listener. */
    private static void pull(Activity screen) {
        // setRefreshing(true) shows the spinner but does not call the listener. So the listener is
        // read from the widget's private mListener field by reflection and called directly, giving
        // the same effect as a user's pull.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /**
     * Tests wait for this to turn false as the sign that a load, whether it succeeded or failed,
     * has finished.
     */
    private static boolean refreshing(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    private StreamsActivity startFeed() {
        // Returns only after the first load has ended, so assertions see the rows it produced
        // rather than an empty list still loading.
        host.startApp();
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        host.waitUntil("feed loaded", () -> !refreshing(feed));
        return feed;
    }

    private GlobalActivity openGlobal(StreamsActivity feed) {
        // Waits for LivitSocket to report a connection before the tap. The global-list tests then
        // depend on socket events for rows to appear and vanish.
        host.waitUntil("socket", LivitSocket::isConnected);
        feed.findViewById(R.id.global).performClick();
        return host.waitFor(GlobalActivity.class);
    }

    /** What a tab's indicator does when tapped (Robolectric's TabHost keeps no indicator views). */
    private static void openTab(GlobalActivity global, int index) {
        ((TabHost) global.findViewById(R.id.tabhost)).setCurrentTab(index);
    }

    @Test
    public void feedShowsLiveUpcomingAndSavedOfFollowedAndOwn() throws Exception {
        // Nobody follows stranger, so this scheduled show must never reach the fan's feed.
        LivitUser stranger = signUpNewUser("strgr");
        schedule(stranger, "Stranger show");
        LivitUser star = signUpNewUser("star");
        LivitStream live = goLive(star, "Star live now", null, null);
        LivitStream saved = goLive(star, "Star saved", null, null);
        // Saving the second broadcast is what makes it appear as a saved item rather than a live
        // one.
        assertTrue(LivitRequest.requestStreamSave(star, saved.id));
        LivitUser me = follower(signUpNewUser("fan"), star);
        // The viewer's own upcoming stream is expected in the feed alongside the followed star's
        // streams.
        schedule(me, "My upcoming show");

        StreamsActivity feed = startFeed();
        RecyclerView rv = list(feed, R.id.rv);
        waitForRow(rv, "Star live now");
        // Expected order: live first, then upcoming, then saved. The go-to-global row is absent
        // while a live stream exists.
        assertEquals(0, position(rv, "Star live now"));
        assertEquals(1, position(rv, "My upcoming show"));
        assertEquals(2, position(rv, "Star saved"));
        assertEquals(-1, position(rv, "Stranger show"));
        assertEquals(-1, position(rv, feed.getString(R.string.goto_global)));
        assertEquals("@" + star.username, text(row(rv, "Star live now"), R.id.user_name));

        // Tapping an upcoming card shows its start time in a toast instead of opening the player.
        row(rv, "My upcoming show").findViewById(R.id.cv).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stream will be live at "));

        row(rv, "Star live now").findViewById(R.id.person_photo).performClick();
        assertEquals((int) star.id, host.waitFor(UserActivity.class).getIntent().getIntExtra("userid", 0));
        host.back();

        // After going back, the feed is looked up again, and its list is read from the activity
        // now shown.
        StreamsActivity back = host.waitFor(StreamsActivity.class);
        waitForRow(list(back, R.id.rv), "Star live now").findViewById(R.id.cv).performClick();
        assertEquals((int) live.id, host.waitFor(PlayActivity.class).getIntent().getIntExtra("streamid", 0));
    }

    /**
     * With nothing to show, the list is INVISIBLE (not GONE) and hang_livvy takes its place.
     */
    @Test
    public void emptyFeedShowsLivvyAndOwnProfileOffersNoSelfFollow() {
        signUpNewUser("alone");
        StreamsActivity feed = startFeed();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.hang_livvy).getVisibility());
        assertEquals(View.INVISIBLE, feed.findViewById(R.id.rv).getVisibility());

        // The right action-bar icon on the feed opens the current user's own profile. There, the
        // header button offers edit_profile where other profiles offer follow.
        feed.findViewById(R.id.actionbar_righticon).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        host.waitForText("You have " + profile.getString(R.string.no_streams));
        assertEquals(profile.getString(R.string.edit_profile), text(profile.findViewById(R.id.rv), R.id.button_user_action));
    }

    /**
     * Only upcoming streams exist here, so the go-to-global row stays at position 0 and stream
     * rows are placed below it.
     */
    @Test
    public void feedFollowsSocketEventsBelowGoToGlobalRow() {
        LivitUser star = signUpNewUser("sock");
        LivitStream first = schedule(star, "First show");
        follower(signUpNewUser("watch"), star);

        StreamsActivity feed = startFeed();
        RecyclerView rv = list(feed, R.id.rv);
        waitForRow(rv, "First show");
        assertEquals(0, position(rv, feed.getString(R.string.goto_global)));

        // The stream is created after the feed has loaded, so its row can only arrive as a live
        // update. It is inserted at 1, above the older First show.
        LivitStream second = schedule(star, "Second show");
        waitForRow(rv, "Second show");
        assertEquals(1, position(rv, "Second show"));
        assertEquals(2, position(rv, "First show"));
        assertEquals("0", text(row(rv, "First show"), R.id.view_count));

        // One watch start and an 8x8 frame upload should change the row to a view count of 1 and a
        // Glide-loaded preview in its foreground.
        assertNotNull(LivitRequest.requestStreamStartWatch(star, first.id));
        assertTrue(LivitRequest.requestStreamFileUpload(star, first.extId, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        host.waitUntil("updated views", () -> "1".equals(text(row(rv, "First show"), R.id.view_count)));
        host.waitUntil("preview frame", () -> ((ImageView) row(rv, "First show").findViewById(R.id.foreground)).getDrawable() instanceof GlideDrawable);

        // Deleting Second show removes its row, and First show moves back up to position 1.
        assertTrue(LivitRequest.requestStreamDelete(star, second.id));
        host.waitUntil("removed row", () -> row(rv, "Second show") == null);
        assertEquals(1, position(rv, "First show"));
        assertEquals(0, position(rv, feed.getString(R.string.goto_global)));

        row(rv, feed.getString(R.string.goto_global)).findViewById(R.id.button_goto_global).performClick();
        host.waitFor(GlobalActivity.class);
    }

    @Test
    public void globalListFollowsGlobalRoomAndRefreshesCounts() throws Exception {
        LivitUser star = signUpNewUser("glob");
        // The random six-character suffix keeps the title distinct from streams left behind by
        // earlier tests.
        String title = "Global live " + UUID.randomUUID().toString().substring(0, 6);
        LivitUser fan = signUpNewUser("fan");
        signUpNewUser("viewer");

        StreamsActivity feed = startFeed();
        // earlier tests' broadcasts end as their sockets go
        host.waitUntil("no live stream", () -> LivitRequest.requestLive(fan).isEmpty());
        // The list is opened only once no stream is live, so swing_livvy, the empty-list view, can
        // be awaited first.
        GlobalActivity global = openGlobal(feed);
        host.waitUntil("empty list", () -> global.findViewById(R.id.swing_livvy).getVisibility() == View.VISIBLE);
        // Going live after the screen is open checks that the row is added from the global room,
        // not from the first load.
        LivitStream live = goLive(star, title, null, null);
        RecyclerView rv = list(global, R.id.rv);
        View card = waitForRow(rv, title);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals("0", text(card, R.id.view_count));
        assertEquals("0", text(card, R.id.clap_count));

        // The fan's device joins the live room and claps once, which should raise both counts on
        // the card from 0 to 1.
        Socket viewer = device(fan);
        emit(viewer, "joinroom", String.valueOf(live.id));
        emit(viewer, "do.clap");

        // A second broadcast is added and deleted to check that both insert and delete events
        // reach the list.
        LivitStream later = goLive(star, "Later global live", null, null);
        waitForRow(rv, "Later global live");
        assertTrue(LivitRequest.requestStreamDelete(star, later.id));
        host.waitUntil("global.stream.delete", () -> row(rv, "Later global live") == null);

        // Both counts must read 1 at the same check. The wait comes last so the counts have time
        // to refresh.
        host.waitUntil("viewers and claps", () -> "1".equals(text(row(rv, title), R.id.view_count))
                && "1".equals(text(row(rv, title), R.id.clap_count)));

        row(rv, title).findViewById(R.id.person_photo).performClick();
        assertEquals((int) star.id, host.waitFor(UserActivity.class).getIntent().getIntExtra("userid", 0));
    }

    @Test
    public void globalLeftThroughProfileHomeStopsPolling() throws Exception {
        // The star goes live before the viewer signs up, so the app runs as roamer and the live
        // row is someone else's.
        LivitUser star = signUpNewUser("home");
        String title = "Home live " + UUID.randomUUID().toString().substring(0, 6);
        goLive(star, title, null, null);
        signUpNewUser("roamer");

        GlobalActivity global = openGlobal(startFeed());
        // The activity's private Timer is captured now, because it cannot be reached after the
        // activity is destroyed.
        Timer polling = ReflectionHelpers.getField(global, "timer");
        waitForRow(list(global, R.id.rv), title).findViewById(R.id.person_photo).performClick();
        // The right icon on the profile returns to the feed, which must destroy the global screen.
        host.waitFor(UserActivity.class).findViewById(R.id.actionbar_righticon).performClick();
        host.waitFor(StreamsActivity.class);
        assertTrue(global.isDestroyed());
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled. This
        // proves the global screen cancelled its timer when it was torn down.
        assertThrows("the viewer poller is stopped", IllegalStateException.class, () -> polling.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void globalSpinnerStopsWhenListFailsToLoad() {
        LivitUser me = signUpNewUser("gone");
        GlobalActivity global = openGlobal(startFeed());
        // The first load must end before the account is deleted, so the later wait checks only the
        // failing load.
        host.waitUntil("first load", () -> !refreshing(global));
        // the account is deleted on another device, so the next load fails
        assertTrue(LivitRequest.requestDeleteUser(me));
        pull(global);
        // The spinner must stop even though the reload fails.
        host.waitUntil("spinner stops", () -> !refreshing(global));
    }

    @Test
    public void mapTabMarkerOffersWatch() throws Exception {
        LivitUser star = signUpNewUser("map");
        String title = "Mapped " + UUID.randomUUID().toString().substring(0, 6);
        // Only the first stream has coordinates. The second shares the title as a suffix but must
        // get no marker.
        LivitStream mapped = goLive(star, title, 48.85f, 2.35f);
        goLive(star, "Unmapped " + title, null, null);
        signUpNewUser("tourist");

        GlobalActivity global = openGlobal(startFeed());
        waitForRow(list(global, R.id.rv), title);
        // Index 2 is the map tab; index 0 is used for the top-streamers list.
        openTab(global, 2);
        View map = global.findViewById(R.id.layout3);
        // Marker labels are the title, a newline, then "by @" and the owner's username.
        String label = title + "\nby @" + star.username;
        host.waitUntil("marker", () -> find(map, label) != null);
        assertNull(find(map, "Unmapped " + title + "\nby @" + star.username));

        // Tapping the marker shows a Watch view in the activity window, and Watch opens the player
        // for that stream's id.
        find(map, label).performClick();
        host.waitUntil("Watch", () -> find(global.getWindow().getDecorView(), "Watch") != null);
        find(global.getWindow().getDecorView(), "Watch").performClick();
        assertEquals((int) mapped.id, host.waitFor(PlayActivity.class).getIntent().getIntExtra("streamid", 0));
    }

    @Test
    public void starsTabRowsFollowAndOpenProfile() {
        LivitUser star = signUpNewUser("top");
        LivitStream show = schedule(star, "Popular show");
        // Each of the five watch starts must succeed before the top-streamers tab is opened.
        for (int i = 0; i < 5; i++) assertNotNull(LivitRequest.requestStreamStartWatch(star, show.id));
        LivitUser me = signUpNewUser("scout");

        GlobalActivity global = openGlobal(startFeed());
        openTab(global, 0);
        RecyclerView rv = list(global, R.id.rvTop);
        // The follow icon begins as button_follow. Each tap flips both the drawable and the
        // server's iFollowHim, from 0 to 1 and back to 0.
        ImageView follow = (ImageView) waitForRow(rv, "@" + star.username).findViewById(R.id.follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(R.drawable.button_follow, resource(follow));

        follow.performClick();
        host.waitUntil("following", () -> resource((ImageView) row(rv, "@" + star.username).findViewById(R.id.follow)) == R.drawable.button_following);
        assertEquals(1, (int) LivitRequest.requestUser(me, star.id).iFollowHim);
        row(rv, "@" + star.username).findViewById(R.id.follow).performClick();
        host.waitUntil("unfollowed", () -> resource((ImageView) row(rv, "@" + star.username).findViewById(R.id.follow)) == R.drawable.button_follow);
        assertEquals(0, (int) LivitRequest.requestUser(me, star.id).iFollowHim);

        // Tapping the row outside the follow icon opens the streamer's profile.
        row(rv, "@" + star.username).findViewById(R.id.streamercontainer).performClick();
        assertEquals((int) star.id, host.waitFor(UserActivity.class).getIntent().getIntExtra("userid", 0));
    }

    @Test
    public void searchFindsStreamerOrNobody() {
        LivitUser star = signUpNewUser("findme");
        signUpNewUser("seeker");

        GlobalActivity global = openGlobal(startFeed());
        global.findViewById(R.id.actionbar_righticon).performClick();
        SearchActivity search = host.waitFor(SearchActivity.class);
        // The initial search load must finish before typing, so its results cannot be mistaken for
        // the query's.
        host.waitUntil("first search", () -> !refreshing(search));
        TextView field = (TextView) search.findViewById(R.id.search);

        field.setText(star.username);
        // IME_ACTION_SEARCH runs the search the same way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = list(search, R.id.rv);
        waitForRow(rv, "@" + star.username);
        // Usernames carry a per-test prefix, so exactly one row is expected.
        host.waitUntil("one match", () -> rv.getAdapter().getItemCount() == 1);

        // A random UUID matches no user. The screen then toasts "Nobody was found" and empties the
        // list.
        field.setText("nobody-" + UUID.randomUUID());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.waitUntil("no match", () -> ShadowToast.showedToast("Nobody was found"));
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void profileShowsHeaderStreamsAndFollowLists() {
        LivitUser star = signUpNewUser("prof");
        schedule(star, "Profile show");
        // Star ends with two followers (early and late) and follows one user (early), which is why
        // the header shows 2 and 1.
        LivitUser fan = follower(signUpNewUser("early"), star);
        follower(star, fan);
        LivitUser me = follower(signUpNewUser("late"), star);

        StreamsActivity feed = startFeed();
        waitForRow(list(feed, R.id.rv), "Profile show").findViewById(R.id.person_photo).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        host.waitForText("@" + star.username);
        RecyclerView rv = list(profile, R.id.rv);
        waitForRow(rv, "Profile show");
        assertEquals("2", text(header(rv), R.id.person_followers));
        assertEquals("1", text(header(rv), R.id.person_following));
        // The viewer follows star, so the header button reads following.
        assertEquals(profile.getString(R.string.following), text(header(rv), R.id.button_user_action));

        // This stream is added after the profile loaded, so only the pull can bring it in.
        schedule(star, "Later show");
        pull(profile);
        waitForRow(rv, "Later show");
        host.waitUntil("spinner stops", () -> !refreshing(profile));

        header(rv).findViewById(R.id.person_followers).performClick();
        StreamerListActivity followers = host.waitFor(StreamerListActivity.class);
        assertTrue(host.screenText().contains(followers.getString(R.string.title_activity_followers)));
        RecyclerView people = list(followers, R.id.rv);
        // Other users' rows show the follow icon, but the current user's own row hides it as
        // INVISIBLE.
        assertEquals(View.VISIBLE, waitForRow(people, "@" + fan.username).findViewById(R.id.follow).getVisibility());
        assertEquals(View.INVISIBLE, waitForRow(people, "@" + me.username).findViewById(R.id.follow).getVisibility());

        // Early unfollows star on the server, so after the pull its row must be gone and the
        // spinner stopped.
        assertTrue(LivitRequest.requestUnFollow(fan, star.id));
        pull(followers);
        host.waitUntil("list reloaded", () -> row(people, "@" + fan.username) == null && !refreshing(followers));

        // Search opens from the followers list. The two backs return through the followers list to
        // the profile.
        followers.findViewById(R.id.actionbar_righticon).performClick();
        host.waitFor(SearchActivity.class);
        host.back();
        host.back();

        UserActivity again = host.waitFor(UserActivity.class);
        host.waitUntil("header", () -> header(list(again, R.id.rv)) != null);
        header(list(again, R.id.rv)).findViewById(R.id.person_following).performClick();
        StreamerListActivity following = host.waitFor(StreamerListActivity.class);
        // The following list is the same activity as the followers list, started with mode
        // "friends".
        assertEquals("friends", following.getIntent().getStringExtra("mode"));
        waitForRow(list(following, R.id.rv), "@" + fan.username);
    }

    @Test
    public void followFromProfileHeaderAndUserPopup() throws Exception {
        LivitUser star = signUpNewUser("pop");
        String title = "Popup live " + UUID.randomUUID().toString().substring(0, 6);
        goLive(star, title, null, null);
        signUpNewUser("curious");

        GlobalActivity global = openGlobal(startFeed());
        waitForRow(list(global, R.id.rv), title).findViewById(R.id.person_photo).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        RecyclerView rv = list(profile, R.id.rv);
        // The header is read only once it shows 0 followers, meaning the loaded profile has
        // replaced any placeholder.
        host.waitUntil("header", () -> header(rv) != null && text(header(rv), R.id.person_followers).equals("0"));
        assertEquals(profile.getString(R.string.follow), text(header(rv), R.id.button_user_action));

        // The header button toggles: the first tap follows (1 follower), the second unfollows (0).
        header(rv).findViewById(R.id.button_user_action).performClick();
        host.waitUntil("followed", () -> text(header(rv), R.id.person_followers).equals("1"));
        assertEquals(profile.getString(R.string.following), text(header(rv), R.id.button_user_action));
        header(rv).findViewById(R.id.button_user_action).performClick();
        host.waitUntil("unfollowed", () -> text(header(rv), R.id.person_followers).equals("0"));
        host.back();

        GlobalActivity back = host.waitFor(GlobalActivity.class);
        waitForRow(list(back, R.id.rv), title).findViewById(R.id.cv).performClick();
        PlayActivity play = host.waitFor(PlayActivity.class);
        // The avatar icon is awaited because the player shows it only once the stream's owner is
        // known.
        host.waitUntil("player avatar", () -> play.findViewById(R.id.actionbar_lefticon3).getVisibility() == View.VISIBLE);
        play.findViewById(R.id.actionbar_lefticon3).performClick();
        host.waitUntil("user popup", () -> host.dialog() != null && host.dialog().findViewById(R.id.button_user_action) != null);
        Dialog popup = host.dialog();
        assertEquals(star.name, ((TextView) popup.findViewById(R.id.person_name)).getText().toString());
        // A second tap before the first answer; then every request answers before the main thread runs.
        popup.findViewById(R.id.button_user_action).performClick();
        // Two taps are sent while the first request is still pending.
        popup.findViewById(R.id.button_user_action).performClick();
        AtomicBoolean answered = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. Once this task runs, every
        // request queued before it has finished, and host.step then lets their results reach the
        // dialog.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        await("follow answers", answered::get);
        host.step();
        // Two quick taps must end as a single follow, with count 1 and button following, confirmed
        // on the server.
        assertEquals("1", ((TextView) popup.findViewById(R.id.person_followers)).getText().toString());
        assertEquals(play.getString(R.string.following), ((TextView) popup.findViewById(R.id.button_user_action)).getText().toString());
        assertEquals(1, (int) LivitRequest.requestUser(LivitUser.CurrentUser(), star.id).iFollowHim);
    }

    @Test
    public void errorReplyStopsProfileSpinner() {
        LivitUser me = signUpNewUser("spin");
        startFeed().findViewById(R.id.actionbar_righticon).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        host.waitUntil("profile loaded", () -> !refreshing(profile));
        // Deleting the account makes the pull's reload fail, and the spinner must still stop.
        assertTrue(LivitRequest.requestDeleteUser(me));
        pull(profile);
        host.waitUntil("spinner stops", () -> !refreshing(profile));
    }

    @Test
    public void followErrorReplyLeavesRowUnchanged() {
        // The account that gets deleted is created first, so the app runs as late and can search
        // for it.
        LivitUser gone = signUpNewUser("leaving");
        signUpNewUser("late");

        GlobalActivity global = openGlobal(startFeed());
        global.findViewById(R.id.actionbar_righticon).performClick();
        SearchActivity search = host.waitFor(SearchActivity.class);
        TextView field = (TextView) search.findViewById(R.id.search);
        field.setText(gone.username);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = list(search, R.id.rv);
        View row = waitForRow(rv, "@" + gone.username);

        assertTrue(LivitRequest.requestDeleteUser(gone));
        // Cleared so the wait below sees only the error from this tap.
        LivitRequest.lastError = null;
        row.findViewById(R.id.follow).performClick();
        host.waitUntil("error reply", () -> LivitRequest.lastError != null);
        // One step after the error lets the reply be handled on the main thread before the icon is
        // checked, and the icon must still read button_follow.
        host.step();
        assertEquals(R.drawable.button_follow, resource((ImageView) row(rv, "@" + gone.username).findViewById(R.id.follow)));
    }
}
