/*
 * Static helpers for the AR screen's welcome guide and its toasts. Plain toasts use the
 * application context and a short duration. Icon toasts build a centred vertical layout of a 64dp
 * icon over white text and show it for the long duration.
 */
package cn.hz.ycqy.wonder.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.placeholder.WelcomeGuideDismissEvent;
import cn.hz.ycqy.wonder.util.Preferences;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

/**
 * The AR screen's guide and toasts.
 */
public class TipsManager {

    /**
     * Starts the welcome guide unless it was seen ("welcome" stored). Its last page is the
     * screen's own, shown on the WelcomeGuideDismissEvent posted once the current work is done.
     * Returns whether the guide started.
     */
    public static boolean showWelcomeGuide(Activity activity) {
        // Returns at once when the "welcome" preference is true.
        if (Preferences.getInstance(activity).getBoolean("welcome")) {
            return false;
        }
        // Posting to the main looper delays the event until the current main-thread work finishes,
        // so subscribers registered in the same pass still receive it.
        new Handler(Looper.getMainLooper()).post(() ->
                EventBus.getDefault().post(new WelcomeGuideDismissEvent()));
        return true;
    }

    /**
     * The four status toasts differ only in their string resource.
     */
    public static void showFirstStatusToast(Activity activity) {
        showToast(activity, activity.getString(R.string.guide_str_1));
    }

    public static void showSecondStatusToast(Activity activity) {
        showToast(activity, activity.getString(R.string.guide_str_2));
    }

    public static void showThirdStatusToast(Activity activity) {
        showToast(activity, activity.getString(R.string.guide_str_3));
    }

    public static void showFourthStatusToast(Activity activity) {
        showToast(activity, activity.getString(R.string.guide_str_4));
    }

    public static void showIconToast(Activity activity, int iconRes, int textRes) {
        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(iconRes);
        showIconToast(activity, iconView, activity.getString(textRes));
    }

    /**
     * The icon is an image url.
     */
    public static void showAchieveToast(Activity activity, String icon, String message) {
        ImageView iconView = new ImageView(activity);
        // Glide fills the icon asynchronously, so the toast can appear before the image does.
        Glide.with(activity.getApplicationContext()).load(icon).into(iconView);
        showIconToast(activity, iconView, message);
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private static void showIconToast(Activity activity, ImageView iconView, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.color.primary);
        // Example: at density 3 the icon is 192 pixels square.
        int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
        layout.addView(iconView, new LinearLayout.LayoutParams(size, size));
        TextView textView = new TextView(activity);
        textView.setTextColor(activity.getResources().getColor(R.color.white));
        textView.setText(message);
        layout.addView(textView);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
