/*
 * Hands out the current Retrofit or builds one for a given base URL.
 */
package cn.hz.ycqy.wonder.network;

import retrofit2.Retrofit;

public interface RetrofitProvider {

    Retrofit getRetrofit();

    Retrofit createRetrofit(String baseUrl);

}
