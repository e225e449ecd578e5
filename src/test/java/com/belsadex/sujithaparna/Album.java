package com.belsadex.sujithaparna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belsadex.sujithaparna.activities.MainActivity;
import com.belsadex.sujithaparna.fragments.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import albumserver.AlbumServer;

/** Test helper: drives the app as the user and the host would, against the album server's stand-in. */
public final class Album {
    /**
     * Two entries in this order; answer() sends one result for each.
     */
    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    static AlbumServer server;
    public static ActivityController<MainActivity> controller;

    /** Starts the album server's stand-in on port 443 with the given data folder (default: stubs/album). */
    public static void serve(Path data) throws Exception {
        // The port is fixed, so a running server has to be stopped before another data folder is
        // served.
        server = new AlbumServer(data, 443);
    }

    public static void serve() throws Exception {
        serve(Paths.get("stubs/album").toAbsolutePath());
    }

    public static void stop() {
        // Does nothing when no server is running; clearing the field makes a second call a no-op
        // too.
        if (server != null) server.stop();
        server = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while Volley and Glide work on their own threads. */
    public static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 30 seconds; the sleep lets the other threads post their work before the
        // next idle.
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted just as cond turned true or time ran out, before
        // the final check.
        idle();
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Builds MainActivity from the manifest, with a fresh process's statics. */
    public static MainActivity launch() throws Exception {
        // Resets static state that an earlier test left behind: the password flag and Glide's
        // singleton.
        java.lang.reflect.Field verified = HomeFragment.class.getDeclaredField("passwordVerified");
        verified.setAccessible(true);
        verified.set(null, false);
        java.lang.reflect.Method glide = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
        glide.setAccessible(true);
        glide.invoke(null);
        // Every media source reports a length of 60 000 ms with no preparation delay, so the music
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Answers the system permission dialog as a user who taps Allow. */
    public static void allow(MainActivity activity) {
        // Granting first lets the app see the permission both in the result and in later checks.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** Hands the system permission dialog's answer back to the activity, as the system does. */
    public static void answer(MainActivity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static Dialog awaitDialog(String message) throws InterruptedException {
        idleUntil(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals(message));
        return dialog();
    }

    /** Types into the shown password dialog and taps OK. */
    public static void enterPassword(Dialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the dialog's outcome can be checked right away.
        idle();
    }

    /** Launches the app, allows storage, passes the password gate and waits for the photos. */
    public static HomeFragment toAlbum() throws Exception {
        MainActivity activity = launch();
        allow(activity);
        enterPassword(awaitDialog(activity.getString(R.string.lbl_enter_password)), "wedding");
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // Waits until the pager has an adapter, the sign that the photos have arrived.
        idleUntil(() -> home.getView() != null && ((android.support.v4.view.ViewPager) home.getView().findViewById(R.id.vp_home)).getAdapter() != null);
        return home;
    }
}
