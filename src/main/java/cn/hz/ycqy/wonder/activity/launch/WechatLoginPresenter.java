/*
 * Runs WeChat third-party login: ShareSDK authorizes the user and fetches the WeChat profile, then
 * the openid is sent to the account login API. startWechatLogin registers this object as the
 * platform listener, so ShareSDK later calls onComplete, onError or onCancel. onComplete fills
 * userProfile, which requestLogin reads; on success the returned session and token are stored and
 * the view moves to the main screen. The platform field is set in startWechatLogin and used by the
 * error and cancel callbacks to clear the authorization.
 */
package cn.hz.ycqy.wonder.activity.launch;

import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.bean.WxUserProfile;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

import okhttp3.RequestBody;

public class WechatLoginPresenter extends LaunchContract.BasePresenter implements PlatformActionListener {

    LaunchContract.View view;

    ConfigStore config;

    RetrofitProvider retrofitClient;


    Platform platform;

    /**
     * Set only in onComplete; requestLogin depends on it being filled first.
     */
    WxUserProfile userProfile;

    public WechatLoginPresenter(LaunchContract.View view, RetrofitProvider retrofitClient, ConfigStore config) {
        this.view = view;
        this.retrofitClient = retrofitClient;
        this.config = config;
    }

    public void startWechatLogin() {
        Logger.debugMessage("wechat login");
        platform = ShareSDK.getPlatform(Wechat.NAME);
        platform.setPlatformActionListener(this);
        // Clearing any earlier authorization means each login goes through a fresh WeChat
        // authorization instead of reusing a cached one.
        platform.removeAccount(true);
        // Null asks for the authorizing user's own profile; the result arrives later in
        // onComplete.
        platform.showUser(null);
    }

    private void requestLogin() {
        // The token is the openid with a "wechat-" prefix, so an openid of abc123 is sent as
        // wechat-abc123.
        RequestBody body = new ParamsBuilder()
                .put("thirdpartyToken", "wechat-" + userProfile.openid)
                .put("thirdpartyPf", "wechat")
                .put("deviceInfo", DeviceInfo.getInstance().getJsonObject())
                .build();
        retrofitClient.getRetrofit().create(AccountApi.class)
                .login(body)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<UserBean>() {
                    @Override
                    public void onNext(UserBean userBean) {
                        view.trackEvent("reg_wechat_success");
                        // Writes to the shared ConfigStore instance rather than to the config
                        // passed to the constructor.
                        ConfigStore store = SharedPrefsConfig.peekInstance();
                        store.setSession(userBean.session);
                        store.setToken(userBean.token);
                        view.goToMain();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                        view.toast(e.getMessage());
                    }
                });
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        Logger.debugMessage("com map:" + hashMap);
        // A null map carries no profile, so nothing is sent and no login happens.
        if (hashMap != null) {
            userProfile = new WxUserProfile();
            userProfile.nickname = hashMap.get("nickname").toString();
            userProfile.headimgurl = hashMap.get("headimgurl").toString();
            userProfile.openid = hashMap.get("openid").toString();
            userProfile.sex = hashMap.get("sex").toString();
            requestLogin();
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Logger.debugMessage("onUploadFailed");
        throwable.printStackTrace();
        // Uses the field set in startWechatLogin to clear the failed authorization, so the next
        // attempt starts fresh.
        this.platform.removeAccount(true);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        Logger.debugMessage("onCancel");
        // Clears the authorization the same way after the user backs out.
        this.platform.removeAccount(true);
    }
}
