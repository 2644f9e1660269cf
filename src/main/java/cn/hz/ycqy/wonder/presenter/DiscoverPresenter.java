/*
 * Drives the discover screen, which combines four sources: banners, hot subjects, top users and
 * the hotMessages feed of shop windows. refresh and start fire all four requests at once. Each
 * runs as its own subscription, so results reach the view in whatever order they arrive, and a
 * failing request does not stop the others. Only the feed overrides onFailure, while the other
 * three override only onNext. toggleLike and followUser each send one request and ignore the
 * reply, and every Subscription is kept in the inherited subscriptions collection.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.FeedContract;

import java.util.ArrayList;

import rx.Subscription;

public class DiscoverPresenter extends FeedContract.Presenter {
    private RetrofitProvider apiProvider;
    private FeedContract.View2 view;

    public DiscoverPresenter(FeedContract.View2 view, RetrofitProvider provider) {

        this.view = view;
        apiProvider = provider;
    }

    /**
     * Each call starts four new requests even while earlier ones are still pending, and all of
     * their Subscriptions are added.
     */
    @Override
    public void refresh() {
        loadBanners();
        loadSubjects();
        loadTopUsers();
        fetchPage(null);
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void loadPage(String next) {
        // next is the cursor for the page to fetch; a null here acts like refresh's first-page
        // load but without the banners, subjects and users.
        fetchPage(next);
    }

    @Override
    public void toggleLike(String id, final boolean like) {
        // withdraw is sent as !like.
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .like(id, !like)
                .compose(RxHelper.<Object>resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
        subscriptions.add(subscribe);
    }

    /**
     * Sends a follow or an unfollow for the user id and keeps no state; the empty onNext drops the
     * reply, so the view hears nothing of the outcome.
     */
    @Override
    public void followUser(String id, final boolean follow) {
        // follow is passed unchanged as the follow query value.
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .follow(id,follow)
                .compose(RxHelper.<Object>resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
        subscriptions.add(subscribe);
    }


    /**
     * Requests five banners and hands them to showBanners.
     */
    private void loadBanners() {
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .bannerList(5)
                .compose(RxHelper.<ListResult<SubjectBean>> resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<SubjectBean>>() {
                    @Override
                    public void onNext(ListResult<SubjectBean> result) {
                        view.showBanners(result.content);
                    }
                });
        subscriptions.add(subscribe);
    }

    /**
     * Requests five hot subjects and hands them to showHotSubjects.
     */
    private void loadSubjects() {
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .subjectList(5)
                .compose(RxHelper.<ListResult<SubjectBean>> resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<SubjectBean>>() {
                    @Override
                    public void onNext(ListResult<SubjectBean> result) {
                        view.showHotSubjects(result.content);
                    }
                });
        subscriptions.add(subscribe);
    }

    /**
     * Requests the top active users, with no count or paging, and hands the list to showUserInfos.
     */
    private void loadTopUsers() {
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .topUsers()
                .compose(RxHelper.<ListResult<UserInfoBean>> resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<UserInfoBean>>() {
                    @Override
                    public void onNext(ListResult<UserInfoBean> result) {
                        // result.content goes to the view unchecked, so a null list reaches
                        // showUserInfos as null.
                        view.showUserInfos(result.content);
                    }
                });
        subscriptions.add(subscribe);
    }

    private void fetchPage(String next) {
        final Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .discoverMessages(next, 20)
                .compose(RxHelper.<ListResult<ShopWindowBean>> resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<ShopWindowBean>>() {
                    @Override
                    public void onNext(ListResult<ShopWindowBean> result) {
                        // A null content counts as 0 items.
                        int size = result.content == null ? 0 : result.content.size();
                        // next == null marks a first-page load. The last flag is size != 20, so a
                        // full page of 20 gives false and a shorter page, say 13, gives true.
                        view.showShopWindows(result.content, next == null, size != 20);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The view is told of an empty page that may have more, which ends its
                        // refresh or load-more and keeps what it shows.
                        view.showShopWindows(new ArrayList<ShopWindowBean>(), false, false);
                    }
                });
        subscriptions.add(subscribe);
    }
}
