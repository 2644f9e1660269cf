/*
 * Decides at start-up what the permission screen shows, using PermissionState and FlagStore.
 * onCreate does nothing unless location is on. onRetry turns force checking off and reruns
 * onCreate. onPermissionsResult only updates the state, so the next onCreate sees the new lists.
 */
package cn.hz.ycqy.wonder.permission;

import cn.hz.ycqy.wonder.FlagStore;

import java.util.List;

public class PermissionPresenterImpl extends PermissionContract.PermissionPresenter {
    private PermissionContract.PermissionView view;
    private FlagStore flagStore;
    private PermissionState state;

    public PermissionPresenterImpl(PermissionContract.PermissionView view, FlagStore flagStore, PermissionState state) {
        this.view = view;
        this.flagStore = flagStore;
        this.state = state;
    }

    @Override
    public void onCreate() {
        if (flagStore.isLocationOn()) {
            List<String> deniedPermissions = state.getDeniedPermissions();
            List<String> missingPermissions = state.getMissingPermissions();
            int deniedCount = deniedPermissions.size();
            int missingCount = missingPermissions.size();
            // Nothing is needed, so the granted flag is set and no dialog is shown.
            if (deniedCount == 0 && missingCount == 0) {
                flagStore.setPermissionsGranted(true);
            } else {
                if (deniedPermissions.size() > 0) {
                    // Example: on first start forceCheck is true, and a denied camera shows the
                    // denied dialog. After onRetry, the missing list is requested. Once the user
                    // has denied camera, missing is empty, so the rationale dialog follows.
                    if (state.isForceCheck()) {
                        view.showDeniedDialog(deniedPermissions);
                        return;
                    } else if (missingCount == 0) {
                        view.showRationaleDialog(deniedPermissions);
                        return;
                    }
                }
                String[] missingPermissionArray = new String[missingCount];
                missingPermissions.toArray(missingPermissionArray);
                view.requestPermissions(missingPermissionArray);
            }
        }
    }

    @Override
    public void onPermissionsResult(String[] permissionArray, int[] grantResults, List<String> deniedList) {
        state.onRequestResult(deniedList);
    }

    @Override
    public void onRetry() {
        state.setForceCheck(false);
        onCreate();
    }

    @Override
    public void onSettingsRequired() {
        view.showSettingsTip();
    }

    @Override
    public void onRetryRequired() {
        view.hideLocating();
    }
}
