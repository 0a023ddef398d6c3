/*
 * Logs each request's method and URL before it is sent. It then logs the status, the URL, the time
 * taken and up to 4096 bytes of the reply body.
 */
package com.wellenia.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Debug log of each request and its reply; the body is peeked, not consumed. */
public class LoggingInterceptor implements Interceptor {

    private static final String TAG = "HttpUtil";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d(TAG, "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // Nanoseconds divided by 1000000 give whole milliseconds. peekBody copies at most 4096
        // bytes, so a longer body is cut short in the log.
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.nanoTime() - start) / 1000000 + "ms) "
                + response.peekBody(4096).string());
        return response;
    }
}
