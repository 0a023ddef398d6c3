package com.wellenia.Listener;

/** The data of a successful reply, or of a live cache entry. */
public interface SuccessListener {
    void onSuccess(String data);
}
