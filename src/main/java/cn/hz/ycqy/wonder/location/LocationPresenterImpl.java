/*
 * Connects a LocationView to a LocationProvider and records in FlagStore whether location is on.
 * onCreate starts the provider only when system positioning is enabled.
 */
package cn.hz.ycqy.wonder.location;

import cn.hz.ycqy.wonder.FlagStore;

public class LocationPresenterImpl extends LocationContract.LocationPresenter {

    private LocationContract.LocationView view;
    private FlagStore flagStore;
    private LocationProvider locationProvider;

    public LocationPresenterImpl(LocationContract.LocationView view, FlagStore flagStore,
                                 LocationProvider locationProvider) {
        this.view = view;
        this.flagStore = flagStore;
        this.locationProvider = locationProvider;
    }

    @Override
    public void onCreate() {
        // When neither GPS nor network positioning is on, the provider is never started and the
        // view is told instead.
        if (locationProvider.isAvailable()) {
            locationProvider.start();
            this.flagStore.setLocationOn(true);
        } else {
            view.showLocationDisabled();
            this.flagStore.setLocationOn(false);
        }
    }

    @Override
    public void onLocatingStarted() {
        view.showLocating();
    }

    @Override
    public void onLocatingFinished() {
        view.hideLocating();
    }

    @Override
    public void stopLocationProvider() {
        locationProvider.stop();
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // Unlike stopLocationProvider, this releases the provider for good; with
        // AmapLocationProvider the next getInstance builds a new one.
        locationProvider.destroy();
    }

}
