/*
 * Shows the splash screen, starts the version check through SplashPresenter, and afterwards routes
 * to MainActivity, GuideActivity or LaunchActivity. Navigation waits until the activity is
 * resumed. goMain and goFirstLaunch set a ready flag and post a two-second delayed runnable only
 * while resumed. onPause removes the posted runnables, and onResume posts them again if a flag is
 * still set. Each runnable clears its flag before starting the next screen and finishing, so a
 * later resume cannot navigate twice.
 */
package cn.hz.ycqy.wonder.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.activity.GuideActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.DataRuntimeException;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.manager.AppDownloadManager;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.util.Preferences;

import com.mob.MobSDK;

import okhttp3.RequestBody;

public class SplashActivity extends BaseActivity implements SplashContract.View {
    SplashPresenter presenter;

    RetrofitProvider retrofitClient;

    /**
     * Set once the login outcome says to open MainActivity; it survives a pause so onResume can
     * post the navigation again.
     */
    boolean mainReady;

    /**
     * Set once the outcome says to open the guide or launch screen; kept across a pause for the
     * same reason.
     */
    boolean firstLaunchReady;

    /**
     * True between onResume and onPause; decides whether navigation is posted now or deferred.
     */
    boolean resumed;

    Runnable guideRunnable = () -> {
        firstLaunchReady = false;
        // The "guide" flag in Preferences picks the screen: once set, LaunchActivity opens,
        // otherwise GuideActivity.
        startActivity(Preferences.getInstance(context).getBoolean("guide") ? new Intent(context, LaunchActivity.class) : new Intent(context, GuideActivity.class));
        finish();
    };

    Runnable mainRunnable = () -> {
        mainReady = false;
        startActivity(new Intent(context, MainActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobSDK.init(context);
        // The application context backs the shared ConfigStore, and that one store is handed to
        // both the Retrofit provider and the presenter.
        ConfigStore configStore = SharedPrefsConfig.getInstance(getApplicationContext());
        retrofitClient = RetrofitProviderImpl.getInstance(configStore);
        presenter = new SplashPresenter(this, retrofitClient, configStore);
        // Everything after this runs from the presenter's callbacks.
        presenter.checkVersion("0.1.5");
    }

    /**
     * Logs in with the saved token like the presenter's loginWithSavedToken, but navigates through
     * this activity's own goMain and goFirstLaunch; called from the update dialog in
     * handleVersion.
     */
    private void checkLogin() {
        ConfigStore store = SharedPrefsConfig.peekInstance();
        String token = store.getToken();
        // With no saved token there is no network call, and the user goes to first launch.
        if (TextUtils.isEmpty(token)) {
            goFirstLaunch();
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
                            store.setSession(userBean.session);
                            store.setToken(userBean.token);
                            goMain();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // Server code 1 leads to first launch like a missing token; any other
                            // failure shows the host error.
                            if (e instanceof DataRuntimeException && ((DataRuntimeException) e).code == 1) {
                                goFirstLaunch();
                            } else {
                                showError(R.string.unknown_host);
                            }
                        }
                    });
        }
    }

    @Override
    public void showError(int messageRes) {
        // The error is posted as a string on the default EventBus for a subscriber to display.
        org.greenrobot.eventbus.EventBus.getDefault().post(getString(R.string.unknown_host));
    }

    @Override
    public void goMain() {
        Logger.debugMessage("goMain");
        mainReady = true;
        if (resumed) {
            // 2 * 1000 ms keeps the splash visible for two seconds before MainActivity opens.
            getContentView().postDelayed(mainRunnable, 2 * 1000);
        }
    }

    @Override
    public void goFirstLaunch() {
        Logger.debugMessage("goFirstLaunch");
        firstLaunchReady = true;
        if (resumed) {
            getContentView().postDelayed(guideRunnable, 2 * 1000);
        }
    }

    @Override
    public void handleVersion(Version version) {
        // checkLogin runs only when AppDownloadManager invokes this callback, so login waits on
        // the update dialog.
        AppDownloadManager.showUpdateDialog(this, version, () -> {
            checkLogin();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // A view that is not attached has no handler, and then there is nothing to remove.
        if (getContentView().getHandler() != null) {
            getContentView().getHandler().removeCallbacks(guideRunnable);
            getContentView().getHandler().removeCallbacks(mainRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // mainReady wins if both flags are set; calling goMain again re-posts the delayed
        // navigation that onPause removed.
        if (mainReady) {
            goMain();
        } else if (firstLaunchReady) {
            goFirstLaunch();
        }
    }

}
