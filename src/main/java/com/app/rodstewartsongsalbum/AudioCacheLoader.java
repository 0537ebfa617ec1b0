/*
 * Runs cache loads one at a time on the IntentService worker thread. Each intent names a file,
 * AudioCacheFile.read turns it into a map, and only a load that finishes before the service is
 * destroyed is registered with AudioCacheService. Every outcome goes out as a local broadcast with
 * the file name and the MERGE_AND_DELETE flag from the request, which this service only passes
 * back for the receiver to act on.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME among the app's files into an AudioCacheMap, registers it under that
 * name (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND where there is no
 * such file; ERROR or CANCELLED otherwise. Each result carries FILENAME and MERGE_AND_DELETE as
 * given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.app.rodstewartsongsalbum.extra.MERGE_AND_DELETE";

    /** Set in onDestroy: a load still being read when the service is stopped is not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        try {
            AudioCacheMap cache = AudioCacheFile.read(this, fileName);
            // Checked after the read, so a stop that comes while the file is being read discards
            // the map instead of registering it.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            }
            else {
                AudioCacheService.registerCache(fileName, cache);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        // LocalBroadcastManager delivers only to receivers within this process.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
