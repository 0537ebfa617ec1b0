/*
 * Declares the callback that receives a cache key with its new state.
 */
package com.app.rodstewartsongsalbum;

/**
 * Something that hears when a cached item's state changes.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
