/*
 * Holds one track's display and location data, and a list shows it by its title.
 */
package com.app.rodstewartsongsalbum;

/**
 * One track: of a playlist, or of the album the player screens list.
 */
public class AudioItem {
    public String title;
    public String description;
    /** Where the track's file is. */
    public String location;
    /** The track's length in milliseconds; 0 until its file has been read. */
    public long duration;
    /** The track type that a playlist's tracks carry. */
    public String type;

    /**
     * The location comes first here, before title, description and type.
     */
    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The track's title, as a list row shows it. */
    @Override
    public String toString() {
        return title;
    }
}
