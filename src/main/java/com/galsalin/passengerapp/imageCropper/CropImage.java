package com.galsalin.passengerapp.imageCropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Picks an image for cropping: starts the picker for PICK_IMAGE_REQUEST_CODE, reads the picked uri
 * from its result and tells whether reading it needs the storage permission.
 */
public class CropImage {

    /**
     * The request code the picker's result comes back with; ProfileActivity handles it.
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 200;

    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data.getData();
    }

    /**
     * True on Android 6+ when READ_EXTERNAL_STORAGE is not granted and the uri is content that
     * another app provides (this app's own provider needs no permission).
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && "content".equals(uri.getScheme())
                && !uri.getAuthority().startsWith(context.getPackageName());
    }
}
