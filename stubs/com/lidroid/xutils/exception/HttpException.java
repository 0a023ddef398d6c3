/* Stand-in for xUtils 2 (not served by any registry): the download call this app makes, handed on to OkHttp. */
package com.lidroid.xutils.exception;

/** A failed request. */
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
