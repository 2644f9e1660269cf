/*
 * start sends the user's longitude, latitude and the brand id in one request and gives the whole
 * result to showCities. selectCity sends the chosen city's id with the same brand id and gives
 * only the result's stores to showStores. Both requests go through the shared result transformer,
 * and each subscription joins the inherited subscriptions. Nothing links the two calls except
 * brandId, so selectCity can run before start has answered.
 */
package cn.hz.ycqy.wonder.presenter2;

import android.location.Location;

import cn.hz.ycqy.wonder.bean.CityAndStoreResult;
import cn.hz.ycqy.wonder.bean.CityBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.ImageTagApi;
import cn.hz.ycqy.wonder.location.LocationProvider;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import rx.Subscription;

/**
 * Loads the cities (with the store nearest to the user) for one brand, then the brand's stores in
 * the city the user picks.
 */
public class CityStorePresenter extends CityStoreContract.Presenter {
    /**
     * Sent with both the city request and the store request.
     */
    private int brandId;
    private CityStoreContract.View view;
    private RetrofitProvider apiProvider;
    private LocationProvider locationProvider;

    /**
     * locationProvider is null until the location module has started; the mock location is sent
     * then.
     */
    public CityStorePresenter(int brandId, CityStoreContract.View view, RetrofitProvider provider,
                              LocationProvider locationProvider) {
        this.brandId = brandId;
        this.view = view;
        apiProvider = provider;
        this.locationProvider = locationProvider;
    }

    @Override
    public void start() {
        // The location is read once per start, so a later move only counts when start runs again.
        // Longitude is passed before latitude in the call below.
        Location location = locationProvider == null ? LocationProvider.mockLocation : locationProvider.getLocation();
        Subscription subscription = apiProvider.getRetrofit()
                .create(ImageTagApi.class)
                .cities(location.getLongitude(), location.getLatitude(), brandId)
                .compose(RxHelper.<CityAndStoreResult>resultTransformer())
                .subscribe(new ApiSubscriber<CityAndStoreResult>() {
                    @Override
                    public void onNext(CityAndStoreResult result) {
                        view.showCities(result);
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void selectCity(CityBean city) {
        Subscription subscription = apiProvider.getRetrofit()
                .create(ImageTagApi.class)
                .storesInCity(city.id, brandId)
                .compose(RxHelper.<CityAndStoreResult>resultTransformer())
                .subscribe(new ApiSubscriber<CityAndStoreResult>() {
                    @Override
                    public void onNext(CityAndStoreResult result) {
                        view.showStores(result.stores);
                    }
                });
        subscriptions.add(subscription);
    }
}
