/*
 * Carries the ItemInfo that a TrackLoader load delivers to onLoaded.
 */
package com.app.rodstewartsongsalbum;

/**
 * What TrackLoader read of a track: its info, or none where the load failed.
 */
public class LoadResult {
    public ItemInfo info;

    public LoadResult(ItemInfo info) {
        this.info = info;
    }
}
