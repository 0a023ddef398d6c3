/*
 * Wraps an OkHttp ResponseBody so that reading it reports cumulative progress to a
 * ProgressListener. contentLength and contentType pass straight through. source() wraps the inner
 * source once in a counting ForwardingSource and caches the buffered result, so every reader
 * shares one running byte count.
 */
package com.wellenia;

import com.wellenia.Listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 包装 ResponseBody ，用于下载的 response
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;

    private final ProgressListener progressListener;

    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    /**
     * 封装一下Source
     *
     * @param source source
     * @return forwardingSource
     */
    private Source source(Source source) {
        return new ForwardingSource(source) {

            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // Example: reads of 8192, 8192 and then -1 on a 16384-byte body report (8192,
                // 16384, false), then (16384, 16384, false), then (16384, 16384, true). The -1
                // adds nothing to the total.
                long bytesRead = super.read(sink, byteCount);
                //不断累计下载的 bytes
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                //下载进度回调
                progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }


    @Override
    public BufferedSource source() {

        if (bufferedSource == null) {
            //包装完成的BufferedSource
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }

        return bufferedSource;
    }
}
