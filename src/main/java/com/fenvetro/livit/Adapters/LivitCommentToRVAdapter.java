/*
 * Shows a flat list of comments, each with an "@"-prefixed author name, the text and a round
 * avatar. The avatar is held to a fixed 40dp square when the row is created. Binding fills the
 * text and starts the image load. A tap anywhere on the card opens that author's user info dialog.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitComment;
import com.fenvetro.livit.R;
import com.fenvetro.livit.dialogs.UserInfoDialogTask;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LivitCommentToRVAdapter extends RecyclerView.Adapter<LivitCommentToRVAdapter.CommentViewHolder> {
    private Activity activity;
    /**
     * Read on every bind and count, so the owner must notify the adapter after changing it.
     */
    List<LivitComment> comments;

    public LivitCommentToRVAdapter(Activity activity, List<LivitComment> comments){
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment, viewGroup, false);
        ImageView personPhoto = (ImageView) v.findViewById(R.id.person_photo);
        // 40dp converted to pixels for this screen; at a density of 2.0 that is 80 px. Setting the
        // same value as min and max fixes the size before Picasso fits the image to it.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
        personPhoto.setMaxHeight(px);
        personPhoto.setMaxWidth(px);
        personPhoto.setMinimumHeight(px);
        personPhoto.setMinimumWidth(px);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder personViewHolder, int i) {
        final LivitComment comment = comments.get(i);
        // Example: name "sam" shows as "@sam".
        personViewHolder.personName.setText(String.format("@%s", comment.name));
        personViewHolder.personComment.setText(String.format("%s", comment.text));
        // Avatar path built from the user id with %d, so userId must be integral.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "fenvetro-avatars-preview/", comment.userId);
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
        // Image is scaled to the view, centre-cropped, then made round. The leader icon stands in
        // both while loading and when the load fails.
        Picasso.with(personViewHolder.personPhoto.getContext())
                .load(imageUrl)
                .fit()
                .centerCrop()
                .transform(new CircleTransform(true))
                .placeholder(R.drawable.icon_leader)
                .error(R.drawable.icon_leader)
                .into(personViewHolder.personPhoto);

        // Listener is set on the whole card, so tapping anywhere in the comment opens the author's
        // user info.
        personViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserInfoDialogTask(activity).execute(comment.userId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Caches the card, name, text and photo views found in each inflated row.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView personName;
        TextView personComment;
        ImageView personPhoto;

        CommentViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.comment);
            personName = (TextView)itemView.findViewById(R.id.person_name);
            personComment = (TextView)itemView.findViewById(R.id.person_comment);
            personPhoto = (ImageView)itemView.findViewById(R.id.person_photo);
        }
    }
}
