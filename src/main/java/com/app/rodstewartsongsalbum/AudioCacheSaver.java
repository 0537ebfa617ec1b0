/*
 * Saves a registered cache map to its file on the IntentService worker thread while running in the
 * foreground, then reports the outcome with the file name by local broadcast. The outcome stays
 * ERROR when no map is registered under the name or when the write throws.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file among the
 * app's files, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.extra.FILENAME";

    /** Not the id of AudioCacheService's download notification, which this must not replace. */
    private static final int NOTIFICATION_ID = 1;

    /** Set in onDestroy: a save not yet written when the service is stopped is cancelled. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it enters the foreground, on
     * the channel AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, as a service
        // started with startForegroundService must. Repeated calls reuse the same notification id.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under this name, which leaves the outcome at ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;

        // Checked only before the write, so a save that is already writing when the service is
        // stopped still completes.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        }
        else if (cache != null) {
            try {
                AudioCacheFile.write(this, fileName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
