/*
 * Keeps one process-wide list of live screens so that sign-out and sign-in flows can close many of
 * them at once. The list is static and not synchronized, and the activity callbacks that change it
 * run on the main thread.
 */
package cn.hz.ycqy.wonder;

import android.app.Activity;

import cn.hz.ycqy.wonder.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive, oldest first. BaseActivity adds each one when it is created and
 * removes it when it is destroyed.
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Iterates over a copy so the loop stays valid if remove runs during it.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Closes every screen but the main one, e.g. the login screens once the user is signed in.
     */
    public static void finishAllExceptMain() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }
}
