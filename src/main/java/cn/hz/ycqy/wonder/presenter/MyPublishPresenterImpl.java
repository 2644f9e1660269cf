/*
 * Drives a userMessages feed requested without a wid, paged by cursor. start and refresh pass a
 * null cursor, loadPage passes the given one, and each page goes to showShopWindows. toggleLike
 * sends a like or an unlike and ignores the reply. Every Subscription is kept in the inherited
 * subscriptions collection.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.MyPublishContract;

import java.util.ArrayList;

import rx.Subscription;

public class MyPublishPresenterImpl extends MyPublishContract.Presenter {
    private RetrofitProvider apiProvider;
    private MyPublishContract.View2 view;

    public MyPublishPresenterImpl(MyPublishContract.View2 view, RetrofitProvider provider) {
        this.view = view;
        apiProvider = provider;
    }


    @Override
    public void start() {
        refresh();
    }

    @Override
    public void refresh() {
        fetchPage(null);
    }

    @Override
    public void loadPage(String next) {
        // next becomes the id query value unchanged.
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
                    // The reply is discarded, and the view is not told.
                    @Override
                    public void onNext(Object o) {

                    }
                });
        subscriptions.add(subscribe);
    }

    private void fetchPage(String next) {
        // Both wid and the cursor may be null, and Retrofit then leaves each out, so a refresh
        // sends only perPage=20.
        final Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .userPublishList(null,next, 20)
                .compose(RxHelper.<ListResult<ShopWindowBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<ShopWindowBean>>() {
                    @Override
                    public void onNext(ListResult<ShopWindowBean> result) {
                        // A null content counts as 0 items.
                        int size = result.content == null ? 0 : result.content.size();
                        // next == null flags a first page. A short page such as 4 items makes size
                        // != 20 true, and a full 20 makes it false.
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
