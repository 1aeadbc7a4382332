/*
 * Shows the members of a group as round avatars and marks the leader, whose id is given once at
 * construction. Each bind loads the member's preview image from cloud storage. A tap on the photo
 * opens that member's user info dialog. Neither the list nor the leader id is modified here, so
 * the owner must notify the adapter after changing either.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.R;
import com.fenvetro.livit.dialogs.UserInfoDialogTask;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LivitGroupMemberToRVAdapter extends RecyclerView.Adapter<LivitGroupMemberToRVAdapter.GroupMemberViewHolder> {

    private Activity activity;
    private List<LivitStreamer> members;
    /**
     * Compared with each member id through equals, so values match by number; if it is null, no
     * member gets the badge.
     */
    private Integer leaderId;

    public LivitGroupMemberToRVAdapter(Activity activity, List<LivitStreamer> members, Integer leaderId){
        this.activity = activity;
        this.members = members;
        this.leaderId = leaderId;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_member, viewGroup, false);
        return new GroupMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder groupMemberViewHolder, int i) {
        onBindGroupMemberViewHolder(groupMemberViewHolder, i);
    }

    private void onBindGroupMemberViewHolder(GroupMemberViewHolder groupMemberViewHolder, int i) {
        final LivitStreamer member = members.get(i);
        // Leader badge shows only for the member whose id equals leaderId; rows are recycled, so
        // it is explicitly hidden for everyone else.
        groupMemberViewHolder.icon_leader.setVisibility(member.id.equals(leaderId) ? View.VISIBLE : View.GONE);
        // Avatar path ends in the member id formatted with %d, so the id must be integral.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "fenvetro-avatars-preview/", member.id);
        Picasso.with(groupMemberViewHolder.member_photo.getContext())
                .load(imageUrl)
                .fit()
                .transform(new CircleTransform(false))
                .placeholder(R.drawable.avatar_placeholder)
                .into(groupMemberViewHolder.member_photo);
        // The listener is rebound on every bind so a recycled view opens the dialog for its
        // current member.
        groupMemberViewHolder.member_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserInfoDialogTask(activity).execute(member.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Holds the photo and badge views of one row and registers itself as the row's click listener.
     */
    public class GroupMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cv;
        ImageView member_photo;
        ImageView icon_leader;

        GroupMemberViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cvGroupMember);
            member_photo = (ImageView)itemView.findViewById(R.id.member_photo);
            icon_leader = (ImageView)itemView.findViewById(R.id.icon_leader);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
