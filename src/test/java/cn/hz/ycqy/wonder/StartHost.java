/*
 * Runs the app's launch path under Robolectric against the local stub server and saves a PNG of
 * whichever screen remains. start() boots the server and, for the token install, does one full
 * launch and a sign-in before the launch that is pictured. show() builds each activity and asks
 * settle() for the intent it started, looping until settle() reports none. settle() pumps the main
 * looper while polling, so network replies posted to the main thread get processed. signIn() and
 * login() go through the app's own Retrofit provider and config singleton.
 */
package cn.hz.ycqy.wonder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host of the start command (README, "Start"): starts stubs/server, runs the launcher
 * (SplashActivity) under Robolectric, follows the screens it opens until one stays, prints which
 * one shows and writes a picture of it to target/start-<screen>.png. The system property "start"
 * chooses the install: "fresh" (the default) or "token", a token saved by an earlier sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    @Test
    public void start() throws Exception {
        TestServer.start();
        // Only the exact string "token" takes this branch; any other value, including an unset
        // property, behaves as a fresh install.
        if ("token".equals(System.getProperty("start"))) {
            // a first start makes the handshake that signing needs
            show(SplashActivity.class).pause().stop().destroy();
            // The token is stored before the second show() so that launch begins with it already
            // saved.
            SharedPrefsConfig.peekInstance().setToken(signIn("wechat-start"));
        }
        Activity screen = show(SplashActivity.class).get();
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() in show() produced;
        // native graphics mode lets draw() render real pixels into it, and a zero width or height
        // would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A final MainActivity, for example, gives target/start-MainActivity.png; the target
        // directory must already exist or FileOutputStream throws.
        File file = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + screen.getClass().getName() + "\nPicture: " + file);
    }

    /**
     * Starts the activity and each one it opens in turn; returns the one that stays.
     */
    static ActivityController<? extends Activity> show(Class<? extends Activity> activityClass) throws Exception {
        // setup() drives create, start, post-create, resume and visible, so the screen is fully
        // shown before settling starts.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
        Intent next;
        // Each pass destroys the current activity before building the next, so only one screen is
        // alive at a time; a screen that opens nothing within the quiet window ends the loop.
        while ((next = settle(controller.get())) != null) {
            controller.pause().stop().destroy();
            // Only explicit intents can be followed, because the class to build is read from the
            // intent's component.
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent goes to the new controller so extras set by the previous screen
            // reach it.
            controller = Robolectric.buildActivity(nextClass, next).setup();
        }
        return controller;
    }

    /**
     * Idles the main looper while the app's network calls are answered, until the activity opens
     * another one (returned) or nothing has come to run for 3 s.
     */
    static Intent settle(Activity activity) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // quietSince restarts whenever the looper has pending work, so the 3 s window counts from
        // the last time something was queued, while the 60 s deadline bounds the whole wait. E.g.
        // replies queued at 0.5 s and 1.2 s mean null comes back no sooner than about 4.2 s.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 60_000;
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            // Advancing the looper clock by 100 ms runs delayed posts as well as ready ones, so
            // timers in the activity fire during the wait.
            looper.idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // reported once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real-time sleep gives network threads time to post their replies to the main
            // looper before the next check.
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Signs in as a third-party account through the app's AccountApi (after a handshake) and
     * returns the account's token.
     */
    static String signIn(String thirdpartyToken) {
        return login(thirdpartyToken).token;
    }

    /**
     * The same sign-in; returns the signed-in user, with its token and session.
     */
    static UserBean login(String thirdpartyToken) {
        // Blocks on the first emission of the login call and returns its result field; an error
        // from the call is rethrown by toBlocking().first().
        return RetrofitProviderImpl.getInstance(SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication()))
                .getRetrofit().create(AccountApi.class)
                .login(new ParamsBuilder().put("thirdpartyToken", thirdpartyToken).put("thirdpartyPf", "wechat")
                        .put("deviceInfo", DeviceInfo.getInstance().getJsonObject()).build())
                .toBlocking().first().result;
    }
}
