/*
 * Holds one cache entry's download state, progress, whether its file is complete, and the file
 * path. Every new item, including one from empty(), starts READY with zero progress, uncached and
 * with an empty path.
 */
package com.app.rodstewartsongsalbum;

/**
 * One entry of an AudioCacheMap: where a track's download stands and where its file is.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    /** How far the download has come, as the service last set it. */
    public int progress;
    /** Whether the file at path holds the whole download. */
    public boolean cached;
    public String path = "";

    /**
     * A READY item with no file, for a key no map tracks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
