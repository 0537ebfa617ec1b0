package com.app.rodstewartsongsalbum;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105166_07553a994f extends AudioplayerActivity {

    String trackComment;
    boolean trackInfoLoaded;
    String trackErrorMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1601105166_07553a994f$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1601105166_07553a994f$17(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new Audioplayer_1601105166_07553a994f$18(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Audioplayer_1601105166_07553a994f$19(this);
    }

    @Override
    String storedErrorMessage() {
        return trackErrorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return trackInfoLoaded;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_genre, trackGenre),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_description, trackDescription) };
    }
}
