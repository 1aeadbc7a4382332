/*
 * Lets the signed-in user edit their profile: onCreate fills the form from
 * LivitUser.CurrentUser(), shows or hides the email and confirmation controls, and wires the
 * buttons. The Done action and the about field's enter key both go through attemptChange, which
 * validates name and username, writes them into the current user object and starts updateUserTask.
 * If an image was picked through onActivityResult, updateUserImageTask uploads mAvatarBitmap as
 * well. Sending a confirmation email and deleting the account each run their own AsyncTask, whose
 * onPostExecute reports by toast on the main thread; mAuthTask and the avatar fields are the state
 * these callbacks share.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.Adapters.CircleTransform;
import com.fenvetro.livit.LivitPlatform.LivitError;
import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.LivitPlatform.LivitUtils;
import com.fenvetro.livit.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Non-null while a profile update is in flight. attemptChange returns at once while it is set,
     * and updateUserTask clears it on completion or cancellation, so repeated Done taps send one
     * request.
     */
    private updateUserTask mAuthTask = null;
    // UI references.
    private ImageView mAvatarView;
    private TextView mChangeView;
    private EditText mUserNameView;
    private EditText mNameView;
    private EditText mAboutView;
    private Button mChangePasswordButton;
    private Button mChangeEmailButton;
    private TextView mSendConfirmationButton;
    private TextView mDeleteProfileButton;
    private View mProgressView;
    /**
     * Bitmap decoded from the latest successful pick; updateUserImageTask uploads it and recycles
     * it in its onPostExecute after a successful upload.
     */
    private Bitmap mAvatarBitmap;
    /**
     * Request code passed to startActivityForResult in openImageSelection and matched in
     * onActivityResult to recognise the picker's result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Content uri of the picked image; a non-null value is what makes attemptChange start the
     * image upload.
     */
    private Uri avatarUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        setupActionBar();

        // Set up the profile form.
        mAvatarView = (ImageView) findViewById(R.id.edit_profile_avatar);
        mChangeView = (TextView) findViewById(R.id.edit_profile_change);
        mUserNameView = (EditText) findViewById(R.id.edit_profile_username);
        mNameView = (EditText) findViewById(R.id.edit_profile_name);
        mAboutView = (EditText) findViewById(R.id.edit_profile_about);
        mChangePasswordButton = (Button) findViewById(R.id.edit_profile_change_password);
        mChangeEmailButton = (Button) findViewById(R.id.edit_profile_change_email);
        mSendConfirmationButton = (TextView) findViewById(R.id.edit_profile_send_confirmation);
        mDeleteProfileButton = (TextView) findViewById(R.id.edit_profile_delete);

        mNameView.setText(LivitUser.CurrentUser().name);
        mUserNameView.setText(LivitUser.CurrentUser().username);
        mAboutView.setText(LivitUser.CurrentUser().about);

        // Users without an email address get no change-email button; GONE also removes its space
        // from the layout.
        if(TextUtils.isEmpty(LivitUser.CurrentUser().email)) {
            mChangeEmailButton.setVisibility(View.GONE);
        }

        // verified is an Integer that may be null, and the confirmation button stays visible only
        // when it is exactly 0. The null test must come first, because verified != 0 unboxes and
        // would throw on null. INVISIBLE keeps the button's space, unlike the GONE used above.
        Integer verified = LivitUser.CurrentUser().verified;
        if(verified == null || verified != 0) {
            mSendConfirmationButton.setVisibility(View.INVISIBLE);
        }

        // The avatar address is the two fixed prefixes followed by the decimal user id, with no
        // separator or file extension added.
        String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars/", LivitUser.CurrentUser().id);

        // Picasso loads asynchronously, shows the placeholder meanwhile, fits the image to the
        // view's size and applies CircleTransform before drawing it.
        Picasso.with(mAvatarView.getContext()).load(imageUrl).fit()
                .transform(new CircleTransform(false)).placeholder(R.drawable.avatar_placeholder).into(mAvatarView);

        // Tapping either the change label or the avatar itself opens the image picker.
        mChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageSelection();
            }
        });

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageSelection();
            }
        });

        mChangeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ChangeActivity.class);
                intent.putExtra("mode", "email");
                startActivity(intent);
            }
        });

        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ChangeActivity.class);
                intent.putExtra("mode", "password");
                startActivity(intent);
            }
        });

        mSendConfirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request runs off the main thread, and its outcome is reported only by toast.
                new RequestSendConfirmationTask().execute();
            }
        });


        mDeleteProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion asks for confirmation first: only OK starts RequestDeleteUserTask,
                // while CANCEL, with a null listener, just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                builder.setTitle("Confirm");
                builder.setMessage("All your streams and points will be lost, you cannot undo this action!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    new RequestDeleteUserTask().execute();
                    }
                });
                builder.setNegativeButton("CANCEL", null);
                AlertDialog dialog = builder.create();
                // Showing a dialog for an activity that is finishing can fail because its window
                // is going away, so in that case the dialog is skipped.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });


        mAboutView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.done matches an action id set on the field in the layout, and IME_NULL
                // arrives for a hardware enter key. The key-event test accepts only ACTION_DOWN,
                // so one enter press, which also delivers an ACTION_UP, submits once. Returning
                // true marks the action as handled.
                if (id == R.id.done || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptChange();
                    return true;
                }
                return false;
            }
        });

        mProgressView = findViewById(R.id.login_progress);

        // Keep the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mNameView.clearFocus();

    }


    /**
     * Opens a chooser listing apps that can return an image; the chosen result comes back to
     * onActivityResult under PICK_IMAGE_REQUEST.
     */
    private void openImageSelection() {
        Toast.makeText(getApplicationContext(), "Change image", Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a uri are ignored, and they
        // leave any earlier pick in place.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null )  {
            try {
                avatarUri = data.getData();
                Crashlytics.log(Log.DEBUG, "pick_image", "image uri=" + avatarUri);
                LivitUtils.runClean(getBaseContext());
                // If decoding throws, the catch below leaves mAvatarBitmap at its value from an
                // earlier pick, which is null before the first one.
                mAvatarBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), avatarUri);

                // The round preview is loaded from the uri by Picasso, separately from the bitmap
                // kept for upload.
                Picasso.with(mAvatarView.getContext()).load(avatarUri).fit()
                        .transform(new CircleTransform(false)).placeholder(R.drawable.avatar_placeholder).into(mAvatarView);

            } catch (Exception ex) {
                Crashlytics.log(Log.ERROR, "pick_image", ex.getMessage());
                ex.printStackTrace();
            }
            // With no image decoded, from this pick or an earlier one, there is nothing to upload.
            if (mAvatarBitmap == null) avatarUri = null;
        }
    }


    private String saveToInternalSorage(Bitmap bitmapImage, String filename){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath=new File(directory,filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);

            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath() + '/' + filename;
    }

    private void loadImageFromStorage(String path)
    {

        try {
            File f=new File(path);
            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
            mAvatarView.setImageBitmap(b);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Calligraphy wraps the base context so its font handling applies to the views inflated later;
     * it has to be attached here, before onCreate inflates the layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Set up the custom action bar, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        // Below this API level the whole custom bar, including the Done and back controls, is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActionBar actionBar = getSupportActionBar();

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            // DISPLAY_SHOW_CUSTOM on its own shows only the custom view, hiding the default title
            // and home icon.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);

            // The custom view sits inside a Toolbar whose default content insets leave a gap at
            // the start; zeroing them lets the custom layout span the full width.
            Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0,0);

            TextView textview = (TextView) findViewById(R.id.actionbar_textview);
            textview.setText(R.string.title_activity_edit_profile);

            TextView textviewRight = (TextView) findViewById(R.id.actionbar_righttextview);
            textviewRight.setVisibility(View.VISIBLE);
            textviewRight.setText(R.string.done);
            // Done on the bar submits the form through the same path as the about field's enter
            // key.
            textviewRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    attemptChange();
                }
            });

            ImageView imageviewLeft = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView imageviewRight = (ImageView) findViewById(R.id.actionbar_righticon);

            imageviewLeft.setVisibility(View.VISIBLE);
            imageviewRight.setVisibility(View.GONE);

            imageviewLeft.setImageResource(R.drawable.button_navigation_back);
            imageviewLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Reached from the back key, from the bar's back icon and from updateUserTask after a
        // successful save; after closing, LivitUtils.runClean is called, as it also is before a
        // picked image is decoded.
        super.onBackPressed();
        finish();
        LivitUtils.runClean(getBaseContext());
    }

    /**
     * Validates the profile form and updates the current user.
     * If there are form errors (missing or too short fields), the
     * errors are presented and no update is made.
     */
    private void attemptChange() {
        // Guards against a second submit while updateUserTask is still running.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mNameView.setError(null);
        mUserNameView.setError(null);

        // Store values at the time of the change attempt.
        String name = mNameView.getText().toString();
        String username = mUserNameView.getText().toString();
        String about = mAboutView.getText().toString();


        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_required));
            focusView = mNameView;
            cancel = true;
        } else if (!isStringLongEnough(name)) {
            mNameView.setError(getString(R.string.error_field_too_short));
            focusView = mNameView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        } else if (!isStringLongEnough(username)) {
            mUserNameView.setError(getString(R.string.error_field_too_short));
            focusView = mUserNameView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt the update and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Update the current user.
            LivitUser.CurrentUser().name = name;
            LivitUser.CurrentUser().username = username;
            LivitUser.CurrentUser().about = about;

            mAuthTask = new updateUserTask();
            mAuthTask.execute();

            // Upload the avatar picked from the gallery, if any.
            if(avatarUri != null && avatarUri.equals("") == false) {
                new updateUserImageTask().execute();
            }
        }

    }



    // Returns true when the string is longer than four characters.
    private boolean isStringLongEnough(String string) {
        // Strictly more than four: a four-character value such as "abcd" fails, while "abcde"
        // passes.
        return string.length() > 4;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the current user's profile changes to the server.
     */
    public class updateUserTask extends AsyncTask<Void, Void, LivitUser> {

        @Override
        protected LivitUser doInBackground(Void... params) {
            // Runs on a worker thread. A null result is treated as failure in onPostExecute, which
            // then reads LivitRequest.lastError to explain it.
            return LivitRequest.requestUpdateUser(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(final LivitUser user) {
            // Cleared before the finishing check, so the guard in attemptChange never stays set.
            mAuthTask = null;

            if (isFinishing())
                return;

            if (user == null) {
                LivitError err = LivitRequest.lastError;
                // err.message is preferred over err.desc. With message "taken" the toast shows the
                // failure line, then "taken", then an empty line; with no error object it shows
                // only the failure line and an empty second line.
                String message = "";
                if (err != null) {
                    if (err.message != null)
                        message = err.message + "\n" + message;
                    else if (err.desc != null)
                        message = err.desc + "\n" + message;
                }
                Toast.makeText(getApplicationContext(), "User was not updated\n"+message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "User was updated", Toast.LENGTH_LONG).show();
                // A successful save closes the screen through onBackPressed.
                onBackPressed();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    public class updateUserImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uploads the bitmap kept from the last pick for the current user.
            return LivitRequest.requestUpdateUserImage(LivitUser.CurrentUser(), mAvatarBitmap);
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            // Null is reported as a failure. False shows no toast and keeps mAvatarBitmap and
            // avatarUri, so the next Done tries the upload again.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "User image was not updated", Toast.LENGTH_LONG).show();
            } else if(true == result) {
                // After recycle the bitmap can no longer be drawn or uploaded, so the pick is
                // cleared: a later Done uploads nothing until the next pick assigns a new one.
                mAvatarBitmap.recycle();
                mAvatarBitmap = null;
                avatarUri = null;
                Toast.makeText(getApplicationContext(), "User image was updated", Toast.LENGTH_LONG).show();
            }
        }
    }


    public class RequestSendConfirmationTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestSendConfirmation(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (result == null) {
                LivitError err = LivitRequest.lastError;
                // String concatenation calls toString on err, or inserts "null" when there is no
                // last error.
                Toast.makeText(getApplicationContext(), "Confirmation email was not sent " + err, Toast.LENGTH_LONG).show();
            } else if(true == result) {
                Toast.makeText(getApplicationContext(), "Confirmation email was sent", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Confirmation email was not sent", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class RequestDeleteUserTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return LivitRequest.requestDeleteUser(LivitUser.CurrentUser());
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (result == null) {
                LivitError err = LivitRequest.lastError;
                Toast.makeText(getApplicationContext(), "User was not deleted " + err, Toast.LENGTH_LONG).show();
            } else if(true == result) {
                Toast.makeText(getApplicationContext(), "User was deleted", Toast.LENGTH_LONG).show();
                // Clearing the current user before leaving means later screens see no signed-in
                // user.
                LivitUser.SetCurrentUser(null);
                Intent intent = new Intent(getBaseContext(), EntryActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the entry
                // screen cannot return to screens of the deleted account; finish also closes this
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "User was not deleted", Toast.LENGTH_LONG).show();
            }
        }
    }


}
