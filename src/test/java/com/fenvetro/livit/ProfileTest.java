/*
 * Drives the profile screens end to end under Robolectric against the local server. Every test
 * signs up a fresh email user, walks from the feed to the profile, edit, change or options screen
 * through the helpers, types into fields and presses the action-bar Done text. Results are checked
 * three ways: field errors and toasts on screen, the user record read back by logging in again or
 * by requestUserLight, and intents the app starts. Each helper builds on the one above it, so
 * openChange and openOptions both begin with a fresh app start in openMyProfile.
 */
package com.fenvetro.livit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvetro.livit.LivitPlatform.LivitRequest;
import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.ChangeActivity;
import com.fenvetro.livit.activities.EditProfileActivity;
import com.fenvetro.livit.activities.EntryActivity;
import com.fenvetro.livit.activities.FeedbackActivity;
import com.fenvetro.livit.activities.OptionsActivity;
import com.fenvetro.livit.activities.StreamsActivity;
import com.fenvetro.livit.activities.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Issue 8: profile editing, avatar, email, password, verification, deletion, options, feedback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends LivitTestBase {

    /**
     * Taps the feed's right action-bar icon, then polls until the header's action button exists,
     * because callers click it at once and findViewById gives null before it is laid out.
     */
    private UserActivity openMyProfile() {
        host.startApp();
        host.waitFor(StreamsActivity.class).findViewById(R.id.actionbar_righticon).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        host.waitUntil("profile header", () -> profile.findViewById(R.id.button_user_action) != null);
        return profile;
    }

    /**
     * On the current user's own profile, the header action button leads to the edit screen.
     */
    private EditProfileActivity openEditProfile() {
        openMyProfile().findViewById(R.id.button_user_action).performClick();
        return host.waitFor(EditProfileActivity.class);
    }

    /**
     * The button is an edit-screen id, such as edit_profile_change_email or
     * edit_profile_change_password; both lead to ChangeActivity.
     */
    private ChangeActivity openChange(int button) {
        openEditProfile().findViewById(button).performClick();
        return host.waitFor(ChangeActivity.class);
    }

    /**
     * On the profile, the right action-bar icon opens the options, while the same id on the feed
     * opens the profile.
     */
    private OptionsActivity openOptions() {
        openMyProfile().findViewById(R.id.actionbar_righticon).performClick();
        return host.waitFor(OptionsActivity.class);
    }

    /**
     * Replaces the field's whole text; the id must name an EditText on that screen or the cast
     * fails.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Gives the error last set on the field, or null when none is shown.
     */
    private static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /**
     * Presses the right-hand action-bar text, which acts as Done or Send on the edit, change and
     * feedback screens.
     */
    private static void done(Activity screen) {
        screen.findViewById(R.id.actionbar_righttextview).performClick();
    }

    /** The next intent the app started, before the host takes it. */
    private Intent startedIntent() {
        // Peeks rather than takes, so the host can still handle the same start later; it reads the
        // current screen's shadow, so the starting screen must still be current.
        return shadowOf(host.current()).peekNextStartedActivityForResult().intent;
    }

    /**
     * "Abc" is refused on the spot; a valid name and about text are then saved and shown on the
     * profile.
     */
    @Test
    public void editProfileRejectsShortNameThenShowsChange() {
        signUpNewUser("edit");
        EditProfileActivity edit = openEditProfile();
        type(edit, R.id.edit_profile_name, "Abc");
        done(edit);
        // Checked with no wait, so the error is set synchronously when Done is pressed.
        assertEquals(edit.getString(R.string.error_field_too_short), error(edit, R.id.edit_profile_name));
        // The refused Done leaves the edit screen current.
        assertSame(edit, host.current());

        type(edit, R.id.edit_profile_name, "Renamed Person");
        type(edit, R.id.edit_profile_about, "Films mountains");
        done(edit);
        waitForToast("User was updated");
        host.waitFor(UserActivity.class);
        host.waitForText("Renamed Person");
        host.waitForText("Films mountains");
    }

    /** MediaStore reads the picked file as on a device; Robolectric's own answer is a blank 100 px bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowPickedImage {
        /**
         * Passes straight to the real MediaStore code through the reflector, so the bitmap is
         * decoded from the file URI: the 800×600 orange image below.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    public interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }

    /**
     * The URL is plain HTTP, so the http.proxyHost and http.proxyPort set by
     * LivitServer.ensureStarted send it to the local server. The status must be 200 before the
     * body is decoded.
     */
    private static BufferedImage served(String key) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://storage.googleapis.com/" + key).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return ImageIO.read(in);
        }
    }

    @Test
    @Config(shadows = ShadowPickedImage.class)
    public void pickedAvatarIsUploadedAndServed() throws Exception {
        // A second user whose username is typed in later, so the first profile update is refused
        // while the picture upload still goes through.
        LivitUser taken = signUpNewUser("taken");
        LivitUser me = signUpNewUser("avatar");
        EditProfileActivity edit = openEditProfile();
        edit.findViewById(R.id.edit_profile_change).performClick();
        // The change button starts a chooser; its EXTRA_INTENT holds the picker itself.
        Intent picker = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        host.step();

        // With Color.ORANGE as 255,200,0, the centre pixel checked later fits red > 220, green >
        // 170 and blue < 40.
        File file = File.createTempFile("avatar", ".png");
        file.deleteOnExit();
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        ImageIO.write(image, "png", file);
        // The picker hands its result back, as the system does.
        ReflectionHelpers.callInstanceMethod(Activity.class, edit, "onActivityResult",
                ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(file))));
        // The profile is refused but the picture goes up; Done again sends the profile only.
        String mine = me.username;
        type(edit, R.id.edit_profile_username, taken.username);
        done(edit);
        waitForToast("User image was updated");
        // Restoring the user's own username lets the second Done go through.
        type(edit, R.id.edit_profile_username, mine);
        done(edit);
        waitForToast("User was updated");

        // 800×600 scaled to 640 wide keeps 4:3: 800 / 640 = 1.25, and 600 / 1.25 = 480. The
        // preview is a 100×100 square.
        BufferedImage large = served("example-avatars/" + me.id);
        assertEquals(640, large.getWidth());
        assertEquals(480, large.getHeight());
        BufferedImage small = served("example-avatars-preview/" + me.id);
        assertEquals(100, small.getWidth());
        assertEquals(100, small.getHeight());

        // The profile, opened again from the feed, shows it.
        host.waitFor(UserActivity.class);
        // Going back to the feed and reopening the profile loads the header afresh instead of
        // reusing the old screen.
        host.back();
        host.waitFor(StreamsActivity.class).findViewById(R.id.actionbar_righticon).performClick();
        UserActivity profile = host.waitFor(UserActivity.class);
        // Each poll moves the app clock 250 ms before looking; a BitmapDrawable shows that the
        // downloaded image has been set.
        host.waitUntil("new avatar", () -> {
            advance(250); // Picasso batches its results on the app's clock
            ImageView photo = (ImageView) profile.findViewById(R.id.person_photo);
            return photo != null && photo.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.person_photo)).getDrawable()).getBitmap();
        // Sampling the centre makes the check independent of edge scaling or cropping; the hex
        // value is the failure message.
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), android.graphics.Color.red(centre) > 220
                && android.graphics.Color.green(centre) > 170 && android.graphics.Color.blue(centre) < 40);
        // The failure toast must not have appeared at any point in the run, including after the
        // refused first Done.
        assertFalse(ShadowToast.showedToast("User image was not updated"));
    }

    /**
     * The change screen starts with the current email, refuses "no-at-sign", and the new address
     * reaches the server when the edit screen's Done sends the profile.
     */
    @Test
    public void changedEmailIsSavedWithProfile() {
        LivitUser me = signUpNewUser("email");
        ChangeActivity change = openChange(R.id.edit_profile_change_email);
        assertEquals(me.email, ((EditText) change.findViewById(R.id.email)).getText().toString());
        type(change, R.id.email, "no-at-sign");
        done(change);
        // Checked with no wait, so the error is set on Done.
        assertEquals(change.getString(R.string.error_invalid_email), error(change, R.id.email));

        // A random suffix keeps the address unique across runs against the same server.
        String email = "changed" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        type(change, R.id.email, email);
        done(change);
        // Done on the change screen returns to the edit screen; its Done sends the profile.
        EditProfileActivity edit = host.waitFor(EditProfileActivity.class);
        done(edit);
        waitForToast("User was updated");

        // Logging in again replaces CurrentUser with the server's record, so the email compared is
        // the stored one.
        assertTrue(LivitUser.loginWithUsername(me.username, "secret1"));
        assertEquals(email, LivitUser.CurrentUser().email);
    }

    @Test
    public void changedPasswordLogsInAndOldOneNoLonger() {
        LivitUser me = signUpNewUser("pwd");
        ChangeActivity change = openChange(R.id.edit_profile_change_password);
        type(change, R.id.old_password, "secret1");
        type(change, R.id.new_password, "secret2");
        // The confirmation "secret3" differs from "secret2", so the mismatch error is set at once,
        // with no wait.
        type(change, R.id.confirm_password, "secret3");
        done(change);
        assertEquals(change.getString(R.string.error_incorrect_confirm_password), error(change, R.id.confirm_password));

        type(change, R.id.old_password, "wrong-one");
        type(change, R.id.confirm_password, "secret2");
        done(change);
        // The server's refusal arrives later: the error is the localized message, then ": ", then
        // more text, so only that prefix is compared.
        String incorrect = change.getString(R.string.error_incorrect_password) + ": ";
        host.waitUntil("wrong password error", () -> error(change, R.id.old_password) != null
                && error(change, R.id.old_password).toString().startsWith(incorrect));
        // The refused change keeps the change screen current.
        assertSame(change, host.current());

        // Confirm is already "secret2", so only the old password needs correcting.
        type(change, R.id.old_password, "secret1");
        done(change);
        waitForToast("User password was updated");
        host.waitFor(EditProfileActivity.class);

        // After the change, the old password fails and only the new one logs in.
        assertFalse(LivitUser.loginWithUsername(me.username, "secret1"));
        assertTrue(LivitUser.loginWithUsername(me.username, "secret2"));
    }

    @Test
    public void verificationIsOfferedToUnverifiedUserOnly() throws Exception {
        signUpNewUser("verify");
        View send = openEditProfile().findViewById(R.id.edit_profile_send_confirmation);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitForToast("Confirmation email was sent");

        // The stand-in marks the address verified; the next start reads that.
        host.finish();
        AppHost.resetSession();
        host = new AppHost();
        // INVISIBLE, not GONE, so the hidden button still keeps its space in the layout.
        assertEquals(View.INVISIBLE, openEditProfile().findViewById(R.id.edit_profile_send_confirmation).getVisibility());
    }

    @Test
    public void deleteAccountAfterConfirmOnly() {
        LivitUser me = signUpNewUser("delete");
        EditProfileActivity edit = openEditProfile();
        edit.findViewById(R.id.edit_profile_delete).performClick();
        // host.dialog returns the dialog now showing, cast to AlertDialog to reach its buttons.
        AlertDialog confirm = (AlertDialog) host.dialog();
        assertEquals("All your streams and points will be lost, you cannot undo this action!",
                shadowOf(confirm).getMessage().toString());
        // Cancel, then one step so the dismissal is processed before checking that no dialog is
        // left.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertNull(host.dialog());
        assertSame(edit, host.current());
        // requestUserLight still finds the user, so cancelling deleted nothing.
        assertNotNull(LivitRequest.requestUserLight(me));

        edit.findViewById(R.id.edit_profile_delete).performClick();
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed deletion signs out and returns to the entry screen; the old password no
        // longer logs in.
        host.waitFor(EntryActivity.class);
        assertNull(LivitUser.CurrentUser());
        assertFalse(LivitUser.loginWithUsername(me.username, "secret1"));
    }

    /**
     * Covers any switch or checkbox, since both are CompoundButtons.
     */
    private static CompoundButton option(Activity screen, int id) {
        return (CompoundButton) screen.findViewById(id);
    }

    @Test
    public void optionsAreSavedAndKept() {
        LivitUser me = signUpNewUser("options");
        OptionsActivity options = openOptions();
        // The switches start from the settings the server gave at sign-up.
        assertEquals(me.settings.autoFollow == 1, option(options, R.id.options_autofollow).isChecked());
        assertEquals(me.settings.receivePush == 1, option(options, R.id.options_receivepush).isChecked());
        assertEquals(me.settings.sendPush == 1, option(options, R.id.options_sendpush).isChecked());
        // The selfie option starts off and is kept only in local preferences; the server checks
        // below leave it out.
        assertFalse(option(options, R.id.options_selfie).isChecked());

        // Expected values after the clicks: autofollow and sendpush flip, receivepush stays as it
        // is. An autoFollow of 1 at sign-up, for example, should read 0 on the server.
        boolean autoFollow = !option(options, R.id.options_autofollow).isChecked();
        boolean receivePush = option(options, R.id.options_receivepush).isChecked();
        boolean sendPush = !option(options, R.id.options_sendpush).isChecked();
        option(options, R.id.options_autofollow).performClick();
        option(options, R.id.options_sendpush).performClick();
        option(options, R.id.options_selfie).performClick();
        // Polled because the toggles are saved asynchronously; the server stores each setting as 1
        // or 0.
        host.waitUntil("settings on the server", () -> {
            LivitUser server = LivitRequest.requestUserLight(me);
            return server.settings.autoFollow == (autoFollow ? 1 : 0) && server.settings.sendPush == (sendPush ? 1 : 0)
                    && server.settings.receivePush == (receivePush ? 1 : 0);
        });
        // The preference StreamingActivity reads for the front camera.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("options_selfie", false));

        // A later log-in takes the server's copy; the screen shows it.
        host.back();
        // Logging in again while the profile is shown refreshes the user from the server before
        // the options reopen.
        assertTrue(LivitUser.loginWithUsername(me.username, "secret1"));
        host.waitFor(UserActivity.class).findViewById(R.id.actionbar_righticon).performClick();
        options = host.waitFor(OptionsActivity.class);
        assertEquals(autoFollow, option(options, R.id.options_autofollow).isChecked());
        assertEquals(receivePush, option(options, R.id.options_receivepush).isChecked());
        assertEquals(sendPush, option(options, R.id.options_sendpush).isChecked());
        // The selfie preference survives the new log-in because it is local.
        assertTrue(option(options, R.id.options_selfie).isChecked());
    }

    /**
     * Done on the feedback screen wraps an ACTION_SEND mail intent in a chooser, carrying the
     * typed cc, subject and body.
     */
    @Test
    public void feedbackSendsEmailIntent() {
        signUpNewUser("feedback");
        openOptions().findViewById(R.id.options_feedback).performClick();
        FeedbackActivity feedback = host.waitFor(FeedbackActivity.class);
        type(feedback, R.id.feedback_cc, "me@example.com");
        type(feedback, R.id.feedback_subject, "Idea");
        type(feedback, R.id.feedback_body, "More claps");
        done(feedback);

        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // A fixed recipient address, with the typed address passed as cc.
        assertArrayEquals(new String[]{"feedback@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Idea", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("More claps", mail.getStringExtra(Intent.EXTRA_TEXT));
        // After sending, the feedback screen closes and the options screen is current again.
        host.waitFor(OptionsActivity.class);
    }
}
