/*
 * Loads a user profile once at start and shows it. start calls the private refresh, which asks
 * getUserInfo with no wid and hands the bean to showUserInfo. No onFailure is overridden, and no
 * other entry point reloads.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.UserInfoContract;

import rx.Subscription;

public class MyPresenter extends UserInfoContract.Presenter {
    private RetrofitProvider apiProvider;
    private UserInfoContract.View2 view;

    public MyPresenter(UserInfoContract.View2 view, RetrofitProvider provider) {

        this.view = view;
        apiProvider = provider;
    }


    @Override
    public void start() {
        refresh();
    }

    private void refresh() {
        // Retrofit leaves the null wid out of the query, so the request carries no wid at all.
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .getUserInfo(null)
                .compose(RxHelper.<UserInfoBean>resultTransformer())
                .subscribe(new ApiSubscriber<UserInfoBean>() {
                    @Override
                    public void onNext(UserInfoBean bean) {
                        view.showUserInfo(bean);
                    }
                });
        subscriptions.add(subscribe);
    }
}
