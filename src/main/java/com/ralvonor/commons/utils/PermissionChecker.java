/*
 * Each verify method checks one runtime permission and, when it is missing, requests it under its
 * own request code. The user's answer arrives later in the activity's onRequestPermissionsResult,
 * where the code tells which permission it concerns. A false return means only "not granted yet",
 * not "denied".
 */
package com.ralvonor.commons.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralvonor.commons.R;

/**
 * Runtime permission checks: each returns true when the permission is granted, otherwise it asks
 * the user for it and returns false.
 */
public class PermissionChecker {

    /**
     * The request codes differ so the result callback can tell the three requests apart.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_STORAGE = 2;
    private static final int REQUEST_RECORD = 3;

    private PermissionChecker() {}

    public static boolean verifyCameraPermissions(Activity activity) {
        return verifyPermission(activity, Manifest.permission.CAMERA, REQUEST_CAMERA);
    }

    public static boolean verifyStoragePermissions(Activity activity) {
        // From Android 13 (TIRAMISU), reading images needs READ_MEDIA_IMAGES. Earlier versions
        // need READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return verifyPermission(activity, permission, REQUEST_STORAGE);
    }

    public static boolean verifyRecordPermissions(Activity activity) {
        return verifyPermission(activity, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD);
    }

    /**
     * Tells the user that a permission is missing, with an action that opens the app's settings.
     */
    public static void showSnackbarPermissions(final Context context, View view) {
        Snackbar.make(view, R.string.commons_permissions_needed, Snackbar.LENGTH_LONG)
                .setAction(R.string.commons_permissions_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system settings page for this app's package.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // A new task is needed because the context may not be an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    private static boolean verifyPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: the system dialog appears and this returns at once.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
