package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;

import java.util.List;

public interface MyFavoredContract {
    interface View2 {
        /**
         * Users arrive as ShopWindowBean items; the third flag is named hasMore, not noMore.
         */
        void showUsers(List<ShopWindowBean> users, boolean refresh, boolean hasMore);
    }

    /**
     * Pages through a String token passed to loadPage.
     */
    abstract class Presenter extends BasePresenter {
        public abstract void loadPage(String page);
        public abstract void toggleLike(String id, boolean like);
        public abstract void refresh();
    }
}
