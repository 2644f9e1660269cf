/*
 * Starts SplashActivity signed out under different server settings, written through
 * Screens.settings, and checks the prompts it shows. A higher latest version gives an optional
 * update whose cancel continues to LaunchActivity. A higher min version gives a forced update
 * whose cancel finishes the splash, and a notice's OK also finishes it. A declined update followed
 * by an unreachable token login must toast an error. The download path must reject an APK whose
 * signature is unknown and install one signed like the app. close writes back baseline settings
 * after every test.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.dialog;
import static cn.hz.ycqy.wonder.Screens.follow;
import static cn.hz.ycqy.wonder.Screens.tapButton;
import static cn.hz.ycqy.wonder.Screens.toastAfter;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v7.app.AlertDialog;

import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The splash's prompts when the server offers another version, and the update download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    @After
    public void close() throws Exception {
        Screens.closeAll();
        // Each test changes the server's settings; writing the baseline back keeps one test's
        // prompts out of the next.
        Screens.settings("{\"latest\":\"0.1.5\",\"min\":\"0.1.0\",\"notice\":\"\",\"apk\":\"\"}");
    }

    @Test
    public void updateForceAndNoticeDialogs() throws Exception {
        Screens.settings("{\"latest\":\"0.2.0\"}");
        Activity splash = splash();
        AlertDialog update = (AlertDialog) dialog();
        // The optional update offers cancel as its negative button, and tapping it must lead on to
        // LaunchActivity.
        assertEquals(splash.getString(R.string.cancel), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tapButton(update, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LaunchActivity.class, follow(splash).getClass());

        Screens.settings("{\"min\":\"0.2.0\"}");
        splash = splash();
        Dialog force = dialog();
        // Cancelling, as with the back key, must close the app when the update is forced; idle
        // lets the cancel handling run before the check.
        force.cancel();
        Screens.idle();
        assertTrue(splash.isFinishing());

        Screens.settings("{\"notice\":\"Closed for maintenance\"}");
        splash = splash();
        AlertDialog notice = (AlertDialog) dialog();
        // A notice must show a new dialog rather than the forced-update one still held from the
        // previous splash.
        assertTrue(notice != force);
        tapButton(notice, DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declinedUpdateThenUnreachableTokenLoginShowsAnError() throws Exception {
        Screens.settings("{\"latest\":\"0.2.0\"}");
        Activity splash = splash();
        Dialog update = dialog();
        ConfigStore config = SharedPrefsConfig.peekInstance();
        String host = config.getHttpHost();
        config.setToken("saved");
        // Port 1 on loopback is expected to refuse connections. With a saved token, declining the
        // update leads to a token login that cannot reach the server and must toast unknown_host.
        config.setHttpHost("http://127.0.0.1:1/");
        try {
            assertEquals(splash.getString(R.string.unknown_host),
                    toastAfter(() -> tapButton(update, DialogInterface.BUTTON_NEGATIVE)));
        } finally {
            // Host and token are put back in finally so a failed assertion cannot leave later
            // tests pointing at the dead port.
            config.setHttpHost(host);
            config.setToken(null);
        }
    }

    @Test
    public void updateDownloadsChecksAndInstalls() throws Exception {
        File apk = new File(TestServer.DATA, "wonder-0.2.0.apk");
        // The built package is copied into the server's data folder, and settings point the 0.2.0
        // update at it.
        Files.copy(new File("target/wonder.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Screens.settings("{\"latest\":\"0.2.0\",\"apk\":\"" + apk.getPath() + "\"}");

        Activity splash = splash();
        File downloaded = FileUtils.getApkFile(splash);
        assertEquals(splash.getString(R.string.app_download_error),
                toastAfter(() -> tapButton(dialog(), DialogInterface.BUTTON_POSITIVE)));
        // Before the device knows the archive's signature, the download is rejected with
        // app_download_error and the downloaded file is not kept.
        assertFalse(downloaded.exists());

        // the device reports the download signed as the installed app
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager device = shadowOf(app.getPackageManager());
        Signature[] key = {new Signature(new byte[]{1, 2, 3})};
        // The installed app and the downloaded archive get the same signature, so the second
        // attempt passes the check.
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures = key;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = key;
        device.setPackageArchiveInfo(downloaded.getPath(), archive);

        splash = splash();
        tapButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Copied into a variable that is never reassigned, because splash is reassigned and the
        // lambda below needs an effectively final value.
        Activity shown = splash;
        // Polls until the splash starts an activity, which must be an ACTION_VIEW install of the
        // downloaded file with the APK MIME type.
        Intent install = until(() -> shadowOf(shown).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded.getPath(), install.getData().getPath());
        // Equal lengths show the download completed instead of stopping early.
        assertEquals(apk.length(), downloaded.length());
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertTrue(splash.isFinishing());
    }

    /** The launcher of an install that has seen the guide, signed out. */
    private static Activity splash() throws Exception {
        Screens.signedOut();
        return Screens.keep(Robolectric.buildActivity(SplashActivity.class).setup());
    }
}
