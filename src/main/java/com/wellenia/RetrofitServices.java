package com.wellenia;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The requests RetrofitUtil sends. A url is taken relative to the base URL; the overloads without
 * one, and uploads, go to the base URL itself. A token goes in the "token" header.
 */
public interface RetrofitServices {

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @POST
    Call<String> commitJson(@Url String url, @Header("token") String token, @Body RequestBody body);

    @POST
    Call<String> commitJson(@Url String url, @Body RequestBody body);

    @GET
    Call<String> get(@Url String url, @Header("token") String token, @QueryMap Map<String, Object> params);

    @GET
    Call<String> get(@Url String url, @QueryMap Map<String, Object> params);

    @GET(".")
    Call<String> get(@QueryMap Map<String, Object> params);

    @GET
    Call<String> getNews(@Url String url);

    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url, @Header("token") String token, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(".")
    Call<String> post(@FieldMap Map<String, Object> params);

    @POST(".")
    Call<String> uploadFile(@Body MultipartBody body);
}
