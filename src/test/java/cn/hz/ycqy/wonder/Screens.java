/*
 * Static helpers for the job tests, which drive the app as a user would and wait for the local
 * test server. Every activity they start goes through keep into one list; controllerOf searches it
 * and closeAll tears it all down, so tests call closeAll after each test. until is the waiting
 * step the other helpers use: each round it advances the main looper by 100 ms and polls a
 * supplier, for at most 20 seconds. code reads the server's outbox, register goes through
 * AccountApi, and admin posts to the server's admin routes.
 */
package cn.hz.ycqy.wonder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.splash.SplashActivity;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Md5Utils;
import cn.hz.ycqy.wonder.util.Preferences;
import cn.hz.ycqy.wonder.view.InputView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app's screens for the job tests: starts the launcher, follows the screens the app
 * opens, types, taps and waits for the server's answers.
 */
final class Screens {
    /**
     * Controllers in the order they were opened; static, so the list outlives a test unless
     * closeAll clears it.
     */
    private static final List<ActivityController<?>> open = new ArrayList<>();

    /** An install that has seen the guide, signed out. */
    static void signedOut() throws Exception {
        // Starts the server before the settings; clearing token and session signs out, and the
        // guide flag skips the guide pages.
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsConfig.getInstance(app).setToken(null);
        SharedPrefsConfig.getInstance(app).setSession(null);
        Preferences.getInstance(app).putBoolean("guide", true);
    }

    /** The launcher, signed out: the launch screen. */
    static Activity start() throws Exception {
        signedOut();
        return keep(StartHost.show(SplashActivity.class));
    }

    /**
     * Records the controller so closeAll and controllerOf can find it, then hands back its
     * activity.
     */
    static <T extends Activity> T keep(ActivityController<T> controller) {
        open.add(controller);
        return controller.get();
    }

    /** Starts the screen the activity has asked for, as the system would. */
    static Activity follow(Activity from) {
        // Waits, because the app may start the next screen only after a server reply.
        return open(until(() -> shadowOf(from).getNextStartedActivity()));
    }

