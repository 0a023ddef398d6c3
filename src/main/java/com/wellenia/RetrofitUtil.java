/*
 * Builds string-bodied HTTP requests through a fluent setter chain and routes each reply to a
 * SuccessListener or a FailureListener. The setters fill per-request fields. commitJson, get,
 * post, getNews and the two upload methods each choose a RetrofitServices call, and call()
 * registers it under the tag, enqueues it and passes a 200 body to handleResponse. An optional
 * cache under cacheKey keeps JSON wrappers in CacheManager: updateCache writes fresh results,
 * readCache supplies them when offline or, in getNews, before the request, and a live entry
 * silences error reports. RetrofitClient must be built first, because the services, base URL,
 * context and debug flag come from its static fields. downloadFile stands apart: it builds its own
 * client and hands the raw body to the caller's callback.
 */
package com.wellenia;

import android.text.TextUtils;
import android.util.Log;

import com.wellenia.Listener.FailureListener;
import com.wellenia.Listener.ProgressListener;
import com.wellenia.Listener.SuccessListener;
import com.wellenia.interceptor.LoggingInterceptor;
import com.wellenia.utils.CacheManager;
import com.wellenia.utils.NetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitUtil {

    private String url;
    private String token;
    private String tag;
    /**
     * Replaced through setParams, which has already turned null values into empty strings. The map
     * also supplies the form fields of an upload.
     */
    private Map<String, Object> params = new HashMap<>();
    private SuccessListener success;
    private FailureListener failure;
    /**
     * Lifetime in milliseconds of the entries updateCache writes, since readCache compares it with
     * System.currentTimeMillis. The default of 1 keeps an entry live for one millisecond, and -1
     * stops writes.
     */
    private long cacheTime = 1;
    /**
     * Null or empty turns caching off: readCache returns null and updateCache writes nothing.
     */
    private String cacheKey;
    /** Set when getNews has already delivered the live cache entry. */
    private boolean cacheServed;

    /**
     * Handles three body shapes: a "success" flag, a "status" string, or "code" plus "data". A
     * body that isn't JSON, or lacks a field read with getString or get, goes to failure as it
     * came.
     */
    private void handleResponse(String json) {
        try {
            String message;
            JSONObject jsonObject = new JSONObject(json);
            // Example: {"success":false,"code":401,"message":"denied"} reaches failure as
            // "(401)denied"; a body with neither code nor message gives "(0)".
            if (jsonObject.has("success")) {
                if (!jsonObject.getBoolean("success")) {
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    } else {
                        message = "";
                    }
                    int code;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    } else {
                        code = 0;
                    }
                    failure.onError("(" + code + ")" + message);
                    return;
                }
                // When success is true but "result" is absent, neither listener is called.
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    success.onSuccess(result);
                    // The delivered "result" is what is cached, so an offline read serves it.
                    if (!TextUtils.isEmpty(cacheKey)) {
                        updateCache(cacheKey, result);
                    }
                }
            } else if (jsonObject.has("status")) {
                // The match is exact and case-sensitive, so "success" or "Success" counts as a
                // failure status.
                if (jsonObject.getString("status").equals("SUCCESS")) {
                    // readCache must run before updateCache. When getNews has served the live
                    // entry, the fresh data is only stored, not delivered; get() and post()
                    // deliver it. Without a cacheKey readCache is null, so data is always delivered.
                    if (readCache() == null || !cacheServed) {
                        updateCache(cacheKey, jsonObject.getString("data"));
                        success.onSuccess(jsonObject.getString("data"));
                        return;
                    }
                    updateCache(cacheKey, jsonObject.getString("data"));
                    return;
                } else if (readCache() == null && failure != null) {
                    failure.onError("error: 请求失败");
                    return;
                }
            } else if (jsonObject.has("data") && jsonObject.get("data") != null
                    && jsonObject.get("code").toString().equals("0")) {
                success.onSuccess(json + "");
            } else {
                failure.onError(json + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (failure != null) {
                failure.onError(json + "");
            }
        }
    }

    /**
     * 调用此方法下载，
     *
     * @param url      文件url
     * @param listener 进度监听，
     *                 不在主线程
     * @param callback 回调，在单独的后台线程
     */
    public static void downloadFile(String url, final ProgressListener listener,
                                    Callback<ResponseBody> callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (RetrofitClient.isdebug) {
            builder.addInterceptor(new LoggingInterceptor());
        }
        //增加拦截器
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());

                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), listener))
                        .build();
            }
        });

        //控制 callback 运行线程; its thread ends once idle, after the callback
        ExecutorService callbackThread = Executors.newCachedThreadPool();

        //创建请求客户端
        OkHttpClient client = builder.build();

        //创建retrofit客户端
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitClient.url + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(callbackThread)
                .client(client).build();

        // The callback runs on a new executor's thread instead of Retrofit's default; no tag or
        // cache handling applies here.
        RetrofitServices retrofitServices = retrofit.create(RetrofitServices.class);

        // Being static, this method reads no builder fields. The base URL comes from
        // RetrofitClient.url, so setBaseUrl must have run first.
        Call<ResponseBody> call = retrofitServices.downloadFile(url);
        call.enqueue(callback);
    }


    /**
     * Set this before sending: handleResponse and the 200-with-null-body path call failure without
     * checking it for null.
     */
    public RetrofitUtil Failure(FailureListener failure) {
        this.failure = failure;
        return this;
    }

    /**
     * success is called without a null check in handleResponse, and in getNews when a live cache
     * entry exists.
     */
    public RetrofitUtil Success(SuccessListener success) {
        this.success = success;
        return this;
    }

    /**
     * Common send path for every request method here except downloadFile. The call is stored under
     * tag before it is enqueued, so RetrofitClient.removeCall(tag) can cancel it while it is in
     * flight; both callbacks unregister it before dispatching.
     */
    public void call(final Call<String> call) {
        if (!TextUtils.isEmpty(tag)) {
            RetrofitClient.putCall(tag, call);
        }
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // removeCall cancels and unregisters the call stored under the tag.
                if (!TextUtils.isEmpty(tag)) {
                    RetrofitClient.removeCall(tag);
                }
                // Only exactly 200 reaches handleResponse; any other code, 201 or 204 included,
                // takes the error branch.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        handleResponse(response.body());
                    } else {
                        failure.onError("(" + response.code() + ")" + "response.body is null");
                    }
                } else {
                    // A live cache entry suppresses the error report. With no failure listener,
                    // the error body is left unread.
                    if (readCache() == null) {
                        if (failure != null) {
                            try {
                                ResponseBody errorBody = response.errorBody();
                                if (errorBody == null) {
                                    failure.onError("未知异常");
                                    return;
                                }
                                // Lines are joined without separators: an error body of "bad" and
                                // "input" on two lines with code 400 reaches failure as
                                // "(400)badinput". An IOException while reading is only printed.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(errorBody.byteStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                failure.onError("(" + response.code() + ")" + sb.toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                if (!TextUtils.isEmpty(tag)) {
                    RetrofitClient.removeCall(tag);
                }
                // As on the error branch, a live cache entry makes a failure silent. A call
                // cancelled through RetrofitClient.removeCall also arrives here.
                if (readCache() == null) {
                    if (failure != null) {
                        // A timeout gets a fixed network message instead of the exception text.
                        // Other throwables pass their message through, and a throwable without a
                        // message gets a generic server-error text.
                        if (throwable instanceof SocketTimeoutException) {
                            failure.onError("网络连接失败，请检查网络设置");
                            if (RetrofitClient.isdebug) {
                                Log.e("HttpUtil", throwable.getMessage());
                            }
                        } else if (throwable != null && throwable.getMessage() != null) {
                            failure.onError(throwable.getMessage());
                            if (RetrofitClient.isdebug) {
                                Log.e("HttpUtil", throwable.getMessage());
                            }
                        } else {
                            failure.onError("请求失败：未知错误：服务器异常");
                            if (RetrofitClient.isdebug) {
                                Log.e("HttpUtil", "请求失败：未知错误：服务器异常");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Mutates and returns the caller's map rather than a copy; a null argument becomes a new empty
     * map. put on an existing key is not a structural change, so replacing values inside the
     * entrySet loop does not throw. Example: {a=null, b=1} becomes {a="", b=1}.
     */
    public Map<String, Object> checkParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                params.put(entry.getKey(), "");
            }
        }
        return params;
    }

    /**
     * Sends json as the request body with a UTF-8 application/json media type. It uses the token
     * variant of the service call when token is non-empty, and params are not sent.
     */
    public void commitJson(String json) {
        // Offline, with a cacheKey and a success listener, a live cache entry is delivered in
        // place of a request. Otherwise, or when there is no entry, failure gets the no-network
        // message. Nothing is sent in either case.
        if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
            if (!TextUtils.isEmpty(cacheKey) && success != null) {
                if (readCache() != null) {
                    success.onSuccess(readCache());
                    return;
                }
                if (failure != null) {
                    failure.onError("网络无连接，请检查网络!");
                }
                return;
            }
            if (failure != null) {
                failure.onError("网络无连接，请检查网络!");
            }
            return;
        }
        // A null service means RetrofitClient's build() has not run.
        if (RetrofitClient.getRetrofitServices() == null) {
            if (failure != null) {
                failure.onError("mApiServices  has not be initialized");
                return;
            }
        }
        Call<String> call;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
        if (!TextUtils.isEmpty(token)) {
            call = RetrofitClient.getRetrofitServices().commitJson(url, token, requestBody);
        } else {
            call = RetrofitClient.getRetrofitServices().commitJson(url, requestBody);
        }
        call(call);
    }

    /**
     * Runs the same offline and service checks as commitJson, then picks one of three service
     * calls: url and token, url only, or params alone when url is empty. params go with every
     * variant.
     */
    @SuppressWarnings("unused")
    public void get() {
        if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
            if (!TextUtils.isEmpty(cacheKey) && success != null) {
                if (readCache() != null) {
                    success.onSuccess(readCache());
                    return;
                }
                if (failure != null) {
                    failure.onError("网络无连接，请检查网络!");
                }
                return;
            }
            if (failure != null) {
                failure.onError("网络无连接，请检查网络!");
            }
            return;
        }
        if (RetrofitClient.getRetrofitServices() == null) {
            if (failure != null) {
                failure.onError("mApiServices  has not be initialized");
                return;
            }
        }
        Call<String> call;
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(token)) {
                call = RetrofitClient.getRetrofitServices().get(url, token, params);
            } else {
                call = RetrofitClient.getRetrofitServices().get(url, params);
            }
        } else {
            call = RetrofitClient.getRetrofitServices().get(params);
        }
        call(call);
    }

    /**
     * Unlike get(), a live cache is delivered first and the request still goes out; the status
     * branch of handleResponse then only refreshes the cache. success must be set when an entry
     * exists.
     */
    public void getNews() {
        // 有缓存时先返回缓存，随后仍请求网络
        if (readCache() != null) {
            success.onSuccess(readCache());
            cacheServed = true;
        } else {
            // Connectivity is checked only when no live entry exists. With one, the request is
            // sent even offline, and onFailure stays silent because readCache still finds the
            // entry.
            if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
                if (failure != null) {
                    failure.onError("网络无连接，请检查网络!");
                }
                return;
            }
        }
        if (RetrofitClient.getRetrofitServices() == null) {
            if (failure != null) {
                failure.onError("mApiServices  has not be initialized");
                return;
            }
        }
        // Only url is passed; params and token set on this instance are not sent.
        Call<String> call = RetrofitClient.getRetrofitServices().getNews(url);
        call(call);
    }

    /**
     * Same checks and three-way choice as get(), using the post service calls.
     */
    @SuppressWarnings({"unused", "deprecation"})
    public void post() {
        if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
            if (!TextUtils.isEmpty(cacheKey) && success != null) {
                if (readCache() != null) {
                    success.onSuccess(readCache());
                    return;
                }
                if (failure != null) {
                    failure.onError("网络无连接，请检查网络!");
                }
                return;
            }
            if (failure != null) {
                failure.onError("网络无连接，请检查网络!");
            }
            return;
        }
        if (RetrofitClient.getRetrofitServices() == null) {
            if (failure != null) {
                failure.onError("mApiServices has not be initialized");
                return;
            }
        }
        Call<String> call;
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(token)) {
                call = RetrofitClient.getRetrofitServices().post(url, token, params);
            } else {
                call = RetrofitClient.getRetrofitServices().post(url, params);
            }
        } else {
            call = RetrofitClient.getRetrofitServices().post(params);
        }
        call(call);
    }

    /**
     * cacheTime is in milliseconds: for example, setCache("news", 60000) keeps each written entry
     * live for one minute. -1 stops updateCache from writing, but readCache still serves entries
     * already stored.
     */
    @SuppressWarnings("unused")
    public RetrofitUtil setCache(String key, long cacheTime) {
        this.cacheKey = key;
        this.cacheTime = cacheTime;
        return this;
    }

    public RetrofitUtil setParams(Map<String, Object> params) {
        this.params = checkParams(params);
        return this;
    }

    /**
     * Two live requests that share a tag share one map slot. The later call replaces the earlier
     * one, and whichever request finishes first cancels and removes the slot's call, which may
     * belong to the other request.
     */
    public RetrofitUtil setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Null or empty selects the service variants that take no token.
     */
    public RetrofitUtil setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * In get and post, null or empty selects the params-only variant.
     */
    public RetrofitUtil setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Unlike get and post, there is no cache fallback when offline. It builds its own OkHttp
     * client from RetrofitClient.url and the debug flag, without RetrofitClient's 20-second
     * timeouts, yet still sends through call(), so tag tracking and handleResponse apply.
     */
    @SuppressWarnings("unused")
    public void uploadFile(FileBean uploadFileBean) {
        if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
            if (failure != null) {
                failure.onError("网络无连接，请检查网络!");
            }
            return;
        }
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (params != null) {
            for (String key : params.keySet()) {
                // Each value is cast to String, so params must hold only strings; setParams has
                // already turned nulls into empty strings.
                requestBuilder.addFormDataPart(key, (String) params.get(key));
            }
        }
        //通过多表单来设置loadFile
        requestBuilder.addFormDataPart(uploadFileBean.getName(),               // 请求体参数名称
                uploadFileBean.getFile().getName(),  // 文件名称
                uploadFileBean.getProgressRequestBody());// 请求体
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (RetrofitClient.isdebug) {
            builder.addInterceptor(new LoggingInterceptor());
        }
        OkHttpClient client = builder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitClient.url + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();
        RetrofitServices retrofitServices = retrofit.create(RetrofitServices.class);
        Call<String> call = retrofitServices.uploadFile(requestBuilder.build());
        call(call);
    }

    /**
     * Same as uploadFile, but one file part is added per bean, in list order, after the form
     * fields. Beans that share a name become separate parts under that name.
     */
    @SuppressWarnings("unused")
    public void uploadFiles(List<FileBean> uploadFileBeans) {
        if (!NetUtil.isConnected(RetrofitClient.mApplicationContext)) {
            if (failure != null) {
                failure.onError("网络无连接，请检查网络!");
            }
            return;
        }
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (params != null) {
            for (String key : params.keySet()) {
                requestBuilder.addFormDataPart(key, (String) params.get(key));
            }
        }
        for (int i = 0; i < uploadFileBeans.size(); i++) {
            FileBean uploadFileBean = uploadFileBeans.get(i);
            //通过多表单来设置loadFile
            requestBuilder.addFormDataPart(uploadFileBean.getName(),               // 请求体参数名称
                    uploadFileBean.getFile().getName(),  // 文件名称
                    uploadFileBean.getProgressRequestBody());// 请求体
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (RetrofitClient.isdebug) {
            builder.addInterceptor(new LoggingInterceptor());
        }
        OkHttpClient client = builder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitClient.url + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();
        RetrofitServices retrofitServices = retrofit.create(RetrofitServices.class);
        Call<String> call = retrofitServices.uploadFile(requestBuilder.build());
        call(call);
    }

    /**
     * Returns the cached data only while the current time is at most cacheStartTime + cacheTime.
     * It deletes an expired entry as a side effect, so a second call then returns null. Example:
     * an entry written at 1000 with cacheTime 60000 is served until 61000 and removed after that.
     */
    private String readCache() {
        String data = null;
        try {
            if (!TextUtils.isEmpty(cacheKey)) {
                // An absent entry becomes an empty string, which org.json cannot parse; the
                // JSONException is caught and the result stays null.
                String cachedJson = CacheManager.getInstance().getCache(cacheKey) != null ? CacheManager.getInstance().getCache(cacheKey) : "";
                JSONObject jsonObject = new JSONObject(cachedJson);
                if (jsonObject.has("data")) {
                    data = jsonObject.getString("data");
                }
                long cacheStartTime = 0;
                if (jsonObject.has("cacheStartTime")) {
                    cacheStartTime = jsonObject.getLong("cacheStartTime");
                }
                // Missing fields count as 0: an entry lacking cacheTime expires one millisecond
                // after it was written, and one lacking cacheStartTime is already expired.
                long cacheTime = 0;
                if (jsonObject.has("cacheTime")) {
                    cacheTime = jsonObject.getLong("cacheTime");
                }
                if (System.currentTimeMillis() > cacheStartTime + cacheTime) {
                    data = null;
                    CacheManager.getInstance().removeCache(cacheKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Stores {cacheTime, cacheStartTime: now, data: json} as a string under the key, which
     * readCache later unpacks. The cacheKey parameter shadows the field of the same name.
     */
    private void updateCache(String cacheKey, String json) {
        if (cacheTime != -1 && !TextUtils.isEmpty(cacheKey)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cacheTime", cacheTime);
                jsonObject.put("cacheStartTime", System.currentTimeMillis());
                jsonObject.put("data", json);
                CacheManager.getInstance().setCache(cacheKey, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
