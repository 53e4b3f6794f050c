/*
 * Extension functions on Context that report whether the device offers picture-in-picture and
 * whether this app's picture-in-picture app op is currently allowed; both return false below API
 * 26.
 */
package com.ralvonor.playermanager.main.pip.extensions

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun Context.hasPipSupport(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

fun Context.hasPipPermission(): Boolean {
    // If the service is null, the safe call yields null, which never equals MODE_ALLOWED, so the
    // result is false.
    val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps?.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            android.os.Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED
    } else {
        // Before API 29, the same op is checked by its string name through the older
        // checkOpNoThrow call.
        appOps?.checkOpNoThrow(
            "android:picture_in_picture",
            android.os.Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED
    }
}
