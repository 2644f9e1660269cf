/*
 * Drives the main screen's U3dFragment after a real sign-in: main() makes sure the handshake is
 * done, signs in, resets process-wide singletons and follows the splash until MainActivity stays.
 * Tests then act through views, EventBus events or U3dFragment methods and check dialogs, popups,
 * started intents, preferences, toasts and log output. Messages to Unity come from
 * UnityPlayer.getSentMessages(), filtered against the snapshot in before so earlier messages do
 * not count. The static main controller is shared by the helpers and destroyed after each test.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.fragment.U3dFragment;
import cn.hz.ycqy.wonder.location.AmapLocationProvider;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.permission.PermissionManager;
import cn.hz.ycqy.wonder.permission.PermissionState;
import cn.hz.ycqy.wonder.placeholder.ShowRecommendEvent;
import cn.hz.ycqy.wonder.recommend.SharedPrefsRecommendCache;
import cn.hz.ycqy.wonder.util.Preferences;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity screen's own jobs, driven as MainActivity hosts it after login and as Unity calls
 * U3dFragment's public methods; what Java sends to Unity is read from the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class U3dScreenTest {
    static ActivityController<MainActivity> main;
    /**
     * The sent-message list captured just before the launch; sentAll skips entries found here.
     */
    private static List<String[]> before = new ArrayList<>();

    @After
    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    @Test
    public void setupAsksLocationThenPermissionsThenShowsTheGuideOnce() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers off, so the location dialog is the first step; welcome false makes the
        // guide due after the permissions.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("welcome", false);
        main(false);
        View dialog = shownDialog();
        dialog.findViewById(R.id.tvSetting).performClick();
        // The dialog's settings button must start the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pause then resume makes the screen check location again now that GPS is on.
        main.pause().resume();
        dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.locationLayout).getVisibility());
        dialog.findViewById(R.id.tvCancel).performClick();
        // Cancelling moves on to the runtime permission request with code 1000, which is answered
        // below.
        assertEquals(1000, shadowOf(main.get()).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionState.REQUIRED_PERMISSIONS);
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is reported by
        // hand; each 0 is PackageManager.PERMISSION_GRANTED.
        main.get().onRequestPermissionsResult(1000, PermissionState.REQUIRED_PERMISSIONS, new int[]{0, 0, 0});
        main.pause().resume();
        View know = until(() -> main.get().findViewById(R.id.tvKnow));
        // Dismissing the guide must store welcome as true; the later resume checks it does not
        // show again.
        know.performClick();
        assertTrue(Preferences.getInstance(RuntimeEnvironment.getApplication()).getBoolean("welcome"));
        main.pause().resume();
        idle();
        // After another resume the guide is gone and the go-native button shows, so the guide
        // appears only once.
        assertNull(main.get().findViewById(R.id.tvKnow));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ivGoNative).getVisibility());
    }

    @Test
    public void recommendCentredAfterMovingAndUnderTheBarForThreeSecondsTwiceInARow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cached location is set far from the last known location below, so the screen sees
        // that the user has moved.
        Location far = new Location("test");
        far.setLatitude(31.235);
        far.setLongitude(121.474);
        SharedPrefsRecommendCache.getInstance(app).setLocation(far);
        // the location service's last fix, at West Lake
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(30.259);
        fix.setLongitude(120.164);
        // The provider's private client is replaced by reflection with one that always returns the
        // fixed location, so no real location service is needed.
        Field client = AmapLocationProvider.class.getDeclaredField("locationClient");
        client.setAccessible(true);
        client.set(AmapLocationProvider.getInstance(app), new AMapLocationClient(app) {
            @Override
            public AMapLocation getLastKnownLocation() {
                return fix;
            }
        });
        FlagStoreImpl.getInstance().setDefaultShown(false);
        main(true);
        PopupWindow centred = until(() -> shownPopup("Offers around West Lake"));
        // The popup shown after moving is centred and focusable, and it saves the new location
        // into the cache, checked to within 1 metre.
        assertTrue(centred.isFocusable());
        assertTrue(SharedPrefsRecommendCache.getInstance(app).getLocation().distanceTo(fix) < 1);
        centred.dismiss();
        idle();
        // Dismissing it must also hide the mask view behind it.
        assertEquals(View.GONE, main.get().findViewById(R.id.maskView).getVisibility());

        EventBus.getDefault().post(new ShowRecommendEvent());
        PopupWindow underBar = until(() -> shownPopup("New arrivals"));
        // The popup under the bar is not focusable, unlike the centred one.
        assertFalse(underBar.isFocusable());
        // a second miss within the three seconds takes the same content view into a new popup
        EventBus.getDefault().post(new ShowRecommendEvent());
        // Waits for a popup with the same title that is a different object from the first, showing
        // the second event built a new popup.
        PopupWindow second = until(() -> underBar != shownPopup("New arrivals") ? shownPopup("New arrivals") : null);
        // Three seconds of looper time later the second popup must have closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(second.isShowing());
    }

    @Test
    public void nicknameEditorSendsTheTextAndRefusesAnEmptyOne() throws Exception {
        U3dFragment u3d = main(true);
        u3d.showEditNickname();
        idle();
        // Confirming with an empty field shows the tip toast and sends nothing to Unity.
        main.get().findViewById(R.id.edit_confirm).performClick();
        assertEquals(main.get().getString(R.string.tip_edittext), ShadowToast.getTextOfLatestToast());
        assertNull(sent("setNickname"));
        u3d.showEditNickname();
        idle();
        ((EditText) main.get().findViewById(R.id.edittext)).setText("Neo");
        main.get().findViewById(R.id.edit_confirm).performClick();
        // sent() decodes the last setNickname message, so the typed text comes back as plain Neo;
        // the editor then hides.
        assertEquals("Neo", sent("setNickname"));
        assertEquals(View.GONE, main.get().findViewById(R.id.editContainer).getVisibility());
    }

    @Test
    public void helpSettingsAndTheNativeTabs() throws Exception {
        U3dFragment u3d = main(true);
        main.get().findViewById(R.id.ivHelp).performClick();
        Intent help = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // toUri(0) flattens the intent, extras included, into one string, so tutorial may appear
        // anywhere in it.
        assertTrue(help.toUri(0).contains("tutorial"));
        u3d.openSecondaryActivity();
        assertEquals(SecondaryActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.get().findViewById(R.id.ivGoNative).performClick();
        idle();
        // The go-native button swaps the Unity view for the native tabs.
        assertNotNull(main.get().findViewById(R.id.tabLayout));
    }

    @Test
    public void analyticsEventGoesToTheAgent() throws Exception {
        main(true).trackEvent("scan", "home", "{\"store\":\"1\"}");
        // The TCAgent log line joins event id, label and the JSON turned into a map, e.g.
        // {"store":"1"} prints as {store=1}.
        assertEquals("scan home {store=1}", ShadowLog.getLogsForTag("TCAgent").get(0).msg);
    }

    /**
     * A new process (no permission state, flags clear, guide seen) signed in through the launcher;
     * returns the main screen's U3dFragment.
     */
    static U3dFragment main(boolean granted) throws Exception {
        handshake();
        // The handshake comes first so the sign-in request can be made; signedIn calls handshake
        // again, which then launches nothing because secret and host are already in place.
        main = signedIn(granted, StartHost.signIn("wechat-u3d"));
        return main.get().getU3dFragment();
    }

    /**
     * stubs/server running and the handshake made with it, also when a test before pointed the app
     * at another server.
     */
    static void handshake() throws Exception {
        TestServer.start();
        ConfigStore config = Feeds.config();
        // The splash is launched only when no secret is stored or the HTTP host differs from the
        // local server's address, as after a test that changed it; the screen reached is destroyed
        // at once.
        if (TextUtils.isEmpty(config.getSecret()) || !"http://127.0.0.1:17081/".equals(config.getHttpHost())) {
            StartHost.show(SplashActivity.class).pause().stop().destroy();
        }
    }

    /**
     * A new process (no permission state, flags clear) that starts the launcher with the token
     * saved; returns the screen that stays.
     */
    static ActivityController<MainActivity> signedIn(boolean granted, String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Granting both permission lists and marking the guide seen lets the main screen skip
            // the permission and guide steps.
            shadowOf(app).grantPermissions(PermissionState.REQUIRED_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionState.OPTIONAL_PERMISSIONS);
            Preferences.getInstance(app).putBoolean("welcome", true);
        }
        // Clearing the PermissionManager singleton by reflection makes it rebuild its state, as in
        // a new process.
        Field permissions = PermissionManager.class.getDeclaredField("instance");
        permissions.setAccessible(true);
        permissions.set(null, null);
        // a new event bus: one left by an earlier test may hold main-thread events that never run
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Flags on the process-wide store are cleared so one test's welcome guide, hidden camera
        // or barcode mode does not carry over.
        FlagStore flags = FlagStoreImpl.getInstance();
        flags.setWelcomeGuideShowing(false);
        flags.setCameraHidden(false);
        flags.setBarcodeMode(false);
        handshake();
        // The token is saved before the launch so the splash takes the signed-in path.
        SharedPrefsConfig.peekInstance().setToken(token);
        // The snapshot is taken just before the launch, so messages sent while the main screen
        // starts count as this test's.
        before = UnityPlayer.getSentMessages();
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> shown = (ActivityController<MainActivity>) StartHost.show(SplashActivity.class);
        return shown;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The messages sent to Unity under this method since main(), decoded, oldest first.
     */
    static List<String> sentAll(String method) {
        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.getSentMessages()) {
            // Index 1 of an entry is the method and index 2 the payload; an entry counts as
            // earlier only if the very same array object is in before, since arrays compare by
            // identity.
            if (m[1].equals(method) && !before.contains(m)) {
                // The Base64: prefix is stripped before MIME decoding, and the bytes become a
                // String in the platform's default charset.
                sent.add(new String(Base64.getMimeDecoder().decode(m[2].substring("Base64:".length()))));
            }
        }
        return sent;
    }

    static String sent(String method) {
        List<String> sent = sentAll(method);
        // Null when nothing was sent under that method, otherwise the newest message.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    static View shownDialog() {
        idle();
        // The latest dialog's cancel button leads to its root view, from which the test can find
        // any view in that dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).getRootView();
    }

    private static PopupWindow shownPopup(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup is returned only while it shows and its title starts with the given text; in
        // every other case the result is null.
        return popup != null && popup.isShowing()
                && ((TextView) popup.getContentView().findViewById(R.id.tvTitle)).getText().toString().startsWith(title)
                ? popup : null;
    }
}
