/*
 * Declares the base type for login presenters and the callbacks a login screen gets: success,
 * verification required, password unset, or an error.
 */
package cn.hz.ycqy.wonder.login;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.EventTracker;

public interface LoginContract {

    abstract class LoginPresenterBase extends BasePresenter {

    }

    interface LoginView extends EventTracker {
        void onLoginSuccess();

        void onVerifyRequired();

        void onPasswordUnset();

        void onLoginError(String errorMessage);
    }
}
