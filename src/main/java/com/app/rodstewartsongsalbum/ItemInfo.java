/*
 * Holds a track's artist, album, genre and year as public strings, and the player screens read
 * only artist, album and genre.
 */
package com.app.rodstewartsongsalbum;

/**
 * What a track's tags tell.
 */
public class ItemInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    public ItemInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
