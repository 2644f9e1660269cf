/*
 * Sends a phone-and-password login request and turns the result into LoginView callbacks. login
 * builds a body with the number, the salted MD5 of the password and the device info, then posts it
 * through AccountApi. The subscription is added to subscriptions, so unsubscribe can release it.
 * The loading flag blocks repeated calls while a request is outstanding and is cleared in both
 * onNext and onFailure.
 */
package cn.hz.ycqy.wonder.login;

import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.DataRuntimeException;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.util.Md5Utils;

import okhttp3.RequestBody;

public class LoginPresenter extends LoginContract.LoginPresenterBase {


    RetrofitProvider apiProvider;
    LoginContract.LoginView view;
    ConfigStore userStore;
    /**
     * True from the start of a request until its success or failure callback runs; while it is
     * true, login does nothing.
     */
    boolean loading;

    public LoginPresenter(LoginContract.LoginView view, RetrofitProvider apiProvider, ConfigStore userStore) {
        this.view = view;
        this.apiProvider = apiProvider;
        this.userStore = userStore;
    }

    public void login(String phone, String pwd) {
        if (!loading) {
            loading = true;
            RequestBody body = new ParamsBuilder()
                    .put("mobileNumber", phone)
                    .put("password", Md5Utils.md5WithSalt(pwd))
                    .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                    .build();
            subscriptions.add(apiProvider.getRetrofit().create(AccountApi.class)
                    .login(body)
                    .compose(RxHelper.resultTransformer())
                    .subscribe(new ApiSubscriber<UserBean>() {
                        @Override
                        public void onNext(UserBean userBean) {
                            loading = false;
                            // Session and token are saved before the view is notified, so they are
                            // already in userStore when onLoginSuccess runs.
                            userStore.setSession(userBean.session);
                            userStore.setToken(userBean.token);
                            view.onLoginSuccess();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            loading = false;
                            // server error codes that get their own handling
                            if ((throwable instanceof DataRuntimeException)) {
                                // Code 131076 leads to onVerifyRequired and code 131078 to
                                // onPasswordUnset. Each returns early, so onLoginError is not
                                // called as well.
                                if (((DataRuntimeException) throwable).code == 131076) {
                                    view.onVerifyRequired();
                                    return;
                                } else if (((DataRuntimeException) throwable).code == 131078) {
                                    view.onPasswordUnset();
                                    return;
                                }
                            }
                            // Any other failure, including a DataRuntimeException with a different
                            // code, reaches the view as its message text.
                            view.onLoginError(throwable.getMessage());
                        }
                    }));
        }
    }
}
