/*
 * updateUser serialises the whole UserBean with Gson into a JSON body and posts it through
 * AccountApi.setUser. It unwraps the reply with the shared result transformer and passes the
 * returned user, serialised again, to the view. The view therefore shows the server's copy of the
 * user, not the one that was sent. The request's subscription joins the inherited subscriptions.
 */
package cn.hz.ycqy.wonder.profile;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import com.google.gson.Gson;

import okhttp3.RequestBody;

/**
 * Sends the user's edited profile to the server and hands the stored user back to the view.
 */
public class ProfilePresenter extends BasePresenter {

    private ProfileContract.ProfileView view;
    private RetrofitProvider apiProvider;

    public ProfilePresenter(ProfileContract.ProfileView view, RetrofitProvider apiProvider) {
        this.view = view;
        this.apiProvider = apiProvider;
    }

    public void updateUser(UserBean user) {
        RequestBody body = RequestBody.create(ParamsBuilder.JSON_TYPE, new Gson().toJson(user));
        subscriptions.add(apiProvider.getRetrofit()
                .create(AccountApi.class)
                .setUser(body)
                .compose(RxHelper.<UserBean>resultTransformer())
                .subscribe(new ApiSubscriber<UserBean>() {
                    @Override
                    public void onNext(UserBean userBean) {
                        view.showUser(new Gson().toJson(userBean));
                    }
                }));
    }
}
