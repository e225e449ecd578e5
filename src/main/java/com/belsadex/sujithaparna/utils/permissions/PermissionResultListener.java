package com.belsadex.sujithaparna.utils.permissions;

import java.util.ArrayList;

/**
 * This interface is used to notify when all of the results available.
 */
public interface PermissionResultListener {
    void onResults(ArrayList<Permission> allowedPermissions,
                   ArrayList<Permission> deniedPermissions,
                   ArrayList<Permission> blockedPermissions,
                   ArrayList<Permission> allPermissions);
}
