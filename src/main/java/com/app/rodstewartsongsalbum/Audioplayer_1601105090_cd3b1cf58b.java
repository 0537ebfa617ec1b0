/*
 * Gives one player screen its own track-info state on top of AudioplayerActivity. The four factory
 * overrides bind a new listener, callback or runnable to this activity, and the first three also
 * bind it to the given item. isInfoDialogReady reports infoReady, while infoDialogTitle and
 * infoDialogLines read itemTitle and the five info fields as they stand at the call.
 */
package com.app.rodstewartsongsalbum;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105090_cd3b1cf58b extends AudioplayerActivity {

    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String itemUrl;
    boolean infoReady;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    boolean isInfoDialogReady() {
        return infoReady;
    }

    @Override
    String infoDialogTitle() {
        return itemTitle;
    }

    @Override
    String[] infoDialogLines() {
        // Five formatted lines in a fixed order; the last one is built from itemUrl.
        return new String[] {
                getString(R.string.info_artist, infoArtist),
                getString(R.string.info_album, infoAlbum),
                getString(R.string.info_genre, infoGenre),
                getString(R.string.info_comment, infoComment),
                getString(R.string.info_location, itemUrl) };
    }
}
