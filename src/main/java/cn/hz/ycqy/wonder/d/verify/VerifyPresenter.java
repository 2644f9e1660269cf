/*
 * Sends the code check and the resend request to AccountApi as bodies built by ParamsBuilder, each
 * carrying the device info JSON, and reports results to the screen. One requesting flag spans both
 * calls, so while either is in flight every further checkCode or requestCode call returns at once.
 * Each subscription joins the inherited subscriptions set.
 */
package cn.hz.ycqy.wonder.d.verify;

import cn.hz.ycqy.wonder.bean.CheckCodeResult;
import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import okhttp3.RequestBody;

public class VerifyPresenter extends VerifyContract.Presenter {

    VerifyContract.View view;
    RetrofitProvider apiProvider;
    ConfigStore config;
    /**
     * Set just before a request starts and cleared only in that request's onNext or onFailure.
     */
    boolean requesting;

    public VerifyPresenter(VerifyContract.View view,
                           RetrofitProvider retrofitProvider,
                           ConfigStore config) {
        this.view = view;
        this.apiProvider = retrofitProvider;
        this.config = config;
    }

    public void checkCode(String key, String phone, String code, String action) {

        if (requesting) {
            return;
        }

        requesting = true;

        RequestBody requestBody = new ParamsBuilder()
                .put("key", key)
                .put("mobileNumber", phone)
                .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                .put("code", code)
                .put("action", action)
                .build();

        subscriptions.add(apiProvider.getRetrofit()
                .create(AccountApi.class)
                .checkCode(requestBody)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<CheckCodeResult>() {
                    @Override
                    public void onNext(CheckCodeResult checkCodeResult) {
                        // The verify value from the server is what the password screen receives;
                        // the flag is cleared after navigation.
                        view.openSetPassword(checkCodeResult.verify);
                        requesting = false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failed check clears the flag first, so the user can retry, and shows
                        // the error message on the input.
                        requesting = false;
                        view.showError(e.getMessage());
                    }
                }));
    }

    public void requestCode(String phone, String action) {
        if (requesting) {
            return;
        }

        requesting = true;
        RequestBody requestBody = new ParamsBuilder()
                .put("mobileNumber", phone)
                .put("action", action)
                .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                .build();

        subscriptions.add(apiProvider.getRetrofit().create(AccountApi.class)
                .getCode(requestBody)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<RequireCodeResult>() {
                    @Override
                    public void onNext(RequireCodeResult resultData) {
                        requesting = false;
                        // A null result still clears the flag but leaves the countdown and key
                        // unchanged.
                        if (resultData != null) {
                            view.showRequireCode(resultData);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Unlike checkCode's failure path, this one also runs the base
                        // ApiSubscriber handling before showing the message.
                        super.onFailure(e);
                        requesting = false;
                        view.showError(e.getMessage());
                    }
                }));

    }
}