    /** Starts the activity the intent names, as the system would (closed after the test). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component; a missing class becomes an
            // AssertionError, so the test fails.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume to visible, as a launched
            // screen would be.
            return keep(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What drives a screen that the test opened. */
    static ActivityController<?> controllerOf(Activity activity) {
        // Matches by identity, so only the very activity the test opened counts.
        for (ActivityController<?> controller : open) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity + " was not opened by the test");
    }

    /** Closes every screen the test opened. */
    static void closeAll() {
        for (ActivityController<?> controller : open) {
            // Pauses, stops and destroys each screen in the order opened; clearing the list keeps
            // later tests from closing them twice.
            controller.pause().stop().destroy();
        }
        open.clear();
    }

    /** The view with this id on the screen's current fragment, or on the screen. */
    static View find(Activity activity, int id) {
        View view = null;
        if (activity instanceof FragmentActivity) {
            // Looks first in the fragment shown in R.id.container, then on the activity, so ids
            // repeated in both resolve to the fragment's view.
            Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
            if (shown != null && shown.getView() != null) {
                view = shown.getView().findViewById(id);
            }
        }
        view = view != null ? view : activity.findViewById(id);
        // A missing view fails the test and names the id and screen.
        assertNotNull("no view " + id + " on " + activity, view);
        return view;
    }

    /**
     * The view must be an InputView; the text goes into its inner EditText.
     */
    static void type(Activity activity, int inputId, String text) {
        ((InputView) find(activity, inputId)).getEditText().setText(text);
    }

    /** A finger's tap: it acts only on a view that takes taps. */
    static void tap(View view) {
        // Down and up at the same time at (1, 1) go through the view's own touch handling, so
        // unlike performClick a disabled or non-clickable view ignores them.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void tap(Activity activity, int id) {
        tap(find(activity, id));
    }

    /** Taps and returns the screen. */
    static Activity tapped(Activity activity, int id) {
        tap(activity, id);
        return activity;
    }

    static void tapButton(Dialog dialog, int which) {
        // The dialog must be a support AlertDialog for getButton.
        tap(((AlertDialog) dialog).getButton(which));
    }

    /** The tip button at the end of an input line (get code, resend). */
    static void tapTip(Activity activity, int inputId) {
        // The tip is a child of the input line, looked up by R.id.tipText.
        tap(find(activity, inputId).findViewById(R.id.tipText));
    }

    static void idle() {
        // Moves the main looper's clock on by 100 ms and runs what falls due, so delayed work such
        // as countdowns moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper while the server answers, until value gives something not null or true. */
    static <T> T until(Supplier<T> value) {
        // The 20 second deadline is wall-clock time; each round idles 100 ms of looper time and
        // then sleeps 20 ms of real time for the server.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T result = value.get();
            // Null and Boolean.FALSE keep waiting; any other value, such as true or an Intent, is
            // returned at once.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the null return is never reached.
        fail("timed out waiting");
        return null;
    }

    /** The dialog shown last, once one shows. */
    static Dialog dialog() {
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that has already been dismissed does not count.
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /** The last code the server sent to phone for action: {key, code}. */
    static String[] code(String phone, String action) {
        return until(() -> {
            String[] found = null;
            try {
                // Outbox lines are "phone action key code"; later lines overwrite found, so the
                // last matching one wins.
                for (String line : TestServer.outbox()) {
                    String[] part = line.split(" ");
                    if (part[0].equals(phone) && part[1].equals(action)) {
                        found = new String[]{part[2], part[3]};
                    }
                }
            } catch (java.io.IOException e) {
                // not written yet
            }
            return found;
        });
    }

    /** Once the input's tip counts down, the code the server sent to phone for action. */
    static String sentCode(Activity activity, int inputId, String phone, String action) {
        TextView tip = find(activity, inputId).findViewById(R.id.tipText);
        // A tip such as "59s" means the countdown has begun, so the code has been sent.
        until(() -> tip.getText().toString().matches("\\d+s"));
        return code(phone, action)[1];
    }

    /** The toast that the action brings up. */
    static String toastAfter(Runnable action) {
        // Resets first, so a toast from before the action is not taken for its reply.
        ShadowToast.reset();
        action.run();
        return until(ShadowToast::getTextOfLatestToast);
    }

    /** Registers phone with password through the app's AccountApi, as the register screens do. */
    static void register(String phone, String password) {
        // The same three requests the register screens make: getCode gives a key, checkCode with
        // that key and the outbox code gives verify, and register sends verify with the salted
        // password hash.
        AccountApi api = RetrofitProviderImpl.getInstance(SharedPrefsConfig.peekInstance()).getRetrofit().create(AccountApi.class);
        String key = api.getCode(body("mobileNumber", phone, "action", "register")).toBlocking().first().result.key;
        String verify = api.checkCode(body("mobileNumber", phone, "action", "register", "key", key,
                "code", code(phone, "register")[1])).toBlocking().first().result.verify;
        api.register(body("mobileNumber", phone, "verify", verify, "password", Md5Utils.md5WithSalt(password)))
                .toBlocking().first();
    }

    private static okhttp3.RequestBody body(String... pairs) {
        cn.hz.ycqy.wonder.http.ParamsBuilder builder = new cn.hz.ycqy.wonder.http.ParamsBuilder();
        // pairs alternate key and value, so the array must have an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            builder.put(pairs[i], pairs[i + 1]);
        }
        return builder.build();
    }

    /** Changes the server's offered version settings (POST /admin/settings). */
    static void settings(String json) throws Exception {
        admin("/admin/settings", json);
    }

    /** Posts json to one of the server's admin routes; returns its reply. */
    static String admin(String path, String json) throws Exception {
        TestServer.start();
        // The test server listens on this fixed local port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:17081" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any reply other than 200 fails the test with the route and the code.
        if (connection.getResponseCode() != 200) {
            fail(path + " refused: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Screens() {
    }
}
