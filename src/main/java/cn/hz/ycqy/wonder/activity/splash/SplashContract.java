/*
 * Defines the calls SplashPresenter makes on the splash screen: opening main or first launch,
 * showing an error by string resource, and handling a version result.
 */
package cn.hz.ycqy.wonder.activity.splash;

import cn.hz.ycqy.wonder.bean.Version;

public interface SplashContract {

    abstract class BasePresenter extends cn.hz.ycqy.wonder.BasePresenter{

    }

    interface View {

        void goMain();

        void showError(int messageRes);

        void handleVersion(Version version);

        void goFirstLaunch();
    }
}
