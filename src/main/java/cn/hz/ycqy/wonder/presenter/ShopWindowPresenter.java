/*
 * Loads a user's profile and then that user's published shop-window items in pages of 20, and
 * sends like and follow requests. Each request builds a SocialApi from the provider's Retrofit,
 * runs it through RxHelper's result transformer and adds the subscription to the inherited
 * subscriptions. onCreate fetches the profile first, and only a successful profile response starts
 * the first item page, so a failed profile load shows no items. Later pages are requested with a
 * cursor string from the view, and refresh requests again without one.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.UserContract;

import java.util.ArrayList;

import rx.Subscription;

public class ShopWindowPresenter extends UserContract.Presenter {

    private UserContract.View2 view;
    /**
     * The user whose profile and items are loaded; it is fixed for this presenter's life.
     */
    private String userId;
    private RetrofitProvider apiManager;

    public ShopWindowPresenter(UserContract.View2 view, String userId, RetrofitProvider apiManager) {
        this.view = view;
        this.userId = userId;
        this.apiManager = apiManager;
    }

    @Override
    public void onCreate() {
        loadUserInfo();
    }

    @Override
    public void loadPage(String page) {
        // The page string is passed on unchanged as the list cursor, so null here behaves like
        // refresh.
        loadPublishes(page);
    }

    @Override
    public void refresh() {
        loadPublishes(null);
    }

    @Override
    public void toggleLike(String id, boolean like) {
        // The request sends the negation of like, so passing true sends false; the response is
        // ignored.
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .like(id, !like)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object response) {
                        // do nothing
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void followUser(String id, boolean follow) {
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .follow(id, follow)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object response) {
                        // do nothing
                    }
                });
        subscriptions.add(subscription);
    }

    private void loadUserInfo() {
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .getUserInfo(userId)
                .compose(RxHelper.<UserInfoBean>resultTransformer())
                .subscribe(new ApiSubscriber<UserInfoBean>() {
                    @Override
                    public void onNext(UserInfoBean bean) {
                        view.showUserInfo(bean);
                        // Chained after the profile so the first item page follows it; a null
                        // cursor marks this load as a refresh.
                        loadPublishes(null);
                    }
                });
        subscriptions.add(subscription);
    }

    private void loadPublishes(final String cursor) {
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .userPublishList(userId, cursor, 20)
                .compose(RxHelper.<ListResult<ShopWindowBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<ShopWindowBean>>() {
                    @Override
                    public void onNext(ListResult<ShopWindowBean> result) {
                        int size = result.content == null ? 0 : result.content.size();
                        // A null cursor marks a refresh; fewer than 20 items means no more pages,
                        // so 20 items keeps loading open while 7 items or a null list ends it.
                        view.showShopWindows(result.content, cursor == null, size < 20);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The view is told of an empty page that may have more, which ends its
                        // refresh or load-more and keeps what it shows.
                        view.showShopWindows(new ArrayList<ShopWindowBean>(), false, false);
                    }
                });
        this.subscriptions.add(subscription);
    }
}
