/*
 * Tests the group screens under Robolectric: the groups list and its badge, group chat over the
 * socket, the member picker, renaming, leaving and deleting, and group push notifications. Each
 * test signs users up, and groupWithMember creates a group as leader and adds member through
 * LivitRequest. The app acts as the user who signed up last, so memberSeesLeaveNotEditAndLeaves
 * signs the member up last to see the member's view. openGroups and openChat click through from
 * the feed, stepping the host and waiting for each activity before returning it.
 */
package com.fenvetro.livit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitGroup;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.activities.GroupChatActivity;
import com.fenvetro.livit.activities.GroupMembersActivity;
import com.fenvetro.livit.activities.GroupsActivity;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.StreamingActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.push.MyGcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends LivitTestBase {

    /**
     * Null until a test assigns it. groupWithMember and isMember both need leader set first, and
     * groupWithMember also needs member.
     */
    private LivitUser member;
    private LivitUser leader;

    /** Two users; the leader (signed up last) is the one the app runs as. */
    private void twoUsers() {
        member = signUpNewUser("memb");
        leader = signUpNewUser("lead");
    }

    /**
     * Creates the group as leader, then syncs it with member added and an empty removal list.
     * Returns the server's group id.
     */
    private int groupWithMember(String name) {
        Integer id = LivitRequest.requestCreateGroup(leader, name);
        assertNotNull(id);
        assertTrue(LivitRequest.requestGroupSync(leader, id, Collections.singletonList(member.id), new ArrayList<Integer>()));
        return id;
    }

    private GroupsActivity openGroups() {
        host.startApp();
        host.waitFor(StreamsActivity.class).findViewById(R.id.feed_groups).performClick();
        // A step after the click lets the new activity be created before waitFor looks for it.
        host.step();
        return host.waitFor(GroupsActivity.class);
    }

    private GroupChatActivity openChat(String name) {
        GroupsActivity groups = openGroups();
        row(groups, R.id.rv, name).performClick();
        host.step();
        GroupChatActivity chat = host.waitFor(GroupChatActivity.class);
        host.waitForText(name);
        return chat;
    }

    private boolean hasGroup(LivitUser user, int groupId) {
        // Scans every group the user belongs to, returning false for a deleted group or one the
        // user left.
        for (LivitGroup g : LivitRequest.requestGroupsList(user)) {
            if (g.id == groupId) return true;
        }
        return false;
    }

    private boolean isMember(int groupId, LivitUser user) {
        // Lists members using the leader's account, passing 0 as the last argument, and compares
        // by id with equals because the ids are Integer objects.
        for (LivitStreamer s : LivitRequest.requestGroupUserList(leader, groupId, 0)) {
            if (s.id.equals(user.id)) return true;
        }
        return false;
    }

    private void confirmDialog() {
        // Waits for an AlertDialog, presses its positive button, then steps so the confirmed
        // action runs.
        host.waitUntil("confirm dialog", () -> host.dialog() instanceof AlertDialog);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    @Test
    public void badgeOpensGroupsAndRowOpensChatWithMemberCount() {
        twoUsers();
        int id = groupWithMember("Hikers");
        // A comment from the member before the app starts makes the feed's new-events badge
        // visible and gives the row a count of 1.
        assertTrue(LivitRequest.requestCreateGroupComment(member, id, "see you", "x1"));

        host.startApp();
        StreamsActivity feed = host.waitFor(StreamsActivity.class);
        View badge = feed.findViewById(R.id.icon_new_events);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        host.step();
        GroupsActivity groups = host.waitFor(GroupsActivity.class);
        View row = row(groups, R.id.rv, "Hikers");
        assertNotNull(find(row, "2 People"));
        assertNotNull(find(row, "1"));
        // The app runs as leader, so the leader icon shows on the row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_leader).getVisibility());

        row.performClick();
        host.step();
        GroupChatActivity chat = host.waitFor(GroupChatActivity.class);
        assertEquals("2 People", ((TextView) chat.findViewById(R.id.users_count)).getText().toString());
        host.waitForText("see you");

        host.back();
        host.waitFor(GroupsActivity.class);
        host.back();
        // After the chat has been opened, the badge on the feed is GONE.
        assertEquals(View.GONE, host.waitFor(StreamsActivity.class).findViewById(R.id.icon_new_events).getVisibility());
    }

    @Test
    public void goLiveIconPicksGroupForStreaming() {
        twoUsers();
        int id = groupWithMember("Divers");
        // Granting camera, audio and storage up front lets the streaming screen open without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupsActivity groups = openGroups();
        row(groups, R.id.rv, "Divers").findViewById(R.id.icon_go_live).performClick();
        host.step();
        StreamingActivity streaming = host.waitFor(StreamingActivity.class);
        assertEquals(id, streaming.getIntent().getIntExtra("groupid", 0));
        host.waitForText("Divers");
    }

    @Test
    public void createGroupOpensItsChatAndIgnoresEmptyName() {
        signUpNewUser("lead");
        GroupsActivity groups = openGroups();
        TextView name = (TextView) groups.findViewById(R.id.new_group_name);
        // DONE with an empty name does nothing: the screen stays and the server has no groups.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
        assertTrue(host.current() == groups);
        assertTrue(LivitRequest.requestGroupsList(LivitUser.CurrentUser()).isEmpty());

        name.setText("Climbers");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GroupChatActivity chat = host.waitFor(GroupChatActivity.class);
        host.waitForText("Climbers");
        // One member is shown in the singular, "1 Person". The creator is leader, so add_people is
        // visible.
        assertEquals("1 Person", ((TextView) chat.findViewById(R.id.users_count)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.add_people).getVisibility());

        host.back();
        row(host.waitFor(GroupsActivity.class), R.id.rv, "Climbers");
    }

    @Test
    public void chatHistoryLoadsOlderPages() {
        twoUsers();
        int id = groupWithMember("Readers");
        // 55 comments: the first page holds 50, and scrolling to position 49, the last loaded,
        // fetches the remaining 5.
        for (int i = 1; i <= 55; i++) {
            assertTrue(LivitRequest.requestCreateGroupComment(member, id, "note " + i, "x" + i));
        }
        GroupChatActivity chat = openChat("Readers");
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvGroupChat);
        host.waitUntil("first page", () -> rv.getAdapter().getItemCount() == 50);
        host.waitForText("note 55");
        rv.scrollToPosition(49);
        host.waitUntil("older page", () -> rv.getAdapter().getItemCount() == 55);
    }

    @Test
    public void chatSendsAndReceivesOverTheSocket() {
        twoUsers();
        int id = groupWithMember("Talkers");
        GroupChatActivity chat = openChat("Talkers");
        // Waits for the joinroom log naming the room "group.<id>" in quotes, so messages are sent
        // only after the room is joined.
        host.waitUntil("room joined", () -> ShadowLog.getLogsForTag("GroupChatActivity.joinroom").stream()
                .anyMatch(l -> l.msg.contains("\"group." + id + "\"")));
        TextView say = (TextView) chat.findViewById(R.id.sayChat);

        // A one-character message is not sent and stays in the field. A real send clears the
        // field.
        say.setText("x");
        say.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.step();
        assertEquals("x", say.getText().toString());

        say.setText("hello all");
        say.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", say.getText().toString());
        host.waitForText("hello all");

        assertTrue(LivitRequest.requestCreateGroupComment(member, id, "hi leader", "m1"));
        host.waitForText("hi leader");
        // The server holds exactly two comments: the leader's and the member's.
        assertEquals(2, LivitRequest.requestGroupChatList(member, id, 0).size());
    }

    @Test
    public void sharedStreamOpensPlayerAndAvatarOpensUserPopup() {
        twoUsers();
        int id = groupWithMember("Watchers");
        LivitStream stream = new LivitStream();
        stream.title = "Group live";
        stream.state = 1;
        stream.type = 3;
        stream.orientation = 1;
        // The stream starts a day ahead and carries groupId, so it is shared into this group's
        // chat.
        stream.started = LivitUtils.DateToRequestString(new Date(System.currentTimeMillis() + 86400000L));
        stream.groupId = id;
        LivitStream prepared = LivitRequest.requestStreamPrepare(member, stream);
        assertNotNull(prepared);

        GroupChatActivity chat = openChat("Watchers");
        // The shared stream's row is found by the member's username. Its avatar opens a user
        // popup, and its foreground opens the player.
        View row = row(chat, R.id.rvGroupChat, member.username);
        row.findViewById(R.id.person_photo).performClick();
        host.waitUntil("user popup", () -> host.dialog() != null && host.screenText().contains(member.username));
        host.dialog().dismiss();

        row.findViewById(R.id.foreground).performClick();
        host.step();
        PlayActivity play = host.waitFor(PlayActivity.class);
        assertEquals(prepared.id, (Integer) play.getIntent().getIntExtra("streamid", 0));
    }

    @Test
    public void membersStripShowsMembersAndLeaderBadge() {
        twoUsers();
        groupWithMember("Strip");
        GroupChatActivity chat = openChat("Strip");
        RecyclerView strip = (RecyclerView) chat.findViewById(R.id.rvGroupMembers);
        // The wait requires both the adapter count and the laid-out child count to reach 2, so
        // both rows can be read.
        host.waitUntil("two members", () -> strip.getAdapter().getItemCount() == 2 && strip.getChildCount() == 2);
        int badges = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i).findViewById(R.id.icon_leader).getVisibility() == View.VISIBLE) badges++;
        }
        assertEquals(1, badges);
        strip.getChildAt(0).findViewById(R.id.member_photo).performClick();
        host.waitUntil("user popup", () -> host.dialog() != null);
    }

    @Test
    public void leaderAddsAndRemovesFriends() {
        member = signUpNewUser("memb");
        LivitUser other = signUpNewUser("othr");
        leader = signUpNewUser("lead");
        // Both users follow leader, so both are offered in the add-people list.
        assertTrue(LivitRequest.requestFollow(member, leader.id));
        assertTrue(LivitRequest.requestFollow(other, leader.id));
        // The group starts with only the leader, so member and other are added only through the
        // screen.
        int id = LivitRequest.requestCreateGroup(leader, "Crew");

        GroupChatActivity chat = openChat("Crew");
        chat.findViewById(R.id.add_people).performClick();
        host.step();
        GroupMembersActivity members = host.waitFor(GroupMembersActivity.class);
        View row = row(members, R.id.rv, "@" + member.username);
        row(members, R.id.rv, "@" + other.username);

        RecyclerView rv = (RecyclerView) members.findViewById(R.id.rv);
        row.findViewById(R.id.follow).performClick();
        // The icon turns to button_following only after the add, and the server then lists member
        // in the group.
        host.waitUntil("member added", () -> resource((ImageView) row(rv, "@" + member.username).findViewById(R.id.follow)) == R.drawable.button_following);
        assertTrue(isMember(id, member));
        row(rv, "@" + member.username).findViewById(R.id.follow).performClick();
        host.waitUntil("member removed", () -> resource((ImageView) row(rv, "@" + member.username).findViewById(R.id.follow)) == R.drawable.button_follow);
        assertFalse(isMember(id, member));

        TextView search = (TextView) members.findViewById(R.id.search);
        search.setText(other.username);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.waitUntil("one match", () -> rv.getAdapter().getItemCount() == 1);
        row(members, R.id.rv, "@" + other.username);
    }

    @Test
    public void leaderRenamesThenDeletesGroup() {
        twoUsers();
        int id = groupWithMember("Old name");
        GroupChatActivity chat = openChat("Old name");
        chat.findViewById(R.id.actionbar_righticon).performClick();
        host.waitForText("Edit Group");
        TextView name = (TextView) chat.findViewById(R.id.group_name);
        // An empty name is ignored, and no toast at all is shown.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        name.setText("New name");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.waitUntil("updated toast", () -> "Group was updated".equals(ShadowToast.getTextOfLatestToast()));
        // The member's own group list reflects the new name.
        assertEquals("New name", LivitRequest.requestGroupsList(member).get(0).name);

        chat.findViewById(R.id.actionbar_lefticon).performClick();
        confirmDialog();
        host.waitUntil("deleted toast", () -> "Group was deleted".equals(ShadowToast.getTextOfLatestToast()));
        GroupsActivity groups = host.waitFor(GroupsActivity.class);
        RecyclerView rv = (RecyclerView) groups.findViewById(R.id.rv);
        host.waitUntil("empty list", () -> rv.getAdapter().getItemCount() == 0);
        assertFalse(hasGroup(member, id));
    }

    @Test
    public void memberSeesLeaveNotEditAndLeaves() {
        // Member signs up last, so the app acts as the member and sees Leave instead of the edit
        // controls.
        leader = signUpNewUser("lead");
        member = signUpNewUser("memb");
        int id = groupWithMember("Club");
        GroupChatActivity chat = openChat("Club");
        assertEquals(View.GONE, chat.findViewById(R.id.add_people).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.actionbar_righticon).getVisibility());
        TextView leave = (TextView) chat.findViewById(R.id.actionbar_righttextview);
        assertEquals("Leave", leave.getText().toString());

        leave.performClick();
        confirmDialog();
        GroupsActivity groups = host.waitFor(GroupsActivity.class);
        RecyclerView rv = (RecyclerView) groups.findViewById(R.id.rv);
        host.waitUntil("empty list", () -> rv.getAdapter().getItemCount() == 0);
        // Leaving removes the group only from the member's list; the leader still has it.
        assertTrue(hasGroup(leader, id));
    }

    @Test
    public void serverErrorRepliesAreShown() {
        twoUsers();
        int id = groupWithMember("Gone soon");
        openChat("Gone soon").findViewById(R.id.actionbar_righticon).performClick();
        // The group is deleted after the edit view opens, so the rename gets the server's "Group
        // not found" appended to the error toast.
        assertTrue(LivitRequest.requestDeleteGroup(leader, id));
        TextView name = (TextView) host.current().findViewById(R.id.group_name);
        name.setText("Too late");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.waitUntil("error toast", () -> "Group was not updated Group not found".equals(ShadowToast.getTextOfLatestToast()));

        // With the leader's account deleted, going back reloads the groups list and fails with a
        // toast.
        assertTrue(LivitRequest.requestDeleteUser(leader));
        host.back();
        host.waitUntil("load error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Groups were not loaded"));
    }

    @Test
    public void groupPushOpensChatUnlessItIsShowing() {
        twoUsers();
        int id = groupWithMember("Pushed");
        assertTrue(LivitRequest.requestCreateGroupComment(member, id, "ping", "p1"));
        host.startApp();
        host.waitFor(StreamsActivity.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // The first push posts exactly one notification, and its content intent opens the group's
        // chat.
        host.startService(push(id));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        host.launch(open, -1);
        host.waitFor(GroupChatActivity.class);
        host.waitForText("ping");

        // With the chat already showing, a second push for the same group posts no notification.
        nm.cancelAll();
        host.startService(push(id));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Builds a c2dm RECEIVE intent for the listener service with type "G" and the group id passed
     * as a string.
     */
    private Intent push(int groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "livit");
        intent.putExtra("message", "New message in your group");
        intent.putExtra("t", "G");
        intent.putExtra("id", String.valueOf(groupId));
        return intent;
    }
}
