/*
 * Fills a profile screen from two independent requests fired by start: the account user from
 * AccountApi.getUser and the user's tags from SocialApi.getUserTags. Each result goes to its own
 * view method, showUser or showTags, in whatever order the replies come back. Neither callback
 * overrides onFailure, and both Subscriptions join the inherited subscriptions collection.
 */
package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.TagContract;

import rx.Subscription;

public class PersonalInfoPresenterImpl extends TagContract.Presenter {
    private RetrofitProvider apiProvider;
    private TagContract.View2 view;

    public PersonalInfoPresenterImpl(TagContract.View2 view, RetrofitProvider provider) {
        this.view = view;
        apiProvider = provider;
    }

    @Override
    public void start() {
        // The two loads are not chained, so when start returns, neither has necessarily finished.
        loadUser();
        loadTags();
    }

    private void loadUser() {
        Subscription subscribe = apiProvider.getRetrofit()
                .create(AccountApi.class)
                .getUser()
                .compose(RxHelper.<UserBean>resultTransformer())
                .subscribe(new ApiSubscriber<UserBean>() {
                    @Override
                    public void onNext(UserBean userBean) {
                        view.showUser(userBean);
                    }
                });
        subscriptions.add(subscribe);
    }

    private void loadTags() {
        Subscription subscribe = apiProvider.getRetrofit()
                .create(SocialApi.class)
                .getUserTags()
                .compose(RxHelper.<ListResult<TagBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<TagBean>>() {
                    @Override
                    public void onNext(ListResult<TagBean> tagBeanListResult) {
                        // content is passed unchecked, so a null list reaches showTags as null.
                        view.showTags(tagBeanListResult.content);
                    }
                });
        subscriptions.add(subscribe);
    }
}
