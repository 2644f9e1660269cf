/*
 * Pairs a view that receives pages of shop windows with an abstract presenter that loads a page by
 * a String token, refreshes and toggles likes. Results come back through showShopWindows.
 */
package cn.hz.ycqy.wonder.presenter.contract;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;

import java.util.List;

public interface MyPublishContract {
    interface View2 {
        /**
         * noMore is true when a page did not hold exactly 20 items.
         */
        void showShopWindows(List<ShopWindowBean> shopWindows, boolean refresh, boolean noMore);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void loadPage(String page);
        public abstract void toggleLike(String id, boolean like);
        public abstract void refresh();
    }
}
