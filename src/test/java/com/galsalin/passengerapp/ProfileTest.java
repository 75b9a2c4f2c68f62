package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import com.galsalin.passengerapp.activities.ProfileActivity;
import com.galsalin.passengerapp.utils.Utils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Profile: shows the user, edits name and mobile, picks, crops and uploads the picture, logs out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the picture from the placeholder
public class ProfileTest extends AppTest {
    /**
     * A fresh folder for each test holds the generated photo and text file, and is removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test starts here: 3 seconds of device time pass, Ann signs up, and Profile is opened
     * from the options menu.
     */
    private void openProfile() throws Exception {
        run("wait 3");
        signUp("Ann", "ann@example.com", "secret123", "6045551234");
        run("menu Profile");
    }

    /**
     * Reads the preferences file that holds the user's credentials, so edits and logout can be
     * checked where they are stored.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
    }

    /**
     * The bitmap currently drawn in the profile image view; the casts throw if the view holds
     * anything other than a BitmapDrawable.
     */
    private Bitmap picture() {
        return ((BitmapDrawable) ((ImageView) d.find("imageView_profileImage")).getDrawable()).getBitmap();
    }

    /** A 60 x 40 PNG: black 10-pixel bands left and right of a green 40 x 40 centre. */
    private String photo() throws Exception {
        // ARGB_8888 saved as quality-100 PNG keeps the exact colours, so comparing a pixel with
        // Color.GREEN later is an exact test.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        // Columns 10 to 49 turn green. A crop to the centred 40 x 40 square keeps only green,
        // while black at the left edge means no crop happened.
        for (int x = 10; x < 50; x++) for (int y = 0; y < 40; y++) b.setPixel(x, y, Color.GREEN);
        File f = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f.getPath();
    }

    /**
     * A loaded photo fails both checks: the top-left pixel must be fully transparent and the
     * centre exactly 0xff9e9e9e.
     */
    private void assertPlaceholder() {
        Bitmap b = picture();
        assertEquals(0, Color.alpha(b.getPixel(0, 0))); // rounded corner
        assertEquals(0xff9e9e9e, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    @Test
    public void profileShowsTheUserAndKeepsAnEdit() throws Exception {
        openProfile();
        assertShows("#textView_profileFirstName \"Ann\"");
        assertShows("#textView_profileLastName \"Lee\"");
        assertShows("#textView_profilePhoneNumber \"+16045551234\"");
        assertShows("#textView_profileEmail \"ann@example.com\"");
        // Cancel must drop the typed name, so the profile still shows Ann.
        run("tap button_profileEdit", "type editText_editProfileFirstName Bob", "tap button_editProfileCancel");
        assertShows("#textView_profileFirstName \"Ann\"");

        // The reopened editor starts from the saved values, not from the cancelled Bob.
        run("tap button_profileEdit");
        assertShows("#editText_editProfileFirstName \"Ann\"");
        assertShows("#editText_editProfileMobile \"+16045551234\"");
        run("type editText_editProfileFirstName Anna", "type editText_editProfileMobile +16045559999", "tap button_editProfileSave");
        assertShows("#textView_profileFirstName \"Anna\"");
        assertShows("#textView_profilePhoneNumber \"+16045559999\"");
        // Saving must reach the stored preferences, not only the labels.
        assertEquals("Anna", prefs().getString("firstName", null));
        assertEquals("+16045559999", prefs().getString("mobile", null));
        // Back on the main screen, the greeting uses the new name.
        run("menu up");
        assertShows("Signed in as Anna");
    }

    @Test
    public void pickedPictureIsCroppedUploadedAndShownAgain() throws Exception {
        openProfile();
        assertPlaceholder();
        run("tap imageView_profileImage");
        // The tap starts no activity of the app: Device records the GET_CONTENT intent with
        // request code 200 and keeps it open for the next pick.
        assertEquals("android.intent.action.GET_CONTENT type=image/* for result 200", d.otherApps.get(d.otherApps.size() - 1));
        // Delivers the file's URI to ProfileActivity as the picker's RESULT_OK answer.
        run("pick " + photo());
        assertEquals("CropActivity", activity());
        run("tap button_cropImage");
        // The first pass checks the bitmap shown right after the crop; the second pass checks the
        // picture after Profile is reopened.
        for (int i = 0; i < 2; i++) {
            Bitmap b = picture();
            // The input was 60 x 40, so a width of 40 means only the square survived.
            assertEquals(40, b.getWidth());
            assertEquals(Color.GREEN, b.getPixel(0, 0)); // the centre square only
            run("menu up", "menu Profile"); // fetched again from the server
        }
    }

    @Test
    public void aPickedImageThatNeedsTheStoragePermissionIsCroppedOnceItIsGranted() throws Exception {
        openProfile();
        // Denied after boot, because boot grants every permission the manifest requests.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A content URI rather than a file, served by the shadow content resolver from the
        // generated PNG.
        Uri gallery = Uri.parse("content://com.example.gallery/photo.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(gallery, new FileInputStream(photo()));
        ProfileActivity profile = (ProfileActivity) d.activity();
        profile.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(gallery)); // the picker's answer
        // Instead of opening the crop, the activity first asks for storage access with request
        // code 201.
        assertEquals(201, shadowOf(profile).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(201, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED}); // the user grants it
        // Settling launches the activity that the grant callback started.
        run("wait 0");
        assertEquals("CropActivity", activity());
        run("tap button_cropImage");
        assertEquals(Color.GREEN, picture().getPixel(0, 0));
    }

    @Test
    public void aCancelledCropOrAFileThatIsNoImageChangesNothing() throws Exception {
        openProfile();
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // The text file is picked as if it were an image; decoding fails, a toast appears and no
        // crop activity starts.
        run("tap imageView_profileImage", "pick " + text);
        assertEquals("Could not open the image.", d.toast());
        assertEquals("ProfileActivity", activity());
        // Cancelling the crop returns to Profile without changing the picture.
        run("tap imageView_profileImage", "pick " + photo(), "tap button_cropCancel");
        assertEquals("ProfileActivity", activity());
        // Reopening Profile loads the picture anew, and it is still the placeholder, so neither
        // attempt changed the stored picture.
        run("menu up", "menu Profile");
        assertPlaceholder();
    }

    @Test
    public void logOutUnregistersPushAndForgetsTheUser() throws Exception {
        openProfile();
        // Signing up registered this device for push under the user's client id on the server.
        String registration = Utils.getPushNotificationRegistrationId();
        assertEquals(Utils.getClientId(), d.server.pushRegistrationUser(registration));
        Activity profile = d.activity();
        run("tap button_profileLogout");
        // After logout, the server maps the registration to "0" instead of the client id.
        assertEquals("0", d.server.pushRegistrationUser(registration));
        // Profile finished with RESULT_OK; its shadow still reports the result after the activity
        // is destroyed.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertNull(Utils.getClientId());
        assertNull(Utils.getFirstName());
        assertNull(Utils.getPushNotificationRegistrationId());
        // The keys must be removed, not just emptied.
        assertFalse(prefs().contains("clientId"));
        assertFalse(prefs().contains("pushNotificationRegistrationId"));
        // The main screen is back and offers Sign in again.
        assertEquals("MainActivity", activity());
        assertShows("Not signed in");
        assertTrue(screen().contains("menu: Sign in | Share"));
    }
}
