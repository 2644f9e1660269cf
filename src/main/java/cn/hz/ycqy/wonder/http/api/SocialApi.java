/*
 * Declares the social endpoints for user tags, message feeds, follows, likes, user profiles,
 * subjects and banners. Feeds page in two ways: most take a cursor id with perPage, while the
 * collection list takes a page number. Retrofit leaves out a query whose value is null, so a null
 * cursor or wid drops that parameter from the request.
 */
package cn.hz.ycqy.wonder.http.api;

import cn.hz.ycqy.wonder.bean.FlagResult;
import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.Result;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface SocialApi {
    @GET("/w/social/v1/tags")
    Observable<Result<ListResult<TagBean>>> getUserTags();

    @POST("/w/social/v1/tags")
    Observable<Result<FlagResult>> setUserTags(@Body RequestBody body);

    /**
     * id is the cursor, and the presenters pass null when loading the first page.
     */
    @GET("/w/social/v1/followingMessages")
    Observable<Result<ListResult<ShopWindowBean>>> activityMessages(@Query("id") String id,
                                                           @Query("perPage") int pageSize);

    @GET("/w/social/v1/hotMessages")
    Observable<Result<ListResult<ShopWindowBean>>> discoverMessages(@Query("id") String id,
                                                           @Query("perPage") int pageSize);

    @GET("/w/social/v1/likingMessages")
    Observable<Result<ListResult<ShopWindowBean>>> myFavoredList(@Query("id") String id,
                                                        @Query("perPage") int pageSize);

    /**
     * wid picks the user and id is the cursor; MyPublishPresenterImpl passes a null wid, so that
     * query is omitted.
     */
    @GET("/w/social/v1/userMessages")
    Observable<Result<ListResult<ShopWindowBean>>> userPublishList(@Query("wid") String mineWid, @Query("id") String id,
                                                          @Query("perPage") int pageSize);

    /**
     * page is 1-based, the way CollectionWindowPresenterImpl counts it.
     */
    @GET("/w/social/v1/shopWindow/collectList")
    Observable<Result<ListResult<ShopWindowBean>>> collectionWindowList(@Query("page") int page,
                                                               @Query("perPage") int pageSize);

    /**
     * The address is given at call time, and the size key here is pageSize, not perPage as in the
     * feeds above.
     */
    @GET
    Observable<Result<ListResult<UserInfoBean>>> userInfo(@Url String url, @Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * @param params
     * shopWindowId 橱窗Id
     * action 点赞或者取消点赞
     */
    @Deprecated
    @POST("/w/social/v1/shopWindow/like")
    Observable<Result<Object>> collect(@Body RequestBody params);


    /**
     * Both the message id and withdraw travel as query values, and this POST carries no body.
     */
    @POST("/w/social/v1/message/like")
    Observable<Result<Object>> like(@Query("id") String id, @Query("withdraw") boolean withdraw);

    @POST("/w/social/v1/follow")
    Observable<Result<Object>> follow(@Query("targetWid") String targetWid, @Query("follow") boolean follow);

    @GET("/w/social/v1/userInfo")
    Observable<Result<UserInfoBean>> getUserInfo(@Query("wid") String wid);

    @GET("/w/social/v1/active/topUsers")
    Observable<Result<ListResult<UserInfoBean>>> topUsers();

    /**
     * Two overloads share this name: this one takes only size, and the next one adds from.
     */
    @GET("/w/system/v1/subjects/hot")
    Observable<Result<ListResult<SubjectBean>>> subjectList(@Query("size") int size);
    @GET("/w/system/v1/subjects")
    Observable<Result<ListResult<SubjectBean>>> subjectList(@Query("from") int from, @Query("size") int size);

    /**
     * Banners come back as SubjectBean lists, the same type the subject calls return.
     */
    @GET("/w/system/v1/banners")
    Observable<Result<ListResult<SubjectBean>>> bannerList(@Query("size") int size);
}
