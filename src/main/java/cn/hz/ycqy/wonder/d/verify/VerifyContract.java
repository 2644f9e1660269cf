/*
 * Defines what the verification presenter can ask of its screen: show a new code's countdown, show
 * an error, open password setup, and track events.
 */
package cn.hz.ycqy.wonder.d.verify;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.EventTracker;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;

public interface VerifyContract {

    interface View extends EventTracker {

        void showRequireCode(RequireCodeResult result);

        void showError(String error);

        void openSetPassword(String verify);
    }

    abstract class Presenter extends BasePresenter {

    }
}
