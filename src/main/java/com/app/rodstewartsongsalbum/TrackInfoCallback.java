/*
 * One method that is given a track's info, or null, and shows it.
 */
package com.app.rodstewartsongsalbum;

/**
 * Takes a track's info once its load has ended (null where there is none) and shows it.
 */
public interface TrackInfoCallback {
    void onTrackInfo(ItemInfo info);
}
