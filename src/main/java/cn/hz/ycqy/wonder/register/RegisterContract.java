/*
 * Contract for the register and reset-password screen: the view gets success or error callbacks
 * plus event tracking, and the presenter starts a request from the entered phone, password and
 * code.
 */
package cn.hz.ycqy.wonder.register;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.EventTracker;

public interface RegisterContract {
    interface RegisterView extends EventTracker{
        void onRegisterError(String msg);
        void onRegisterSuccess();
    }

    abstract class RegisterPresenterBase extends BasePresenter {
        abstract void submit(String phone,String password,String verify,String action);
    }
}
