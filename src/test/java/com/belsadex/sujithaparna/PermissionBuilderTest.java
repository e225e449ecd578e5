package com.belsadex.sujithaparna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.belsadex.sujithaparna.utils.permissions.Permission;
import com.belsadex.sujithaparna.utils.permissions.PermissionBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** PermissionBuilder's rules: request code, refused / blocked / granted, and a rationale offered once. */
@RunWith(RobolectricTestRunner.class)
public class PermissionBuilderTest {
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> finished = new ArrayList<>();
    int rationales;

    void request() {
        PermissionBuilder.getInstance().setRequestCode(7).setPermissions(Permission.WRITE_EXTERNAL_STORAGE)
                .setShowRationale(true)
                .setRationaleListener(decision -> { rationales++; decision.onDecision(true); })
                .setFinishedListener((allGranted, blocked) -> finished.add(allGranted + "/" + blocked))
                .request(activity);
    }

    void answer(int requestCode, boolean rationale, int result) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, rationale);
        PermissionBuilder.handleRequestResult(activity, requestCode, new String[]{WRITE}, new int[]{result});
    }

    @Test public void answersAreToldApartAndTheRationaleIsOfferedOnce() {
        request();
        answer(8, true, -1);
        assertTrue("another request code is ignored", finished.isEmpty());
        answer(7, true, -1);
        assertEquals(1, rationales);
        assertTrue(finished.isEmpty());
        answer(7, true, -1);
        assertEquals("the rationale is offered once", 1, rationales);
        assertEquals("false/false", finished.get(0));

        request();
        answer(7, false, -1);
        assertEquals("no rationale for a blocked permission", 1, rationales);
        answer(7, false, -1);
        assertEquals("false/true", finished.get(1));

        request();
        answer(7, false, 0);
        assertEquals("true/false", finished.get(2));

        // one permission held already, the other refused: not all granted
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionBuilder.getInstance().setRequestCode(7).setPermissions(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE)
                .setFinishedListener((allGranted, blocked) -> finished.add(allGranted + "/" + blocked))
                .request(activity);
        answer(7, false, -1);
        assertEquals("false/true", finished.get(3));
    }
}
