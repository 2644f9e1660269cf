/*
 * Pairs a view that shows cities and then stores with a presenter whose selectCity asks for the
 * stores of the chosen city.
 */
package cn.hz.ycqy.wonder.presenter2;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.CityAndStoreResult;
import cn.hz.ycqy.wonder.bean.CityBean;
import cn.hz.ycqy.wonder.bean.StoreBean;

import java.util.List;

public interface CityStoreContract {

    interface View {
        void showCities(CityAndStoreResult cityAndStoreResult);

        void showStores(List<StoreBean> stores);
    }

    abstract class Presenter extends BasePresenter {
        public abstract void selectCity(CityBean city);
    }
}
