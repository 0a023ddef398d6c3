package com.wellenia.Listener;

/** Why a request failed: the server's error, the HTTP status, or no network. */
public interface FailureListener {
    void onError(String message);
}
