/*
 * Shows group members as round avatar tiles in a RecyclerView, one tile per LivitStreamer in the
 * given list. Each bind hides the leader icon, loads the avatar for the member's id with Picasso,
 * and sets a tap on the photo to run UserInfoDialogTask with that id. The holder registers an item
 * click listener whose body is empty, so the photo is the only part where a tap has an effect.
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

public class LivitViewerToRVAdapter extends RecyclerView.Adapter<LivitViewerToRVAdapter.GroupMemberViewHolder> {

    private List<LivitStreamer> members;
    private Activity activity;

    public LivitViewerToRVAdapter(Activity act, List<LivitStreamer> members){
        this.activity = act;
        this.members = members;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class GroupMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cv;
        ImageView member_photo;
        ImageView icon_leader;

        GroupMemberViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cvGroupMember);
            member_photo = (ImageView) itemView.findViewById(R.id.member_photo);
            icon_leader = (ImageView) itemView.findViewById(R.id.icon_leader);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_member, viewGroup, false);
        return new GroupMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder mGroupMemberViewHolder, int i) {
        onBindGroupMemberViewHolder(mGroupMemberViewHolder, i);
    }

    private void onBindGroupMemberViewHolder(GroupMemberViewHolder mGroupMemberViewHolder, int i) {
        final LivitStreamer person = members.get(i);

        // Hidden on every bind, so no member shows the leader icon, including in recycled holders.
        mGroupMemberViewHolder.icon_leader.setVisibility(View.GONE);

        // The avatar address is a fixed prefix followed by the member id in decimal. The circle
        // transform is built with true here, unlike the other adapters.
        String avatarImage = String.format("%s%s%d",
                "http://storage.googleapis.com/", "example-avatars-preview/", person.id);
        Picasso.with(mGroupMemberViewHolder.member_photo.getContext())
                .load(avatarImage)
                .fit()
                .transform(new CircleTransform(true))
                .placeholder(R.drawable.avatar_placeholder)
                .into(mGroupMemberViewHolder.member_photo);

        mGroupMemberViewHolder.member_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap runs a new UserInfoDialogTask with the id captured at this bind.
                new UserInfoDialogTask(activity).execute(person.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }
}
