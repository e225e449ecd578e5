package com.belsadex.sujithaparna.utils.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Permission Builder back bone to request the permission. This calss takes the request activity or fragment
 * and returns after receiving the result.
 */
public class PermissionBuilder {
    private PermissionResultListener resultListener;
    private AllGrantedListener allGrantedListener;
    private boolean showRationale = false;
    /**
     * processResult ignores results carrying any other code.
     */
    private int requestCode = 100;
    private ArrayList<Permission> permissions;
    private PermissionCallback rationaleListener;
    private ArrayList<Permission> grantedPermissions;
    private ArrayList<Permission> deniedPermissions;
    private ArrayList<Permission> blockedPermissions;
    private ArrayList<Permission> pendingPermissions;

    private PermissionListener finishedListener;
    /**
     * The single shared builder that processResult works on. notifyListeners clears it, so the
     * next getInstance starts with default settings.
     */
    private static PermissionBuilder instance;

    public static PermissionBuilder getInstance() {
        if (instance == null) instance = new PermissionBuilder();
        return instance;
    }

    static void dropInstance() {
        instance = null;
    }

    /**
     * Handle permission requests with multiple permissions
     */
    public static void handleRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Static entry for the activity's permission result. It does nothing when no builder is
        // pending or the code differs.
        processResult(activity, null, null, requestCode, permissions, grantResults);
    }

    /**
     * Request permission
     */
    private void requestInternal(final Activity activity, final android.support.v4.app.Fragment supportFragment, final Fragment fragment) {
        // Fresh lists each round. On a repeat round, permissions already granted are found again
        // by getUnmetPermissions.
        resetLists();
        // for marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // request only unmet permissions to the system
            String[] permissionArray = getUnmetPermissions(activity, supportFragment, fragment);
            // Nothing left to ask, so the listeners get the results at once and the singleton is
            // cleared.
            if (permissionArray.length == 0) {
                notifyListeners();
            } else
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
                } else if (fragment != null) {

                } else if (supportFragment != null) {
                    supportFragment.requestPermissions(permissionArray, requestCode);
                }
        } else {
            // for older versions just add as granted
            grantedPermissions.addAll(permissions);
            notifyListeners();
        }
    }

    /**
     * Processes the permission request results and, based on them, notifies the listeners
     * or requests the pending permissions again.
     */
    private static void processResult(final Activity activity, final android.support.v4.app.Fragment supportFragment, final Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        // Without a pending builder, or for another request code, the result is ignored.
        if (instance == null || requestCode != instance.requestCode) return;
        // iterate over permissions to classify them
        for (int i = 0; i < permissions.length; i++) {
            // granted
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                instance.grantedPermissions.add(Permission.fromName(permissions[i]));

                // denied or blocked
            else {
                // determine if "Don't ask again" checked
                boolean blocked = activity != null ? !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])
                        : (fragment != null) || (supportFragment == null || !supportFragment.shouldShowRequestPermissionRationale(permissions[i]));
                if (blocked)
                    instance.blockedPermissions.add(Permission.fromName(permissions[i]));
                // regardless, add it to denied list
                instance.deniedPermissions.add(Permission.fromName(permissions[i]));
                // as well as pending permissions
                instance.pendingPermissions.add(Permission.fromName(permissions[i]));
            }
        }
        // Listeners fire when nothing is pending or no rationale round is enabled; otherwise one
        // more round follows.
        if (instance.pendingPermissions.size() == 0 || !instance.showRationale) instance.notifyListeners();
        else {
            // disable the rationale
            instance.showRationale = false;
            // showRationale was cleared above, so this second round cannot repeat. The rationale
            // callback runs only if at least one denial is not blocked; otherwise the request is
            // sent again directly.
            if (instance.rationaleListener != null && instance.blockedPermissions.size() != instance.deniedPermissions.size()) {
                // invoke the rationale callback
                instance.rationaleListener.onRationaleRequired(new PermissionCallback.PermissionResult() {
                    @Override
                    public void onDecision(boolean allowRequest) {
                        // A refused rationale ends the process with the denials already recorded.
                        if (allowRequest)
                            instance.requestInternal(activity, supportFragment, fragment);
                        else instance.notifyListeners();
                    }
                });
            } else
            instance.requestInternal(activity, supportFragment, fragment);
        }
    }

    /**
     * Splits the requested set: granted ones go into grantedPermissions and the rest come back as
     * manifest names. For example, with WRITE granted and READ not, the result is one entry,
     * READ's name.
     */
    private String[] getUnmetPermissions(Activity activity, android.support.v4.app.Fragment supportFragment, Fragment fragment) {
        ArrayList<String> permissionArray = new ArrayList<>();
        for (Permission permission : permissions) {
            boolean ok;
            if (activity != null) ok = PermissionHelper.isGranted(activity, permission);
            else if (fragment != null) ok = PermissionHelper.isGranted(fragment.getActivity(), permission);
            else ok = supportFragment != null && PermissionHelper.isGranted(supportFragment.getActivity(), permission);

            if (!ok) permissionArray.add(permission.toString());
            else grantedPermissions.add(permission);
        }

        return permissionArray.toArray(new String[permissionArray.size()]);
    }

    private void resetLists() {
        grantedPermissions = new ArrayList<>();
        deniedPermissions = new ArrayList<>();
        blockedPermissions = new ArrayList<>();
        pendingPermissions = new ArrayList<>();
    }

    private void notifyListeners() {
        // For example, with two requested, one granted and one denied, pending holds 1 and granted
        // 1 of 2, so the result is false.
        if (allGrantedListener != null)
            allGrantedListener.onAllGranted(pendingPermissions.size() == 0 || grantedPermissions.size() == permissions.size());
        // send back to all results
        if (resultListener != null)
            resultListener.onResults(grantedPermissions, deniedPermissions, blockedPermissions, permissions);
        // finished listener needs results, so send it here
        if (finishedListener != null)
            finishedListener.onFinished(pendingPermissions.size() == 0 || grantedPermissions.size() == permissions.size(), !blockedPermissions.isEmpty());
        // After this, a late result with the same code is ignored by processResult.
        instance = null;
    }

    /**
     * OPTIONAL: Unique request code for current
     * permissions, default 100
     */
    public PermissionBuilder setRequestCode(int requestCode) {
        // handleRequestResult must receive this same code for the result to be processed.
        this.requestCode = requestCode;
        return this;
    }

    /**
     * OPTIONAL: Enables rationale method
     * when a permission is denied once
     */
    public PermissionBuilder setRationaleListener(PermissionCallback listenRationale) {
        this.rationaleListener = listenRationale;
        return this;
    }

    /**
     * LISTEN LAST: Invokes when all requests finished
     * returns true if all permissions are granted
     */
    public PermissionBuilder setFinishedListener(PermissionListener listenFinished) {
        // Drops any result and all-granted listeners, so it must be set after them or they never
        // fire.
        this.resultListener = null;
        this.allGrantedListener = null;
        this.finishedListener = listenFinished;
        return this;
    }

    /**
     * LISTEN LAST: Enables the rationales
     * For further requests after a
     * rationale requested once
     */
    public PermissionBuilder setShowRationale(boolean showsRationale) {
        this.showRationale = showsRationale;
        return this;
    }

    /***
     * Setup the permission array to request for.
     */
    public PermissionBuilder setPermissions(Permission... permissions) {
        // Replaces any earlier list; duplicates are kept as given.
        this.permissions = new ArrayList<>();
        Collections.addAll(this.permissions, permissions);
        return this;
    }

    /**
     * Request the permission from the calling activity
     */
    public void request(Activity activity) {
        // setPermissions must have run first, since the permission list is read directly.
        requestInternal(activity, null, null);
    }
}
