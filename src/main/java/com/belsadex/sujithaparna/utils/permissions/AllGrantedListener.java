package com.belsadex.sujithaparna.utils.permissions;

/**
 * Simple listener interface to detect when all permission are granted
 */
public interface AllGrantedListener {
    /**
     * response is true when nothing is pending or every requested permission was granted.
     */
    void onAllGranted(boolean response);
}
