package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;

import java.util.List;

/**
 * Users arrive as ShopWindowBean items; loadPage takes a String page token.
 */
public interface ActivityContract {
    interface View2 {
        /**
         * The third flag is hasMore, not the noMore used by other contracts.
         */
        void showUsers(List<ShopWindowBean> shopWindows, boolean refresh, boolean hasMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void loadPage(String page);
        public abstract void toggleLike(String id, boolean like);
        public abstract void refresh();
    }
}
