/*
 * Feeds a RecyclerView with a list of streams, optionally preceded by one header row: a profile
 * card for a given streamer, or a button leading to the global feed. getItemViewType and
 * getItemCount agree on that extra row, and the stream binder subtracts the same offset to map
 * adapter positions back into the list. Each bound stream row starts its own Timer whose
 * PreviewTimerTask hops to the UI thread to cycle preview frames into the card; that timer is
 * cancelled when the row is recycled or bound again. Deleting a stream and toggling a follow run
 * as AsyncTasks that change the shared list or streamer and then notify the adapter.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenvetro.livit.LivitPlatform.LivitConstants;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.EditProfileActivity;
import com.fenvetro.livit.activities.GlobalActivity;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.StreamerListActivity;
import com.fenvetro.livit.activities.UserActivity;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;
import java.util.Timer;

public class LivitStreamToRVAdapter extends RecyclerView.Adapter<LivitStreamToRVAdapter.BaseViewHolder> {

    /**
     * Common base so one adapter can hold three row kinds; it binds nothing by itself.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row for one stream card. timer, previewsArray and isEmpty hold this row's preview animation
     * state, which cleanPreviewData resets; isEmpty stays true until the first preview frame has
     * been shown.
     */
    public class StreamViewHolder extends BaseViewHolder implements View.OnClickListener {
        Timer timer;
        Drawable[] previewsArray;
        boolean isEmpty = true;
        CardView cv;
        TextView  personName;
        TextView streamName;
        TextView timeAgo;
        TextView viewCount;
        TextView clapCount;
        ImageView foreground;
        ImageView personPhoto;
        ImageView statusIcon;
        ImageView icon_360;

        StreamViewHolder(View itemView) {
            super(itemView);
            cv                              = (CardView)itemView.findViewById(R.id.cv);
            personName             = (TextView)itemView.findViewById(R.id.user_name);
            streamName            = (TextView)itemView.findViewById(R.id.stream_name);
            timeAgo                     = (TextView)itemView.findViewById(R.id.time_gone);
            viewCount                   = (TextView)itemView.findViewById(R.id.view_count);
            clapCount                   = (TextView)itemView.findViewById(R.id.clap_count);
            foreground                 = (ImageView)itemView.findViewById(R.id.foreground);
            personPhoto              = (ImageView)itemView.findViewById(R.id.person_photo);
            statusIcon                  = (ImageView) itemView.findViewById(R.id.icon_clock);
            icon_360 = (ImageView) itemView.findViewById(R.id.icon_360);
            // The holder listens for whole-row clicks with an empty handler; opening the stream is
            // wired on cv in onBindStreamViewHolder instead.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Header row with a streamer's name, about text, score, follower and friend counts, and one
     * button that is either edit profile or follow.
     */
    public class UserViewHolder extends BaseViewHolder {
        private TextView mPersonFollowers;
        private TextView mPersonFriends;
        private TextView mPersonFollowersCount;
        private TextView mPersonFriendsCount;
        private Button mUserAction;
        private TextView mPersonPoints;
        private TextView mPersonName;
        private TextView mPersonAbout;
        private ImageView mSuperStar;
        private ImageView mPersonPhoto;

        UserViewHolder(View itemView) {
            super(itemView);
            mPersonFollowers            = (TextView)itemView.findViewById(R.id.person_followers);
            mPersonFriends              = (TextView)itemView.findViewById(R.id.person_following);
            mPersonFollowersCount       = (TextView)itemView.findViewById(R.id.person_followers_count);
            mPersonFriendsCount         = (TextView)itemView.findViewById(R.id.person_following_count);
            mUserAction                 = (Button)itemView.findViewById(R.id.button_user_action);
            mPersonPoints                   = (TextView)itemView.findViewById(R.id.person_points);
            mPersonName                     = (TextView)itemView.findViewById(R.id.person_name);
            mPersonAbout                    = (TextView)itemView.findViewById(R.id.person_about);
            mSuperStar                  = (ImageView)itemView.findViewById(R.id.superstar);
            mPersonPhoto                = (ImageView)itemView.findViewById(R.id.person_photo);
        }

    }

    /**
     * Header row used when there is no streamer but showGoToGlobal is set; its listener is
     * attached once here, so binding never touches it.
     */
    public class GotoViewHolder extends BaseViewHolder {
        private Button  mGoToGlobal;

        GotoViewHolder(View itemView) {
            super(itemView);
            mGoToGlobal                 = (Button)itemView.findViewById(R.id.button_goto_global);
            mGoToGlobal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, GlobalActivity.class);
                    activity.startActivity(intent);
                }
            });

        }

    }


    /**
     * Hosting activity: it starts every navigation intent, supplies the UI thread for preview
     * updates, and its isFinishing state stops preview timers.
     */
    Activity activity;
    /**
     * Backing list shared with the caller; the delete task removes from it in place.
     */
    List<LivitStream> streams;
    /**
     * Read on each PreviewTimerTask tick; while true, ticks post no preview updates, but the
     * timers themselves keep running.
     */
    public boolean refreshStoppped = false;

    /**
     * Adds a go-to-global header at position 0, but getItemViewType only uses it when user is
     * null.
     */
    public boolean showGoToGlobal = false;

    /**
     * Streamer for the profile header; when non-null it takes position 0 and the go-to-global
     * header is not shown.
     */
    public LivitStreamer user = null;

    /** True while the header's follow request runs. */
    private boolean switchingFollow = false;

    public LivitStreamToRVAdapter(Activity activity, List<LivitStream> streams){
        this.activity = activity;
        this.streams = streams;
    }

    public LivitStreamToRVAdapter(Activity activity, List<LivitStream> streams, LivitStreamer user){
        this.activity = activity;
        this.streams = streams;
        this.user = user;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are 0 profile header, 1 stream card, 2 go-to-global header, matching the
        // values returned by getItemViewType.
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));

            case 1:
                return  new StreamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stream, parent, false));

            case 2:
                return new GotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goto, parent, false));

            default:
                return new BaseViewHolder(null);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Example: user null, showGoToGlobal true, 3 streams gives a count of 4, with position 0
        // as type 2 and positions 1 to 3 as stream cards.
        if(user == null) {
            if(showGoToGlobal) {
                if (position == 0)
                    return 2;
            }

            return 1;
        }
        else  if(position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int i) {

        // Go-to-global rows need no binding because their button listener is set when the holder
        // is created.
        if(viewHolder instanceof StreamViewHolder)
            onBindStreamViewHolder((StreamViewHolder)viewHolder, i);

        else if(viewHolder instanceof UserViewHolder)
            onBindUserViewHolder((UserViewHolder) viewHolder, i);
    }

    @Override
    public void onViewRecycled(BaseViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Stops the row's preview timer and resets its image so a recycled holder does not keep
        // cycling frames of its previous stream.
        if (viewHolder instanceof StreamViewHolder) {
            cleanPreviewData((StreamViewHolder) viewHolder);
        }
    }

    /**
     * The timer is cancelled and purged before being dropped so no pending tick reaches this
     * holder; then Glide.clear cancels any frame still loading into foreground so it cannot
     * overwrite the placeholder.
     */
    private void cleanPreviewData(StreamViewHolder holder) {
        if (holder.timer != null) {
            holder.timer.cancel();
            holder.timer.purge();
            holder.timer = null;
        }
        Glide.clear(holder.foreground);
        holder.foreground.setImageDrawable(null);
        holder.foreground.setImageResource(R.drawable.preview_placeholder);
        holder.previewsArray = null;
        holder.previewsArray = new Drawable[5];
        // Marks the row as showing no frame yet, so the next loaded frame is set directly rather
        // than cross-faded over the placeholder.
        holder.isEmpty = true;
    }

    /**
     * Binds the profile header from user, which is non-null here because type 0 is only produced
     * then. The click listeners read user when tapped, so they see later changes to that field.
     */
    private void onBindUserViewHolder(UserViewHolder holder, int i) {

        // The followers label and count both open StreamerListActivity in followers mode; the
        // friends label and count below use friends mode.
        holder.mPersonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, StreamerListActivity.class);
                intent.putExtra("userid", user.userId);
                intent.putExtra("mode", "followers");
                activity.startActivity(intent);
            }
        });
        holder.mPersonFollowersCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, StreamerListActivity.class);
                intent.putExtra("userid", user.userId);
                intent.putExtra("mode", "followers");
                activity.startActivity(intent);
            }
        });
        holder.mPersonFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, StreamerListActivity.class);
                intent.putExtra("userid", user.userId);
                intent.putExtra("mode", "friends");
                activity.startActivity(intent);
            }
        });
        holder.mPersonFriendsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, StreamerListActivity.class);
                intent.putExtra("userid", user.userId);
                intent.putExtra("mode", "friends");
                activity.startActivity(intent);
            }
        });
        // On the current user's own profile the button reads edit profile; for anyone else its
        // text and style are set further down from iFollowHim.
        if (LivitUser.CurrentUser().id.equals(user.userId)) {
            holder.mUserAction.setText(R.string.edit_profile);

        }
        holder.mUserAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same own-profile test chooses at tap time between editing the profile and
                // toggling follow.
                if (LivitUser.CurrentUser().id.equals(user.userId)) {
                    LivitUser.CurrentUser().about = user.about;
                    LivitUser.CurrentUser().name = user.displayName;

                    Intent intent = new Intent(activity, EditProfileActivity.class);
                    activity.startActivity(intent);

                } else if (!switchingFollow) {
                    // The follow state is toggled in the background and the header is rebound when
                    // the request succeeds. Taps while the request runs are ignored.
                    switchingFollow = true;
                    new RequestSwitchFollowing().execute();
                }
            }
        });
        // Following shows a filled button with white text; not following shows an empty button
        // using the points text colour.
        if (!LivitUser.CurrentUser().id.equals(user.id)) {
            if (1==user.iFollowHim) {
                holder.mUserAction.setText(R.string.following);
                holder.mUserAction.setBackgroundResource(R.drawable.button_filled);
                holder.mUserAction.setTextColor(Color.WHITE);
            } else {

                holder.mUserAction.setText(R.string.follow);
                holder.mUserAction.setBackgroundResource(R.drawable.button_empty);
                holder.mUserAction.setTextColor(holder.mPersonPoints.getCurrentTextColor());
            }
        }
        // The superstar badge is shown only when the flag is exactly 1; any other value hides it.
        if (1==user.superstar) {
            holder.mSuperStar.setVisibility(View.VISIBLE);
        } else {
            holder.mSuperStar.setVisibility(View.GONE);
        }

        // %,d groups digits with the locale's separator, e.g. 12345 renders as 12,345 in an
        // English locale.
        holder.mPersonPoints.setText(String.format("%,d", user.score));
        holder.mPersonFollowers.setText(String.format("%,d", user.followers));
        holder.mPersonFriends.setText(String.format("%,d", user.friends));
        holder.mPersonName.setText(user.displayName);
        holder.mPersonAbout.setText(user.about);
        // The avatar is loaded only while the view has no drawable; Picasso sets the placeholder
        // straight away, so rebinding, as after a follow toggle, does not reload it.
        if (null == holder.mPersonPhoto.getDrawable()) {
            String personImageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars/", user.id);
            Picasso.with(holder.mPersonPhoto.getContext())
                    .load(personImageUrl)
                    .fit()
                    .transform(new CircleTransform(false))
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(holder.mPersonPhoto);
        }
    }


    /**
     * Binds one stream card, wires its taps, and restarts its preview timer.
     */
    private void onBindStreamViewHolder(final LivitStreamToRVAdapter.StreamViewHolder holder, int index) {
        // offset is 1 when a header row exists and 0 otherwise; e.g. adapter position 3 with a
        // header reads streams index 2.
        int offset = getItemCount() - streams.size();
        index -= offset;
        final LivitStream stream = streams.get(index);

        if(stream.username == null)
            holder.personName.setVisibility(View.GONE);
        else {
            holder.personName.setVisibility(View.VISIBLE);
            holder.personName.setText('@'+stream.username);
        }

        if (stream.title != null) {
            holder.streamName.setText(stream.title);
            // An empty title hides the view just like a null title.
            holder.streamName.setVisibility(stream.title.equals("")?View.GONE:View.VISIBLE);
        } else {
            holder.streamName.setVisibility(View.GONE);
        }
        if (stream.claps != null) {
            holder.clapCount.setText(stream.claps.toString());
        } else {
            holder.clapCount.setText("0");
        }

        // Live streams show current viewers and other states show total views; a null count shows
        // 0.
        if (stream.state != null) {
            if (stream.state.equals(LivitConstants.LivitStreamStatus.LIVE)) {
                holder.viewCount.setText(stream.viewerscount != null ? stream.viewerscount.toString() : "0");
            } else {
                holder.viewCount.setText(stream.views != null ? stream.views.toString() : "0");
            }
        } else {
            // A missing state counts as live (0), as below.
            holder.viewCount.setText(stream.viewerscount != null ? stream.viewerscount.toString() : "0");
        }

       Date now = LivitUtils.GetCurrentUTCTime();
        // Relative start time, empty if unknown
        String relativeStart = "";
        if (stream.started != null) {
            relativeStart = DateUtils.getRelativeTimeSpanString(stream.StartTime().getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        // Writing the default back into the stream means later taps on this card also see state 0
        // instead of null.
        if (stream.state == null)
            stream.state = 0;
        // State 0 shows the live icon and text, 1 the scheduled icon with the start time appended,
        // 2 the missed icon; any other value uses the featured icon.
        switch (stream.state) {
            case 0:
                holder.statusIcon.setImageResource(R.drawable.icon_live);
                holder.timeAgo.setText(R.string.activity_streams_live);
                break;
            case 1:
                holder.statusIcon.setImageResource(R.drawable.icon_scheduled);
                holder.timeAgo.setText("LIVE IN " + relativeStart);
                break;
            case 2:
                holder.statusIcon.setImageResource(R.drawable.icon_missed);
                holder.timeAgo.setText(relativeStart);
                break;
            default:
                holder.statusIcon.setImageResource(R.drawable.icon_featured);
                holder.timeAgo.setText(relativeStart);
                break;
        }

        // Type 1 gets the "fly" 360 icon
        if (stream.type != null && stream.type.equals(1)) {
            holder.icon_360.setVisibility(View.VISIBLE);
            holder.icon_360.setImageResource(R.drawable.icon_360_fly);
        } else if (stream.type != null && stream.type >= 11) { // Its a 360 stream
            holder.icon_360.setVisibility(View.VISIBLE);
            holder.icon_360.setImageResource(R.drawable.icon_360);
        }else {
            holder.icon_360.setVisibility(View.GONE);
        }
// Load the user avatar
        if(stream.username != null  && !stream.username.isEmpty()) {
            holder.personPhoto.setVisibility(View.VISIBLE);
            String personImageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars-preview/", stream.userId);

            Picasso.with(holder.personPhoto.getContext())
                    .load(personImageUrl)
                    .fit()
                    .transform(new CircleTransform(true))
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(holder.personPhoto);

            holder.personPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, UserActivity.class);
                    intent.putExtra("userid", stream.userId);
                    activity.startActivity(intent);
                }
            });
        } else holder.personPhoto.setVisibility(View.GONE);

        // A scheduled stream (state 1) only shows a toast with its start time; every other state
        // opens PlayActivity with the stream's id, URL, type and forwarded flag.
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stream.state == 1) {
                    Toast.makeText(view.getContext(), "Stream will be live at " + stream.StartTime().toString(), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(activity, PlayActivity.class);
                    intent.putExtra("streamid", stream.id);
                    intent.putExtra("streamurl", stream.streamUrl);
                    intent.putExtra("streamtype", stream.type);
                    intent.putExtra("isforwarded", stream.isForwarded);
                    activity.startActivity(intent);
                }
            }
        });

        // Only the owner's cards get a long-press delete prompt; other cards clear any long-press
        // listener left on this recycled holder by an earlier binding.
        if (stream.userId.equals(LivitUser.CurrentUser().id)) {
            holder.cv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Snackbar
                            .make(view, "Do you want to delete this stream?\nYou cannot undo this action!", Snackbar.LENGTH_LONG)
                            .setAction("Delete", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Deletion runs off the UI thread; the task removes the card
                                    // only when the server reports success.
                                    new RequestDeleteStreamTask(stream.id).execute();
                                }
                            })
                            .show();

                    return true;
                }
            });
        } else {
            holder.cv.setOnLongClickListener(null);
        }
        if (stream.orientation  != null) {
            switch (stream.orientation) {
                case 1:
                    break;

                case 0:
                    break;
            }
        }

        // Stops any timer from an earlier binding before the new one starts, so a holder never
        // runs two timers at once.
        cleanPreviewData(holder);
        int currentIndex = stream.frameCount == null ? 0 : stream.frameCount - 1;
        currentIndex = Math.max(0,currentIndex);
        String basePreviewUrl = String.format("%s%s%s", "http://storage.googleapis.com/", "example-streams/", stream.extId);
        if (currentIndex > 1)
            String.format("%s.%d", basePreviewUrl, currentIndex);

        // The placeholder is shown under the first frame while it loads, since
        // PreviewUpdateRunnable uses it while the row is still empty.
        Drawable placeholder = ContextCompat.getDrawable(activity, R.drawable.preview_placeholder);

        // One Timer per row: the first tick runs immediately, then every 3000 ms, and each tick
        // posts a frame update to the UI thread.
        holder.timer = new Timer();
        holder.timer.scheduleAtFixedRate( new PreviewTimerTask(this, stream, holder, placeholder), 0, 3000);

    }

    @Override
    public int getItemCount() {
        int size = streams.size();
        // Adds one row when either header is present.
        if(user != null || showGoToGlobal)
            size ++ ;
        return size;
    }

    /**
     * Deletes one stream on the server, then removes it from streams and from the view.
     */
    public class RequestDeleteStreamTask extends AsyncTask<Void, Void, Boolean> {

        private int streamId;

        RequestDeleteStreamTask(int streamId) {
            this.streamId = streamId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestStreamDelete(LivitUser.CurrentUser(), this.streamId);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // null means the request failed; the text from LivitRequest.lastError, with message
            // preferred over desc, is appended to the toast.
            if(result == null){

                String errmsg = "";
                LivitError err = LivitRequest.lastError;
                if(err != null) {
                    if(err.message != null)
                            errmsg += err.message + "\n" + errmsg;
                    else if(err.desc != null)
                        errmsg += err.desc + "\n" + errmsg;
                }
                Toast.makeText(activity.getApplicationContext(), "Stream was not deleted\n" + errmsg, Toast.LENGTH_LONG).show();

            }else if (result) {
                Toast.makeText(activity.getApplicationContext(), "Stream was deleted", Toast.LENGTH_LONG).show();

                LivitStream selectedStream = null;
                // Finds the stream by id to learn its position; stream.id is checked for null
                // before equals is called.
                for (LivitStream stream : streams) {
                    if (stream.id != null && stream.id.equals(this.streamId)){
                        selectedStream = stream;
                        break;
                    }
                }
                // Adapter position is list index plus the header offset, taken before the stream
                // is removed from the list.
                int offset = getItemCount() - streams.size();
                int streamindex = streams.indexOf(selectedStream) + offset;
                streams.remove(selectedStream);

                // After the removal, the range change from that position rebinds the rows whose
                // adapter positions shifted up by one.
                notifyItemRemoved(streamindex);
                notifyItemRangeChanged(streamindex, getItemCount());

            } else {
                Toast.makeText(activity.getApplicationContext(), "Stream was not deleted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unfollows when iFollowHim is 1 and follows otherwise, deciding from the state at the moment
     * the request runs.
     */
    class RequestSwitchFollowing extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            if (1 == user.iFollowHim) {
                result = LivitRequest.requestUnFollow(LivitUser.CurrentUser(), user.id);
            } else {
                result = LivitRequest.requestFollow(LivitUser.CurrentUser(), user.id);
            }
            return result;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared whatever the outcome, so the button accepts taps again; when the request
            // does not succeed, nothing else changes.
            switchingFollow = false;
            if (success) {
                // Flips the local flag and adjusts followers by one so the header matches the
                // server without a reload.
                if (user.iFollowHim == 1) {

                    user.iFollowHim = 0;
                    user.followers -= 1;
                } else {
                    user.iFollowHim = 1;
                    user.followers += 1;
                }

                // Rebinds every row, so the header restyles its button and count; stream rows
                // rebind too, which restarts their preview timers.
                notifyDataSetChanged();
            }
        }
    }
}
