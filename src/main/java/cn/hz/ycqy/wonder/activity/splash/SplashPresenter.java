/*
 * Checks the app version against two hosts at once and lets the first answer win, then verifies
 * that answer before saving the server settings and logging in. checkVersion sends both requests
 * through handleVersionResponse, and the two chains share finishedRequests and firstResultHandled.
 * A winning result must name a trusted public-key host. Its key is then fetched from the version's
 * interface host and checked with RsaVerifier, and only then are the secret, hosts and addresses
 * stored in ConfigStore. A failure in the winning chain releases the win so the other answer can
 * still be used, and the error shows only when both requests have finished with no winner.
 */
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

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.Subscription;

public class SplashPresenter extends SplashContract.BasePresenter {

    RetrofitProvider retrofitClient;

    SplashContract.View view;

    Version version;

    ConfigStore userSession;

    /**
     * Counts requests that have returned or failed; a value of 2 means both hosts have answered.
     */
    int finishedRequests;

    // 是否处理过第一个返回结果
    boolean firstResultHandled;

    public SplashPresenter(SplashContract.View view, RetrofitProvider retrofitClient, ConfigStore userSession) {
        this.view = view;
        this.retrofitClient = retrofitClient;
        this.userSession = userSession;
    }

    public void checkVersion(String version) {
        // Reset so a repeated check starts with no answers and no winner.
        finishedRequests = 0;
        firstResultHandled = false;
        RequestBody body = new ParamsBuilder()
                .put("version", version)
                .put("platform", "android")
                .put("device", DeviceInfo.getInstance().getJsonObject())
                .put("location", LocationBean.getEmpty())
                .put("extra", "extra")
                .put("a", "aaaaaaa")
                .build();
        Observable<Result<Version>> result1 = retrofitClient.createRetrofit("https://api.primary-host.example:17080/").create(VersionApi.class)
                .checkVersion(body);
        handleVersionResponse(result1);
        // The same body goes to the second host through the same handling, so both chains share
        // the counters.
        result1 = retrofitClient.createRetrofit("https://api.backup-host.example:17080/").create(VersionApi.class).checkVersion(body);
        handleVersionResponse(result1);
    }

    public void handleVersionResponse(Observable<Result<Version>> result) {
        // 这个请求是否拿到了第一个结果
        boolean[] tookFirst = new boolean[1];
        Subscription subscription = result
                .onErrorResumeNext(e -> {
                    // 没有返回结果的请求也算一次; 另一个请求已在处理时不报错
                    finishedRequests++;
                    // Example: if the other host already won and this request fails, this chain
                    // ends quietly as empty; with no winner yet, the error reaches onFailure and
                    // counts toward the both-failed check.
                    return firstResultHandled ? Observable.<Result<Version>>empty() : Observable.<Result<Version>>error(e);
                })
                .filter(res -> {
                    finishedRequests++;
                    // The first result from either host claims the win; the later one is counted
                    // and dropped here.
                    if (!firstResultHandled) {
                        firstResultHandled = true;
                        tookFirst[0] = true;
                        return true;
                    }
                    return false;
                })
                .compose(RxHelper.<Version>resultTransformer())
                .filter(version -> {
                    // 未通过的结果按失败处理, 好让另一个请求的结果接着处理
                    if (!RsaVerifier.getInstance().isValidHost(version.publicKeyUrl)) {
                        // An exception thrown inside the operator becomes this chain's error,
                        // which reaches onFailure and releases the win.
                        throw new IllegalStateException("publicKeyUrl host not trusted");
                    }
                    return true;
                })
                .flatMap(((version) -> {
                    // Stored on the presenter for the verify step and onNext; only a chain holding
                    // the win gets this far.
                    SplashPresenter.this.version = version;
                    // The key at publicKeyUrl is fetched from the host named in the version, on
                    // the io scheduler with results on the main thread.
                    return retrofitClient.createRetrofit(version.intfcHost).create(Api.class)
                            .fetch(version.publicKeyUrl)
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io());
                }))
                .filter(response -> {
                    try {
                        // The fetched body is checked with the version's cipher and secret; an
                        // unreadable body or a failed check falls through to the throw.
                        if (RsaVerifier.getInstance().verify(response.string(), SplashPresenter.this.version.cipher, SplashPresenter.this.version.secret)) {
                            return true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    throw new IllegalStateException("version not verified");
                })
                .subscribe(new ApiSubscriber<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody o) {
                        // 校验通过后才保存
                        userSession.setSecret(version.secret);
                        userSession.setHttpHost(version.intfcHost);
                        userSession.setScanAddress(version.scanAddr);
                        userSession.setNotifyAddress(version.notifyAddr);
                        // A "new" state skips the view's version handling and logs in with the
                        // saved token at once; any other state passes the version to the view.
                        if ("new".equals(version.state)) {
                            loginWithSavedToken();
                        } else {
                            view.handleVersion(version);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Only the chain that held the win releases it, so a losing chain's
                        // failure cannot clear the winner's claim.
                        if (tookFirst[0]) {
                            firstResultHandled = false;
                        }
                        // Trace: the primary fails first (count 1, no winner), then the backup
                        // wins and fails verification (count 2, win released), so the error shows.
                        // If the backup succeeds instead, firstResultHandled stays true and
                        // nothing is shown.
                        if (finishedRequests == 2 && !firstResultHandled) {
                            view.showError(R.string.unknown_host);
                        }
                    }
                });
        // Added to the subscriptions collection inherited from the base presenter.
        subscriptions.add(subscription);
    }

    /**
     * Logs in with the stored token: success saves the new session and token and opens main,
     * server code 1 goes to first launch, and any other failure shows the host error.
     */
    public void loginWithSavedToken() {
        String token = userSession.getToken();
        // With no token, no request is made.
        if (TextUtils.isEmpty(token)) {
            view.goFirstLaunch();
        } else {
            RequestBody body = new ParamsBuilder()
                    .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                    .put("token", token).build();
            retrofitClient.getRetrofit().create(AccountApi.class)
                    .login(body)
                    .compose(RxHelper.<UserBean>resultTransformer())
                    .subscribe(new ApiSubscriber<UserBean>() {

                        @Override
                        public void onNext(UserBean userBean) {
                            userSession.setSession(userBean.session);
                            userSession.setToken(userBean.token);
                            view.goMain();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            if (e instanceof DataRuntimeException && ((DataRuntimeException) e).code == 1) {
                                view.goFirstLaunch();
                            } else {
                                view.showError(R.string.unknown_host);
                            }
                        }
                    });
        }
    }
}
