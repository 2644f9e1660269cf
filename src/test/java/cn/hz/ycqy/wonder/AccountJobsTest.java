/*
 * Drives the account screens through the Screens helpers. Each test starts at the launch screen
 * and ends in assertMain, which waits for the main screen to start and checks that a session was
 * saved. shown looks up the fragment in R.id.container and yields null for any other fragment, so
 * the until calls keep waiting until the expected one appears. After each test, Screens.closeAll
 * closes what the test opened.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.code;
import static cn.hz.ycqy.wonder.Screens.dialog;
import static cn.hz.ycqy.wonder.Screens.find;
import static cn.hz.ycqy.wonder.Screens.follow;
import static cn.hz.ycqy.wonder.Screens.sentCode;
import static cn.hz.ycqy.wonder.Screens.start;
import static cn.hz.ycqy.wonder.Screens.tap;
import static cn.hz.ycqy.wonder.Screens.tapButton;
import static cn.hz.ycqy.wonder.Screens.tapped;
import static cn.hz.ycqy.wonder.Screens.tapTip;
import static cn.hz.ycqy.wonder.Screens.toastAfter;
import static cn.hz.ycqy.wonder.Screens.type;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.d.verify.VerifyCodeFragment;
import cn.hz.ycqy.wonder.login.LoginFragment;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.phonecode.PhoneFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Account jobs from the launch screen against stubs/server: password login, quick login with an
 * SMS code, register, forgotten password and WeChat login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void passwordLogin() throws Exception {
        Activity launch = start();
        // This number gets a known password before the login attempts. The next two numbers lead
        // elsewhere: one to a dialog whose positive button opens PhoneFragment with the number,
        // the other straight to VerifyCodeFragment for a reset.
        Screens.register("13900000031", "right-pwd");

        Activity screen = login(launch, "13900000039", "whatever");
        tapButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("13900000039", ((PhoneFragment) until(() -> shown(screen, PhoneFragment.class))).getArguments().getString("phone"));

        Activity unset = login(launch, "13800000002", "whatever");
        until(() -> shown(unset, VerifyCodeFragment.class));
        assertEquals("reset", shown(unset, VerifyCodeFragment.class).getArguments().getString("action"));
        // The fragment's key argument must equal the first entry that code gives for this number
        // and the reset action.
        assertEquals(shown(unset, VerifyCodeFragment.class).getArguments().getString("key"), code("13800000002", "reset")[0]);

        // Each login opens a fresh screen from launch; launch stays open through failed logins and
        // finishes together with the successful one.
        assertEquals("Wrong password", toastAfter(() -> login(launch, "13900000031", "wrong-pwd")));

        Activity right = login(launch, "13900000031", "right-pwd");
        assertMain(right);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void quickLoginWithCode() throws Exception {
        Activity screen = follow(tapped(start(), R.id.btn_login));
        // turning the phone is handled in place; the platform then checks that super was called
        ReflectionHelpers.setField(screen, "mCalled", false);
        screen.onConfigurationChanged(new Configuration(screen.getResources().getConfiguration()));
        assertTrue(ReflectionHelpers.getField(screen, "mCalled"));
        tap(screen, R.id.msgLogin);
        until(() -> shown(screen, cn.hz.ycqy.wonder.fragment.login2.LoginFragment.class));
        type(screen, R.id.phoneInput, "13800000003");
        tapTip(screen, R.id.pwdInput);
        String sent = sentCode(screen, R.id.pwdInput, "13800000003", "login");

        // Whichever of the two fixed codes differs from the one sent is typed, so the code is
        // always wrong.
        type(screen, R.id.pwdInput, sent.equals("000000") ? "111111" : "000000");
        assertEquals("The verification code is wrong or has expired", toastAfter(() -> tap(screen, R.id.go)));

        type(screen, R.id.pwdInput, sent);
        tap(screen, R.id.go);
        assertMain(screen);
    }

    @Test
    public void register() throws Exception {
        Activity screen = follow(tapped(start(), R.id.btn_register));
        type(screen, R.id.phoneInput, "13900000051");
        tap(screen, R.id.go);
        until(() -> shown(screen, VerifyCodeFragment.class));
        // The second entry that code gives for the number and the register action is typed as the
        // code, into the same phoneInput id.
        type(screen, R.id.phoneInput, code("13900000051", "register")[1]);
        tap(screen, R.id.go);
        until(() -> shown(screen, cn.hz.ycqy.wonder.register.SetPasswordFragment.class));
        type(screen, R.id.phoneInput, "new-pwd");
        tap(screen, R.id.go);
        assertMain(screen);

        // Registering the same number again brings up a dialog; its positive button leads to the
        // login fragment with the number filled in.
        Activity again = follow(tapped(start(), R.id.btn_register));
        type(again, R.id.phoneInput, "13900000051");
        tap(again, R.id.go);
        tapButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("13900000051", ((LoginFragment) until(() -> shown(again, LoginFragment.class))).getArguments().getString("phone"));
    }

    @Test
    public void forgotPassword() throws Exception {
        Activity launch = start();
        Screens.register("13900000061", "old-pwd");
        Activity remade = follow(tapped(launch, R.id.btn_login));
        forgetPwdWithCode(remade, "13900000061");
        // night mode remakes the screen while the code is checked: the late answer to the old one shows no error
        ShadowToast.reset();
        find(remade, R.id.go).performClick();
        Configuration night = new Configuration(remade.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        Screens.controllerOf(remade).configurationChange(night);
        // The real sleep gives the pending check time to answer before the loopers are idled, so
        // its late reply arrives after the screen has been remade.
        Thread.sleep(1000);
        Screens.idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // A fresh screen runs the whole reset flow; afterwards the old password must fail and the
        // new one must log in.
        Activity screen = follow(tapped(launch, R.id.btn_login));
        forgetPwdWithCode(screen, "13900000061");
        tap(screen, R.id.go);
        until(() -> shown(screen, cn.hz.ycqy.wonder.register.SetPasswordFragment.class));
        type(screen, R.id.phoneInput, "new-pwd");
        tap(screen, R.id.go);
        assertMain(screen);

        assertEquals("Wrong password", toastAfter(() -> login(launch, "13900000061", "old-pwd")));
        assertMain(login(launch, "13900000061", "new-pwd"));
    }

    @Test
    public void wechatLogin() throws Exception {
        Activity launch = start();
        // Before any package of that name is installed, the tap only shows the wechat_not_exists
        // toast.
        assertEquals(launch.getString(R.string.wechat_not_exists), toastAfter(() -> tap(launch, R.id.wechatLogin)));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // The property is set only around the tap and cleared in finally, so it cannot reach later
        // tests even when the assertion fails.
        System.setProperty("stub.wechat.openid", "wechat-jobs-test");
        try {
            tap(launch, R.id.wechatLogin);
            assertMain(launch);
        } finally {
            System.clearProperty("stub.wechat.openid");
        }
    }

    /** Opens forgotten password from password login, asks for a code and types it. */
    private static void forgetPwdWithCode(Activity screen, String phone) {
        // rightMsg is looked up inside the password field, so the tap hits that field's own link
        // rather than another view with the same id.
        tap(find(screen, R.id.pwdInput).findViewById(R.id.rightMsg));
        until(() -> shown(screen, cn.hz.ycqy.wonder.forgetpwd.ForgetPwdFragment.class));
        type(screen, R.id.phoneInput, phone);
        tapTip(screen, R.id.pwdInput);
        type(screen, R.id.pwdInput, sentCode(screen, R.id.pwdInput, phone, "reset"));
    }

    /** Opens password login from the launch screen and logs in. */
    private static Activity login(Activity launch, String phone, String password) {
        Activity screen = follow(tapped(launch, R.id.btn_login));
        type(screen, R.id.phoneInput, phone);
        type(screen, R.id.pwdInput, password);
        tap(screen, R.id.go);
        return screen;
    }

    private static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // null for any other fragment or for none, which keeps until waiting.
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** The screen opened the main screen, closed itself, and the session is saved. */
    private static void assertMain(Activity screen) {
        assertEquals(MainActivity.class.getName(),
                until(() -> shadowOf(screen).getNextStartedActivity()).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(SharedPrefsConfig.peekInstance().getSession() != null);
    }
}
