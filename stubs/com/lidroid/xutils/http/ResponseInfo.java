/* Stand-in for xUtils 2 (not served by any registry): the download call this app makes, handed on to OkHttp. */
package com.lidroid.xutils.http;

/** The outcome of a request. */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
