/*
 * Contract between the permission screen and its presenter: the presenter decides which dialog or
 * request to show, and the view reports back through onPermissionsResult, onRetry,
 * onSettingsRequired and onRetryRequired.
 */
package cn.hz.ycqy.wonder.permission;

import cn.hz.ycqy.wonder.BasePresenter;

import java.util.List;

public interface PermissionContract {

    interface PermissionView {
        void showDeniedDialog(List<String> deniedList);

        /**
         * The array holds the permissions that are still missing.
         */
        void requestPermissions(String[] missingPermissionArray);

        void showRationaleDialog(List<String> deniedList);

        void hideLocating();

        void showSettingsTip();
    }

    public abstract class PermissionPresenter extends BasePresenter {
        public abstract void onPermissionsResult(String[] permissionArray,
                                                 int[] grantResults,
                                                 List<String> deniedList);

        public abstract void onRetry();

        public abstract void onSettingsRequired();

        public abstract void onRetryRequired();
    }
}
