package cn.hz.ycqy.wonder.activity.splash;

import android.text.TextUtils;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.LocationBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.DataRuntimeException;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.Result;
import cn.hz.ycqy.wonder.http.RsaVerifier;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.http.api.VersionApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ad;

import rx.e_2;
import rx.f.a_2;
import rx.l;

public class SplashPresenter extends SplashContract.BasePresenter {

    RetrofitProvider retrofitClient;

    SplashContract.View view;

    Version version;

    ConfigStore userSession;

    int retryCount;

    // 是否处理过第一个返回结果
    boolean firstResultHandled;

    public SplashPresenter(SplashContract.View view, RetrofitProvider retrofitClient, ConfigStore userSession) {
        this.view = view;
        this.retrofitClient = retrofitClient;
        this.userSession = userSession;
    }

    public void checkVersion2(String version) {
        retryCount = 0;
        firstResultHandled = false;
        ab body = new ParamsBuilder()
                .put("version", version)
                .put("platform", "android")
                .put("device", DeviceInfo.getInstance().getJsonObject())
                .put("location", LocationBean.getEmpty())
                .put("extra", "extra")
                .put("a", "aaaaaaa")
                .build();
        e_2<Result<Version>> result1 = retrofitClient.createRetrofit("https://api.primary-host.example:17080/").a(VersionApi.class)
                .checkVersion(body);
        handleVersionResponse(result1);
        result1 = retrofitClient.createRetrofit("https://api.backup-host.example:17080/").a(VersionApi.class).checkVersion(body);
        handleVersionResponse(result1);
    }

    public void handleVersionResponse(e_2<Result<Version>> result) {
        l subscription = result
                .a((rx.a.d<Result<Version>, Boolean>) res -> {
                    retryCount++;
                    if (!firstResultHandled) {
                        firstResultHandled = true;
                        return true;
                    }
                    return false;
                })
                .a(RxHelper.<Version>resultTransformer())
                .a((rx.a.d<Version, Boolean>) version -> {
                    return RsaVerifier.getInstance().isValidHost(version.publicKeyUrl);
                })
                .b(((version) -> {
                    SplashPresenter.this.version = version;
                    userSession.setSecret(version.secret);
                    userSession.setHttpHost(version.intfcHost);
                    userSession.setScanAddress(version.scanAddr);
                    userSession.setNotifyAddress(version.notifyAddr);
                    return retrofitClient.getRetrofit().a(Api.class)
                            .fetch(version.publicKeyUrl)
                            .a(rx.android.b.a_2.a())
                            .b(a_2.a());
                }))
                .a((rx.a.d<ad, Boolean>) response -> {
                    try {
                        return RsaVerifier.getInstance().verify(response.f(), SplashPresenter.this.version.cipher, SplashPresenter.this.version.secret);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                })
                .b(new ApiSubscriber<ad>() {
                    @Override
                    public void onNext(ad o) {
                        if ("new".equals(version.state)) {
                            loginWithSavedToken();
                        } else {
                            view.handleVersion(version);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        firstResultHandled = false;
                        if (retryCount == 2) {
                            view.showError(R.string.unknown_host);
                        }
                    }
                });
        compositeSubscription.a(subscription);
    }

    public void loginWithSavedToken() {
        String token = userSession.getToken();
        if (TextUtils.isEmpty(token)) {
            view.goFirstLaunch();
        } else {
            ab body = new ParamsBuilder()
                    .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                    .put("token", token).build();
            retrofitClient.getRetrofit().a(AccountApi.class)
                    .login(body)
                    .a(RxHelper.<UserBean>resultTransformer())
                    .b(new ApiSubscriber<UserBean>() {

                        @Override
                        public void onNext(UserBean userBean) {
                            userSession.setSession(userBean.session);
                            userSession.setToken(userBean.token);
                            view.goMain();
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof DataRuntimeException) {
                                if (((DataRuntimeException) e).code == 1) {
                                    view.goFirstLaunch();
                                }
                            }
                        }
                    });
        }
    }
}
