package com.elsadex.libs.spa.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * READ_CONTACTS for the address picker. The request's result comes to the activity's
 * onRequestPermissionsResult with request code 100.
 */
public class ContactPermissionHelper {

    public static final int REQUEST_CODE = 100;

    private ContactPermissionHelper() {
    }

    public static boolean hasContactPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The resources are not used.
     */
    public static void requestContactPermission(Activity activity, Resources resources) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE);
    }
}
