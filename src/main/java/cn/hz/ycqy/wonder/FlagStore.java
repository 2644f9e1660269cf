/*
 * Declares a getter and setter pair for each of the AR screen's boolean flags. Callers get one
 * shared implementation, such as FlagStoreImpl.getInstance, and read and write the flags through
 * it.
 */
package cn.hz.ycqy.wonder;

/**
 * The AR screen's state flags: 1 location on, 2 permissions granted, 3 welcome guide showing,
 * 4 default shown, 5 camera started, 6 camera hidden, 7 barcode mode.
 */
public interface FlagStore {
    boolean isLocationOn();

    void setLocationOn(boolean flag);

    boolean isPermissionsGranted();

    void setPermissionsGranted(boolean flag);

    boolean isWelcomeGuideShowing();

    void setWelcomeGuideShowing(boolean flag);

    boolean isDefaultShown();

    void setDefaultShown(boolean flag);

    boolean isCameraStarted();

    void setCameraStarted(boolean flag);

    boolean isCameraHidden();

    void setCameraHidden(boolean flag);

    boolean isBarcodeMode();

    void setBarcodeMode(boolean flag);
}
