package com.galsalin.passengerapp.utils;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/**
 * Runtime permission requests; the answer comes back to the activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {

    /**
     * Asks the system for the permission. finishActivity is kept for callers; no rationale dialog
     * is shown, so it has no effect here.
     */
    public static void requestPermission(Activity activity, int requestId, String permission,
                                         boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
