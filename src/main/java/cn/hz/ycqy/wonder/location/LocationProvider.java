/*
 * Contract for a position source that is started, stopped and destroyed, plus a shared placeholder
 * fix.
 */
package cn.hz.ycqy.wonder.location;

import android.location.Location;

public interface LocationProvider {

    public static final Location mockLocation = new Location("MOCK");

    boolean isAvailable();

    void start();

    void stop();

    void destroy();

    Location getLocation();

}
