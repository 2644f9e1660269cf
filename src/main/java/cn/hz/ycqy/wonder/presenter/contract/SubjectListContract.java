/*
 * Binds a subject list view, which gets each page with refresh and noMore flags, to a presenter
 * that refreshes or loads the next page.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.SubjectBean;

import java.util.List;

public interface SubjectListContract {
    interface View2 {
        void showSubjects(List<SubjectBean> subjects, boolean refresh, boolean noMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void refresh();
        public abstract void loadMore();
    }
}
