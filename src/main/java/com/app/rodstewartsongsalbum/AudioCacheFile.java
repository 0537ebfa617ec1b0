/*
 * Saves an AudioCacheMap to a private app file and rebuilds one from it, one tab-separated line
 * per item in the map's order, so a map read back keeps its least-recently-used order. read fills
 * a fresh map of the default size that has no delete callback, and write holds the given map's
 * lock for its whole loop.
 */
package com.app.rodstewartsongsalbum;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * The file an AudioCacheMap is saved in, among the app's files: one line an item, least recently
 * used first, of key, state, cached flag, progress and path, separated by tabs.
 */
final class AudioCacheFile {

    private AudioCacheFile() {
    }

    /**
     * Throws FileNotFoundException where there is no such file, and IOException for a line that
     * is not an item.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // There is no delete callback, so an item dropped while reading still has its file deleted
        // but nobody is told. This happens when the file holds more items than the default size.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields: "k\tREADY\tfalse\t0\t" gives five
                // fields with an empty path, where a plain split would give four and fail at
                // fields[4].
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(fields[1]);
                    // parseBoolean never throws: any text but "true", in any case, reads as false.
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.progress = Integer.parseInt(fields[3]);
                    item.path = fields[4];
                } catch (RuntimeException e) {
                    // A short line, an unknown state name or a progress that is not a number all
                    // end here, and the whole read fails.
                    throw new IOException("Not a cache item: " + line, e);
                }
                synchronized (cache) {
                    // A repeated key replaces the earlier item and moves it to the end of the
                    // order.
                    cache.items.put(fields[0], item);
                }
            }
        }

        return cache;
    }

    /**
     * Holds the map's lock while writing, so two writers of one map take turns.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            synchronized (cache) {
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Iterating does not reorder an access-ordered map, and the fields go out in
                    // the order read expects them, indices 0 to 4.
                    writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached
                            + "\t" + item.progress + "\t" + item.path + "\n");
                }
            }
        }
    }
}
