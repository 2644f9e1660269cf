/*
 * Sends the installed version name with the platform value android to SystemApi.checkVersion, and
 * hands each result that comes through to the view's showVersion.
 */
package cn.hz.ycqy.wonder.d.about;

import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SystemApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

public class AboutPresenter extends AboutContract.Presenter {

    AboutContract.View view;
    RetrofitProvider apiProvider;

    public AboutPresenter(AboutContract.View view,
                          RetrofitProvider apiProvider) {
        this.view = view;
        this.apiProvider = apiProvider;
    }

    @Override
    public void checkVersion(String version) {
        // The subscription joins the inherited subscriptions set, so the fragment's unsubscribe
        // cancels a lookup still in flight.
        subscriptions.add(apiProvider.getRetrofit().create(SystemApi.class)
                .checkVersion(version, "android")
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<Version>() {
                    @Override
                    public void onNext(Version versionVo) {
                        view.showVersion(versionVo);
                    }
                }));
    }
}
