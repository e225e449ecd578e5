package com.belsadex.sujithaparna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belsadex.sujithaparna.activities.MainActivity;
import com.belsadex.sujithaparna.fragments.HomeFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import albumserver.AlbumServer;

/** From launch to the album: permission, version check, password gate and server errors. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After public void stop() {
        Album.stop();
    }

    @Test public void allowedStorageLeadsThroughVersionCheckToPasswordDialog() throws Exception {
        Album.serve();
        MainActivity activity = Album.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(Album.STORAGE, request.requestedPermissions);
        Album.allow(activity);
        Dialog progress = Album.dialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog dialog = Album.awaitDialog(activity.getString(R.string.lbl_enter_password));
        assertFalse(progress.getWindow().getDecorView().isShown());
        assertEquals("master", activity.getSharedPreferences("MY_PREFERENCES", 0).getString("Bundle_MasterPassword", null));

        // a second launch, with the permission held, asks nothing and goes straight to the version check
        dialog.dismiss();
        MainActivity second = Album.launch();
        assertNull(shadowOf(second).getLastRequestedPermission());
        Album.awaitDialog(activity.getString(R.string.lbl_enter_password));
    }

    @Test public void refusedStorageOffersRationaleThenAppSettings() throws Exception {
        MainActivity activity = Album.launch();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Album.STORAGE[0], true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Album.STORAGE[1], true);
        Album.answer(activity, PackageManager.PERMISSION_DENIED);
        android.app.AlertDialog rationale = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_need_storage_permission), shadowOf(rationale).getTitle().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Album.idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        // refused with "don't ask again": the app opens its own details screen in the settings
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Album.STORAGE[0], false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Album.STORAGE[1], false);
        Album.answer(activity, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.belsadex.sujithaparna", settings.getDataString());
    }

    @Test public void newerVersionOnServerAsksForUpdate() throws Exception {
        Path data = Files.createTempDirectory("album");
        Files.write(data.resolve("settings.properties"), "VersionNumber=2\nVersionName=2.5\n".getBytes());
        Album.serve(data);
        MainActivity activity = Album.launch();
        Album.allow(activity);
        Album.idleUntil(() -> Album.dialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) Album.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update to version 2.5 to go on.", Album.message(dialog));
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.youAreNotUpdatedTitle), title.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Album.idle();
        assertEquals("market://details?id=com.belsadex.sujithaparna", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void passwordGateKeepsWrongPasswordsOutAndLetsTheRightOneIn() throws Exception {
        Album.serve();
        MainActivity activity = Album.launch();
        Album.allow(activity);
        Dialog dialog = Album.awaitDialog(activity.getString(R.string.lbl_enter_password));
        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.til_password);
        for (String wrong : new String[]{"", "master"}) {
            Album.enterPassword(dialog, wrong);
            assertEquals(activity.getString(R.string.msg_password_empty), String.valueOf(layout.getError()));
            assertTrue(dialog.isShowing());
        }
        Album.enterPassword(dialog, "wedding");
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);

        // Cancel leaves the app
        MainActivity other = Album.launch();
        AlertDialog cancelled = (AlertDialog) Album.awaitDialog(other.getString(R.string.lbl_enter_password));
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Album.idle();
        assertTrue(other.isFinishing());
    }

    @Test public void failedPhotoListClosesTheProgressAndShowsTheMessage() throws Exception {
        Album.serve();
        MainActivity activity = Album.launch();
        Album.allow(activity);
        Dialog password = Album.awaitDialog(activity.getString(R.string.lbl_enter_password));
        Album.stop();
        Album.enterPassword(password, "wedding");
        Album.idleUntil(() -> !(Album.dialog() instanceof ProgressDialog) && Album.dialog() != password);
        assertEquals(activity.getString(R.string.msg_no_internet), Album.message(Album.dialog()));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog progress = shown.get(shown.size() - 2);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.getWindow().getDecorView().isShown());
    }

    @Test public void serverDownSendsToWirelessSettingsAndServerErrorFinishes() throws Exception {
        MainActivity activity = Album.launch();
        Album.allow(activity);
        Album.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        android.app.AlertDialog down = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_no_internet), shadowOf(down).getMessage().toString());
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        HttpServer failing = AlbumServer.https(443);
        failing.createContext("/", ex -> { ex.sendResponseHeaders(404, 1); ex.getResponseBody().write('x'); ex.close(); });
        failing.start();
        try {
            MainActivity other = Album.launch();
            Album.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(other.getString(R.string.server_error), shadowOf(error).getMessage().toString());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(other.isFinishing());
        } finally {
            failing.stop(0);
        }
    }
}
