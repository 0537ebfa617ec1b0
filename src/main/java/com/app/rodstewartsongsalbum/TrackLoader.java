/*
 * Loads one AudioItem's length and four tags on an AsyncTask and reports to a LoadListener. The
 * background step only records an error in fields and returns a result. onPostExecute then runs on
 * the main thread: it copies the length into the item, calls onError where a message was recorded,
 * and calls onLoaded in every case. start may be called only once per loader, because AsyncTask
 * runs each instance only once.
 */
package com.app.rodstewartsongsalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags (artist, album, genre, year) and its length off the main thread, and
 * answers on the main thread. A failed load tells onError(message, -1) where the file can't be
 * read, or -3 where it holds no tags, then onLoaded with a result that holds no info. A load
 * stopped by cancel() answers only onError(message, -2).
 */
public class TrackLoader extends AsyncTask<Void, Void, LoadResult> {

    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    private final AudioItem item;
    private final LoadListener listener;
    /**
     * Written in the background step and read in onPostExecute, with AsyncTask making the write
     * visible to the main thread. It stays 0 where no length is read.
     */
    private long duration;
    private String errorMessage;
    private int errorCode;

    public TrackLoader(AudioItem item, LoadListener listener) {
        this.item = item;
        this.listener = listener;
    }

    public void start() {
        execute();
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    protected LoadResult doInBackground(Void... unused) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.location);
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (length != null) {
                // A length that is not a number throws NumberFormatException, which is a
                // RuntimeException and so ends as code -1.
                duration = Long.parseLong(length);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The length is read before this check, so a file with a length but no tags still sets
            // item.duration.
            if (artist == null && album == null && genre == null && year == null) {
                return fail("No tags in " + item.location, -3);
            }
            // For a file tagged with an artist only, the info becomes (artist, "", "", "").
            return new LoadResult(new ItemInfo(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year)));
        } catch (RuntimeException e) {
            return fail("Unable to read " + item.location + ": " + e.getMessage(), -1);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Runs for failed loads too; where no length was read, this sets item.duration to 0.
        item.duration = duration;
        if (errorMessage != null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onLoaded(result);
    }

    @Override
    protected void onCancelled(LoadResult result) {
        // A cancelled task never reaches onPostExecute, so item.duration is left as it was and
        // onLoaded isn't called.
        listener.onError("Loading " + item.location + " was cancelled", -2);
    }

    private LoadResult fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return new LoadResult(null);
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }
}
