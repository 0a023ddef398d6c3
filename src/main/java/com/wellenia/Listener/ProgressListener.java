package com.wellenia.Listener;

/** Download or upload progress: bytes so far, the whole length (-1 when unknown), and whether it is done. */
public interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
}
