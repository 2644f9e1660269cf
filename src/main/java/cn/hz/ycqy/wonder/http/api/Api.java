/*
 * Holds generic calls whose address is supplied per call through @Url, plus two calls with fixed
 * paths. Calls typed with Result are parsed through that envelope, while fetch and ossUpload
 * return the raw ResponseBody for the caller to read.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.MainRecommendBean;
import cn.hz.ycqy.wonder.http.Result;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface Api {
    @PATCH
    Observable<Result<Object>> patch(@Url String url, @Body RequestBody params);

    /**
     * This PATCH has no body, and withdraw travels only as a query value.
     */
    @PATCH
    Observable<Result<Object>> like(@Url String url, @Query("withdraw") boolean withdraw);

    @GET
    Observable<Result<Object>> get(@Url String url);

    /**
     * No Result envelope is parsed here, so the body reaches the caller as the server sent it.
     */
    @GET
    Observable<ResponseBody> fetch(@Url String url);

    @PUT
    Observable<ResponseBody> ossUpload(@Url String url, @Body RequestBody body);

    @GET
    Observable<Result<Object>> barcodeScan(@Url String url, @Query("barcode") String barcode);

    @GET("/w/guide/v1/cookie")
    Observable<Result<Object>> flushCookie();

    @GET("/w/system/v1/rmdModule")
    Observable<Result<MainRecommendBean>> mainRecommend(@Query("type") int type, @Query("lat") double latitude, @Query("lng") double longitude);
}
