package com.app.rodstewartsongsalbum;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105128_78477786aa extends AudioplayerActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoLoaded;
    String loadErrorMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1601105128_78477786aa$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1601105128_78477786aa$17(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new Audioplayer_1601105128_78477786aa$18(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Audioplayer_1601105128_78477786aa$19(this);
    }

    @Override
    String storedErrorMessage() {
        return loadErrorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return trackInfoLoaded;
    }

    @Override
    String infoDialogTitle() {
        return trackInfoTitle;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackInfoArtist),
                getString(R.string.info_album, trackInfoAlbum),
                getString(R.string.info_genre, trackInfoGenre),
                getString(R.string.info_comment, trackInfoComment),
                getString(R.string.info_description, trackInfoDescription) };
    }
}
