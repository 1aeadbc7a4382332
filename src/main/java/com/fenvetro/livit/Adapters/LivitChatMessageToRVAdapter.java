/*
 * Binds chat messages to cards in a scrolling list and asks its owner for older messages as the
 * user nears the end. A scroll listener set up in the constructor watches the last visible row and
 * calls the registered OnLoadMoreListener. The `loading` flag then blocks further requests until
 * the owner calls setLoaded. Each bind places the message on one side by sender, hides the
 * timestamp for messages close in time to their neighbour, and shows either text or a tappable
 * stream preview. Avatar taps open a user info dialog.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitChatMessage;
import com.fenvetro.livit.LivitPlatform.LivitChatSTRMMessage;
import com.fenvetro.livit.LivitPlatform.LivitChatTXTMessage;
import com.fenvetro.livit.LivitPlatform.LivitStream;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.PlayActivity;
import com.fenvetro.livit.dialogs.UserInfoDialogTask;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class LivitChatMessageToRVAdapter extends RecyclerView.Adapter<LivitChatMessageToRVAdapter.CommentViewHolder> {
    /**
     * Callback for fetching more messages; it fires once per loading cycle, and the next cycle
     * starts only after setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
    private OnLoadMoreListener onLoadMoreListener;
    private Activity activity;
    /**
     * Both values are refreshed on every scroll event and are only read inside that same event.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded resets it; while true, scrolling
     * cannot trigger another request.
     */
    private boolean loading;
    /**
     * How many rows before the end a load is requested; with 2, a list of 20 items triggers once
     * row 18 is the last visible one.
     */
    private int visibleThreshold = 2;
    List<LivitChatMessage> comments;

    public LivitChatMessageToRVAdapter(Activity activity, List<LivitChatMessage> comments, RecyclerView recyclerView){
        this.activity = activity;
        this.comments = comments;
        // Paging is wired only when the list already has a LinearLayoutManager at construction;
        // with any other manager onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Example: totalItemCount 20 and lastVisibleItem 17 gives 20 <= 19,
                            // false, so nothing happens; at lastVisibleItem 18 it is 20 <= 20 and
                            // a load starts.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // Marked busy after the request so the many scroll events that
                                // follow do not request the same page again.
                                loading = true;
                            }
                        }
                    });
        }

    }

    /**
     * The owner must call this once new messages are in the list, or paging stays blocked for
     * good.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_message, viewGroup, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder personViewHolder, int i) {
        // `final` so the avatar click listener below can capture this message.
        final LivitChatMessage comment = comments.get(i);

        // Date
        Date nowUTC = LivitUtils.GetCurrentUTCTime();
        // Times are shown relative to the current UTC time at minute resolution, in the
        // abbreviated form.
        Date posted = LivitUtils.ResponseStringToDate(comment.posted);
        String timeAgo = DateUtils.getRelativeTimeSpanString(posted.getTime(), nowUTC.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        personViewHolder.message_time.setText(timeAgo);
        // The entry after this one in the list is treated as the earlier message. The time label
        // is hidden when this message came less than a minute after that one, so a burst of
        // messages shows a single time.
        if (i < comments.size()-1) {
            LivitChatMessage prevComment = comments.get(i+1);
            Date prevPosted = LivitUtils.ResponseStringToDate(prevComment.posted);
            // Example: posted 90,000 ms after the next entry gives 90,000 >= 60,000, so the time
            // shows; 30,000 ms hides it.
            if (posted.getTime() - prevPosted.getTime() < DateUtils.MINUTE_IN_MILLIS) {
                personViewHolder.message_time.setVisibility(View.GONE);
            }
            else {
                personViewHolder.message_time.setVisibility(View.VISIBLE);
            }
        }
        else {
            // The final entry has no neighbour to compare with, so its time always shows.
            personViewHolder.message_time.setVisibility(View.VISIBLE);
        }

        // Align message
        RelativeLayout.LayoutParams params;
        RelativeLayout.LayoutParams containerParams;
        // Own messages go on the end side with a coloured bubble and no name; others go on the
        // start side with a name and a grey bubble. Rows are recycled, so each branch undoes every
        // rule and colour the other branch sets. Without that, a reused row would keep the wrong
        // side.
        if (comment.userid.equals(LivitUser.CurrentUser().id)) {
            personViewHolder.personName.setVisibility(View.GONE);
            personViewHolder.personComment.setTextColor(Color.WHITE);
            personViewHolder.personComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            params = (RelativeLayout.LayoutParams) personViewHolder.personPhoto.getLayoutParams();
            // removeRule clears the opposite anchor left over from a previous binding before the
            // new one is added.
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            personViewHolder.personPhoto.setLayoutParams(params);

            personViewHolder.comment_container.setCardBackgroundColor(activity.getResources().getColor(R.color.colorLivit));
            personViewHolder.personComment.setLinkTextColor(activity.getResources().getColor(R.color.white));

            containerParams = (RelativeLayout.LayoutParams)personViewHolder.comment_container.getLayoutParams();
            containerParams.removeRule(RelativeLayout.END_OF);
            // The bubble sits before the photo, which is now at the end.
            containerParams.addRule(RelativeLayout.START_OF, R.id.person_photo);
            personViewHolder.comment_container.setLayoutParams(containerParams);
        }
        else {
            personViewHolder.personName.setVisibility(View.VISIBLE);
            personViewHolder.personName.setText(comment.name);

            personViewHolder.personComment.setTextColor(Color.BLACK);
            personViewHolder.personComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            params = (RelativeLayout.LayoutParams) personViewHolder.personPhoto.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            personViewHolder.personPhoto.setLayoutParams(params);

            personViewHolder.comment_container.setCardBackgroundColor(activity.getResources().getColor(R.color.tw__light_gray));
            // Links take the theme's accent colour again after an own message's white.
            personViewHolder.personComment.setLinkTextColor(activity.getResources().getColor(R.color.colorAccent));

            containerParams = (RelativeLayout.LayoutParams)personViewHolder.comment_container.getLayoutParams();
            containerParams.removeRule(RelativeLayout.START_OF);
            // The bubble follows the photo, which is now at the start.
            containerParams.addRule(RelativeLayout.END_OF, R.id.person_photo);
            personViewHolder.comment_container.setLayoutParams(containerParams);
        }

        // Text messages show the text view; stream messages show the preview container instead.
        // Both views are toggled because a recycled row may have shown the other kind.
        if (comment instanceof LivitChatTXTMessage) {
            personViewHolder.stream_container.setVisibility(View.GONE);
            personViewHolder.personComment.setVisibility(View.VISIBLE);
            personViewHolder.personComment.setText(String.format("%s", ((LivitChatTXTMessage) comment).message));
        }
        else if (comment instanceof LivitChatSTRMMessage) {
            personViewHolder.stream_container.setVisibility(View.VISIBLE);
            personViewHolder.personComment.setVisibility(View.GONE);
            final LivitStream stream = ((LivitChatSTRMMessage) comment).message;
            // The preview image is looked up in cloud storage by stream id and cropped to fill the
            // view.
            String previewUrl = String.format("%s%s%s", "http://storage.googleapis.com/", "fenvetro-streams/", stream.id);
            Picasso.with(personViewHolder.foreground.getContext())
                    .load(previewUrl)
                    .fit()
                    .centerCrop()
                    .into(personViewHolder.foreground);

            // Tapping the preview opens the player with the stream's id, URL and type as extras.
            personViewHolder.foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PlayActivity.class);
                    intent.putExtra("streamid", stream.id);
                    intent.putExtra("streamurl", stream.streamUrl);
                    intent.putExtra("streamtype", stream.type);
                    activity.startActivity(intent);
                }
            });
        }

        // The avatar path ends in the user id formatted with %d, so userid must be an integral
        // value or String.format throws.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "fenvetro-avatars-preview/", comment.userid);
        Picasso.with(personViewHolder.personPhoto.getContext())
                .load(imageUrl)
                .fit()
                .transform(new CircleTransform(false))
                .placeholder(R.drawable.avatar_placeholder)
                .into(personViewHolder.personPhoto);
        // Tapping the avatar loads and shows that sender's user info.
        personViewHolder.personPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserInfoDialogTask(activity).execute(comment.userid);
            }
        });

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Looks up each child view once per inflated row so binds reuse the references.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView personName;
        TextView personComment;
        ImageView personPhoto;
        TextView message_time;
        CardView comment_container;
        RelativeLayout stream_container;
        ImageView foreground;

        CommentViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            personName = (TextView)itemView.findViewById(R.id.person_name);
            personComment = (TextView)itemView.findViewById(R.id.person_comment);
            personPhoto = (ImageView)itemView.findViewById(R.id.person_photo);
            message_time = (TextView)itemView.findViewById(R.id.message_time);
            comment_container = (CardView)itemView.findViewById(R.id.comment_container);
            stream_container = (RelativeLayout)itemView.findViewById(R.id.stream_container);
            foreground = (ImageView)itemView.findViewById(R.id.foreground);
        }
    }
}
