/*
 * Declares the account endpoints as a Retrofit interface whose calls return RxJava 1 Observables
 * wrapping a Result envelope, and a request goes out only once something subscribes. Registration,
 * password reset and both logins answer with a UserBean, while the code request and the code check
 * each have their own result bean. Paths without a leading slash resolve against the base URL's
 * path, and paths with one resolve against the host root.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.CheckCodeResult;
import cn.hz.ycqy.wonder.bean.FlagResult;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.Result;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface AccountApi {
    @POST("w/user/v1/validation")
    Observable<Result<RequireCodeResult>> getCode(@Body RequestBody body);

    @POST("w/user/v1/verify")
    Observable<Result<CheckCodeResult>> checkCode(@Body RequestBody params);

    @POST("w/user/v1/register")
    Observable<Result<UserBean>> register(@Body RequestBody params);

    @POST("w/user/v1/password/reset")
    Observable<Result<UserBean>> resetPwd(@Body RequestBody params);

    @POST("w/user/v1/login")
    Observable<Result<UserBean>> login(@Body RequestBody body);

    @POST("w/user/v1/mobile")
    Observable<Result<UserBean>> codeLogin(@Body RequestBody body);

    @GET("/w/user/v1/getUserInfo")
    Observable<Result<UserBean>> getUser();

    /**
     * The full address comes from url at call time, and lat and lng are appended to it as query
     * values.
     */
    @GET
    Observable<Result<Object>> homeWall(@Url String url, @Query("lat") double lat, @Query("lng") double lng);

    @POST("/w/user/v1/setUserInfo")
    Observable<Result<UserBean>> setUser(@Body RequestBody params);

    @POST("/w/user/v1/userInfo")
    Observable<Result<FlagResult>> setUserByNative(@Body RequestBody params);
}
