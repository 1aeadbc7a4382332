/*
 * Lists the user's groups with name, member count, time since last activity, an unread badge, a
 * leader mark and a round group image. Each row has two actions. The go-live icon starts streaming
 * to that group. Tapping the row opens its chat and clears the group's unread count. That count is
 * also subtracted from the current user's overall group event total, and the row is redrawn so the
 * badge disappears.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitGroup;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.GroupChatActivity;
import com.fenvetro.livit.activities.StreamingActivity;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class LivitGroupToRVAdapter extends RecyclerView.Adapter<LivitGroupToRVAdapter.GroupViewHolder> {

    private Activity activity;
    /**
     * Entries are mutated on click (newevents), so the same objects the owner holds see the
     * change.
     */
    List<LivitGroup> groups;

    public LivitGroupToRVAdapter(Activity activity, List<LivitGroup> groups){
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group, viewGroup, false);

        return new GroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder groupViewHolder, int i) {
        onBindGroupViewHolder(groupViewHolder, i);
    }

    /**
     * The holder is `final` so the row click listener can ask for its position when tapped.
     */
    private void onBindGroupViewHolder(final GroupViewHolder groupViewHolder, int i) {
        final LivitGroup group = groups.get(i);
        groupViewHolder.group_name.setText(group.name);
        String personCount = group.count.toString();
        // Singular only for exactly one: 1 gives "1 Person", while 0 or 3 give "0 People" and "3
        // People".
        personCount += group.count.equals(1) ? " Person" : " People";
        groupViewHolder.users_count.setText(personCount);

        // Date
        Date nowUTC = LivitUtils.GetCurrentUTCTime();
        Date groupSeen = LivitUtils.ResponseStringToDate(group.lastseen);
        // When lastseen does not parse to a date, the row reads "Just now" rather than a relative
        // time.
        if (groupSeen != null) {
            String timeAgo = DateUtils.getRelativeTimeSpanString(groupSeen.getTime(), nowUTC.getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            groupViewHolder.time_ago.setText(timeAgo);
        }
        else {
            groupViewHolder.time_ago.setText("Just now");
        }

        // Update New Updates count
        groupViewHolder.icon_new_events.setText(group.newevents > 99 ? "99+" : group.newevents.toString());
        // The badge hides at zero, which is also what the row click sets, so the redraw after a
        // click removes it.
        groupViewHolder.icon_new_events.setVisibility(group.newevents.equals(0) ? View.GONE : View.VISIBLE);

        // Update Leader icon
        groupViewHolder.icon_leader.setVisibility(group.mine.equals(1) ? View.VISIBLE : View.GONE);

        // Group image is looked up in cloud storage by group id with %d, so the id must be
        // integral.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "fenvetro-groups/", group.id);
        Picasso.with(groupViewHolder.group_photo.getContext())
                .load(imageUrl)
                .fit()
                .transform(new CircleTransform(false))
                .placeholder(R.drawable.group_placeholder)
                .into(groupViewHolder.group_photo);

        groupViewHolder.icon_go_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, StreamingActivity.class);
                // The flags make an existing streaming screen in the task come forward instead of
                // stacking a second copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("groupid", group.id);
                intent.putExtra("groupname", group.name);
                activity.startActivity(intent);
            }
        });

        groupViewHolder.uiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group chat with the id, leader id, name and member count the chat
                // screen reads as extras.
                Intent intent = new Intent(activity, GroupChatActivity.class);
                intent.putExtra("groupid", group.id);
                intent.putExtra("leaderid", group.userid);
                intent.putExtra("groupname", group.name);
                intent.putExtra("usercount", group.count);
                activity.startActivity(intent);

                // The group's unread count is subtracted from the user's total before it is
                // zeroed; reversing the order would subtract 0. Example: total 7 and this group 3
                // leaves 4. Both must be non-null, or the total is left as is.
                if (LivitUser.CurrentUser().groupevents != null && group.newevents != null) {
                    LivitUser.CurrentUser().groupevents -= group.newevents;
                }
                group.newevents = 0;
                // The holder's current position is used instead of the bind index, because rows
                // may have moved since this listener was attached.
                notifyItemChanged(groupViewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Holds the views of one group row and registers itself as the row's click listener. The
     * actions above are attached to the icon and the inner container.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView icon_go_live;
        ImageView group_photo;
        ImageView icon_leader;
        TextView group_name;
        TextView users_count;
        TextView time_ago;
        Button icon_new_events;
        RelativeLayout uiContainer;

        GroupViewHolder(View itemView) {
            super(itemView);
            icon_go_live = (ImageView) itemView.findViewById(R.id.icon_go_live);
            group_photo = (ImageView)itemView.findViewById(R.id.group_photo);
            icon_leader = (ImageView)itemView.findViewById(R.id.icon_leader);
            group_name = (TextView)itemView.findViewById(R.id.group_name);
            users_count = (TextView)itemView.findViewById(R.id.users_count);
            time_ago = (TextView)itemView.findViewById(R.id.time_ago);
            icon_new_events = (Button) itemView.findViewById(R.id.icon_new_events);
            uiContainer = (RelativeLayout)itemView.findViewById(R.id.group_container);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

        }
    }
}
