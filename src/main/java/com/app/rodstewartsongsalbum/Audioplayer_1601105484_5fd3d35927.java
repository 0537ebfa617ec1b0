package com.app.rodstewartsongsalbum;

import android.text.format.DateUtils;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105484_5fd3d35927 extends AudioplayerActivity {

    String itemTitle;
    String artist;
    String album;
    String genre;
    String lyrics;
    long duration;
    boolean infoLoaded;
    String errorMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String storedErrorMessage() {
        return errorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return infoLoaded;
    }

    @Override
    String infoDialogTitle() {
        return itemTitle;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, artist),
                getString(R.string.info_album, album),
                getString(R.string.info_genre, genre),
                getString(R.string.info_lyrics, lyrics),
                getString(R.string.info_duration, DateUtils.formatElapsedTime(duration / 1000)) };
    }
}
