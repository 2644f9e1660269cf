/*
 * Fetches notification messages, sending a version number and a separate system version as query
 * values.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.NotifyListResult;
import cn.hz.ycqy.wonder.http.Result;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface NotifyApi {
    @GET("/w/notify/v1/message")
    Observable<Result<NotifyListResult>> fetchNotify(@Query("ver") int version,
                                            @Query("sysVer") int sysVer);
}
