/*
 * Binds LivitStream entries to live-stream cards in a RecyclerView, filling in the user name,
 * title, clap and view counts, a live icon and an avatar loaded with Picasso. When a stream has a
 * username, tapping the avatar opens UserActivity for the stream's user and tapping the card opens
 * PlayActivity for the stream. Without a username, the avatar is hidden and the card gets no tap
 * action. The stream list is kept by reference and is only read.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.activities.UserActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LivitLiveStreamToRVAdapter extends RecyclerView.Adapter<LivitLiveStreamToRVAdapter.StreamViewHolder> {

    List<LivitStream> streams;
    private Activity activity;

    public LivitLiveStreamToRVAdapter(Activity act, List<LivitStream> streams) {
        this.activity = act;
        this.streams = streams;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public LivitLiveStreamToRVAdapter.StreamViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View item_view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_live_stream, viewGroup, false);
        return new LivitLiveStreamToRVAdapter.StreamViewHolder(item_view);
    }

    /**
     * The holder registers itself as the item click listener, but its onClick is empty. Taps are
     * therefore handled only by the listeners set in the bind method.
     */
    public class StreamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cv;
        TextView personName;
        TextView streamName;
        TextView viewCount;
        TextView clapCount;
        ImageView personPhoto;
        ImageView statusIcon;

        StreamViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            personName = (TextView) itemView.findViewById(R.id.user_name);
            streamName = (TextView) itemView.findViewById(R.id.stream_name);
            viewCount = (TextView) itemView.findViewById(R.id.view_count);
            clapCount = (TextView) itemView.findViewById(R.id.clap_count);
            personPhoto = (ImageView) itemView.findViewById(R.id.person_photo);
            statusIcon = (ImageView) itemView.findViewById(R.id.icon_clock_live);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public void onBindViewHolder(LivitLiveStreamToRVAdapter.StreamViewHolder mStreamViewHolder, int i) {
        onBindStreamViewHolder(mStreamViewHolder, i);
    }

    private void onBindStreamViewHolder(StreamViewHolder streamViewHolder, int position) {
        // getItemCount returns streams.size(), so group is zero and pos equals position. For
        // example, position 3 reads streams.get(3).
        int group = this.getItemCount() - streams.size();
        int pos = position - group;

        final LivitStream stream = streams.get(pos);

        streamViewHolder.personName.setText("@" + stream.username);
        streamViewHolder.streamName.setText(stream.title);
        // An empty title hides the title view instead of leaving a blank line. Any other title
        // makes the view visible again, which a recycled holder needs.
        streamViewHolder.streamName.setVisibility(stream.title.equals("") ? View.GONE : View.VISIBLE);

        // populate clap and view counts

        if (stream.claps != null) {
            // The counts are boxed values that may be null; a missing count shows "0".
            streamViewHolder.clapCount.setText(stream.claps.toString());
        } else {
            streamViewHolder.clapCount.setText("0");
        }
        if (stream.viewerscount != null) {
            streamViewHolder.viewCount.setText(stream.viewerscount.toString());
        } else {
            streamViewHolder.viewCount.setText("0");
        }

        // Every card gets the same live icon as its background, whatever the stream's state.
        streamViewHolder.statusIcon.setBackgroundResource(R.drawable.icon_live);

        if (stream.username != null && !stream.username.isEmpty()) {
            streamViewHolder.personPhoto.setVisibility(View.VISIBLE);
            // The avatar address is a fixed prefix followed by the user id in decimal. It depends
            // only on userId, not on the username tested above.
            String avatarImage = String.format("%s%s%d",
                    "http://storage.googleapis.com/", "example-avatars-preview/", stream.userId);
            // Picasso fills the view from the network with a circle crop and shows the placeholder
            // until the image arrives.
            Picasso.with(streamViewHolder.personPhoto.getContext())
                    .load(avatarImage)
                    .fit()
                    .transform(new CircleTransform(false))
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(streamViewHolder.personPhoto);


            // Opens the user's profile, passing the id under the "userid" extra.
            streamViewHolder.personPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent userActivity = new Intent(activity, UserActivity.class);
                    userActivity.putExtra("userid", stream.userId);
                    activity.startActivity(userActivity);
                }
            });


            // A card tap starts PlayActivity with the id, url and type of the stream captured at
            // this bind. The extras therefore belong to the row last bound to this holder.
            streamViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent playActivity = new Intent(activity, PlayActivity.class);
                    playActivity.putExtra("streamid", stream.id);
                    playActivity.putExtra("streamurl", stream.streamUrl);
                    playActivity.putExtra("streamtype", stream.type);
                    activity.startActivity(playActivity);
                }
            });

        }
        else {
            // Without a username the photo is hidden, and the card loses the listener an earlier
            // bind of this holder gave it.
            streamViewHolder.personPhoto.setVisibility(View.GONE);
            streamViewHolder.cv.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {

        return streams.size();
    }

}
