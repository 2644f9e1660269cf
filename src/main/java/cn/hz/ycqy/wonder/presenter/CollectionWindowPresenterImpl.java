/*
 * Drives the collected shop-window list, which pages by number rather than by cursor. The page
 * field is shared by refresh, loadMore and the async callbacks: refresh sets it to 1, loadMore
 * steps it up, and a failure steps it back. toggleLike posts a body built by ParamsBuilder to the
 * collect endpoint and ignores the reply. Pages reach the view through showShopWindows.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.CollectionWindowContract;

import java.util.ArrayList;

import okhttp3.RequestBody;

import rx.Subscription;

/**
 * 收藏橱窗页
 */

public class CollectionWindowPresenterImpl extends CollectionWindowContract.Presenter {
    private CollectionWindowContract.View2 view;

    private RetrofitProvider apiProvider;
    /**
     * 1-based page number. refresh resets it to 1, and loadMore increments it before fetching. A
     * failed fetch steps it back, so the next loadMore asks for the same page again.
     */
    private int page = 1;


    public CollectionWindowPresenterImpl(CollectionWindowContract.View2 view,
                                         RetrofitProvider apiProvider) {
        this.view = view;
        this.apiProvider = apiProvider;
    }

    @Override
    public void refresh() {
        page = 1;
        fetchPage();
    }

    @Override
    public void loadMore() {
        page++;
        fetchPage();
    }

    @Override
    public void toggleLike(String id, final boolean like) {
        // action carries like as it is, not negated as in the other presenters, and it goes in the
        // body next to shopWindowId.
        RequestBody params = new ParamsBuilder()
                .put("shopWindowId", id)
                .put("action", like)
                .build();

        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .collect(params)
                .compose(RxHelper.<Object>resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
        subscriptions.add(subscribe);
    }

    @Override
    public void start() {
        // start does not reset page, so it fetches whatever page currently holds, which is 1 on a
        // new instance.
        fetchPage();
    }

    private void fetchPage() {
        // The page size is fixed at 20, the same number onNext compares against.
        final Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .collectionWindowList(page, 20)
                .compose(RxHelper.<ListResult<ShopWindowBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<ShopWindowBean>>() {
                    @Override
                    public void onNext(ListResult<ShopWindowBean> result) {
                        int size = result.content == null ? 0 : result.content.size();

                        // page is read when the response arrives, so page == 1 reflects the
                        // field's value at that moment, not when the request was sent. A full page
                        // of 20 gives false for the last flag, while 12 items or a null content
                        // gives true.
                        view.showShopWindows(result.content, page == 1, size != 20);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The view is told of an empty page that may have more, which ends its
                        // refresh or load-more and keeps what it shows.
                        page--;
                        view.showShopWindows(new ArrayList<ShopWindowBean>(), false, false);
                    }
                });
        subscriptions.add(subscribe);

    }
}
