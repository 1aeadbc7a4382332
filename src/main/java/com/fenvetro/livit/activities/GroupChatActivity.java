/*
 * Shows one group's chat screen. It reads the group id, leader id, name and member count from the
 * launching intent, builds the action bar, a horizontal member strip and a reversed message list,
 * then loads the members and the first page of messages on background tasks while joining the
 * group's socket room. Messages from the socket are parsed by their type field and put at index 0
 * of the same messages list that the paging task fills and clears, always on the UI thread. The
 * leader gets edit controls (rename, photo pick, delete) that toggleEditGroup swaps into the
 * action bar, while other users get a leave action. Sending, renaming, leaving and deleting run as
 * small AsyncTask subclasses that call LivitRequest; rename and delete report through toasts, and
 * leave and delete return to the groups screen.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvetro.livit.Adapters.CircleTransform;
import com.fenvetro.livit.Adapters.LivitChatMessageToRVAdapter;
import com.fenvetro.livit.Adapters.LivitGroupMemberToRVAdapter;
import com.fenvetro.livit.LivitApplication;
import com.fenvetro.livit.LivitPlatform.LivitChatMessage;
import com.fenvetro.livit.LivitPlatform.LivitChatSTRMMessage;
import com.fenvetro.livit.LivitPlatform.LivitChatTXTMessage;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitSocket;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.squareup.picasso.Picasso;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GroupChatActivity extends AppCompatActivity {

    private Activity activity = this;
    /**
     * Request code passed to the image chooser and matched again in onActivityResult to recognise
     * its result.
     */
    private int PICK_IMAGE_REQUEST = 1;

    /**
     * Set only by onActivityResult from the picked image.
     */
    private Uri avatarUri;
    private Bitmap mAvatarBitmap;

    private TextView textviewTitle;
    private TextView textviewRight;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView icon_go_live;
    private ImageView add_people;
    private EditText group_name;
    private TextView users_count;

    private RelativeLayout rlEditGroup;
    private ImageView group_photo;
    /**
     * Boxed values taken from the intent; leaderId is compared with equals against the current
     * user's id to decide who gets the leader controls.
     */
    private Integer groupId;
    private Integer leaderId;
    private Integer userCount;
    private String groupName;
    /**
     * Holds the text between sayChatMessage and the construction of RequestCreateChatCommentTask,
     * which copies it.
     */
    private String comment;

    /**
     * Each message page task replaces this with a fresh dialog in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    private RecyclerView rvMembers;
    private LivitGroupMemberToRVAdapter adapterMembers;
    /**
     * Shared with adapterMembers; RequestGroupMembersTask clears and refills it in place, so the
     * adapter keeps the same list object.
     */
    private List<LivitStreamer> members;

    private TextView sayChat;
    private RecyclerView rvMessages;
    private LivitChatMessageToRVAdapter adapterMessages;
    /**
     * Shared with adapterMessages. Index 0 is the newest message, which the reversed layout draws
     * at the bottom. The paging task and the socket listener both change it, and both do so on the
     * main thread.
     */
    private List<LivitChatMessage> messages;

    /**
     * Static, so other classes can check it without an instance; it is true only between onResume
     * and onPause.
     */
    public static boolean isInForeground = false;

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        groupId = extras.getInt("groupid", 0);
        leaderId = extras.getInt("leaderid", 0);
        groupName = extras.getString("groupname");
        userCount = extras.getInt("usercount", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Must run before setupActionBar and the views below, because they read groupName,
        // leaderId and groupId.
        onNewIntent(getIntent());

        setupActionBar();

        icon_go_live = (ImageView)findViewById(R.id.icon_go_live);
        icon_go_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), StreamingActivity.class);
                // CLEAR_TOP and REORDER_TO_FRONT bring an existing streaming screen forward
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("groupid", groupId);
                intent.putExtra("groupname", groupName);
                startActivity(intent);
            }
        });

        add_people = (ImageView)findViewById(R.id.add_people);

        // With no signed-in user, the splash runs and this screen finishes; the rest of the setup
        // is skipped, so the lists, adapters and views stay null.
        if(com.fenvetro.livit.LivitPlatform.LivitUser.CurrentUser() == null) {
            ((LivitApplication)getApplication()).runSplash();
            finish();
        } else {
            // getInt always yields a number here, so leaderId is not null; only the leader sees
            // the add people button.
            if(leaderId.equals(LivitUser.CurrentUser().id)) {
                add_people.setVisibility(View.VISIBLE);
            } else {
                add_people.setVisibility(View.GONE);
            }

            add_people.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), GroupMembersActivity.class);
                    intent.putExtra("groupid", groupId);
                    intent.putExtra("leaderid", leaderId);
                    startActivity(intent);
                }
            });

            rvMembers = (RecyclerView)findViewById(R.id.rvGroupMembers);
            LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            if (rvMembers != null) {
                rvMembers.setLayoutManager(llm);
            }
            members = new ArrayList<>();
            adapterMembers = new LivitGroupMemberToRVAdapter(this, members, leaderId);
            rvMembers.setAdapter(adapterMembers);

            rvMessages = (RecyclerView)findViewById(R.id.rvGroupChat);
            LinearLayoutManager llm2 = new LinearLayoutManager(this);
            // Reverse layout with stack from end puts position 0 at the bottom, so the newest
            // message, kept at index 0, shows last and closest to the input field.
            llm2.setReverseLayout(true);
            llm2.setStackFromEnd(true);
            if (rvMessages != null) {
                rvMessages.setLayoutManager(llm2);
            }
            messages = new ArrayList<>();
            adapterMessages = new LivitChatMessageToRVAdapter(this, messages, rvMessages);
            rvMessages.setAdapter(adapterMessages);
            rvMessages.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange (View v, int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // When the list's bottom edge moves up, the view jumps back to the newest
                    // message after 100 ms, which gives the new layout time to settle.
                    if (bottom < oldBottom) {
                        rvMessages.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rvMessages.scrollToPosition(0);
                            }
                        }, 100);
                    }
                }
            });
            adapterMessages.setOnLoadMoreListener(new LivitChatMessageToRVAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The offset is the number of messages already held, so with 20 loaded the
                    // next request asks for messages from offset 20.
                    new RequestGroupMessagesTask(messages.size()).execute();
                }
            });

            sayChat = (TextView)findViewById((R.id.sayChat));
            sayChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Accepts the custom say action, the plain enter key and the done or send IME
                    // actions.
                    if (id == R.id.action_say || id == EditorInfo.IME_NULL ||
                            id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_SEND ||
                            (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // Text must be longer than one character, so a single character such as
                        // "a" is not sent, but the action still counts as handled and the text
                        // stays in the field.
                        if (sayChat.getText().length() > 1) {
                            sayChatMessage(textView);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            rlEditGroup = (RelativeLayout)findViewById(R.id.edit_group);
            group_photo = (ImageView)findViewById(R.id.edit_group_photo);
            group_name = (EditText)findViewById(R.id.group_name);
            users_count = (TextView)findViewById(R.id.users_count);

            // The photo URL is the fixed storage prefix followed by the group id, so group 42
            // loads from the prefix plus "42".
            String avatarUrl = String.format("%s%s%d", "http://storage.googleapis.com/",
                    "fenvetro-groups/", groupId);
            // fit scales the image to the view's size, and the placeholder shows while it loads.
            Picasso.with(group_photo.getContext()).load(avatarUrl)
                    .fit().transform(new CircleTransform(false))
                    .placeholder(R.drawable.icon_group_photo).into(group_photo);

            group_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageSelection();
                }
            });

            group_name.setText( groupName );
            group_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Unlike the chat field, this also accepts the next action, so leaving the
                    // field by the keyboard's next key also saves the name.
                    if (id == R.id.done || id == EditorInfo.IME_NULL ||
                            id == EditorInfo.IME_ACTION_DONE ||
                            id == EditorInfo.IME_ACTION_NEXT ||
                            (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        changeGroupName();
                        handled = true;
                    }
                    return handled;
                }
            });

            // For example, 1 gives "1 Person", while 3 and 0 give "3 People" and "0 People".
            String personCount = userCount.toString();
            personCount += userCount.equals(1) ? " Person" : " People";
            users_count.setText(personCount);

            // Members and the first page (offset 0) load in parallel. The room name "group.<id>"
            // must match the one passed to leaveRoom in onBackPressed.
            new RequestGroupMembersTask().execute();
            new RequestGroupMessagesTask(0).execute();
            LivitSocket.joinRoom("group."+groupId.toString(), respJoinRoom);
            LivitSocket.setListenerGroupChatEventNew(respNewMessage);
        }
    }

    /**
     * Both room acks only log the first reply argument, if there is one.
     */
    Ack respJoinRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "GroupChatActivity.joinroom", args.length > 0 ? "resp:" + args[0] : "no resp");
        }
    };

    Ack respLeaveRoom = new Ack() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "GroupChatActivity.leaveroom", args.length > 0 ? "resp:" + args[0] : "no resp");
        }
    };

    /**
     * Called on the socket's own thread, so the list and views are touched only inside the
     * runOnUiThread block below.
     */
    Emitter.Listener respNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Crashlytics.log(Log.DEBUG, "GroupChatActivity.respNewMessage", args.length > 0 ? "resp:" + args[0] : "no resp");

            if (args == null) return;
            try {
                if (args.length > 0) {
                    // A first argument that is not a JSONObject throws here, and the catch below
                    // logs it.
                    JSONObject jMessage = (JSONObject) args[0];
                    LivitChatMessage message = null;

                    // For TXT both the message and the sender name are URL-decoded; for STRM only
                    // the name is. Any other type leaves message null, so the list stays as it
                    // was, but it is still refreshed and scrolled.
                    if (jMessage.has("type") && jMessage.getString("type").equals("TXT")) {
                        LivitChatTXTMessage txtMessage = new Gson().fromJson(jMessage.toString(), LivitChatTXTMessage.class);
                        // URL decoding turns percent escapes into characters and "+" into a space.
                        // A null field throws, and the catch logs it.
                        txtMessage.message = URLDecoder.decode(txtMessage.message, "UTF-8");
                        txtMessage.name = URLDecoder.decode(txtMessage.name, "UTF-8");
                        message = txtMessage;
                    } else if (jMessage.has("type") && jMessage.getString("type").equals("STRM")) {
                        LivitChatSTRMMessage strmMessage = new Gson().fromJson(jMessage.toString(), LivitChatSTRMMessage.class);
                        strmMessage.name = URLDecoder.decode(strmMessage.name, "UTF-8");
                        message = strmMessage;
                    }
                    final LivitChatMessage newMessage = message;

                    // update the list and its views on the main thread, after a page load that
                    // finished first, which replaces the list
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Inserting at 0 keeps the newest message at the bottom of the
                            // reversed list.
                            if (newMessage != null) messages.add(0, newMessage);
                            adapterMessages.notifyDataSetChanged();
                            rvMessages.scrollToPosition(0);
                        }
                    });
                }
            } catch (Exception e){
                Crashlytics.log(Log.ERROR, "GroupChatActivity.newComment", e.getMessage());
            }
        }
    };


    private void changeGroupName() {
        // An empty name is ignored: no request is sent and the keyboard stays open.
        if (group_name.getText().length() > 0) {
            groupName = group_name.getText().toString();
            group_name.clearFocus();

            // Hide soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(group_name.getWindowToken(), 0);

            // The task reads the groupName field on its background thread, so the value set just
            // above is the one sent.
            new RequestUpdateGroupTask().execute();
        }
    }

    private void sayChatMessage(View v) {
        // The task takes comment when it is created, so it is filled before the field is cleared
        // and before the task is created.
        comment = sayChat.getText().toString();
        sayChat.setText("");

        new RequestCreateChatCommentTask().execute();
    }

    class RequestLeaveGroupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // On a true result, onPostExecute goes back, which also leaves the socket room.
            return LivitRequest.requestLeaveGroup(LivitUser.CurrentUser(), groupId);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                onBackPressed();
            }
        }
    }

    class RequestUpdateGroupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestUpdateGroup(LivitUser.CurrentUser(), groupName, groupId);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // A null result shows the failure toast, with the message from LivitRequest.lastError
            // appended when there is one.
            if (result == null) {
                LivitError error = LivitRequest.lastError;
                Toast.makeText(getApplicationContext(), "Group was not updated " + (error != null ? error.message : ""), Toast.LENGTH_LONG).show();
            } else{
                Toast.makeText(getApplicationContext(), "Group was updated", Toast.LENGTH_LONG).show();
            }
        }
    }

    class RequestDeleteGroupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestDeleteGroup(LivitUser.CurrentUser(), groupId);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                LivitError error = LivitRequest.lastError;
                Toast.makeText(getApplicationContext(), "Group was not deleted " + (error != null ? error.message : ""), Toast.LENGTH_LONG).show();
            } else{
                Toast.makeText(getApplicationContext(), "Group was deleted", Toast.LENGTH_LONG).show();
                // After a deletion the screen returns to the groups list and leaves the room.
                onBackPressed();
            }
        }
    }

    private void openImageSelection() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Asks for any image type through the system chooser; the result comes back to
        // onActivityResult tagged with PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles this screen's request when it succeeded and carries a content URI; a
        // cancelled pick changes nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                avatarUri = data.getData();
                Crashlytics.log(Log.DEBUG, "pick_image", "image uri=" + avatarUri);

                // Decodes the full bitmap into a field, while Picasso separately loads the same
                // URI circle-cropped into the view. Any failure is logged and the previous photo
                // stays.
                mAvatarBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), avatarUri);
                Picasso.with(group_photo.getContext()).load(avatarUri)
                        .fit().transform(new CircleTransform(false))
                        .placeholder(R.drawable.avatar_placeholder).into(group_photo);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "pick_image", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Below Honeycomb none of the action bar views are set up, so the fields they fill stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            // Use custom layout
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);

            textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            textviewTitle.setText(groupName);

            leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);

            leftIcon.setVisibility(View.VISIBLE);
            leftIcon.setImageResource(R.drawable.button_back_bold);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            textviewRight = (TextView) findViewById(R.id.actionbar_righttextview);
            // The leader gets an edit icon that opens edit mode; any other user gets a leave text
            // that asks for confirmation first.
            if (leaderId != null && com.fenvetro.livit.LivitPlatform.LivitUser.CurrentUser() != null) {
                if (leaderId.equals(LivitUser.CurrentUser().id)) {
                    textviewRight.setVisibility(View.GONE);
                    rightIcon.setVisibility(View.VISIBLE);
                    rightIcon.setImageResource(R.drawable.icon_edit_group);
                    rightIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleEditGroup(view);
                        }
                    });
                } else {
                    rightIcon.setVisibility(View.GONE);
                    textviewRight.setVisibility(View.VISIBLE);
                    textviewRight.setText(R.string.activity_groups_leave);
                    textviewRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
                            builder.setTitle("Whoa!");
                            builder.setMessage("Are you sure you want to leave this group?");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new RequestLeaveGroupTask().execute();
                                }
                            });
                            builder.setNegativeButton("CANCEL", null);
                            AlertDialog dialog = builder.create();
                            // Showing a dialog for an activity that is finishing can fail, so it
                            // is skipped in that case.
                            if (!isFinishing()) {
                                dialog.show();
                            }
                        }
                    });
                }
            }

            ImageView avatarImage = (ImageView)findViewById(R.id.actionbar_lefticon3);
            String avatarUrl = String.format("%s%s%d", "http://storage.googleapis.com/",
                    "fenvetro-groups/", groupId);
            // Draws the same group photo URL as the edit panel, in the small action bar slot with
            // a different placeholder.
            Picasso.with(avatarImage.getContext()).load(avatarUrl)
                    .fit().transform(new CircleTransform(true))
                    .placeholder(R.drawable.group_placeholder).into(avatarImage);
            avatarImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches between edit mode and normal mode by the panel's visibility. Entering edit mode
     * repurposes the action bar: the title changes, the right text becomes Done, and the back icon
     * becomes a delete button. Leaving edit mode hides the panel and calls setupActionBar, which
     * restores the title, back icon and right controls.
     */
    public void toggleEditGroup(View view) {
        if (rlEditGroup.getVisibility() == View.GONE) {
            rlEditGroup.setVisibility(View.VISIBLE);

            textviewTitle.setText(R.string.activity_groups_edit_group);

            rightIcon.setVisibility(View.GONE);
            textviewRight.setVisibility(View.VISIBLE);
            textviewRight.setText(R.string.done);
            textviewRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the name (a no-op when it is empty) and then toggles back to normal
                    // mode.
                    changeGroupName();
                    toggleEditGroup(view);
                }
            });

            leftIcon.setImageResource(R.drawable.icon_group_delete);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
                    builder.setTitle("Whoa!");
                    builder.setMessage("Are you sure you want to delete this group?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletion runs only after confirmation; its result toast and
                            // navigation come from RequestDeleteGroupTask.
                            new RequestDeleteGroupTask().execute();
                        }
                    });
                    builder.setNegativeButton("CANCEL", null);
                    AlertDialog dialog = builder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
            });

        } else {
            rlEditGroup.setVisibility(View.GONE);
            setupActionBar();
        }
    }

    @Override
    public void onBackPressed() {
        // go back to groups activity
        Intent intent = new Intent(getBaseContext(), GroupsActivity.class);
        // Goes to the groups screen, reusing an existing one, instead of whatever was below this
        // activity in the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        // Leaves the same "group.<id>" room joined in onCreate. The gc call only hints to the
        // runtime that it should collect.
        LivitSocket.leaveRoom("group."+groupId.toString(), respLeaveRoom);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    class RequestCreateChatCommentTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each send gets its own random id and its own text, both taken when the task is
         * constructed, so a later send cannot change them while this one waits.
         */
        private String xid = UUID.randomUUID().toString();
        private String text = comment;
        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestCreateGroupComment(LivitUser.CurrentUser(), groupId, text, xid);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
            }
        }
    }

    class RequestGroupMessagesTask extends AsyncTask<Void, Void, List<LivitChatMessage>> {
        /**
         * Number of messages already held; 0 means the first page, which replaces the whole list.
         */
        private int offset;

        public RequestGroupMessagesTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Livit");
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        @Override
        protected List<LivitChatMessage> doInBackground(Void... params) {
            return LivitRequest.requestGroupChatList(LivitUser.CurrentUser(), groupId, offset);
        }
        @Override
        protected void onPostExecute(List<LivitChatMessage> result) {
            // Dismisses the dialog held in the shared field, which the most recently started page
            // task created.
            progressDialog.dismiss();

            // A null result leaves the list and the adapter's loading state unchanged.
            if (result != null) {
                if (offset == 0) {
                    messages.clear();
                }
                // A later page is appended after the held messages, which the reversed layout
                // draws above them. A first page of 20 replaces the list with those 20 and scrolls
                // to the newest.
                messages.addAll(result);
                if (offset == 0) {
                    rvMessages.scrollToPosition(0);
                }
                adapterMessages.notifyDataSetChanged();
                // setLoaded is called only when the page brought at least one message, so an empty
                // page skips it.
                if (result.size() > 0) {
                    adapterMessages.setLoaded();
                }
            }
        }
    }

    class RequestGroupMembersTask extends AsyncTask<Void, Void, List<LivitStreamer>> {
        @Override
        protected List<LivitStreamer> doInBackground(Void... params) {
            // Asks once, from offset 0, so the strip shows only what that single request returns.
            return LivitRequest.requestGroupUserList(LivitUser.CurrentUser(), groupId, 0);
        }
        @Override
        protected void onPostExecute(List<LivitStreamer> result) {
            if (result != null) {
                // Replaces the members only on a non-null result, so a failed request keeps the
                // current strip.
                members.clear();
                members.addAll(result);
                adapterMembers.notifyDataSetChanged();
            }
        }
    }
}
