/*
 * Declares the contract between the launch screen and its presenter: the callbacks a view must
 * offer for navigation, analytics and toasts.
 */
package cn.hz.ycqy.wonder.activity.launch;

public interface LaunchContract {
    abstract class BasePresenter extends cn.hz.ycqy.wonder.BasePresenter{

    }

    interface View {
        void goToMain();

        void trackEvent(String event);

        void toast(String message);
    }
}
