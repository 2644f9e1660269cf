/*
 * Pages through user infos for one user id, 20 per page, and sends follow requests. onCreate and
 * refresh load page 1, loadMore advances the page field before loading, and each response is shown
 * with flags derived from that field. Subscriptions go into the inherited subscriptions.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.UserInfosContract;

import java.util.ArrayList;

import rx.Subscription;

public class UserInfoPresenter extends UserInfosContract.Presenter {

    private UserInfosContract.View2 view;
    private RetrofitProvider apiManager;
    /**
     * The user whose infos are requested; it is the first constructor argument, while
     * ShopWindowPresenter takes its view first.
     */
    private String userId;
    /**
     * Pages are counted from 1 here, unlike SubjectListPresenter, which starts at 0. A failed
     * request steps the page back, so the next loadMore asks for the same page again.
     */
    private int page = 1;

    public UserInfoPresenter(String userId, UserInfosContract.View2 view, RetrofitProvider apiManager) {
        this.userId = userId;
        this.view = view;
        this.apiManager = apiManager;
    }

    @Override
    public void onCreate() {
        loadUserInfo();
    }

    @Override
    public void refresh() {
        page = 1;
        loadUserInfo();
    }

    @Override
    public void loadMore() {
        page++;
        loadUserInfo();
    }

    /**
     * Sends follow as given and ignores the response; the list and the page are left untouched.
     */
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
        // The page field is read when the request is built, so callers must set it first.
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .userInfo(userId, page, 20)
                .compose(RxHelper.<ListResult<UserInfoBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<UserInfoBean>>() {
                    @Override
                    public void onNext(ListResult<UserInfoBean> result) {
                        int size = result.content == null ? 0 : result.content.size();
                        // page is read when the response arrives, not copied at request time, and
                        // page 1 marks a refresh. noMore is true for any count other than 20, so
                        // 20 items keeps loading open while 0 items, 12 items or a null list ends
                        // it.
                        view.showUserInfos(result.content, page == 1, size != 20);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The view is told of an empty page that may have more, which ends its
                        // refresh or load-more and keeps what it shows.
                        page--;
                        view.showUserInfos(new ArrayList<UserInfoBean>(), false, false);
                    }
                });
        subscriptions.add(subscription);
    }
}
