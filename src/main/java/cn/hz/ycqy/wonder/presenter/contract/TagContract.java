/*
 * Declares a view that shows one user and a tag list, with a presenter base that adds nothing to
 * BasePresenter.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.bean.UserBean;

import java.util.List;

public interface TagContract {

    interface View2 {
        void showUser(UserBean user);
        void showTags(List<TagBean> tags);
    }

    abstract class Presenter extends BasePresenter {

    }
}
