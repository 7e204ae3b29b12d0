/*
 * Drives EditProfileActivity for a signed-up Parse user, reached by opening the profile from
 * MainActivity's drawer and tapping its edit button. Helpers open a row's AlertDialog, fill it,
 * press its positive button, then read the shown text or reload the user from the server. Dialog
 * rows are expected on the server without Save, while switches and the distance unit wait for
 * Save. Other tests cover clamped weight and height, closing with no user, and photos from camera
 * or gallery through the cropper to a shrunk saved picture.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: Edit profile, opened from the profile's edit button. */
public class EditProfileTest extends AppTestBase {

    private EditProfileActivity openEdit() {
        return editScreen().get();
    }

    /**
     * Builds MainActivity, shows the profile and taps the edit button. It then builds the edit
     * screen from the intent MainActivity started and returns the controller, so that a test can
     * recreate the screen.
     */
    private ActivityController<EditProfileActivity> editScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.drawer_profile_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fab_edit).performClick();
        // getNextStartedActivity returns the intent the edit button actually started, so the
        // screen gets the extras the app put in it.
        return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private AlertDialog open(Activity edit, int row) {
        edit.findViewById(row).performClick();
        // The row click shows a new dialog, so the most recent dialog is that row's.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the positive button posts runs before the next step
        // reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void weight(Activity edit, String weight) {
        AlertDialog d = open(edit, R.id.weight_row);
        ((EditText) d.findViewById(R.id.weight_text)).setText(weight);
        ok(d);
    }

    private void height(Activity edit, String feet, String inches) {
        AlertDialog d = open(edit, R.id.height_row);
        ((EditText) d.findViewById(R.id.feet_text)).setText(feet);
        ((EditText) d.findViewById(R.id.inch_text)).setText(inches);
        ok(d);
    }

    private static String shown(Activity edit, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // Joins the views' texts with single spaces and adds no leading space before the
            // first.
            out.append(out.length() > 0 ? " " : "").append(((TextView) edit.findViewById(id)).getText());
        }
        return out.toString();
    }

    private static ParseUser server(ParseUser user) throws Exception {
        // Fetches a fresh copy from the server, so assertions see what was saved rather than the
        // local user object.
        return ParseUser.getQuery().get(user.getObjectId());
    }

    @Test
    public void dialogsSaveAtOnceSwitchesAndUnitWithSave() throws Exception {
        ParseUser user = signUpUser(0);
        // Both sharing flags start on, so one click on each switch should turn it off.
        user.put("shareLocation", true);
        user.put("shareEmail", 1);
        user.save();
        EditProfileActivity edit = openEdit();
        weight(edit, "180");
        height(edit, "5", "10");
        AlertDialog d = open(edit, R.id.gender_row);
        d.findViewById(R.id.radio_male).performClick();
        ok(d);
        d = open(edit, R.id.birth_date_row);
        ((DatePicker) d.findViewById(R.id.dob_picker)).updateDate(1990, 4, 17);
        ok(d);
        assertEquals("180 lbs 5'10\" Male 1990-05-17", shown(edit, R.id.weight_text, R.id.height_text, R.id.gender_image, R.id.birth_date_text));
        // Height is stored in inches: 5 ft 10 in gives 5*12+10 = 70.
        waitFor(() -> server(user).getInt("weight") == 180 && server(user).getInt("height") == 70
                && "M".equals(server(user).getString("gender")) && server(user).getDate("dob") != null);
        assertEquals("1990-05-17", Utils.dateToString(server(user).getDate("dob")));

        edit.findViewById(R.id.sw_location).performClick();
        edit.findViewById(R.id.sw_email).performClick();
        edit.findViewById(R.id.rb_km).performClick();
        // Clicking the switches saves nothing yet; the server still holds true until Save is
        // pressed.
        assertTrue(server(user).getBoolean("shareLocation"));
        edit.findViewById(R.id.tv_edit_save).performClick();
        waitFor(edit::isFinishing);
        // After Save both flags are stored off: shareLocation as false and shareEmail as the
        // number 0.
        assertFalse(server(user).getBoolean("shareLocation"));
        assertEquals(0, server(user).getInt("shareEmail"));
        // Choosing km is checked in two places: the in-memory AppState.useMile flag and the stored
        // setting that Utils.getUserMileBoolean reads.
        assertFalse(AppState.useMile);
        assertFalse(Utils.getUserMileBoolean());

        // A later Save that touches no radio keeps km.
        EditProfileActivity again = openEdit();
        again.findViewById(R.id.sw_email).performClick();
        again.findViewById(R.id.tv_edit_save).performClick();
        waitFor(again::isFinishing);
        assertFalse(Utils.getUserMileBoolean());
    }

    @Test
    public void weightAndHeightAreClampedAndNonNumbersChangeNothing() throws Exception {
        ParseUser user = signUpUser(0);
        EditProfileActivity edit = openEdit();
        // 300 is above the highest weight allowed and becomes 250.
        weight(edit, "300");
        assertEquals(250, AppState.me.weight);
        // A value that is not a number leaves the weight at 250.
        weight(edit, "heavy");
        assertEquals(250, AppState.me.weight);
        assertEquals("250 lbs", shown(edit, R.id.weight_text));
        // -5 is raised to 0, as the shown text and the server value at the end confirm.
        weight(edit, "-5");
        // 8 ft 0 in is 96 inches, lowered to 94.
        height(edit, "8", "0");
        assertEquals(94, AppState.me.height);
        // 3 ft 0 in is 36 inches, raised to 48, which shows as 4'0".
        height(edit, "3", "0");
        // A feet field that is not a number makes the whole entry change nothing, so the height
        // stays 48.
        height(edit, "five", "1");
        assertEquals(48, AppState.me.height);
        assertEquals("0 lbs 4'0\"", shown(edit, R.id.weight_text, R.id.height_text));
        // getNumber being non-null shows that a weight was stored at all, since getInt would also
        // give 0 for a missing field.
        waitFor(() -> server(user).getInt("height") == 48 && server(user).getNumber("weight") != null);
        assertEquals(0, server(user).getInt("weight"));
    }

    @Test
    public void withNoUserSignedInTheScreenCloses() throws Exception {
        ParseUser.logOut();
        // With Parse logged out, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(EditProfileActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenWasRecreated() throws Exception {
        signUpUser(0);
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The app's picture folder is a static made from the external storage that the JVM's first test had.
        ShadowEnvironment.setExternalStorageDirectory(new File(ActonRApp.APP_PATH).getParentFile().getParentFile().toPath());
        ActivityController<EditProfileActivity> screen = editScreen();
        open(screen.get(), R.id.user_row);
        // In the photo dialog, item 1 starts the camera and item 0 the gallery, as the intents
        // started in these two tests show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult take = shadowOf(screen.get()).getNextStartedActivityForResult();
        // EXTRA_OUTPUT holds the file URI the camera is to write; the crop request is later
        // checked against its last path segment.
        Uri photo = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // Android recreates the screen while the camera is in front; the new one gets the camera's result.
        screen.recreate();
        // The result carries no data intent, so the recreated screen must find the photo URI
        // without it.
        shadowOf(screen.get()).callOnActivityResult(take.requestCode, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Comparing last path segments checks that it is the same file name, even if the URI is
        // built again.
        assertEquals(photo.getLastPathSegment(), crop.getData().getLastPathSegment());
    }

    @Test
    public void pickedPhotoIsCroppedShrunkAndSaved() throws Exception {
        ParseUser user = signUpUser(0);
        EditProfileActivity edit = openEdit();
        open(edit, R.id.user_row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The gallery hands back a 1200x900 picture.
        File picture = new File(app.getCacheDir(), "picked.png");
        // Writes a real 1200x900 PNG so the app has an image it can decode.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", picture);
        // receiveResult delivers the gallery's answer for the request that the pick intent
        // matches.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper lays out its frame on a background thread; Done does nothing until the frame is there.
        waitFor(() -> {
            // Done is clicked on every poll, and the cropper finishes only once its frame is
            // ready.
            cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return cropper.isFinishing();
        });
        // Passes the cropper's own result code and data back to the edit screen, as Android does
        // when an activity started for a result returns.
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The photo reaches the server asynchronously, so this waits for the saved file.
        waitFor(() -> server(user).getParseFile("photo") != null);
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(server(user).getParseFile("photo").getData()));
        // The cropper's 720x720 square comes out 399x400 (compressImage's float scaling truncates).
        assertEquals(400, Math.max(saved.getWidth(), saved.getHeight()));
        // Either side may be the 399 one, so only a lower bound on the shorter side is checked.
        assertTrue(Math.min(saved.getWidth(), saved.getHeight()) >= 399);
    }
}
