package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;

import java.util.List;

public interface MyPublishContract {
    interface View2 {
        /**
         * Users arrive as ShopWindowBean items; the flag is hasMore, not noMore.
         */
        void showUsers(List<ShopWindowBean> users, boolean refresh, boolean hasMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void loadPage(String page);
        public abstract void toggleLike(String id, boolean like);
        public abstract void refresh();
    }
}
