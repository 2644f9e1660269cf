/*
 * Checks the app version by POSTing its parameters in the body, whereas SystemApi's checkVersion
 * sends query values.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.Result;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface VersionApi {
    @POST("/w/slb/v1/version")
    Observable<Result<Version>> checkVersion(@Body RequestBody params);
}
