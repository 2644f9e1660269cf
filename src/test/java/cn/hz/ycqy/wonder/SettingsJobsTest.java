/*
 * Tests for the guide pages, Settings and About, each reached the way the app does: the guide
 * through the splash screen with the guide flag unset, Settings through
 * SecondaryActivity.startSettings after signing in, and About from Settings. All screens go
 * through the Screens helpers and are closed after each test. The about test changes the latest
 * version the server offers and restores it in a finally block, so later tests are not offered an
 * update.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.dialog;
import static cn.hz.ycqy.wonder.Screens.find;
import static cn.hz.ycqy.wonder.Screens.follow;
import static cn.hz.ycqy.wonder.Screens.tap;
import static cn.hz.ycqy.wonder.Screens.tapButton;
import static cn.hz.ycqy.wonder.Screens.tapped;
import static cn.hz.ycqy.wonder.Screens.toastAfter;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.GuideActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Preferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guide pages, Settings and About, each from where the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void guidePagesOnFirstStartAndViewOnlyFromSettings() throws Exception {
        // Signed out with the guide not yet seen, so the splash screen shows the guide pages.
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsConfig.getInstance(app).setToken(null);
        Preferences.getInstance(app).putBoolean("guide", false);
        Activity guide = Screens.keep(StartHost.show(SplashActivity.class));
        // The button does nothing before the last page; it is checked on pages 0 and 2.
        tap(guide, R.id.btn); // the first page, which no page turn has selected
        assertNull(shadowOf(guide).getNextStartedActivity());
        // turnTo reports 4 pages, so index 3 is the last.
        assertEquals(4, turnTo(guide, 2));
        tap(guide, R.id.btn);
        assertNull(shadowOf(guide).getNextStartedActivity());
        turnTo(guide, 3);
        // On the last page the button records the guide as seen, starts LaunchActivity and
        // finishes the guide.
        tap(guide, R.id.btn);
        assertTrue(Preferences.getInstance(app).getBoolean("guide"));
        assertEquals(LaunchActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // Opened from Settings, the guide is view-only: its last button only finishes it and
        // starts nothing.
        Activity viewOnly = follow(tapped(openSettings(), R.id.guide));
        turnTo(viewOnly, 3);
        tap(viewOnly, R.id.btn);
        assertTrue(viewOnly.isFinishing());
        assertNull(shadowOf(viewOnly).getNextStartedActivity());
    }

    @Test
    public void settingsItems() throws Exception {
        Activity launch = Screens.start();
        // 2048 bytes in the image cache; Settings shows 2048 / 1024 = "2.00KB".
        File cache = new File(FileUtils.getGlideCacheDir(launch), "picture");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[2048]);
        Activity settings = openSettings(launch);
        TextView size = (TextView) find(settings, R.id.cache);
        until(() -> "2.00KB".equals(size.getText().toString()));
        tap(settings, R.id.clear_data);
        // Confirming the dialog empties the cache, so the size reads "0B" and the file is gone.
        tapButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> "0B".equals(size.getText().toString()));
        assertFalse(cache.exists());

        // Feedback loads a web page in the settings screen; the tip on that page loads a second
        // one.
        tap(settings, R.id.setting_feedback);
        assertEquals("http://m.app-host.example/wonder/feedback/index.html", loaded(settings));
        tap(settings, R.id.tipText);
        assertEquals("http://m.helpdesk.example/wonder/faq/index.html", loaded(settings));
        // Two backs leave both web pages and return to the settings list.
        back(settings, 2);
        tap(settings, R.id.setting_about);
        assertEquals(settings.getString(R.string.tag_about), ((TextView) settings.findViewById(R.id.title)).getText().toString());
        back(settings, 1);

        ConfigStore config = SharedPrefsConfig.peekInstance();
        // A session is set so that logout can be seen clearing it.
        config.setSession("session");
        tap(settings, R.id.setting_logout);
        assertEquals(LaunchActivity.class.getName(), until(() -> shadowOf(settings).getNextStartedActivity()).getComponent().getClassName());
        // Logout finishes both Settings and the launch screen, starts a new LaunchActivity and
        // clears token and session.
        assertTrue(settings.isFinishing() && launch.isFinishing());
        assertNull(config.getToken());
        assertNull(config.getSession());
    }

    @Test
    public void about() throws Exception {
        // The server offers 0.2.0 as latest, above the app's own 0.1.5, so About offers an update.
        Screens.settings("{\"latest\":\"0.2.0\"}");
        try {
            Activity about = tapped(openSettings(), R.id.setting_about);
            assertEquals("0.1.5", ((TextView) find(about, R.id.versionTv)).getText().toString());
            TextView newest = (TextView) find(about, R.id.newVersionTv);
            until(() -> "0.2.0".equals(newest.getText().toString()));

            tap(about, R.id.protocolView);
            assertEquals("http://m.app.example/wonder/service-agreement/index.html", loaded(about));
            back(about, 1);

            tap(about, R.id.wechatView);
            // The account-name item copies a name to the clipboard and shows a dialog; with no app
            // to open, its positive button gives a toast.
            ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(about.getString(R.string.wechat_name), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            AlertDialog jump = (AlertDialog) dialog();
            assertEquals(about.getString(R.string.plz_install_wechat),
                    toastAfter(() -> tap(jump.getButton(DialogInterface.BUTTON_POSITIVE))));

            tap(about, R.id.updateView);
            AlertDialog update = (AlertDialog) dialog();
            // The update item shows a dialog of its own, with an update button, because the
            // offered version is newer.
            assertTrue(update != jump);
            assertEquals(about.getString(R.string.update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        } finally {
            Screens.settings("{\"latest\":\"0.1.5\"}");
        }
    }

    /** Settings as the main screens open it, signed in. */
    private static Activity openSettings() throws Exception {
        return openSettings(Screens.start());
    }

    private static Activity openSettings(Activity from) {
        // Signs in with one fixed account name, which all tests in this class share, before
        // Settings opens.
        SharedPrefsConfig.peekInstance().setToken(StartHost.signIn("wechat-settings-test"));
        // startSettings asks from to start Settings, and follow starts the screen it asked for.
        SecondaryActivity.startSettings(from);
        return follow(from);
    }

    /** Turns the guide to page (0-based); returns the number of pages. */
    private static int turnTo(Activity guide, int page) {
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // Waits until the pager reports the page, then idles so the page-change handling runs
        // before the button is tapped.
        pager.setCurrentItem(page);
        until(() -> pager.getCurrentItem() == page);
        Screens.idle();
        return pager.getAdapter().getCount();
    }

    private static String loaded(Activity screen) {
        WebView web = (WebView) find(screen, R.id.webview);
        // Waits until the web view has loaded some url and returns the last one.
        return until(() -> shadowOf(web).getLastLoadedUrl());
    }

    private static void back(Activity screen, int times) {
        for (int i = 0; i < times; i++) {
            // Each back is followed by an idle so the back handling finishes before the next one.
            screen.onBackPressed();
            Screens.idle();
        }
    }
}
