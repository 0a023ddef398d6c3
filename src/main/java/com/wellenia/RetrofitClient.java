/*
 * Holds app-wide Retrofit state in static fields that RetrofitUtil reads: the service proxy, the
 * context, the base URL and the debug flag, plus a tag-to-Call map used to cancel requests by tag.
 * RetrofitClientBuilder.build() creates an OkHttp client with 20-second connect, read and write
 * timeouts and optional logging. It then creates a Retrofit instance with a scalars converter, and
 * the private constructor publishes the context and services statics. setBaseUrl and isDebug write
 * their statics at once, so isDebug must come before build for logging to be added.
 */
package com.wellenia;

import android.content.Context;

import com.wellenia.interceptor.LoggingInterceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {

    public static Context mApplicationContext;// 上下文
    private static volatile RetrofitServices mRetrofitServices; // 接口类
    /**
     * Keyed by tag. removeCall cancels and drops the entry; putCall with an existing tag
     * replaces the stored call.
     */
    private static Map<String, Call> CALL_MAP = new HashMap<>();
    /**
     * Read by build(), downloadFile and the upload methods when they create clients, so a change
     * after build affects only clients created later.
     */
    public static boolean isdebug;
    public static String url = "";

    private RetrofitClient(Context context, RetrofitServices apiServices) {
        mApplicationContext = context;
        mRetrofitServices = apiServices;
    }

    public static RetrofitServices getRetrofitServices() {
        return mRetrofitServices;
    }

    /**
     * If a call was already stored under this tag, it is replaced without being cancelled.
     */
    public static void putCall(String tag, Call call) {
        synchronized (RetrofitClient.class) {
            synchronized (CALL_MAP) {
                CALL_MAP.put(tag, call);
            }
        }
    }

    public static void removeCall(String tag) {
        synchronized (RetrofitClient.class) {
            synchronized (CALL_MAP) {
                // Only the call stored under this very tag: "order" leaves "orderList" running.
                for (String key : CALL_MAP.keySet()) {
                    if (key.equals(tag)) {
                        Call call = CALL_MAP.get(key);
                        if (!call.isCanceled()) {
                            call.cancel();
                        }
                        // Dropped from the map too; the loop ends here, so the removal is safe.
                        CALL_MAP.remove(key);
                        break;
                    }
                }
            }
        }
    }

    public static class RetrofitClientBuilder {
        private Context applicationContext;
        private String baseUrl;

        public RetrofitClientBuilder(Context context) {
            applicationContext = context;
        }

        public RetrofitClient build() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (isdebug) {
                builder.addInterceptor(new LoggingInterceptor());
            }
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            OkHttpClient okHttpClient = builder.build();
            Retrofit retrofit = new Retrofit
                    .Builder()
                    .baseUrl(baseUrl + "/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(okHttpClient).build();
            // Callers need nothing from the returned instance; its effect is the constructor's
            // writes to the static fields.
            RetrofitServices apiServices = retrofit.create(RetrofitServices.class);
            return new RetrofitClient(applicationContext, apiServices);
        }

        public RetrofitClientBuilder isDebug(boolean b) {
            isdebug = b;
            return this;
        }

        public RetrofitClientBuilder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            url = baseUrl;
            return this;
        }
    }
}
