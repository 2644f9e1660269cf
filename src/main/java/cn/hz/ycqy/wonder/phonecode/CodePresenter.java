/*
 * Sends the two account requests of the phone-code flow, asking for an SMS code and logging in
 * with one, and turns their results into ContractView callbacks. Both methods build a body with
 * ParamsBuilder, call AccountApi through the Retrofit instance from apiProvider, pass it through
 * RxHelper.resultTransformer and add the subscription to the inherited subscriptions. One
 * requesting flag is shared by both methods. While either call is in flight, any further
 * requestCode or login call is ignored without feedback. A successful login writes the token and
 * session to sessionStore before the view is told.
 */
package cn.hz.ycqy.wonder.phonecode;

import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract.ContractPresenter;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract.ContractView;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.DataRuntimeException;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import okhttp3.RequestBody;

public class CodePresenter extends ContractPresenter {

    ContractView view;
    RetrofitProvider apiProvider;
    /**
     * Set before a request starts and cleared in every onNext and onFailure, so the two calls
     * never overlap.
     */
    boolean requesting;
    ConfigStore sessionStore;

    public CodePresenter(ContractView view, RetrofitProvider apiProvider, ConfigStore sessionStore) {
        this.view = view;
        this.apiProvider = apiProvider;
        this.sessionStore = sessionStore;
    }

    /**
     * action is sent as given; the fragments here pass "login" or the action from their arguments.
     */
    public void requestCode(String phone, String action) {
        if (!requesting) {
            requesting = true;
            // Fires the "reg_phone" event through the view for every code request that is actually
            // sent.
            view.track("reg_phone",null, null);
            RequestBody body = new ParamsBuilder()
                    .put("mobileNumber", phone)
                    .put("action", action)
                    .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                    .build();
            subscriptions.add(apiProvider
                    .getRetrofit().create(AccountApi.class).getCode(body)
                    .compose(RxHelper.resultTransformer())
                    .subscribe(new ApiSubscriber<RequireCodeResult>() {
                        @Override
                        public void onNext(RequireCodeResult requireCodeResult) {
                            // A null result gives the view no onCodeSent, but the flag is still
                            // released.
                            if (requireCodeResult != null){
                                view.onCodeSent(requireCodeResult.key, requireCodeResult.timeRemain);
                            }
                            requesting = false;
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            requesting = false;
                            //需要进行注册或者登录
                            if (e instanceof DataRuntimeException){
                                // The server error code picks the callback: 131076 goes to
                                // onVerifyRequired and 131084 to onUserAlreadyExists. Any other
                                // code, or an error that is not a DataRuntimeException, goes to
                                // showError with its message.
                                if (((DataRuntimeException) e).code == 131076)
                                    view.onVerifyRequired();
                                else if (((DataRuntimeException) e).code == 131084)
                                    view.onUserAlreadyExists();
                                else
                                    view.showError(e.getMessage());
                            }else{
                                view.showError(e.getMessage());
                            }
                        }
                    }));
        }
    }

    /**
     * key is expected to be the value received in onCodeSent; it is sent unchanged, including when
     * it is null.
     */
    public void login(String phone, String code, String key) {
        if (!requesting) {
            requesting = true;
            RequestBody body = new ParamsBuilder()
                    .put("mobileNumber", phone)
                    .put("code", code)
                    .put("key", key)
                    .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                    .build();
            subscriptions.add(apiProvider
                    .getRetrofit().create(AccountApi.class).codeLogin(body)
                    .compose(RxHelper.resultTransformer())
                    .subscribe(new ApiSubscriber<UserBean>() {
                        @Override
                        public void onNext(UserBean user) {
                            requesting = false;
                            // Token and session are stored before onLoginSuccess, so the next
                            // screen can read them.
                            sessionStore.setToken(user.token);
                            sessionStore.setSession(user.session);
                            view.onLoginSuccess();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // Every login failure ends in showError with the exception message.
                            requesting = false;
                            if (e instanceof DataRuntimeException){
                                    view.showError(e.getMessage());
                            }else{
                                view.showError(e.getMessage());
                            }
                        }
                    }));
        }
    }
}
