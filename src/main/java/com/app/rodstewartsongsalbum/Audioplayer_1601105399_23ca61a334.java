/*
 * Holds the title, artist, album, year, comment and location shown for one player screen, plus the
 * classes that fill them. TrackLoadListener hands each load result with its captured item to
 * handleLoadResult and writes the text of errors with code -3 or -1 to the activity's
 * lastErrorMessage. TrackInfoReceiver, on arriving info, and TrackInfoFallback, as the load timer,
 * both close dialog 3 and stop loading. They then fill the fields, raise showingTrackInfo and show
 * dialog 2. isInfoDialogReady, infoDialogTitle and infoDialogLines read that state back.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105399_23ca61a334 extends AudioplayerActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Set to true only by the receiver and the fallback; no code in this class clears it, and
     * isInfoDialogReady returns it.
     */
    boolean showingTrackInfo;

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
        return showingTrackInfo;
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
                getString(R.string.info_location, infoLocation) };
    }

    /**
     * Listener for a track load started for one AudioItem. The item is kept so the result can
     * be matched to it.
     */
    private static final class TrackLoadListener implements TrackLoader.LoadListener {

        /**
         * The activity whose lastErrorMessage onError writes and whose handleLoadResult gets each
         * result.
         */
        final Audioplayer_1601105399_23ca61a334 outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1601105399_23ca61a334 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            // Forwards the item fixed at construction together with the result.
            outer.handleLoadResult(item, result);
        }

        @Override
        public final void onError(String message, int code) {

            // Only the codes -3 and -1 record the message. Other values leave lastErrorMessage
            // unchanged.
            if ( -3 == code || -1 == code ) {
                outer.lastErrorMessage = message;
            }
        }

    }

    /**
     * Callback for one item's info; it always ends with dialog 2 shown, filled from itemInfo where
     * present.
     */
    private static final class TrackInfoReceiver implements TrackInfoCallback {

        final Audioplayer_1601105399_23ca61a334 outer;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1601105399_23ca61a334 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ItemInfo itemInfo) {

            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            outer.stopTrackLoading();

            // The title always comes from the captured item, not from itemInfo.
            outer.infoTitle = item.title;
            // A null itemInfo still shows the dialog, with empty fields, so values from a
            // previous track do not remain.
            if ( itemInfo != null ) {
                outer.infoArtist = itemInfo.artist;
                outer.infoAlbum = itemInfo.album;
                outer.infoYear = itemInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment is always cleared, even when itemInfo is present.
            outer.infoComment = "";
            // The location is read from the item on both branches.
            outer.infoLocation = item.location;

            outer.removeInfoDialog();

            outer.showingTrackInfo = true;
            // Cancelled after the flag; if the TrackInfoFallback timer ran later, it would blank
            // artist, album and year again.
            outer.cancelTrackLoadTimer();
            outer.showDialog(2);
        }

    }

    /**
     * Runnable handed out by newTrackLoadTimer and bound to one item.
     */
    private static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1601105399_23ca61a334 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1601105399_23ca61a334 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {

            // Used when no track info is available. Only the title and location come from the
            // item, and the other fields are emptied.
            outer.removeDialog(3);
            outer.stopTrackLoading();
            // The timer is cancelled before the fields are written, unlike the receiver, which
            // cancels after setting the flag.
            outer.cancelTrackLoadTimer();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoLocation = item.location;

            outer.removeInfoDialog();

            // Same order as the receiver: removeInfoDialog, then the flag, then showDialog(2).
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * showingTrackInfo and the info fields are left as they were, so isInfoDialogReady still
     * reports an earlier track's dialog as ready.
     */
    private static final class TrackInfoErrorToast implements Runnable {

        final Audioplayer_1601105399_23ca61a334 outer;

        TrackInfoErrorToast(Audioplayer_1601105399_23ca61a334 activity) {
            outer = activity;
        }

        @Override
        public final void run() {

            // Dialog 3 is removed first, then a long toast reports that the track info could not
            // be fetched.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
