/*
 * Holds the location, app version and timestamp saved after a recommendation request succeeds.
 */
package cn.hz.ycqy.wonder.recommend;

import android.location.Location;

public interface RecommendCache {
    Location getLocation();

    void setVersion(int versionCode);

    void setLocation(Location location);

    void updateTimestamp();

    int getTimestamp();
}
