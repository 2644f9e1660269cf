/*
 * Builds the app's Retrofit from the host in ConfigStore and rebuilds it when that host changes,
 * always on one shared OkHttpClient. That client keeps its cookies through ConfigStore. An
 * interceptor adds session, ts and sign query parameters to every request, where sign is an MD5
 * over the method, path, sorted parameters, a body digest and the stored secret. ConfigStore is
 * read on each request, so a new secret or session applies at once.
 */
package cn.hz.ycqy.wonder.network;

import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import cn.hz.ycqy.wonder.Constants;
import cn.hz.ycqy.wonder.util.Md5Utils;

public class RetrofitProviderImpl implements RetrofitProvider {

    private static RetrofitProviderImpl self;

    private ConfigStore configStore;
    private String baseUrl;
    private Retrofit retrofit;
    private OkHttpClient okHttpClient;
    private CookieJar cookieJar;

    /**
     * Unsynchronized singleton; the ConfigStore from the first call is kept and later arguments
     * are ignored.
     */
    public static RetrofitProvider getInstance(ConfigStore configStore) {
        if (self == null) {
            self = new RetrofitProviderImpl(configStore);
        }
        return self;
    }

    private RetrofitProviderImpl(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public Retrofit getRetrofit() {
        if (configStore == null) {
            return null;
        }

        // Comparing with the last host means repeated calls return the cached Retrofit and only a
        // changed host builds a new one; an empty host yields null.
        String newBaseUrl = configStore.getHttpHost();
        if (!TextUtils.isEmpty(newBaseUrl)) {
            if (!newBaseUrl.equals(baseUrl)) {
                baseUrl = newBaseUrl;
                retrofit = createRetrofit(baseUrl);
            }
            return retrofit;
        }

        return null;
    }

    @Override
    public Retrofit createRetrofit(String baseUrl) {
        if (configStore == null) {
            return null;
        }

        // Rebuilt instances reuse the cached OkHttpClient, so cookies and the signing interceptor
        // carry over when the host changes.
        return new Retrofit.Builder().baseUrl(baseUrl).client(createHttpClient())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
    }

    private OkHttpClient createHttpClient() {
        if (okHttpClient != null) {
            return okHttpClient;
        }

        // Created once with the client. savedCookies is the list from ConfigStore, loaded lazily,
        // then changed and written back in place.
        cookieJar = new CookieJar() {

            List<Cookie> savedCookies;

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie cookie : cookies) {
                    mergeCookie(cookie);
                }
                // The whole list is persisted after each response. OkHttp loads cookies for a
                // request before it saves the response's cookies, and that load is what fills
                // savedCookies before mergeCookie uses it.
                configStore.setCookies(savedCookies);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> sessionCookies = new ArrayList<>();
                if (savedCookies == null) {
                    savedCookies = configStore.getCookies();
                }
                for (Cookie cookie : savedCookies) {
                    // Only cookies that Cookie.matches accepts for this URL are sent.
                    if (cookie.matches(url)) {
                        sessionCookies.add(cookie);
                    }
                }
                return sessionCookies;
            }

            private void mergeCookie(Cookie cookie) {
                for (int i = 0; i < savedCookies.size(); i++) {
                    Cookie saved = savedCookies.get(i);
                    // A cookie with the same name, domain and path replaces the old one at its
                    // position; any other cookie is appended.
                    if (cookie.name().equals(saved.name()) && cookie.domain().equals(saved.domain()) &&
                            cookie.path().equals(saved.path())) {
                        savedCookies.set(i, cookie);
                        return;
                    }
                }
                savedCookies.add(cookie);
            }

        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15000, Constants.timeUnit).writeTimeout(60000, Constants.timeUnit).readTimeout(20000, Constants.timeUnit);
        builder.cookieJar(cookieJar);
        builder.addInterceptor(chain -> {
            SortedMap<String, String> params = new TreeMap<>();
            String secret = configStore.getSecret();
            String session = configStore.getSession();
            // Seconds since the epoch; the same string goes into the signed text and into the
            // query.
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            params.put("ts", ts);
            params.put("session", session);
            // Without a stored secret the request still carries a sign parameter, but its value is
            // empty.
            String sign = TextUtils.isEmpty(secret) ? "" : buildSign(chain.request(), params, secret);
            // The parameters are appended after signing, so the signed URL is the caller's
            // original one without session, ts or sign.
            HttpUrl url = chain.request().url().newBuilder().addQueryParameter("session", session)
                    .addQueryParameter("ts", ts).addQueryParameter("sign", sign).build();
            Request request = chain.request().newBuilder().url(url).build();
            return chain.proceed(request);
        });

        okHttpClient = builder.build();
        return okHttpClient;
    }

    private static String buildSign(Request request, SortedMap<String, String> params, String secret) {
        RequestBody requestBody = request.body();
        String requestBodyStr = "";
        if (requestBody != null) {
            Buffer requestBuffer = new Buffer();
            try {
                requestBody.writeTo(requestBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = requestBody.contentType();
            // The body is read back in its declared charset, or UTF-8 by default, and only its MD5
            // enters the signed text.
            requestBodyStr = Md5Utils.md5(requestBuffer.readString(
                    contentType != null ? contentType.charset(charset) : charset));
        }
        HttpUrl url = request.url();

        StringBuilder buffer = new StringBuilder();
        buffer.append(request.method()).append("&").append(url.encodedPath()).append("&");
        for (String name : url.queryParameterNames()) {
            // Only the first value of a repeated query key is signed, and the TreeMap sorts all
            // keys. For example, GET /a?b=1 with session s and ts 100 hashes
            // GET&/a&b=1&session=s&ts=100& followed by the secret.
            params.put(name, url.queryParameterValues(name).get(0));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        if (!TextUtils.isEmpty(requestBodyStr)) {
            buffer.append(requestBodyStr).append("&");
        }
        buffer.append(secret);
        return Md5Utils.md5(buffer.toString());
    }

}
