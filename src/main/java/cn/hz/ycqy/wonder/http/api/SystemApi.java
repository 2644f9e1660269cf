/*
 * Groups the system calls: a version check, getting an UploadTicket for a content type, posting
 * upload data to a given address, and fetching tags by type.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.UploadTicket;
import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.http.Result;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface SystemApi {
    /**
     * With no leading slash, this path resolves against the base URL's path rather than the host
     * root.
     */
    @GET("w/system/v1/checkVersion")
    Observable<Result<Version>> checkVersion(@Query("version") String version, @Query("platform") String platform);

    @GET("/w/system/v1/uploader")
    Observable<Result<UploadTicket>> upload(@Query("contentType") String contentType);

    /**
     * The address is supplied per call, contentType goes as a query value and the data goes as the
     * body.
     */
    @POST
    Observable<Result<UploadTicket>> uploadShow(@Url String url, @Query("contentType") String contentType,
                                              @Body RequestBody requestBody);

    @GET("/w/system/v1/tags/groupId")
    Observable<Result<ListResult<TagBean>>> getTags(@Query("type") int type);

}
