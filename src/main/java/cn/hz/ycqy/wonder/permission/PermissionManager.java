/*
 * Tracks which app permissions are still needed. The lazily created singleton keeps the first
 * Context it gets and fills two lists in refresh: denied holds the required permissions not yet
 * granted, and missing holds the ones to request next. The getters return these live lists, so
 * their contents change whenever onRequestResult refreshes them.
 */
package cn.hz.ycqy.wonder.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;
import java.util.List;

public class PermissionManager implements PermissionState {
    private static PermissionManager instance;
    private Context context;
    private LinkedList<String> deniedPermissions, missingPermissions;
    private boolean forceCheck;
    private boolean requested;

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static PermissionState getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    private PermissionManager(Context context) {
        this.context = context;
        forceCheck = true;
        requested = false;
        deniedPermissions = new LinkedList<>();
        missingPermissions = new LinkedList<>();
        // requested is still false here, so deniedList is not read.
        refresh(null);
    }

    @Override
    public void setForceCheck(boolean forceCheck) {
        this.forceCheck = forceCheck;
    }

    @Override
    public boolean isForceCheck() {
        return forceCheck;
    }

    @Override
    public List<String> getDeniedPermissions() {
        return deniedPermissions;
    }

    @Override
    public List<String> getMissingPermissions() {
        return missingPermissions;
    }

    public void onRequestResult(List<String> deniedList) {
        // Setting requested before refresh makes refresh drop the user's denials instead of adding
        // the optional permissions.
        requested = true;
        refresh(deniedList);
    }

    public boolean isGranted(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void refresh(List<String> deniedList) {
        deniedPermissions.clear();
        collectMissing(REQUIRED_PERMISSIONS, deniedPermissions);
        missingPermissions.clear();
        missingPermissions.addAll(deniedPermissions);
        // After a request, permissions the user denied are not asked for again;
        // before that, the optional permissions are asked for as well.
        if (requested) {
            // Example: camera and storage are not granted and the user denied camera, so denied
            // holds camera and storage while missing holds only storage.
            missingPermissions.removeAll(deniedList);
        } else {
            collectMissing(OPTIONAL_PERMISSIONS, missingPermissions);
        }
    }

    private void collectMissing(String[] permissionArray, List<String> returnValue) {
        for (String permission : permissionArray) {
            if (!isGranted(permission)) {
                returnValue.add(permission);
            }
        }
    }

}
