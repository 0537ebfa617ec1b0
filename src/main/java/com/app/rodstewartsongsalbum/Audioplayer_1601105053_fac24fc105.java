package com.app.rodstewartsongsalbum;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105053_fac24fc105 extends AudioplayerActivity {

    String trackYear;
    String trackComment;
    String trackUrl;
    boolean showingTrackInfo;
    String errorMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1601105053_fac24fc105$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1601105053_fac24fc105$17(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new Audioplayer_1601105053_fac24fc105$18(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Audioplayer_1601105053_fac24fc105$19(this);
    }

    @Override
    String storedErrorMessage() {
        return errorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return showingTrackInfo;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_year, trackYear),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_location, trackUrl) };
    }
}
