/*
 * Pairs a view that shows pages of user infos with an abstract presenter that refreshes, loads
 * further pages and follows or unfollows users by id. Each page reaches the view through
 * showUserInfos.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.UserInfoBean;

import java.util.List;

public interface UserInfosContract {

    interface View2 {
        /**
         * UserInfoPresenter sets refresh for page 1 and noMore when the count is not exactly 20.
         */
        void showUserInfos(List<UserInfoBean> infos, boolean refresh, boolean noMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void followUser(String id, boolean follow);
        public abstract void refresh();
        public abstract void loadMore();
    }
}
