/*
 * Pairs a feed view that receives banners, shop windows, hot subjects and user infos with an
 * abstract presenter for paging, refreshing, liking and following.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;

import java.util.List;

public interface FeedContract {
    interface View2 {
        /**
         * Only showShopWindows carries refresh and noMore flags; the subject and user-info
         * callbacks take the list alone.
         */
        void showBanners(List<SubjectBean> banners);
        void showShopWindows(List<ShopWindowBean> shopWindows, boolean refresh, boolean noMore);
        void showHotSubjects(List<SubjectBean> subjects);
        void showUserInfos(List<UserInfoBean> userInfos);
    }

    abstract class Presenter extends BasePresenter {
        /**
         * The page is a string key rather than a counter, unlike the integer pages of the list
         * presenters.
         */
        public abstract void loadPage(String page);
        public abstract void toggleLike(String id, boolean like);
        public abstract void followUser(String id, boolean follow);
        public abstract void refresh();
    }
}
