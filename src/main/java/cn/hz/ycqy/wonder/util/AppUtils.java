/*
 * Static helpers for the app's own version code and name, a gender string resource, a relative
 * time label, a check for one fixed installed package, and the distance between two locations.
 */
package cn.hz.ycqy.wonder.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.format.DateUtils;

import cn.hz.ycqy.wonder.R;

public class AppUtils {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives 0 when the package cannot be found.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty string when the package cannot be found.
            return "";
        }
    }

    /**
     * 1 is man and 2 is woman, the values the profile's sex picker offers.
     */
    public static int getGenderStringRes(Integer sex) {
        // sex must be non-null, since it is unboxed for the comparison. Anything but 2, such as 0
        // or 3, gives the man string.
        return sex == 2 ? R.string.woman : R.string.man;
    }

    /**
     * How long ago an epoch-millisecond time was, e.g. "5 minutes ago".
     */
    public static CharSequence timeAgo(Context context, long time) {
        // context is not used. The label is measured against the current clock, with whole minutes
        // as the finest unit.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public static boolean isWeChatInstalled(Context context) {
        try {
            // Only asks whether the package manager knows the package; flags 0 requests no extra
            // details.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The distance between two places in metres.
     */
    public static float distanceBetween(Location from, Location to) {
        // Delegates to Location.distanceTo, so both locations must be non-null.
        return from.distanceTo(to);
    }
}
