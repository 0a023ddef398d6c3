/*
 * Checks RetrofitClient and RetrofitUtil against a local MockWebServer, whose URL plus "/api"
 * setUp installs as the base URL. Each request built with request() pushes "ok:" or "err:" strings
 * from its success and failure listeners into a blocking queue. result() polls that queue for up
 * to ten seconds, so tests can wait for answers that arrive on OkHttp threads. The tests cover
 * three success reply shapes and their error mapping, offline use of CacheManager entries, the
 * cache-first getNews, multipart upload with progress, download progress and cancelling a tagged
 * call.
 */
package com.wellenia;

import android.content.Context;
import android.net.ConnectivityManager;

import com.wellenia.utils.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RetrofitTest {

    private final MockWebServer server = new MockWebServer();
    /** What the listeners got, as "ok:data" or "err:message". */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        server.start();
        // Rebuilt for each test because each test gets a new server on its own port, and later
        // RetrofitUtil calls go to whatever base URL was built last.
        new RetrofitClient.RetrofitClientBuilder(RuntimeEnvironment.getApplication()).isDebug(true)
                .setBaseUrl(server.url("/api").toString()).build();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private RetrofitUtil request() {
        return new RetrofitUtil().Success(data -> results.add("ok:" + data)).Failure(message -> results.add("err:" + message));
    }

    private String result() throws InterruptedException {
        // Returns null after ten seconds with nothing queued, which the equality asserts then
        // report as a mismatch.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void getPostAndCommitJsonDeliverEachReplyShape() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":\"R1\"}"));
        // get() puts params in the query string and sends the token in a header named token.
        request().setUrl("list").setToken("t1").setParams(params("page", 2)).get();
        assertEquals("ok:R1", result());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /api/list?page=2", get.getMethod() + " " + get.getPath());
        assertEquals("t1", get.getHeader("token"));

        server.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\",\"data\":\"D2\"}"));
        // post() form-encodes params, turning the space into %20.
        request().setUrl("save").setParams(params("name", "x y")).post();
        assertEquals("ok:D2", result());
        RecordedRequest post = server.takeRequest();
        assertEquals("POST /api/save name=x%20y", post.getMethod() + " " + post.getPath() + " " + post.getBody().readUtf8());

        // For commitJson, a success hands on the whole body, not just its data field.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"id\":3}}"));
        request().setUrl("commit").commitJson("{\"id\":3}");
        assertEquals("ok:{\"code\":0,\"data\":{\"id\":3}}", result());
        RecordedRequest json = server.takeRequest();
        assertEquals("{\"id\":3}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    public void errorRepliesReachOnError() throws Exception {
        // A success:false reply becomes "(code)message": code 5 and message bad give "(5)bad".
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"code\":5,\"message\":\"bad\"}"));
        request().setUrl("a").get();
        assertEquals("err:(5)bad", result());
        // A status other than SUCCESS gives a fixed failure message.
        server.enqueue(new MockResponse().setBody("{\"status\":\"FAIL\"}"));
        request().setUrl("a").post();
        assertEquals("err:error: 请求失败", result());
        // commitJson with a nonzero code hands the whole body to the failure listener.
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"data\":\"x\"}"));
        request().setUrl("a").commitJson("{}");
        assertEquals("err:{\"code\":1,\"data\":\"x\"}", result());
        // An HTTP 500 is reported as "(500)" followed by the body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        request().setUrl("a").get();
        assertEquals("err:(500)boom", result());
        // A body that is not JSON is passed on unchanged as the message.
        server.enqueue(new MockResponse().setBody("oops"));
        request().setUrl("a").get();
        assertEquals("err:oops", result());
    }

    @Test
    public void offlineServesALiveCacheEntryElseReportsNoNetwork() throws Exception {
        // Only the result field R1 is delivered; the data field is ignored for this shape.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":\"R1\",\"data\":\"other\"}"));
        request().setUrl("list").setCache("list", 60000).get();
        assertEquals("ok:R1", result());
        // The entry is written just after onSuccess, on OkHttp's thread.
        for (int i = 0; i < 100 && CacheManager.getInstance().getCache("list") == null; i++) {
            Thread.sleep(10);
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the client treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Offline, get() answers from the live "list" entry, while post() with key "other" has no
        // entry and reports the no-network message.
        request().setUrl("list").setCache("list", 60000).get();
        assertEquals("ok:R1", result());
        request().setUrl("list").setCache("other", 60000).post();
        assertEquals("err:网络无连接，请检查网络!", result());
        // Only the first request reached the server; both offline answers came without a network
        // call.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void getNewsServesALiveCacheFirstAndOnlyRefreshesIt() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\",\"data\":\"N1\"}"));
        // Two replies are queued: the second getNews answers from the cached N1 and still fetches
        // N2.
        server.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\",\"data\":\"N2\"}"));
        request().setUrl("news").setCache("news", 60000).getNews();
        assertEquals("ok:N1", result());
        for (int i = 0; i < 100 && CacheManager.getInstance().getCache("news") == null; i++) {
            Thread.sleep(10);
        }
        request().setUrl("news").setCache("news", 60000).getNews();
        assertEquals("ok:N1", result());
        // Both requests must have reached the server before the cache is polled for N2.
        server.takeRequest();
        server.takeRequest();
        for (int i = 0; i < 100 && CacheManager.getInstance().getCache("news").contains("N1"); i++) {
            Thread.sleep(10);
        }
        assertTrue(CacheManager.getInstance().getCache("news").contains("\"data\":\"N2\""));
        // The refresh only rewrites the cache; no second result reaches the listeners.
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
        // Online, get() delivers the fresh data although an entry is live.
        server.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\",\"data\":\"N3\"}"));
        request().setUrl("news").setCache("news", 60000).get();
        assertEquals("ok:N3", result());
    }

    @Test
    public void uploadSendsParamsAndTheWholeFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // Byte i holds i mod 256, giving file content that can be found inside the multipart body.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        final BlockingQueue<Long> done = new LinkedBlockingQueue<>();
        // The wrapper reports progress, and this listener keeps only the written count from the
        // finished call.
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("image/jpeg"), file),
                (written, length, finished) -> {
                    if (finished) {
                        done.add(written);
                    }
                });
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":\"stored\"}"));
        request().setParams(params("user", "u1")).uploadFile(new FileBean("file", file, body));
        assertEquals("ok:stored", result());
        // The finished call must report all 20000 bytes written.
        assertEquals(Long.valueOf(20000), done.poll(1, TimeUnit.SECONDS));

        RecordedRequest upload = server.takeRequest();
        // With no setUrl, the upload posts to the base path.
        assertEquals("POST /api/", upload.getMethod() + " " + upload.getPath());
        byte[] sent = upload.getBody().readByteArray();
        // ISO-8859-1 maps each byte to one char, so the raw file bytes can be searched as text.
        String text = new String(sent, "ISO-8859-1");
        // The user param is its own part, with Content-Length 2 for u1.
        assertTrue(text.contains("name=\"user\"\r\nContent-Length: 2\r\n\r\nu1\r\n"));
        assertTrue(text.contains("name=\"file\"; filename=\"photo.jpg\""));
        assertTrue(text.contains(new String(bytes, "ISO-8859-1")));
    }

    @Test
    public void downloadReportsProgressToItsEnd() throws Exception {
        // The body is 50000 zero bytes.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[50000])));
        final BlockingQueue<String> progress = new LinkedBlockingQueue<>();
        // downloadFile is static and takes a plain Retrofit callback, so this callback feeds the
        // results queue by hand.
        RetrofitUtil.downloadFile("files/a.bin", (read, length, finished) -> progress.add(read + "/" + length + " " + finished),
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            results.add("ok:" + response.body().bytes().length);
                        } catch (IOException e) {
                            results.add("err:" + e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        results.add("err:" + t);
                    }
                });
        assertEquals("ok:50000", result());
        assertEquals("/api/files/a.bin", server.takeRequest().getPath());
        String last = null;
        // Drains the queue, keeping only the last progress step, which must be the full length
        // with finished true.
        for (String step = progress.poll(); step != null; step = progress.poll()) {
            last = step;
        }
        assertEquals("50000/50000 true", last);
    }

    @Test
    public void cancelByTagCancelsOnlyThatRequest() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each reply echoes its path after a one-second body delay, so both calls are
                // still pending when the cancel runs.
                return new MockResponse().setBody("{\"success\":true,\"result\":\"" + request.getPath() + "\"}")
                        .setBodyDelay(1, TimeUnit.SECONDS);
            }
        });
        request().setUrl("order").setTag("order").get();
        request().setUrl("orderList").setTag("orderList").get();
        // Waits until the server has taken both requests, so the cancel hits a call already in
        // flight.
        while (server.getRequestCount() < 2) {
            Thread.sleep(10);
        }
        // Only the call tagged "order" is cancelled, so its failure arrives first and orderList
        // still succeeds.
        RetrofitClient.removeCall("order");
        assertTrue(result().startsWith("err:"));
        assertEquals("ok:/api/orderList", result());
    }
}
