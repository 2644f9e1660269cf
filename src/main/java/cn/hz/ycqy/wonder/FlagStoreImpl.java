/*
 * Stores each AR flag in its own volatile field behind an eagerly created singleton, so every
 * thread that calls getInstance reads and writes the same values. All flags start false.
 */
package cn.hz.ycqy.wonder;

/**
 * The one FlagStore of the process, kept in memory; the camera, sensor and GL threads read it.
 */
public class FlagStoreImpl implements FlagStore {
    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final FlagStoreImpl instance = new FlagStoreImpl();

    /**
     * volatile makes a write from one thread visible to the next read on another, but each field
     * stands alone: reading one flag and then setting another is not atomic, so two threads can
     * interleave between the steps.
     */
    private volatile boolean locationOn;
    private volatile boolean permissionsGranted;
    private volatile boolean welcomeGuideShowing;
    private volatile boolean defaultShown;
    private volatile boolean cameraStarted;
    private volatile boolean cameraHidden;
    private volatile boolean barcodeMode;

    /**
     * Returns the interface type, so callers see only the flag accessors.
     */
    public static FlagStore getInstance() {
        return instance;
    }

    @Override
    public boolean isLocationOn() {
        return locationOn;
    }

    @Override
    public void setLocationOn(boolean flag) {
        locationOn = flag;
    }

    @Override
    public boolean isPermissionsGranted() {
        return permissionsGranted;
    }

    @Override
    public void setPermissionsGranted(boolean flag) {
        permissionsGranted = flag;
    }

    @Override
    public boolean isWelcomeGuideShowing() {
        return welcomeGuideShowing;
    }

    @Override
    public void setWelcomeGuideShowing(boolean flag) {
        welcomeGuideShowing = flag;
    }

    @Override
    public boolean isDefaultShown() {
        return defaultShown;
    }

    @Override
    public void setDefaultShown(boolean flag) {
        defaultShown = flag;
    }

    @Override
    public boolean isCameraStarted() {
        return cameraStarted;
    }

    @Override
    public void setCameraStarted(boolean flag) {
        cameraStarted = flag;
    }

    @Override
    public boolean isCameraHidden() {
        return cameraHidden;
    }

    @Override
    public void setCameraHidden(boolean flag) {
        cameraHidden = flag;
    }

    @Override
    public boolean isBarcodeMode() {
        return barcodeMode;
    }

    @Override
    public void setBarcodeMode(boolean flag) {
        barcodeMode = flag;
    }
}
