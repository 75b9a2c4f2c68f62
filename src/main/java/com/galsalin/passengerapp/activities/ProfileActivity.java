/*
 * Shows the user's profile from the static values held in Utils and lets the user edit it, log
 * out, request a password reset email, open payment settings and replace the profile picture. Each
 * service started here reports back through one of the inner ResultReceivers, and all of them are
 * built in onCreate with a main-thread Handler. One ProgressDialog field, dlg, is shown when a
 * flow starts and dismissed by whichever receiver ends that flow. A new picture goes from pick, to
 * optional storage permission, to CropActivity, then is scaled, Base64 encoded into
 * Utils.profileImage, uploaded and fetched again for display. Logout clears static and saved
 * credentials, unregisters push notifications, and its receiver finishes the activity.
 */
package com.galsalin.passengerapp.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.EditProfileDataDialogFragment;
import com.galsalin.passengerapp.fragments.VerifyAccountFragment;
import com.galsalin.passengerapp.imageCropper.CropActivity;
import com.galsalin.passengerapp.imageCropper.CropImage;
import com.galsalin.passengerapp.services.GetBraintreeTokenService;
import com.galsalin.passengerapp.services.GetProfileImageService;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.services.SendResetPasswordEmailService;
import com.galsalin.passengerapp.services.UploadProfileImageService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.FlavourConstants;
import com.galsalin.passengerapp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements VerifyAccountFragment.OnFragmentInteractionListener {

    Button button_profileEdit;
    Button button_profileLogout;
    Button button_profilePaymentSettings;
    TextView textView_profileFirstName;
    TextView textView_profileLastName;
    TextView textView_profilePhoneNumber;
    TextView textView_profileEmail;
    ImageView imageView_profileImage;
    /**
     * Shared by logout, password reset and image upload; only the receiver ending the current flow
     * dismisses it, so starting a second flow replaces the reference to the first dialog.
     */
    private ProgressDialog dlg;
    private GetBraintreeTokenResultReceiver getBraintreeTokenResultReceiver;
    private UnregisterPushNotificationClientResultReceiver unregisterPushNotificationClientResultReceiver;
    SendResetPasswordEmailResultReceiver sendResetPasswordEmailResultReceiver;
    private UploadProfileImageResultReceiver uploadProfileImageResultReceiver;
    private GetProfileImageResultReceiver getProfileImageResultReceiver;
    /**
     * Request codes for onActivityResult. Each must differ from the others and from
     * CropImage.PICK_IMAGE_REQUEST_CODE handled there, or results would go to the wrong branch.
     */
    final int REQUEST_CODE_PROFILE_IMAGE = 11, REQUEST_CODE_BRAINTREE_PAYMENT = 77, CROP_ACTIVITY_REQUEST_CODE = 999;
    /**
     * Source image for the REQUEST_CODE_PROFILE_IMAGE branch: the URI in the returned intent, or
     * the file: path that createImageFile left in Utils.mCurrentPhotoPath when the intent carries
     * none.
     */
    private Uri picUri;
    // The picked image while the storage permission is asked for
    private Uri pickedImageUri;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Each receiver is built with a Handler created on the main thread, so its onReceiveResult
        // runs there and may touch views; they must exist before the image fetch started at the
        // end of onCreate.
        getBraintreeTokenResultReceiver = new GetBraintreeTokenResultReceiver(new Handler());
        uploadProfileImageResultReceiver = new UploadProfileImageResultReceiver(new Handler());
        getProfileImageResultReceiver = new GetProfileImageResultReceiver(new Handler());
        unregisterPushNotificationClientResultReceiver = new UnregisterPushNotificationClientResultReceiver(new Handler());
        sendResetPasswordEmailResultReceiver = new SendResetPasswordEmailResultReceiver(new Handler());

        // The same four Utils values are re-applied by updateUserProfileData after an edit.
        textView_profileFirstName = findViewById(R.id.textView_profileFirstName);
        textView_profileFirstName.setText(Utils.getFirstName());
        textView_profileLastName = findViewById(R.id.textView_profileLastName);
        textView_profileLastName.setText(Utils.getLastName());
        textView_profilePhoneNumber = findViewById(R.id.textView_profilePhoneNumber);
        textView_profilePhoneNumber.setText(Utils.getMobile());
        textView_profileEmail = findViewById(R.id.textView_profileEmail);
        textView_profileEmail.setText(Utils.getEmail());
        imageView_profileImage = findViewById(R.id.imageView_profileImage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        button_profileEdit = findViewById(R.id.button_profileEdit);
        button_profileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An edit dialog already shown under the tag is removed in the same transaction,
                // so repeated taps do not stack dialogs; show(ft, tag) commits the transaction.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                Fragment prev = getSupportFragmentManager().findFragmentByTag("edit_profile_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                EditProfileDataDialogFragment.newInstance(Utils.getFirstName(), Utils.getMobile()).show(ft, "edit_profile_dialog");
            }
        });

        button_profileLogout = findViewById(R.id.button_profileLogout);
        button_profileLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog stays open until UnregisterPushNotificationClientResultReceiver
                // dismisses it and finishes the activity.
                dlg = new ProgressDialog(ProfileActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Logging out...");
                dlg.show();

                Utils.setClientId(null);
                Utils.setFirstName(null);
                Utils.setLastName(null);
                Utils.setEmail(null);
                Utils.setMobile(null);
                Utils.setAccountName(null);
                Utils.setAccountId(null);

                // FCM_token and pushNotificationRegistrationId are removed from storage here, but
                // their Utils values are cleared only in the unregister receiver, so
                // unregisterPushNotificationClient below can still read both.
                SharedPreferences sharedPref = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("clientId");
                editor.remove("firstName");
                editor.remove("lastName");
                editor.remove("email");
                editor.remove("mobile");
                editor.remove("accountName");
                editor.remove("accountId");
                editor.remove("isAccountUser");
                editor.remove("FCM_token");
                editor.remove("pushNotificationRegistrationId");
                editor.apply();

                // Must run after the clearing above and before the activity finishes; finishing
                // happens only when the service answers.
                unregisterPushNotificationClient();
            }
        });

        button_profilePaymentSettings = findViewById(R.id.button_profilePaymentSettings);
        button_profilePaymentSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, BraintreeActivity.class).putExtra("isActivityOpenedFromNavigationMenu", false));
            }
        });

        imageView_profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick result comes back to onActivityResult under
                // CropImage.PICK_IMAGE_REQUEST_CODE.
                CropImage.startPickImageActivity(ProfileActivity.this);
            }
        });

        // dlg is still null at this point, so GetProfileImageResultReceiver skips the dismiss for
        // this first fetch.
        Intent startGetProfileImageServiceIntent = new Intent(this, GetProfileImageService.class);
        startGetProfileImageServiceIntent.putExtra(Constants.RECEIVER, getProfileImageResultReceiver);
        startService(startGetProfileImageServiceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit_account:
                VerifyAccountFragment.newInstance().show(getSupportFragmentManager(), "VerifyAccount");
                return true;
            case android.R.id.home:
                // The toolbar's up arrow behaves the same as the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Start of Braintree section
    public void onBraintreeSubmit(View v) {
        // Request a client token every time the user wants to use the payment system
        Intent getBraintreeTokenServiceIntent = new Intent(ProfileActivity.this, GetBraintreeTokenService.class);
        // A new token is fetched for each payment attempt; GetBraintreeTokenResultReceiver
        // launches the drop-in once it arrives.
        getBraintreeTokenServiceIntent.putExtra(Constants.RECEIVER, getBraintreeTokenResultReceiver);
        startService(getBraintreeTokenServiceIntent);
    }

    class GetBraintreeTokenResultReceiver extends ResultReceiver {

        public GetBraintreeTokenResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // An empty or missing result does nothing, so the payment screen simply does not open.
            String mResult = resultData.getString("result");
            if (mResult != null && !mResult.equals("")) {
                // Strip the surrounding quotation marks
                String clientToken = mResult.replaceFirst("\"", "");
                int start = clientToken.lastIndexOf("\"");
                if (start >= 0) clientToken = new StringBuilder(clientToken).replace(start, start + 1, "").toString();

                DropInRequest dropInRequest = new DropInRequest().clientToken(clientToken);
                // The drop-in result comes back to onActivityResult under
                // REQUEST_CODE_BRAINTREE_PAYMENT.
                startActivityForResult(dropInRequest.getIntent(ProfileActivity.this), REQUEST_CODE_BRAINTREE_PAYMENT);
            }
        }
    }

    /**
     * Re-reads the four Utils values into the text views, so it shows whatever Utils holds at call
     * time.
     */
    public void updateUserProfileData() {
        textView_profileFirstName.setText(Utils.getFirstName());
        textView_profileLastName.setText(Utils.getLastName());
        textView_profilePhoneNumber.setText(Utils.getMobile());
        textView_profileEmail.setText(Utils.getEmail());
    }

    void postNonceToServer(String paymentMethodNonce) {
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onForgotPasswordButtonClicked() {
        // The email sent comes from Utils; SendResetPasswordEmailResultReceiver dismisses this
        // dialog.
        dlg = new ProgressDialog(ProfileActivity.this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Trying to send an email...");
        dlg.show();
        Intent startSendResetPasswordEmailServiceIntent = new Intent(ProfileActivity.this, SendResetPasswordEmailService.class);
        startSendResetPasswordEmailServiceIntent.putExtra(Constants.RECEIVER, sendResetPasswordEmailResultReceiver);
        startSendResetPasswordEmailServiceIntent.putExtra("email", Utils.getEmail());
        startService(startSendResetPasswordEmailServiceIntent);
    }

    class SendResetPasswordEmailResultReceiver extends ResultReceiver {
        public SendResetPasswordEmailResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Dismissed before parsing, so the dialog closes on every path, including a JSON
            // failure.
            dlg.dismiss();
            try {
                String mResult = resultData.getString("result");
                String bundleEmail = resultData.getString("email");
                // Trace: a raw result of "{\"Message\":\"...\"}" loses its outer quotes and then
                // every backslash, leaving {"Message":"..."} for JSONObject; the backslash removal
                // also applies to any inside the message text.
                if (!mResult.equals("")) {
                    mResult = mResult.replaceFirst("\"", ""); // Remove the header quotation mark
                    int start = mResult.lastIndexOf("\"");
                    StringBuilder sb = new StringBuilder(mResult);
                    if (start >= 0) sb = sb.replace(start, start + 1, ""); // Remove the footer quotation mark
                    mResult = sb.toString();
                    mResult = mResult.replace("\\", ""); // Remove the escaping symbol
                    JSONObject jsonResult = new JSONObject(mResult);
                    String apiMessage = jsonResult.getString("Message");

                    // Any other message closes the dialog and leaves the user on this screen with
                    // no notice.
                    if (apiMessage.contains("is sent")) {
                        // Update static data
                        Utils.setClientId(null);

                        SharedPreferences sharedPref = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove("clientId");
                        editor.remove("firstName");
                        editor.remove("lastName");
                        editor.remove("email");
                        editor.remove("mobile");
                        editor.remove("accountName");
                        editor.remove("accountId");
                        editor.remove("isAccountUser");
                        editor.apply();

                        // The email passed on is the one the service put in its result bundle, not
                        // the value from Utils.
                        Intent resetPasswordIntent = new Intent(ProfileActivity.this, ResetPasswordActivity.class);
                        resetPasswordIntent.putExtra("email", bundleEmail);
                        startActivity(resetPasswordIntent);
                        // Finishing takes the profile screen off the back stack, so back from
                        // ResetPasswordActivity does not return here.
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Shown only when the response is not valid JSON or lacks Message.
                Toast.makeText(ProfileActivity.this, "Could not send the email.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    // End of Braintree section

    // Start of Profile Image section
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // The output has the source's size in ARGB_8888, so the cut-off corners can stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // Convert the corner radius from dp to pixels
        pixels = (int) (pixels* getBaseContext().getResources().getDisplayMetrics().density + 0.5f);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so only the rounded rectangle drawn next has
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN draws source pixels only where the rounded rectangle left alpha, so the source
        // shows through that shape and the corners stay clear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * sourceIndex 1 picks an existing image through ACTION_GET_CONTENT. Any other value uses the
     * camera and needs the camera feature. actionCode is the request code that comes back in
     * onActivityResult.
     */
    public void dispatchTakePictureIntent(int sourceIndex, int actionCode) {
        Intent takePictureIntent;
        // A gallery pick needs no camera check; any other sourceIndex is refused with a toast on
        // devices without a camera.
        if (sourceIndex == 1) {
            takePictureIntent = new Intent();
            takePictureIntent.setType("image/*");
            takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "Sorry, but your device does not have a camera.",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        // Ensure that there's a camera/gallery activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go.
            File photoFile = null;
            try {
                // Besides creating the empty file, createImageFile saves its path in
                // Utils.mCurrentPhotoPath, the fallback read when the result intent carries no
                // URI.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A FileProvider content URI lets the other app write into this app's file; the
                // authority in FlavourConstants.fileProvider has to match a provider declared for
                // the app, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, FlavourConstants.fileProvider, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.putExtra("sourceIndex", sourceIndex);
                startActivityForResult(takePictureIntent, actionCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from any request fall through and are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_BRAINTREE_PAYMENT) {
                DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
            } else if (requestCode == CropImage.PICK_IMAGE_REQUEST_CODE) {

                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // For API >= 23 reading the picked URI may require the external storage permission
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    pickedImageUri = imageUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    Intent intentCrop = new Intent(this, CropActivity.class);
                    // CropActivity gets the image as a string extra named imageUri.
                    intentCrop.putExtra("imageUri", imageUri.toString());
                    startActivityForResult(intentCrop, CROP_ACTIVITY_REQUEST_CODE);
                }
            } else if (requestCode == CROP_ACTIVITY_REQUEST_CODE) {
                // This dialog is dismissed by the IOException catch below, by
                // UploadProfileImageResultReceiver on failure, or by GetProfileImageResultReceiver
                // after a successful upload and fetch.
                dlg = new ProgressDialog(this);
                dlg.setCanceledOnTouchOutside(false);
                dlg.setTitle("Please wait!");
                dlg.setMessage("Updating the profile image...");
                dlg.show();

                // A bitmap left in Utils.croppedImage is used directly; otherwise the crop is read
                // from Utils.croppedImageUri.
                if (Utils.croppedImage != null) {

                    Bitmap profileImage = Utils.croppedImage;

                    int width = profileImage.getWidth();
                    int height = profileImage.getHeight();

                    // Only the width is tested and both sides are then set to 800: a 1000x700 crop
                    // becomes 800x800, while 600x900 keeps its size.
                    int maxImageSize = 800;
                    if (width > maxImageSize) {
                        width = maxImageSize;
                        height = maxImageSize;
                    }

                    profileImage = Bitmap.createScaledBitmap(profileImage, width, height, false);
                    String encodedImage = encodeToBase64(profileImage); // Convert to Base64

                    // The encoded image is handed to UploadProfileImageService through the static
                    // Utils.profileImage; the intent carries only the receiver.
                    Utils.profileImage = encodedImage;

                    // Kick off UploadProfileImageService to upload the profile image
                    Intent uploadProfileImageServiceIntent = new Intent(ProfileActivity.this, UploadProfileImageService.class);
                    uploadProfileImageServiceIntent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                    startService(uploadProfileImageServiceIntent);

                } else {
                    try {
                        Bitmap profileImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Utils.croppedImageUri);

                        int width = profileImage.getWidth();
                        int height = profileImage.getHeight();

                        int maxImageSize = 800;
                        if (width > maxImageSize) {
                            width = maxImageSize;
                            height = maxImageSize;
                        }

                        profileImage = Bitmap.createScaledBitmap(profileImage, width, height, false);
                        String encodedImage = encodeToBase64(profileImage); // Convert to Base64

                        Utils.profileImage = encodedImage;

                        // Kick off UploadProfileImageService to upload the profile image
                        Intent uploadProfileImageServiceIntent = new Intent(ProfileActivity.this, UploadProfileImageService.class);
                        uploadProfileImageServiceIntent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                        startService(uploadProfileImageServiceIntent);
                    } catch (IOException e) {
                        dlg.dismiss();
                        e.printStackTrace();
                        Toast.makeText(this, "Could not upload the image.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == REQUEST_CODE_PROFILE_IMAGE) {
                int degrees = 0;

                // A camera that wrote to EXTRA_OUTPUT may return no data URI, so the file: path
                // saved by createImageFile is parsed instead.
                if (data != null && data.getData() != null) picUri = data.getData();
                else picUri = Uri.parse(Utils.mCurrentPhotoPath);

                if (picUri != null) {

                    ExifInterface exif;
                    try {
                        // getPath turns a file: URI into the file system path that ExifInterface
                        // opens.
                        exif = new ExifInterface(picUri.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        // Orientation tags other than the three rotate values map to 0, and a
                        // rotation by 0 leaves the bitmap as it is.
                        degrees = exifToDegrees(orientation);

                        Matrix matrix = new Matrix();

                        if (orientation != 0f) {
                            matrix.preRotate(degrees);
                        }

                        Bitmap profileImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), picUri);
                        int width = profileImage.getWidth();
                        int height = profileImage.getHeight();

                        int maxImageSize = 800;
                        // Runs only when both sides exceed 800, and uses integer division:
                        // 1200x1600 gives width 800 and height 1600*800/1200 = 1066; 900x700 keeps
                        // its size.
                        if (width > maxImageSize && height > maxImageSize) {
                            // Scale the shorter side down to 800 and keep the aspect ratio
                            if (width <= height) {
                                height = height * maxImageSize / width;
                                width = maxImageSize;
                            } else {
                                width = width * maxImageSize / height;
                                height = maxImageSize;
                            }
                        }

                        // The rotation is applied to the full-size bitmap with filtering; the
                        // 800-side scaling follows.
                        profileImage = Bitmap.createBitmap(profileImage, 0, 0, profileImage.getWidth(), profileImage.getHeight(), matrix, true);
                        // A 90 or 270 degree turn swaps the bitmap's sides, so the target is
                        // swapped too: a 1600x1200 photo with a 90 degree tag gets width 1066 and
                        // height 800 above, and the rotated 1200x1600 bitmap is scaled to
                        // 800x1066.
                        if (degrees == 90 || degrees == 270) {
                            profileImage = Bitmap.createScaledBitmap(profileImage, height, width, false);
                        } else profileImage = Bitmap.createScaledBitmap(profileImage, width, height, false);

                        String encodedImage = encodeToBase64(profileImage); // Convert to Base64

                        // In this branch the dialog appears only after reading and encoding
                        // succeed; an IOException shows nothing to the user.
                        dlg = new ProgressDialog(this);
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.setTitle("Please wait!");
                        dlg.setMessage("Updating the profile image...");
                        dlg.show();

                        Utils.profileImage = encodedImage;

                        // Kick off UploadProfileImageService to upload the profile image
                        Intent startUploadProfileImageIntent = new Intent(ProfileActivity.this, UploadProfileImageService.class);
                        startUploadProfileImageIntent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                        startService(startUploadProfileImageIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        else
            return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission asked for a picked image: once granted, that image is cropped
        if (requestCode == 201 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pickedImageUri != null) {
            Intent intentCrop = new Intent(this, CropActivity.class);
            intentCrop.putExtra("imageUri", pickedImageUri.toString());
            startActivityForResult(intentCrop, CROP_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect; Base64.DEFAULT inserts line
     * breaks in the encoded text.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);

        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Pictures go into this app's own external files directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file: path of the photo
        Utils.mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    // Show the profile image returned by the server, or a default image if there is none
    class GetProfileImageResultReceiver extends ResultReceiver {

        public GetProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Dismiss the progress dialog
            if (dlg != null)
                dlg.dismiss();

            try {
                // The same steps as the reset-password receiver: drop the outer quotes and all
                // backslashes, then read Payload.Image as Base64 PNG or other encoded image data.
                String mResult = resultData.getString("result");
                if (mResult != null && !mResult.equals("")) {
                    mResult = mResult.replaceFirst("\"", ""); // Remove the header quotation mark
                    int start = mResult.lastIndexOf("\"");
                    StringBuilder sb = new StringBuilder(mResult);
                    if (start >= 0) sb = sb.replace(start, start + 1, ""); // Remove the footer quotation mark
                    mResult = sb.toString();

                    mResult = mResult.replace("\\", ""); // Remove the escaping symbol
                    JSONObject jsonResult = new JSONObject(mResult);
                    JSONObject jsonPayload = jsonResult.getJSONObject("Payload");
                    String apiImage = jsonPayload.getString("Image");

                    byte[] decodedString = Base64.decode(apiImage, Base64.DEFAULT);
                    // If the bytes cannot be decoded, decodeByteArray returns null and the image
                    // view is left showing nothing.
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_profileImage.setImageBitmap(decodedByte);

                } else {
                    // An empty or missing result shows the bundled profile_image drawable with 8
                    // dp rounded corners.
                    Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_image);
                    Bitmap roundedBitmap = getRoundedCornerBitmap(emptyBitmap, 8);
                    imageView_profileImage.setImageBitmap(roundedBitmap);
                }
            } catch (JSONException e) {
                // On a JSON failure the image view keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    // After the profile image was uploaded, fetch it again to re-bind it in the layout
    class UploadProfileImageResultReceiver extends ResultReceiver {

        public UploadProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result is compared with its quotes included, because this receiver does not
            // strip them.
            String mResult = resultData.getString("result");
            if (mResult != null && mResult.equals("\"Image Added\"")) {
                // On success the dialog stays open; GetProfileImageResultReceiver dismisses it
                // after the fresh image is shown.
                Intent startGetProfileImageServiceIntent = new Intent(ProfileActivity.this, GetProfileImageService.class);
                startGetProfileImageServiceIntent.putExtra(Constants.RECEIVER, getProfileImageResultReceiver);
                startService(startGetProfileImageServiceIntent);
            } else {
                dlg.dismiss();
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation; every other value, including the flip
     * tags and a missing tag, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }
    // End of Profile Image section

    private void unregisterPushNotificationClient() {
        // Unregistering uses the RegisterPushNotificationClient service with the token and
        // registration id that Utils still holds.
        Intent unregisterPushNotificationClientIntent = new Intent(this, RegisterPushNotificationClient.class);

        // Attach the receiver and the registration data
        unregisterPushNotificationClientIntent.putExtra(Constants.RECEIVER, unregisterPushNotificationClientResultReceiver);
        unregisterPushNotificationClientIntent.putExtra("token", Utils.getFCM_token());
        unregisterPushNotificationClientIntent.putExtra("registrationId", Utils.getPushNotificationRegistrationId());
        unregisterPushNotificationClientIntent.putExtra("username", "0");

        // Send a message to start the service
        this.startService(unregisterPushNotificationClientIntent);
    }

    class UnregisterPushNotificationClientResultReceiver extends ResultReceiver {

        public UnregisterPushNotificationClientResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Dismiss the progress dialog
            if (dlg != null) {
                dlg.dismiss();
            }

            // Cleared only now, after the service has received both values; the saved copies were
            // removed at logout.
            Utils.setFCM_token(null);
            Utils.setPushNotificationRegistrationId(null);

            Intent returnIntent = new Intent();
            // The caller that started this activity for a result gets RESULT_OK whatever the
            // service returned, and the activity then closes.
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
