package com.app.rodstewartsongsalbum;

/**
 * The app's launcher: the player screen it opens on.
 */
public class Audioplayer_Main extends AudioplayerActivity {

    String trackComment;
    String trackLocation;
    boolean trackInfoShown;
    String errorMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_Main$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_Main$17(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new Audioplayer_Main$18(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Audioplayer_Main$19(this);
    }

    @Override
    String storedErrorMessage() {
        return errorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return trackInfoShown;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_genre, trackGenre),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_location, trackLocation) };
    }
}
