/*
 * Builds the RetrofitClient once with the base URL. It then sends one RetrofitUtil request for
 * each of get, news, post, json and upload whose system property is set, in that order, and last a
 * download if -Ddownload is set. Each listener, progress callbacks included, only adds a line to
 * one shared queue. The main thread drains that queue after each request, so one request's output
 * is printed before the next request is sent. The same params map and token go with every request.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;

import com.wellenia.FileBean;
import com.wellenia.ProgressRequestBody;
import com.wellenia.RetrofitClient;
import com.wellenia.RetrofitUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.dcloud.HBuilder.Start;

/**
 * Library example: the request wrapper against a server of yours (-Dbase, default
 * http://127.0.0.1:8082). Each request given is sent and what reaches the listeners is printed:
 * -Dget=path, -Dnews=path, -Dpost=path (with -Dparams=k=v,k2=v2 and -Dtoken), -Djson=path with -Dbody=JSON,
 * -Dupload=FILE (to the base URL, with the params) and -Ddownload=path (progress printed).
 */
public class RetrofitExample implements Start.Example {
    /** Prints what arrives until the request has been quiet for a second. */
    private static void print(BlockingQueue<String> results) throws InterruptedException {
        // Waits up to 20 s for the first line, then keeps printing while lines arrive at most 1 s
        // apart. A request with no answer within 20 s prints nothing.
        for (String result = results.poll(20, TimeUnit.SECONDS); result != null; result = results.poll(1, TimeUnit.SECONDS)) {
            System.out.println("== " + result);
        }
    }

    @Override
    public void run(Activity host) throws Exception {
        // The built client is not kept in a variable; every request below is created after build()
        // has run.
        new RetrofitClient.RetrofitClientBuilder(host.getApplicationContext()).isDebug(true)
                .setBaseUrl(System.getProperty("base", "http://127.0.0.1:8082")).build();
        Map<String, Object> params = new HashMap<>();
        // Pieces are split on commas and then on the first '=', so "a=1=2" gives key a with value
        // "1=2". A piece without '=' is skipped, and an unset property yields one empty piece,
        // which leaves the map empty.
        for (String pair : System.getProperty("params", "").split(",")) {
            if (pair.contains("=")) {
                params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // A blocking queue lets callbacks add lines from whatever thread they run on while the
        // main thread polls.
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        for (String kind : new String[]{"get", "news", "post", "json", "upload"}) {
            String value = System.getProperty(kind);
            if (value == null) {
                continue;
            }
            // An unset -Dtoken passes null as the token.
            RetrofitUtil request = new RetrofitUtil().setUrl(value).setToken(System.getProperty("token")).setParams(params)
                    .Success(data -> results.add("onSuccess " + data)).Failure(message -> results.add("onError " + message));
            System.out.println("== " + kind + " " + value);
            if ("get".equals(kind)) {
                request.get();
            } else if ("news".equals(kind)) {
                request.getNews();
            } else if ("post".equals(kind)) {
                request.post();
            } else if ("json".equals(kind)) {
                request.commitJson(System.getProperty("body", "{}"));
            } else {
                // For upload, the property value is a local file path. The file is sent as the
                // part "file", wrapped so that each progress callback adds a line.
                File file = new File(value);
                request.uploadFile(new FileBean("file", file, new ProgressRequestBody(
                        RequestBody.create(MediaType.parse("application/octet-stream"), file),
                        (written, length, done) -> results.add("upload progress " + written + "/" + length + " done=" + done))));
            }
            // Draining here keeps the output of each request together.
            print(results);
        }
        if (System.getProperty("download") != null) {
            System.out.println("== download " + System.getProperty("download"));
            RetrofitUtil.downloadFile(System.getProperty("download"),
                    (read, length, done) -> results.add("progress " + read + "/" + length + " done=" + done),
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // bytes() reads the whole body to count it; if that throws, or the
                                // body is null, the exception text is queued instead.
                                results.add("onResponse " + response.code() + ", " + response.body().bytes().length + " bytes");
                            } catch (Exception e) {
                                results.add("onResponse " + response.code() + ", " + e);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            results.add("onFailure " + t);
                        }
                    });
            // The download's progress lines and final callback all go through the same queue and
            // are drained here.
            print(results);
        }
    }
}
