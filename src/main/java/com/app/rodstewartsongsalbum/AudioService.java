/*
 * Keeps one static playlist reference, set by each load and cleared by an expansion only when that
 * expansion replaces the same playlist.
 */
package com.app.rodstewartsongsalbum;

/**
 * What the playlist managers tell the audio service: the playlist it plays, kept until an
 * expansion replaces it.
 */
public class AudioService {
    private static Playlist playlist;

    /** The managers hand over each playlist they load; it becomes the one played. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The managers hand over the playlist an expansion replaces; if it is the one played, it goes. */
    static synchronized void onPlaylistExpanded(Playlist replaced) {
        // Compares references, so an equal but distinct playlist leaves the current one in place.
        if (playlist == replaced) {
            playlist = null;
        }
    }
}
