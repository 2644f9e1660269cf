/*
 * Contract for an orientation source that is started and stopped explicitly, exposes a four-part
 * rotation and notifies a listener on stillness changes.
 */
package cn.hz.ycqy.wonder.thread;

public interface OrientationSource {
    void startSensing();

    void stopSensing();

    float getX();

    float getY();

    float getZ();

    float getW();

    void setTrackingEnabled(boolean trackingEnabled);

    void setStationary(boolean stationary);

    void setListener(OrientationSource.OrientationListener listener);

    void release();

    interface OrientationListener {
        void onStillChanged(boolean isStill);
    }
}
