/*
 * A single instance, created on the first getInstance call with that call's Context, keeps values
 * in fields and writes each one through to Preferences. Getters read Preferences only while the
 * field is still null, so later reads come from memory.
 */
package cn.hz.ycqy.wonder.recommend;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import cn.hz.ycqy.wonder.util.Preferences;

public class SharedPrefsRecommendCache implements RecommendCache {
    private static final String KEY_VERSION = "main_recommend_version";
    private static final String KEY_LOCATION = "main_recommend_gps";
    private static final String KEY_TIMESTAMP = "main_recommend_timestamp";

    public static RecommendCache getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefsRecommendCache(context);
        }
        return instance;
    }

    private static SharedPrefsRecommendCache instance;

    private Preferences prefs;
    private SharedPrefsRecommendCache(Context context) {
        prefs = Preferences.getInstance(context);
    }

    private Integer version;

    @Override
    public void setVersion(int versionCode) {
        // The version is stored, but this class offers no getter for it.
        version = versionCode;
        prefs.putInt(KEY_VERSION, versionCode);
    }

    private Location location;

    @Override
    public void setLocation(Location location) {
        this.location = location;
        // Stored as latitude and longitude joined by a comma, such as "12.5,45.25", which
        // getLocation splits back into two numbers.
        prefs.putString(KEY_LOCATION, location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    public Location getLocation() {
        if (this.location == null) {
            String gps = prefs.getString(KEY_LOCATION);
            // An empty or null entry leaves the location null, which RecommendPresenter treats as
            // stale.
            if (!TextUtils.isEmpty(gps)) {
                String[] items = gps.split(",");
                location = new Location("Create");
                location.setLatitude(Double.parseDouble(items[0]));
                location.setLongitude(Double.parseDouble(items[1]));
            }
        }
        return this.location;
    }

    private Integer timestamp;

    @Override
    public void updateTimestamp() {
        timestamp = (int) (System.currentTimeMillis() / 1000);
        prefs.putInt(KEY_TIMESTAMP, timestamp);
    }

    @Override
    public int getTimestamp() {
        if (this.timestamp == null) {
            // With no saved value the timestamp is 0, so the presenter's one-day age check sees it
            // as stale.
            this.timestamp = prefs.getInt(KEY_TIMESTAMP, 0);
        }
        return this.timestamp;
    }
}
