package com.belsadex.sujithaparna.utils.permissions;

/**
 * This interface is used to notify when the requests are finished.
 */
public interface PermissionListener {
    void onFinished(boolean allGranted, boolean deniedConflict);
}
