/*
 * Applies a finished download to a cache map on the IntentService worker thread while in the
 * foreground, then saves that map to its file. The registered map is used when there is one, so
 * the change reaches the map that other threads share. Otherwise the map is read from the file,
 * changed and written back without being registered. Whatever the outcome, the broadcast returns
 * the file name, key, path and autoplay extras from the request unchanged.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in the cache file it was started for, when that file is no longer the
 * current one: SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the one read from its file), saves that file and broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR or CANCELLED otherwise.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.app.rodstewartsongsalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.app.rodstewartsongsalbum.extra.KEY";
    private static final String EXTRA_PATH = "com.app.rodstewartsongsalbum.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.app.rodstewartsongsalbum.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT";

    /** Neither AudioCacheService's nor AudioCacheSaver's notification id. */
    private static final int NOTIFICATION_ID = 2;

    /** Set in onDestroy: an update not yet saved when the service is stopped is cancelled. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it enters the foreground, on
     * the channel AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start, before the intent is queued, as
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR when the read or the write throws, including when the file does not exist.
        String action = BROADCAST_ERROR;

        if (cancelled) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    // This map is local: it is changed and saved but never registered. Its default
                    // size may also drop items while the file is read.
                    cache = AudioCacheFile.read(this, fileName);
                }

                // Path and flag are set before the state, and setItemState calls the status
                // callback last, so a listener told DOWNLOADED finds the path and flag in place.
                // Each setter takes the lock on its own, so another thread may see one change
                // without the next.
                cache.setFilePath(key, path);
                cache.setItemFlag(key, true);
                cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                // Writes the whole map, not only this item.
                AudioCacheFile.write(this, fileName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }

        // Passed back unchanged, and null when the request had none, whatever the outcome.
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
