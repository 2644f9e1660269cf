/*
 * Describes the running device for requests: one shared instance carries the platform, an OS
 * string, the app version and a device id derived from hardware fields. getInstance refreshes all
 * four fields from Build on every call, whereas an instance made with new keeps them null until
 * they are set by hand. toString, getJsonObject and getJsJsonObject each render a different subset
 * as JSON.
 */
package cn.hz.ycqy.wonder.bean;

import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String platform;
    public String os;
    public String deviceId;
    public String mac;
    public String version;

    private static DeviceInfo deviceInfo = null;

    /**
     * Creates the single instance on the first call, then overwrites its fields on each call; the
     * os string joins release, model and product with semicolons.
     */
    public static DeviceInfo getInstance() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        deviceInfo.platform = "Android";
        deviceInfo.os = Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + Build.PRODUCT;
        deviceInfo.version = "0.1.5";
        deviceInfo.deviceId = getUniquePsuedoID();

        return deviceInfo;
    }

    /**
     * The short id is "35" followed by seven digits, each the length modulo 10 of a Build string,
     * so a six-letter BRAND adds the digit 6. The hashes of the short id and the serial become the
     * UUID's high and low 64 bits, so equal hardware strings and an equal serial give the same id.
     */
    public static String getUniquePsuedoID() {
        // 由硬件信息和序列号生成设备ID

        String m_szDevIDShort = "35" +

                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +

                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +

                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +

                Build.PRODUCT.length() % 10;

        String serial = null;

        try {

            // SERIAL is read by reflection; any failure here, including a missing field, falls
            // through to the fixed fallback serial below.
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception exception) {

            // serial需要一个初始化

            serial = "serial"; // 随便一个初始化

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        }
    }

    @Override
    public String toString() {
        // Only platform and os are written; a JSON failure yields the empty string.
        String result = "";
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("platform", platform);
            deviceInfo.put("os", os);
            result = deviceInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Holds the same content as toString plus appVersion, returned as an object instead of text.
     */
    public JSONObject getJsonObject() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("platform", platform);
            deviceInfo.put("os", os);
            deviceInfo.put("appVersion", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Takes model, product and OS release straight from Build rather than from the fields; only
     * appVersion comes from this instance.
     */
    public JSONObject getJsJsonObject() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("modelName", Build.MODEL + ";" + Build.PRODUCT);
            deviceInfo.put("osVersion", "Android " + Build.VERSION.RELEASE);
            deviceInfo.put("appVersion", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }
}
