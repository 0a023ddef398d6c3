package com.wellenia.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The replies kept for offline reads, by cache key, for the life of the process; safe from OkHttp's threads. */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public String getCache(String key) {
        return cache.get(key);
    }

    public void setCache(String key, String value) {
        cache.put(key, value);
    }

    public void removeCache(String key) {
        cache.remove(key);
    }
}
