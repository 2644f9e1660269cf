/*
 * Pairs a view that shows a brand list with a presenter base that adds no methods to
 * BasePresenter.
 */
package cn.hz.ycqy.wonder.presenter2;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.BrandBean;

import java.util.List;

public interface BrandContract {

    interface BrandView {
        /**
         * Brands with a header entry (id Integer.MIN_VALUE, initial only) before each initial.
         */
        void showBrands(List<BrandBean> brands);
    }

    abstract class BrandPresenterBase extends BasePresenter {

    }
}
