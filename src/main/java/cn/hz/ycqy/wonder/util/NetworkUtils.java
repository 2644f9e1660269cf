/*
 * getNetworkType maps the active connection to one of the TYPE_ constants. The is2G, isWifi and
 * is4G checks test a value already obtained from it, so they make no system calls.
 */
package cn.hz.ycqy.wonder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells which kind of network the device is on.
 */
public class NetworkUtils {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager, no active network and a network that is not yet connected all give
        // TYPE_NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Wi-Fi is checked before the subtype, which describes only mobile networks.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Only LTE maps to 4G. Any mobile subtype not listed, including unknown and newer ones, is
        // reported as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            default:
                return TYPE_3G;
        }
    }

    public static boolean is2G(int type) {
        return type == TYPE_2G;
    }

    public static boolean isWifi(int type) {
        return type == TYPE_WIFI;
    }

    public static boolean is4G(int type) {
        return type == TYPE_4G;
    }
}
