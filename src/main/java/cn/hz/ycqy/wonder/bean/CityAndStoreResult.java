/*
 * Groups the default, hot and full city lists with a default store and the store list.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class CityAndStoreResult {

    public CityBean defaultCity;
    public List<CityBean> hotCities;
    public List<CityBean> cities;

    public StoreBean defaultStore;
    public List<StoreBean> stores;
}
