/*
 * Retrofit endpoints: GET api/login with a token query, and GET api/version with a type query.
 */
package com.talvevia.yjtshare.util;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    //获取登录状态
    @GET("api/login")
    Call<LoginBean> getLogin(@Query("token") String token);

    //获取最新版本信息
    @GET("api/version")
    Call<VersionInfoBean> getVersionInfo(@Query("type") String type);
}
