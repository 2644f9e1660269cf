/*
 * Uploads a local image in two steps: a ticket is fetched from the app server, then the file is
 * sent to the OSS url that the ticket names, and the final url reaches an UploadCallback.
 * uploadImage and uploadJson differ only in how the ticket is requested. Both go through
 * subscribeUpload, which chains requestOss by flatMap, runs the chain on the io scheduler and
 * delivers on the main thread. requestOss stores the ticket's url in cachedUrl, which the
 * subscriber reads and clears, so overlapping uploads on one instance share that field.
 */
package cn.hz.ycqy.wonder.http;

import android.net.Uri;
import android.text.TextUtils;

import cn.hz.ycqy.wonder.bean.UploadTicket;
import cn.hz.ycqy.wonder.bean.OssResponse;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.http.api.SystemApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OssUploader {
    /**
     * Set by requestOss from the ticket; when it is non-null, it is reported instead of the OSS
     * response and then cleared.
     */
    String cachedUrl;
    UploadCallback callback;
    private String uploadPath;
    private RetrofitProvider apiProvider;

    public OssUploader(RetrofitProvider apiProvider, UploadCallback callback) {
        this.apiProvider = apiProvider;
        setCallback(callback);
    }

    public void setUploadPath(String uploadPath) {
        // The stored path gets the host from SharedPrefsConfig as a prefix, so callers pass only
        // the part after the host. uploadJson reads this field, so this setter must run first.
        this.uploadPath = SharedPrefsConfig.peekInstance().getHttpHost()+uploadPath;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void uploadImage(String imagePath) {
        Observable<UploadTicket> ticketObservable = apiProvider.getRetrofit()
                .create(SystemApi.class)
                .upload("image/png")
                .compose(RxHelper.rawResultTransformer());
        subscribeUpload(ticketObservable, imagePath);
    }

    public void uploadJson(String imagePath, String json) {
        // The json string becomes the body of the ticket request, not of the file upload.
        RequestBody requestBody = RequestBody.create(ParamsBuilder.JSON_TYPE, json);
        System.out.println("request url------------>"+uploadPath);
        Observable<UploadTicket> ticketObservable = apiProvider.getRetrofit()
                .create(SystemApi.class)
                .uploadShow(uploadPath, "image/png", requestBody)
                .compose(RxHelper.rawResultTransformer());
        subscribeUpload(ticketObservable, imagePath);
    }

    private void subscribeUpload(Observable<UploadTicket> ticketObservable, String imagePath) {
        ticketObservable
                .flatMap(ticket -> requestOss(ticket, imagePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (callback != null) {
                            // A url handed out with the upload ticket wins over the OSS response
                            if (cachedUrl != null) {
                                callback.onSuccess(cachedUrl);
                                cachedUrl = null;
                            } else if (responseBody != null) {
                                try {
                                    // The body is read as a string and parsed as OssResponse; a
                                    // failure to read it is reported through onError.
                                    OssResponse ossResponse = new Gson().fromJson(responseBody.string(), OssResponse.class);
                                    callback.onSuccess(ossResponse.url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onError(new RuntimeException("oss return null"));
                                }
                            } else {
                                callback.onError(new RuntimeException("oss return null"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    public Observable<ResponseBody> requestOss(UploadTicket ticket, String imagePath) {
        cachedUrl = ticket.url;
        // A new client and Retrofit are built for each upload, because the interceptor below
        // captures this ticket.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addInterceptor(logging);
        // Adds the headers OSS expects to every upload request
        clientBuilder.addInterceptor(chain -> {
            Request original = chain.request();
            // The Expires query value and the path of the OSS url are copied into the date and
            // bucketName headers on every request.
            String ossExpires = Uri.parse(ticket.ossUrl).getQueryParameter("Expires");
            String ossPath = Uri.parse(ticket.ossUrl).getPath();
            Request.Builder builder = original.newBuilder().header("content-type", "image/png");
            Request request = builder.header("content-md5", "")
                    .header("date", ossExpires)
                    .header("bucketName", ossPath)
                    .build();
            // The callback header is sent only when the ticket carries a non-empty callback.
            if (!TextUtils.isEmpty(ticket.callback)) {
                request = request.newBuilder().header("x-oss-callback", ticket.callback).build();
            }
            return chain.proceed(request);
        });
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder ossRetrofitBuilder = new Retrofit.Builder();
        // Retrofit.Builder.build fails without a base URL; the upload call itself is given
        // ticket.ossUrl.
        ossRetrofitBuilder.baseUrl("http://m.app.example/");
        ossRetrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        ossRetrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        ossRetrofitBuilder.client(client);
        Retrofit ossRetrofit = ossRetrofitBuilder.build();

        Api api = ossRetrofit.create(Api.class);

        return api.ossUpload(ticket.ossUrl, ParamsBuilder.fileRequestBody(imagePath));
    }

    /**
     * Receives the uploaded file's url or the error; both calls come from the subscriber after
     * observeOn, so they run on the main thread.
     */
    public interface UploadCallback {
        void onSuccess(String url);

        void onError(Throwable throwable);
    }
}
