/*
 * Checks the splash screen's start-up decisions both end to end against the stub server and by
 * driving SplashPresenter directly with prepared version responses. End-to-end tests set the saved
 * token and guide flag, follow the launcher through StartHost.show and compare the class of the
 * screen that remains. Presenter tests build a presenter whose view records each call in told and
 * whose io work runs in place, so one idle of the main looper delivers the outcome. Most presenter
 * tests hand over two version responses, one per host, and assert on told after each.
 */
package cn.hz.ycqy.wonder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.hz.ycqy.wonder.activity.GuideActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashContract;
import cn.hz.ycqy.wonder.activity.splash.SplashPresenter;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.Result;
import cn.hz.ycqy.wonder.http.api.VersionApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.Observable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The start job: the splash's handshake with stubs/server, then the saved token decides the
 * first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsGuideKnownTokenMainRefusedTokenLaunch() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigStore config = SharedPrefsConfig.getInstance(app);
        Preferences prefs = Preferences.getInstance(app);

        // No token and the guide not yet seen: the launch must stop at the guide.
        config.setToken(null);
        prefs.putBoolean("guide", false);
        assertEquals(GuideActivity.class, shownAfterSplash());

        // A token from a real sign-in with the stub server must lead to the main screen.
        config.setToken(StartHost.signIn("wechat-start-test"));
        assertEquals(MainActivity.class, shownAfterSplash());

        // The guide flag is set true so the refused token, not the guide, decides the screen,
        // which must be the launch screen.
        config.setToken("refused");
        prefs.putBoolean("guide", true);
        assertEquals(LaunchActivity.class, shownAfterSplash());
    }

    @Test
    public void handshakeReplacesSocketAddressesReadBefore() throws Exception {
        TestServer.start();
        ConfigStore config = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        // Port 1 marks addresses saved before the splash runs; the handshake must overwrite both
        // with the server's values, checked as 17082 and 17083 below.
        Version.Address old = new Version.Address();
        old.host = "127.0.0.1";
        old.port = 1;
        config.setScanAddress(old);
        config.setNotifyAddress(old);
        // These reads confirm the setters took effect, so the later asserts show a change made by
        // the launch rather than a value never stored.
        assertEquals(1, config.getScanAddress().getPort());
        assertEquals(1, config.getNotifyAddress().getPort());
        shownAfterSplash();
        assertEquals(17082, config.getScanAddress().getPort());
        assertEquals(17083, config.getNotifyAddress().getPort());
    }

    @Test
    public void versionFailingItsProofIsNotSavedAndTheOtherAnswerDecides() throws Exception {
        // Two separate answers are fetched so altering one leaves the other with its valid secret.
        Result<Version> good = version();
        Result<Version> forged = version();
        // Altering only the secret must make this answer fail, so the presenter neither stores it
        // nor tells the view anything.
        forged.result.secret = "forged";
        ConfigStore config = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setToken(null);
        // The stored secret is kept to prove below that the forged answer wrote nothing.
        String secret = config.getSecret();
        SplashPresenter presenter = presenter();
        presenter.handleVersionResponse(Observable.just(forged));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(secret, config.getSecret());
        // Nothing told after the failing answer shows the presenter waits for the other host
        // instead of reporting.
        assertEquals(Collections.emptyList(), told);
        presenter.handleVersionResponse(Observable.just(good));
        shadowOf(Looper.getMainLooper()).idle();
        // With a null token, the accepted answer leads to goFirstLaunch rather than goMain.
        assertEquals(Arrays.asList("goFirstLaunch"), told);
        assertEquals(good.result.secret, config.getSecret());
    }

    @Test
    public void bothVersionHostsUnreachableShowsAnError() throws Exception {
        SplashPresenter presenter = presenter();
        // One host failing alone reports nothing; showError must appear only when the second host
        // also fails.
        presenter.handleVersionResponse(Observable.error(new IOException("primary unreachable")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), told);
        presenter.handleVersionResponse(Observable.error(new IOException("backup unreachable")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("showError"), told);
    }

    @Test
    public void oneHostsErrorDeliveredAfterTheOtherAnswerIsTakenShowsNoError() throws Exception {
        Result<Version> good = version();
        SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication()).setToken(null);
        SplashPresenter presenter = presenter();
        // No idle between the two calls, so both results reach the main thread in the same idle;
        // told must still hold only goFirstLaunch, with the error dropped.
        presenter.handleVersionResponse(Observable.error(new IOException("primary unreachable")));
        presenter.handleVersionResponse(Observable.just(good));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("goFirstLaunch"), told);
    }

    @Test
    public void unreachableTokenLoginShowsAnError() throws Exception {
        ConfigStore config = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        String host = config.getHttpHost();
        config.setToken("saved");
        // Port 1 on the loopback address accepts no connection, so the saved-token login fails at
        // the network level.
        config.setHttpHost("http://127.0.0.1:1/");
        try {
            presenter().loginWithSavedToken();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("showError"), told);
        } finally {
            config.setHttpHost(host);
            config.setToken(null);
        }
    }

    @After
    public void resetSchedulers() {
        // Removes the io-scheduler hook set in presenter(), so later code gets real io threads
        // again.
        RxJavaHooks.reset();
    }

    /** What the presenter told the splash screen, in order. */
    private final List<String> told = new ArrayList<>();

    /** A splash presenter on the app's network, its io work run in place. */
    private SplashPresenter presenter() {
        // Any work scheduled on the io scheduler now runs on the calling thread, so only
        // main-thread deliveries wait for idle().
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        ConfigStore config = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        SplashContract.View view = new SplashContract.View() {
            public void goMain() {
                told.add("goMain");
            }

            // The message resource is dropped; the tests only check that an error was shown.
            public void showError(int messageRes) {
                told.add("showError");
            }

            public void handleVersion(Version version) {
                told.add("handleVersion");
            }

            public void goFirstLaunch() {
                told.add("goFirstLaunch");
            }
        };
        // The presenter shares the real config store with the tests, so the secrets and tokens it
        // saves can be read back through config.
        return new SplashPresenter(view, RetrofitProviderImpl.getInstance(config), config);
    }

    /** The server's answer to the version check of this build. */
    private static Result<Version> version() throws Exception {
        // The answer is fetched from the running server, not built by hand.
        TestServer.start();
        RetrofitProvider provider = RetrofitProviderImpl.getInstance(SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication()));
        // Blocks until the first answer, so each call returns its own Result that can be changed
        // without touching another.
        return provider.createRetrofit("https://api.primary-host.example:17080/").create(VersionApi.class)
                .checkVersion(new ParamsBuilder().put("version", "0.1.5").build()).toBlocking().first();
    }

    private Class<?> shownAfterSplash() throws Exception {
        // The screen that stayed is destroyed before its class is read, so the next launch in the
        // same test starts without it; get() still returns the destroyed instance.
        ActivityController<?> shown = StartHost.show(SplashActivity.class);
        shown.pause().stop().destroy();
        return shown.get().getClass();
    }
}
