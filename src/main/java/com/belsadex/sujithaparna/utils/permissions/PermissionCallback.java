package com.belsadex.sujithaparna.utils.permissions;

/**
 * This interface is used during an upcoming permission request to determine whether or not proceeding.
 */
public interface PermissionCallback {
    /**
     * Invoked when permission is denied by user before.
     *
     * @param decision Decision callback to decide whether or not request again
     */
    void onRationaleRequired(PermissionResult decision);

    /**
     * Receives the caller's answer: true to request the permission again, false to stop.
     */
    interface PermissionResult {
        void onDecision(boolean allowed);
    }
}
