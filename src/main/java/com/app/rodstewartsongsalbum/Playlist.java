/*
 * Holds a playlist's fields and its ordered AudioItem tracks. PlaylistLoader moves one playlist to
 * and from a private app file as UTF-8 JSON, and PlaylistExpander assembles one from parallel
 * arrays. Both use LoaderState, which another thread may set to CANCELLED so the work stops
 * between tracks. A loader made with no playlist must load before createPlaylist returns one or
 * before save can write one.
 */
package com.app.rodstewartsongsalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, author, description, image and tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    /**
     * The reference is final but the list is mutable, so callers add tracks to it directly.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a file among the app's files, or saves one there: a JSON object with
     * the playlist's fields, its tracks and the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Given to the saving constructor, or replaced only when a load finishes uncancelled.
         */
        private Playlist playlist;

        /** A loader, to load a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file; FileNotFoundException where there is none,
         * IOException where it can't be read. A load cancelled before or while it runs gives no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                // optString gives the null fallback for a missing key. Since save writes with
                // putOpt, which omits nulls, a null field comes back as null.
                final Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.imageUrl = json.optString("imageUrl", null);
                // A missing tracks array or timestamp throws JSONException, so the load ends
                // FAILED with an IOException.
                final JSONArray tracks = json.getJSONArray("tracks");
                // Cancellation is checked per track, and tracks read before it stay in the local
                // playlist, which is then discarded.
                for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.optString("location", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null));
                    // A missing duration reads as 0.
                    item.duration = track.optLong("duration");
                    read.tracks.add(item);
                }
                final long savedAt = json.getLong("timestamp");
                // Only an uncancelled load commits, so a cancelled one keeps the earlier timestamp
                // and playlist and returns without an exception.
                if (state != LoaderState.CANCELLED) {
                    timestamp = savedAt;
                    playlist = read;
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist and the time now into the file. */
        public void save(Context context, String filename) throws IOException {
            // Save ignores a CANCELLED state and sets RUNNING regardless.
            state = LoaderState.RUNNING;
            // Taken before writing, so timestamp changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Duration is always written, while null text fields are left out rather than
                    // stored as JSON null.
                    tracks.put(new JSONObject().putOpt("location", item.location)
                            .putOpt("title", item.title).putOpt("description", item.description)
                            .put("duration", item.duration).putOpt("type", item.type));
                }
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .putOpt("id", playlist.id).putOpt("title", playlist.title)
                        .putOpt("author", playlist.author).putOpt("description", playlist.description)
                        .putOpt("imageUrl", playlist.imageUrl).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                // Set before the stream closes, and a failing close is caught below and turns
                // state to FAILED.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
         * two buffers stays intact. The stream passed in is always closed.
         */
        private static String read(InputStream in) throws IOException {
            try (InputStream input = in) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        }
    }

    /**
     * Builds a playlist with a given id and title, the fields copied onto it, and one track per
     * file of the arrays handed to expand, after the tracks it was seeded with.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Private and volatile, so cancel() from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, with the title, description and type of the same index, after
         * the tracks already held. An expander cancelled before the call adds none.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The four arrays are parallel, and each must be at least as long as files, or the
            // call throws after adding the tracks before the short index. Example: three files
            // with two titles add two tracks, then throw at index 2.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // A cancel during the loop keeps the tracks added so far and leaves state CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                // Calling expand again appends further tracks and runs through RUNNING to DONE
                // once more.
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** The new playlist, with this expander's id, title, fields and tracks. */
        public Playlist build() {
            // Doesn't look at state, and copies the track list so later expand calls don't change
            // the built playlist. The AudioItem objects themselves are shared.
            final Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
