package com.app.rodstewartsongsalbum;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105439_670cbbc845 extends AudioplayerActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    String statusMessage;

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1601105439_670cbbc845$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1601105439_670cbbc845$17(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new Audioplayer_1601105439_670cbbc845$18(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Audioplayer_1601105439_670cbbc845$19(this);
    }

    @Override
    String storedErrorMessage() {
        return statusMessage;
    }

    @Override
    String infoDialogTitle() {
        return infoTitle;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, infoArtist),
                getString(R.string.info_album, infoAlbum),
                getString(R.string.info_year, infoYear),
                getString(R.string.info_comment, infoComment),
                getString(R.string.info_description, infoDescription) };
    }
}
