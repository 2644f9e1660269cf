/*
 * Looks up shop data in narrowing steps: all brands, then cities near a point for one brand, then
 * the stores of a city for that brand, then goods tags for a store.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.BrandResult;
import cn.hz.ycqy.wonder.bean.CityAndStoreResult;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.http.Result;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ImageTagApi {
    @GET("/w/shop/v1/brands")
    Observable<Result<BrandResult>> brandList();

    @GET("/w/shop/v1/cities")
    Observable<Result<CityAndStoreResult>> cities(@Query("longitude") double longitude,
                                         @Query("latitude") double latitude,
                                         @Query("brandId") int brandId);

    @GET("/w/shop/v1/stores")
    Observable<Result<CityAndStoreResult>> storesInCity(@Query("cityId") int cityId, @Query("brandId") int brandId);

    /**
     * storeId is a boxed Integer, so Retrofit leaves it out of the query when it is null.
     */
    @GET("/w/shop/v1/goods/tags")
    Observable<Result<ImageTagInfo>> defaultInfo(@Query("storeId") Integer storeId);
}
