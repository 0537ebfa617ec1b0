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

    /** Does what access$3300 does: the load has ended. */
    void loadTrackInfoResult(AudioItem item, LoadResult result) {
        access$3300(this, item, result);
    }

    /** Does what access$5300 does: stops a load still running. */
    void showInfoUI() {
        access$5300(this);
    }

    /** Does what access$5500 does: cancels the track load timer. */
    void enterLayout() {
        access$5500(this);
    }

    /** Does what access$5100 does: drops the info dialog built before. */
    void loadAlbumArt() {
        access$5100(this);
    }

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
