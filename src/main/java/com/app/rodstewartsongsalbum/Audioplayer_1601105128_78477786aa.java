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

    /** Does what access$3300 does: the load has ended. */
    static void handleLoadResult(Audioplayer_1601105128_78477786aa activity, AudioItem item, LoadResult result) {
        access$3300(activity, item, result);
    }

    /** Does what access$5300 does: stops a load still running. */
    static void dismissLoadingDialog(Audioplayer_1601105128_78477786aa activity) {
        access$5300(activity);
    }

    /** Does what access$5500 does: cancels the track load timer. */
    static void resetPlayback(Audioplayer_1601105128_78477786aa activity) {
        access$5500(activity);
    }

    /** Does what access$5100 does: drops the info dialog built before. */
    static void updateTrackDisplay(Audioplayer_1601105128_78477786aa activity) {
        access$5100(activity);
    }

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
