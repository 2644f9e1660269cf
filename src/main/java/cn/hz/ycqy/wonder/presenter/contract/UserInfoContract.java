/*
 * Declares a view showing a single user info, with a presenter that adds nothing to BasePresenter.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.UserInfoBean;

public interface UserInfoContract {

    interface View2 {
        void showUserInfo(UserInfoBean userInfo);
    }

    abstract class Presenter extends BasePresenter {

    }
}
