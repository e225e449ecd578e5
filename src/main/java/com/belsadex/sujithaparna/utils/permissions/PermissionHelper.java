/*
 * Static helpers that check a runtime permission, open this app's system settings page, and clear
 * the shared permission request.
 */
package com.belsadex.sujithaparna.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Static permission helpers to reuse.
 */
public class PermissionHelper {
    public static Intent createSettingsIntent(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package name p becomes the data URI package:p, which points the settings action at
        // that app's details page.
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        return intent;
    }

    public static void openAppSettings(Context context, String packageName) {
        context.startActivity(createSettingsIntent(packageName));
    }

    /***
     * Check if the permission is granted
     */
    public static boolean isGranted(Context context, Permission permission) {
        // Below API 23 permissions are granted at install time, so this returns true without a
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission.toString()) == PackageManager.PERMISSION_GRANTED;
    }

    /***
     * Drops the finished request, so the next request starts afresh
     */
    public static void resetPermissionRequest(Activity activity, Permission permission) {
        // Clears the PermissionBuilder singleton, so the next getInstance call starts a new
        // request.
        PermissionBuilder.dropInstance();
    }
}
