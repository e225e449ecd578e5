/*
 * Gathers static helpers used across screens: a Gson wrapper that turns JSON text into typed
 * objects, alert dialogs for messages and storage permission, one shared progress dialog, and file
 * helpers for the album photo folder. imageExists builds its path through getPhotosDirectory, so
 * checking for a file also creates the folder if it is absent. The progress dialog lives in a
 * static field, so showProgressDialog must run before hideProgressDialog, and each show replaces
 * the dialog that hide will dismiss.
 */
package com.belsadex.sujithaparna.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.utils.permissions.PermissionCallback;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;

public class AppUtils {
    /**
     * Refers only to the dialog from the latest showProgressDialog call, and is null until the
     * first show.
     */
    static ProgressDialog progressDialog;
    /**
     * This key is used to identify the ViewPager's position value in a bundle
     */
    public static String viewPagerPositionKey = "Bundle_ViewPagerPosition";
    /**
     * This key is used to identify the ViewPager's mode value in a bundle
     */
    public static String viewPagerModeKey = "Bundle_ViewPagerMode";
    /**
     * This key is used to identify the selected photo in a bundle
     */
    public static String SELECTED_PHOTO = "Bundle_SelectedPhoto";

    public static void hideProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Builds a new Gson on each call and returns Object, so callers cast the result; pass a
     * TypeToken type when the target is generic.
     */
    public static Object fromJson(String json, Type typeOfT) {
        return new Gson().fromJson(json, typeOfT);
    }

    public static void showStoragePermissionDialog(final AppCompatActivity activity, final PermissionCallback.PermissionResult decision) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.msg_need_storage_permission))
                .setMessage(activity.getString(R.string.msg_app_needs_permission))
                .setPositiveButton(activity.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has only this button and cannot be cancelled, so the reported
                        // decision is always true.
                        decision.onDecision(true);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static String getPhotosDirectory(Context context) {
        // The folder sits under the external storage root, as <root>/WeddingAlbum/Photos.
        String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WeddingAlbum/Photos";

        //create the directory if not exists already
        File dir = new File(directoryPath);
        // mkdirs also creates missing parent folders, and the path is returned whether or not
        // creation succeeds.
        if (!dir.exists()) dir.mkdirs();
        return directoryPath;
    }

    /**
     * Shows a message dialog.
     */
    public static void showMessageDialog(final AppCompatActivity activity, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.lbl_ok),
                        null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button exists only after show, so this lookup must follow it; replacing its click
        // listener stops the automatic dismiss, which is why onClick dismisses explicitly.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only text equal to the no-internet message, ignoring case, sends the user to the
                // wireless settings screen before the dialog closes.
                if (message.equalsIgnoreCase(activity.getResources()
                        .getString(R.string.msg_no_internet))) {
                    Intent intent = new Intent(
                            Settings.ACTION_WIRELESS_SETTINGS);
                    activity.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
    }

    /***
     * Shows progress
     */
    public static void showProgressDialog(final AppCompatActivity activity, String msg, boolean isCancelable) {
        // Overwrites the shared field, so a later hideProgressDialog dismisses this dialog and not
        // an earlier one.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(isCancelable);
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /***
     * Check if image file exists.
     */
    public static boolean imageExists(final Context context, final String baseName, final String extension)
    {
        try {
            // For baseName img1 and extension jpg this checks <photos dir>/img1.jpg; building the
            // path also creates the folder.
            File file = new File(getPhotosDirectory(context) + "/" + baseName + "." + extension);
            if(file.exists())
            {
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.logError("TAG", "Error saving image file: " + e.getMessage());
        }
        return false;
    }

    /***
     * Scans the file with the media scanner.
     */
    public static void scanMediaFile(final AppCompatActivity activity, final String path) {
        // Null MIME types let the scanner infer each file's type; the completion listener only
        // logs.
        MediaScannerConnection.scanFile(activity, new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override public void onScanCompleted(String path, Uri uri) {
                        Logger.logInfo("TAG", "Finished scanning " + path);
                    }
                });
    }

    /**
     * Looks up the fragment with the given tag and checks its state.
     */

    public static boolean isFragmentShown(AppCompatActivity activity, String tag) {
        try {
            Fragment fragmentByTag = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // findFragmentByTag returns null for an unknown tag; isVisible is true only when the
            // fragment is added, not hidden, and its view is attached and visible.
            if(fragmentByTag != null && fragmentByTag.isVisible()) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any lookup exception is printed and treated as not shown.
        return false;
    }
}
