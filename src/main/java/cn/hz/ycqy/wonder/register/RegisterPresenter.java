/*
 * Builds one account request from phone, verify code, device info and hashed password, and sends
 * it to the register or reset endpoint depending on the action. On success the returned token and
 * session go into the config store before the view is told. A busy flag keeps a second tap from
 * starting a parallel request until the current one ends. The subscription is kept in the base
 * presenter's list so the screen can cancel it.
 */
package cn.hz.ycqy.wonder.register;

import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.util.Md5Utils;

import okhttp3.RequestBody;

import rx.Observable;

public class RegisterPresenter extends RegisterContract.RegisterPresenterBase {

    RegisterContract.RegisterView view;
    RetrofitProvider apiClient;
    ConfigStore sessionStore;
    boolean busy;

    public RegisterPresenter(RegisterContract.RegisterView view, RetrofitProvider apiClient, ConfigStore sessionStore) {
        this.view = view;
        this.apiClient = apiClient;
        this.sessionStore = sessionStore;
    }

    @Override
    void submit(String phone, String password, String verify, String action) {
        // Repeated submits while a request is in flight are ignored; every path that ends the
        // request clears this flag.
        if (busy) return;
        busy = true;
        // The password is salted and hashed with MD5 here, so the plain text never goes into the
        // request body.
        RequestBody body = new ParamsBuilder().put("verify", verify)
                .put("mobileNumber", phone)
                .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                .put("password", Md5Utils.md5WithSalt(password))
                .build();

        Observable obs = null;
        // The action comes from the fragment arguments; "register" and "reset" use the same body
        // and differ only in the endpoint.
        if (action.equals("register")) {
            obs = apiClient.getRetrofit().create(AccountApi.class).register(body);
        } else if (action.equals("reset")) {
            obs = apiClient.getRetrofit().create(AccountApi.class).resetPwd(body);
        }
        subscriptions.add(obs
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<UserBean>() {
                    @Override
                    public void onNext(UserBean userBean) {
                        // Token and session are saved before the view is notified, because the
                        // success callback opens the main screen, which can read them.
                        sessionStore.setToken(userBean.token);
                        sessionStore.setSession(userBean.session);
                        view.onRegisterSuccess();
                        busy = false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The flag is cleared before the error is shown, so the user can edit the
                        // password and submit again.
                        busy = false;
                        view.onRegisterError(e.getMessage());
                    }
                }));

    }
}
