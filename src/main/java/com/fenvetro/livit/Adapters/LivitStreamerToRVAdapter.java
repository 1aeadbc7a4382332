/*
 * Binds LivitStreamer entries to person rows that show a name, score, avatar, superstar mark,
 * leader mark and a toggle button whose meaning depends on construction. With no leaderId the
 * toggle follows or unfollows the person; with a leaderId it adds the person to group groupId or
 * removes them from it. A toggle tap records the person in switching and starts an AsyncTask with
 * the row's position. The task sends the request off the main thread. Its onPostExecute, on the
 * main thread, clears the person from switching and, on success, flips the local flag and redraws
 * the list. Tapping the row itself opens UserActivity.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.UserActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LivitStreamerToRVAdapter extends RecyclerView.Adapter<LivitStreamerToRVAdapter.PersonViewHolder> {

    List<LivitStreamer> persons;
    private Activity activity;
    /**
     * Null selects follow mode throughout the adapter. A non-null value selects group mode and
     * marks the matching person as leader.
     */
    private Integer leaderId;
    /**
     * Read only in group mode, where it is the group sent with each membership request.
     */
    private Integer groupId;
    /** The persons whose follow or group request is running. */
    private List<LivitStreamer> switching = new ArrayList<LivitStreamer>();

    public LivitStreamerToRVAdapter(Activity act, List<LivitStreamer> persons) {
        this.activity = act;
        this.persons = persons;
    }

    public LivitStreamerToRVAdapter(Activity act, List<LivitStreamer> persons
            , Integer leaderId, Integer groupId) {
        this.activity = act;
        this.persons = persons;
        this.leaderId = leaderId;
        this.groupId = groupId;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView personName;
        TextView personPoints;
        ImageView personPhoto;
        ImageView personFollow;
        ImageView superStar;
        ImageView leader;
        RelativeLayout uiContainer;

        PersonViewHolder(View itemView) {
            super(itemView);
            personName = (TextView) itemView.findViewById(R.id.person_name);
            personPoints = (TextView) itemView.findViewById(R.id.person_points);
            personPhoto = (ImageView) itemView.findViewById(R.id.person_photo);
            personFollow = (ImageView) itemView.findViewById(R.id.follow);
            superStar = (ImageView)itemView.findViewById(R.id.superstar);
            leader = (ImageView)itemView.findViewById(R.id.leader);
            uiContainer = (RelativeLayout)itemView.findViewById(R.id.streamercontainer);
        }
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_streamer, viewGroup, false);

        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PersonViewHolder personViewHolder, int i) {
        final LivitStreamer person = persons.get(i);

        personViewHolder.personName.setText(String.format("@%s",person.username));
        // The ',' flag groups digits according to the default locale. For example, a score of
        // 12345 shows as "12,345 Points" in an English locale.
        personViewHolder.personPoints.setText(String.format("%,d Points",person.score));

        // The avatar address is a fixed prefix followed by the person's id in decimal.
        String avatarImage = String.format("%s%s%d",
                "http://storage.googleapis.com/", "example-avatars-preview/", person.id);
        Picasso.with(personViewHolder.personPhoto.getContext())
                .load(avatarImage)
                .fit()
                .transform(new CircleTransform(false))
                .placeholder(R.drawable.avatar_placeholder)
                .into(personViewHolder.personPhoto);

        // Show Star Icon
        if (1 == person.superstar) {
            // Only a superstar value of 1 shows the star. Any other value hides it, which also
            // resets a recycled holder.
            personViewHolder.superStar.setVisibility(View.VISIBLE);
        }
        else {
            personViewHolder.superStar.setVisibility(View.GONE);
        }

        // Check for group leader if applicable
        if (person.id.equals(leaderId)) {
            // Integer.equals returns false for a null leaderId, so in follow mode no leader mark
            // is ever shown.
            personViewHolder.leader.setVisibility(View.VISIBLE);
        }
        else {
            personViewHolder.leader.setVisibility(View.GONE);
        }

        // The current user's own row gets no toggle. INVISIBLE rather than GONE keeps the button's
        // space in the layout.
        if (LivitUser.CurrentUser().id.equals(person.id)) {
            personViewHolder.personFollow.setVisibility(View.INVISIBLE);
        }
        else {
            personViewHolder.personFollow.setVisibility(View.VISIBLE);

            // In follow mode an iFollowHim value of 1 means the person is already followed, which
            // shows the following image; any other value shows follow.
            if (leaderId == null) {
                // Person can be followed
                if (person.iFollowHim.intValue() == 1) {
                    personViewHolder.personFollow.setImageResource(R.drawable.button_following);
                }
                else {
                    personViewHolder.personFollow.setImageResource(R.drawable.button_follow);
                }
            }
            else {
                // Person can be added to a group

                // Group membership is only shown when it is known
                if (person.inGroup != null) {
                    personViewHolder.personFollow.setVisibility(View.VISIBLE);
                    if (person.inGroup == 1) {
                        personViewHolder.personFollow.setImageResource(R.drawable.button_following);
                    }
                    else {
                        personViewHolder.personFollow.setImageResource(R.drawable.button_follow);
                    }
                }
                else {
                    // Unknown membership removes the button from the layout, unlike the INVISIBLE
                    // used for the current user's row.
                    personViewHolder.personFollow.setVisibility(View.GONE);
                }
            }
        }

        // The listener is attached on every bind, even when the button is hidden; a hidden view
        // does not receive taps.
        personViewHolder.personFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time and passed to the task, which looks the
                // person up again. Between a data change and the next layout there is no position,
                // and while the person's request runs, the tap is ignored.
                Integer position = personViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || switching.contains(person)) {
                    return;
                }
                // The person is marked before the task starts, so further taps on this person are
                // ignored until onPostExecute removes the mark.
                switching.add(person);
                if (leaderId == null) {
                    // The mode is read from leaderId at tap time: a follow request without it, a
                    // group request with it.
                    new RequestSwitchFollowing().execute(position);
                }
                else {
                    new RequestSwitchInGroup().execute(position);
                }
            }
        });

        personViewHolder.uiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent userActivity = new Intent(activity, UserActivity.class);
                userActivity.putExtra("userid", person.id);
                activity.startActivity(userActivity);
            }
        });

    }

    @Override
    public int getItemCount() {
        return persons.size();
    }

    /**
     * Reads the follow state of the person at the given position and sends the opposite request.
     */
    class RequestSwitchFollowing extends AsyncTask<Integer, Void, Boolean> {

        LivitStreamer person;

        @Override
        protected Boolean doInBackground(Integer... params) {
            int position = params[0];
            // Looks the person up again by position on the background thread. It keeps the person
            // in a field so that onPostExecute clears and updates the same object.
            person = persons.get(position);

            // A value of 1 means the person is currently followed, so the request is an unfollow.
            // Any other value sends a follow.
            if (1 == person.iFollowHim) {
                return LivitRequest.requestUnFollow(LivitUser.CurrentUser(), person.id);
            }
            else {
                return LivitRequest.requestFollow(LivitUser.CurrentUser(), person.id);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The mark is removed before the result is checked, so after a failed request the
            // person can be tapped again.
            switching.remove(person);
            if (true == result) {
                // The local flag is flipped only on success. For example, iFollowHim 1 becomes 0
                // and the row is redrawn with the follow image.
                if (1 == person.iFollowHim) {
                    person.iFollowHim = 0;
                }
                else {
                    person.iFollowHim = 1;
                }
                // Redraws all rows, which rebinds this person's button from the new flag.
                notifyDataSetChanged();
            }
        }
    }

    class RequestSwitchInGroup extends AsyncTask<Integer, Void, Boolean> {

        LivitStreamer person;

        @Override
        protected Boolean doInBackground(Integer... params) {
            int position = params[0];
            person = persons.get(position);

            // Exactly one list gets the person's id: toDelete when inGroup is 1, and toAdd
            // otherwise. The other list stays empty.
            List<Integer> toAdd = new ArrayList<Integer>();
            List<Integer> toDelete = new ArrayList<Integer>();

            if (1 == person.inGroup) {
                toDelete.add(person.id);
            }
            else {
                toAdd.add(person.id);
            }

            // Add the person to or remove them from the group
            return LivitRequest.requestGroupSync(LivitUser.CurrentUser(), groupId, toAdd, toDelete);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Follows the same order as the follow task: the mark is cleared first, and inGroup is
            // flipped only on success.
            switching.remove(person);
            if (true == result) {
                if (1 == person.inGroup) {
                    person.inGroup = 0;
                }
                else {
                    person.inGroup = 1;
                }
                notifyDataSetChanged();
            }
        }
    }
}
