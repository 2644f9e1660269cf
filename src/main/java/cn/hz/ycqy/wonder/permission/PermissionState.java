/*
 * Permission constants and state shared by PermissionManager and the presenter; fields in an
 * interface are public static final constants.
 */
package cn.hz.ycqy.wonder.permission;

import android.Manifest;

import cn.hz.ycqy.wonder.R;

import java.util.List;

public interface PermissionState {
    String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * These are requested only until the first request result arrives.
     */
    String[] OPTIONAL_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Labels match REQUIRED_PERMISSIONS by index, so both arrays must keep the same order and
     * length.
     */
    int[] PERMISSION_LABELS = new int[]{
            R.string.camera,
            R.string.location,
            R.string.storage
    };

    void setForceCheck(boolean forceCheck);

    boolean isForceCheck();

    List<String> getDeniedPermissions();

    List<String> getMissingPermissions();

    void onRequestResult(List<String> deniedList);
}
