/*
 * Adapts an AMapLocationClient to LocationProvider as a process-wide singleton. start registers a
 * listener and seeds the position with the client's last known fix. Every stored fix is then
 * shifted from GCJ-02 to WGS-84 in place before getLocation returns it, and until one exists
 * getLocation returns the shared mockLocation instead of null. stop only detaches the listener,
 * while destroy releases the client and clears the singleton.
 */
package cn.hz.ycqy.wonder.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AmapLocationProvider  implements LocationProvider {

    private AMapLocationClient locationClient;
    private LocationManager locationManager;

    private Location location;

    /**
     * Runs for each fix the client delivers. The accepted AMapLocation is itself a Location, so
     * storing it and converting it changes that same object.
     */
    private AMapLocationListener locationListener = amapLocation -> {
        // A failed fix (no signal, no permission) has no position, so the last one is kept.
        if (amapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS)
            return;
        this.location = amapLocation;
        convertToWgs84();
    };

    private static AmapLocationProvider instance;

    /**
     * Not synchronized: the first caller's context builds the client, and later contexts are
     * ignored until destroy resets instance.
     */
    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AmapLocationProvider(context);
        }
        return instance;
    }

    public static LocationProvider peekInstance() {
        return instance;
    }

    private AmapLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        AMapLocationClientOption options = new AMapLocationClientOption();
        options.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        options.setInterval(60000);
        locationClient = new AMapLocationClient(context);
        locationClient.setLocationOption(options);
    }

    @Override
    public boolean isAvailable() {
        // Asks the system LocationManager, not the client, so it reports whether GPS or network
        // positioning is switched on at all.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public void start() {
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
        // The last known fix can be null before any positioning has run, and getLocation then
        // falls back to mockLocation.
        location = locationClient.getLastKnownLocation();
        convertToWgs84();
    }

    @Override
    public void stop() {
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stopLocation();
    }

    @Override
    public void destroy() {
        // Clearing instance means a later getInstance builds a fresh client instead of returning
        // this destroyed one.
        instance = null;
        locationClient.onDestroy();
    }

    @Override
    public Location getLocation() {
        return location == null ? mockLocation : location;
    }

    private void convertToWgs84() {
        // The mock check keeps the shared constant from ever being shifted.
        if (location != null && location != mockLocation) {
            GcjCoordinate coord = new GcjCoordinate(location.getLatitude(), location.getLongitude());
            WgsCoordinate wgsCoord = coord.toWgs84();
            location.setLatitude(wgsCoord.getLatitude());
            location.setLongitude(wgsCoord.getLongitude());
        }
    }
    
}
