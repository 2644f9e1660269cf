/*
 * Links a recommend view to a presenter that either loads a recommendation for an update type,
 * showing a loading state first, or shows the default.
 */
package cn.hz.ycqy.wonder.recommend;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.MainRecommendBean;

public interface RecommendContract {
    interface View2 {
        void showRecommend(MainRecommendBean bean);
        void showLoading(int updateType);
        void showDefault();
    }

    abstract class Presenter extends BasePresenter {
        public abstract void loadRecommend(int updateType);
        public abstract void loadDefault();
    }
}
