/*
 * Decides whether the main screen shows a fetched recommendation or the default. loadRecommend
 * checks UI flags, may turn a plain update into a location update when the cache is stale, and
 * then requests Api.mainRecommend with the current coordinates. On success it stores data in the
 * RecommendCache according to the type and shows the bean; loadDefault marks the default as shown
 * in FlagStore.
 */
package cn.hz.ycqy.wonder.recommend;

import android.location.Location;

import cn.hz.ycqy.wonder.FlagStore;
import cn.hz.ycqy.wonder.bean.MainRecommendBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.location.LocationProvider;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.util.AppUtils;

import retrofit2.Retrofit;

import rx.Subscription;

public class RecommendPresenter extends RecommendContract.Presenter {

    private FlagStore flagStore;
    private RetrofitProvider apiManager;
    private ConfigStore appConfig;
    private LocationProvider locationProvider;

    private RecommendCache cache;
    private RecommendContract.View2 view;
    public RecommendPresenter(RecommendContract.View2 view,
                              RetrofitProvider apiManager,
                              ConfigStore appConfig,
                              FlagStore flagStore,
                              LocationProvider locationProvider,
                              RecommendCache cache) {
        this.view = view;
        this.apiManager = apiManager;
        this.appConfig = appConfig;
        this.flagStore = flagStore;
        this.locationProvider = locationProvider;
        this.cache = cache;
    }

    @Override
    public void loadRecommend(final int updateType) {
        // When any of these four flags blocks, the call does nothing at all, not even showing the
        // default.
        if (flagStore.isPermissionsGranted() && !flagStore.isWelcomeGuideShowing() &&
                !flagStore.isCameraHidden() && !flagStore.isBarcodeMode()) {
            // Type 0 is a plain update: once the default is on screen it stays there without a
            // request.
            if (updateType == 0 && flagStore.isDefaultShown()) {
                loadDefault();
            } else {
                final Location currentLocation = locationProvider.getLocation();
                final int versionCode = appConfig.getAppVersionCode();
                int type = updateType;
                // The mock location is compared by reference, so only that exact object skips the
                // staleness check and leaves type 0, which ends in loadDefault.
                if (type == 0 && currentLocation != LocationProvider.mockLocation) {
                    // Moved more than 5 km or cache older than a day: request a location update
                    Location cachedLocation = cache.getLocation();
                    // Timestamps are in seconds. With a cached point 6000 m away, or a save made
                    // 90000 s ago, type becomes 3, and a stored timestamp of 0 also counts as
                    // stale.
                    if (cachedLocation == null ||
                            AppUtils.distanceBetween(cachedLocation, currentLocation) > 5000 ||
                            System.currentTimeMillis() / 1000 - cache.getTimestamp() >= 86400) {
                        type = 3;
                    }
                }
                if (type != 0 && apiManager != null) {
                    Retrofit retrofit = apiManager.getRetrofit();
                    if (retrofit != null) {
                        view.showLoading(type);
                        Subscription subscription = retrofit.create(Api.class)
                                .mainRecommend(type, currentLocation.getLatitude(),
                                        currentLocation.getLongitude())
                                .compose(RxHelper.<MainRecommendBean>resultTransformer())
                                .subscribe(new ApiSubscriber<MainRecommendBean>(type) {
                                    @Override
                                    public void onNext(MainRecommendBean bean) {
                                        // bean.type is set to requestType before the view sees the
                                        // bean.
                                        bean.type = requestType;
                                        if (1 == requestType) {
                                            // Type 1 records the app version; type 3 records where
                                            // and when the recommendation was fetched, which
                                            // resets the staleness check above.
                                            cache.setVersion(versionCode);
                                        } else if (3 == requestType) {
                                            cache.setLocation(currentLocation);
                                            cache.updateTimestamp();
                                        }
                                        view.showRecommend(bean);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        // Only types 1 and 3 fall back to the default; a failure
                                        // for any other type changes nothing here.
                                        if (requestType == 1 ||
                                                requestType == 3) {
                                            loadDefault();
                                        }
                                    }
                                });
                        subscriptions.add(subscription);
                        // Cleared as soon as the request is sent, before any response, so a later
                        // type-0 call goes through the checks again.
                        flagStore.setDefaultShown(false);
                        return;
                    }
                }
                loadDefault();
            }
        }
    }

    @Override
    public void loadDefault() {
        flagStore.setDefaultShown(true);
        view.showDefault();
    }
}
