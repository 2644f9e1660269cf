package cn.hz.ycqy.wonder;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.hz.ycqy.wonder.activity.GuideActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

        config.setToken(null);
        prefs.putBoolean2("guide", false);
        assertEquals(GuideActivity.class, shownAfterSplash());

        config.setToken(StartHost.signIn("wechat-start-test"));
        assertEquals(MainActivity.class, shownAfterSplash());

        config.setToken("refused");
        prefs.putBoolean2("guide", true);
        assertEquals(LaunchActivity.class, shownAfterSplash());
    }

    private Class<?> shownAfterSplash() throws Exception {
        ActivityController<?> shown = StartHost.show(SplashActivity.class);
        shown.pause().stop().destroy();
        return shown.get().getClass();
    }
}
