/*
 * Shows a user's profile card with counts, a superstar badge and a follow toggle. The caller must
 * set user before show, since onCreate reads it for the texts and the avatar. A tap on the action
 * button starts RequestSwitchFollowing, which follows or unfollows based on the current iFollowHim
 * value. On success it flips that value, adjusts the follower count by one in the same user
 * object, and redraws through PrepareValues. The switching flag stops a second request from
 * starting while one is running.
 */
package com.fenvetro.livit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.Adapters.CircleTransform;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitStreamer;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.R;
import com.squareup.picasso.Picasso;

public class UserInfoDialog extends Dialog implements View.OnClickListener{

    public Context context;

    /**
     * Must be set before show; the follow task changes this object in place.
     */
    public LivitStreamer user;

    private TextView personFollowers;
    private TextView personFriends;
    private TextView personPoints;
    private TextView personName;
    private TextView personAbout;
    private ImageView personPhoto;

    private Button userAction;

    private ImageView superStar;

    /** True while a follow request runs. */
    private boolean switching = false;

    public UserInfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        personFollowers = (TextView) findViewById(R.id.person_followers);
        personFriends = (TextView) findViewById(R.id.person_following);
        userAction = (Button) findViewById(R.id.button_user_action);
        personPoints = (TextView) findViewById(R.id.person_points);
        personName = (TextView) findViewById(R.id.person_name);
        personAbout = (TextView) findViewById(R.id.person_about);
        superStar = (ImageView) findViewById(R.id.superstar);
        personPhoto = (ImageView) findViewById(R.id.person_photo);

        userAction.setOnClickListener(this);

        PrepareValues();

        // The avatar address is a fixed storage prefix followed by the user id, loaded as a circle
        // with a placeholder.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars/", user.id);
        Picasso.with(personPhoto.getContext()).load(imageUrl).fit().transform(new CircleTransform(true)).placeholder(R.drawable.avatar_placeholder).into(personPhoto);
    }

    /**
     * Writes the user fields into the views. It also runs after each successful toggle, so the
     * button and follower count match the new state.
     */
    public void PrepareValues() {

        // The follow button is hidden on the user's own card. INVISIBLE, unlike GONE, keeps its
        // space in the layout.
        if (!LivitUser.CurrentUser().id.equals(user.id)) {

            userAction.setVisibility(View.VISIBLE);
            // An iFollowHim value of 1 means already following and gives a filled button with
            // white text. Any other value gives the empty style, using the points text colour.
            if (1 == user.iFollowHim) {
                userAction.setText(R.string.following);
                userAction.setBackgroundResource(R.drawable.button_filled);
                userAction.setTextColor(Color.WHITE);
            } else {
                userAction.setText(R.string.follow);
                userAction.setBackgroundResource(R.drawable.button_empty);
                userAction.setTextColor(personPoints.getCurrentTextColor());
            }

        } else {
            userAction.setVisibility(View.INVISIBLE);
        }

        if (1 == user.superstar) {
            superStar.setVisibility(View.VISIBLE);
        } else {
            superStar.setVisibility(View.GONE);
        }

        // Counts are grouped by the default locale, so 1500 followers shows as "1,500" in an
        // English locale.
        personPoints.setText(String.format("%,d", user.score));
        personFollowers.setText(String.format("%,d", user.followers));
        personFriends.setText(String.format("%,d", user.friends));
        personName.setText(user.displayName);
        personAbout.setText(user.about);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_user_action:
                // Taps while the request runs are ignored.
                if (!switching) {
                    switching = true;
                    new RequestSwitchFollowing().execute();
                }
                break;
        }
    }

    /**
     * Toggles following for user on a background thread, and applies the change locally only when
     * the request reports success.
     */
    class RequestSwitchFollowing extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // The branch reads iFollowHim before the change, so a value of 1 unfollows and any
            // other value follows.
            if (1 == user.iFollowHim) {
                return LivitRequest.requestUnFollow(LivitUser.CurrentUser(), user.id);
            } else {
                return LivitRequest.requestFollow(LivitUser.CurrentUser(), user.id);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, so a failed request still allows another tap.
            switching = false;
            if (result) {
                if (1 == user.iFollowHim) {
                    user.iFollowHim = 0;
                    // Example: a successful unfollow with 10 followers leaves iFollowHim at 0 and
                    // followers at 9.
                    user.followers--;
                } else {
                    user.iFollowHim = 1;
                    user.followers++;
                }
                PrepareValues();
            }

        }
    }
}
