package com.melnenia.lib.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Кэш изображений в памяти, не более 1/8 доступной приложению памяти; вытесняются давно
 * неиспользованные.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.max(1, Runtime.getRuntime().maxMemory() / 8 / 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    public Bitmap get(String id) {
        return id == null ? null : cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
