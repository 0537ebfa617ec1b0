/*
 * Tracks download state, flag, progress and file path per key in an access-ordered LinkedHashMap.
 * Its removeEldestEntry both limits the size and deletes the evicted item's file. Setters create a
 * missing item, which may evict the eldest, while getters of an absent key return an empty item
 * without adding it. State changes reach statusCallback after the lock is released, and deletions
 * reach deleteCallback from inside the put that caused them.
 */
package com.app.rodstewartsongsalbum;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks, by key (the URI they were downloaded from), least recently used first. Past
 * maxEntries items the least recently used one is dropped, its file deleted and deleteCallback
 * told. The map is read and written from the saver, loader and updater threads as well as the main
 * thread, so every access holds its lock.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        /**
         * deleted is false when the file still exists after the delete attempt.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A map that holds nothing, for a service that has none of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener.StatusCallback statusCallback;
    public CacheDeleteCallback deleteCallback;

    /** In access order: AudioCacheFile writes and reads the items in this order. */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true third argument orders entries by access: get and put of a present key move it
        // to the end, so the eldest entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert. With maxEntries 3, a fourth item makes the size 4 and
                // the eldest is dropped. With 0, as in EMPTY, every new item is dropped at once.
                if (size() <= maxEntries) {
                    return false;
                }

                String path = eldest.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The item leaves the map even when its file could not be deleted.
                return true;
            }
        };
    }

    /** The item for key, added as READY if the map lacks it. */
    private CacheItem item(String key) {
        // This get counts as access and makes the item the most recently used, and putting a new
        // key may evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.CacheState state) {
        // Read once into a local, so a callback cleared by another thread between the check and
        // the call is not invoked as null.
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isTracked(String key) {
        // containsKey is not an access, so asking does not change the order.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getCacheItem(key).cached;
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getCacheItem(key).state;
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // Called after the lock is released, so the callback runs without holding the map.
        tellStatus(key, state);
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemProgressAndState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        tellStatus(key, state);
    }

    /** The item for key, or an empty one if the map lacks it. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An absent key is not added, so reading by key never evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getCacheItem(key).path;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * A folder in the temporary directory, which Android sets to the app's cache directory.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory that no file has yet, ending in the key's last segment.
     */
    public String createTempFile(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Only the path is built here: no file or directory is created.
        return new File(getCacheDirectory(), UUID.randomUUID() + "-" + name).getPath();
    }

    /**
     * Adds the items of other whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        // The copy is taken under other's lock and added under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Both maps now hold the same CacheItem object. New keys go to the end as most
                    // recently used and may evict this map's eldest items.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
