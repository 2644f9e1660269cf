/*
 * Pairs a view that shows one user's info and pages of shop windows with an abstract presenter.
 * The presenter loads pages by a String token, refreshes, follows or unfollows a user by id and
 * toggles likes. It answers through the view's two show methods.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;

import java.util.List;

public interface UserContract {

    interface View2 {
        void showUserInfo(UserInfoBean userInfo);
        /**
         * In ShopWindowPresenter, refresh is true for the null-cursor page and noMore is true when
         * fewer than 20 items return.
         */
        void showShopWindows(List<ShopWindowBean> shopWindows, boolean refresh, boolean noMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void loadPage(String page);
        public abstract void followUser(String id, boolean follow);
        /**
         * ShopWindowPresenter sends the negation of like to the server.
         */
        public abstract void toggleLike(String id, boolean like);
        public abstract void refresh();
    }
}
