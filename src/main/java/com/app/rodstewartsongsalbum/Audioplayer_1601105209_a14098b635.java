/*
 * Holds the track-info state of one player screen and the four classes that fill it.
 * TrackLoadListener forwards each load result with its captured item to handleLoadResult and
 * records the text of errors with code -3 or -1 in lastMessage, which storedErrorMessage returns.
 * TrackInfoReceiver and TrackInfoFallback close dialog 3 and stop loading. They then fill
 * infoTitle through infoLocation, set showingTrackInfo and show dialog 2; only the receiver takes
 * values from an ItemInfo. TrackInfoErrorToast closes dialog 3 and reports the failure in a long
 * toast.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105209_a14098b635 extends AudioplayerActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Raised by the receiver and the fallback and never lowered in this class; isInfoDialogReady
     * returns it.
     */
    boolean showingTrackInfo;
    /**
     * Error text kept by onError for codes -3 and -1; null until one arrives, and returned by
     * storedErrorMessage.
     */
    String lastMessage;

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
    String storedErrorMessage() {
        return lastMessage;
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
     * Load listener tied to one item, captured when the listener is created.
     */
    private static final class TrackLoadListener
    implements TrackLoader.LoadListener {
        /**
         * The item is fixed here, so each result this listener forwards is tied to that item.
         */
        TrackLoadListener(Audioplayer_1601105209_a14098b635 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            // Passes the captured item along with the result.
            this.owner.handleLoadResult(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep the message
            if (code != -3) {
                if (code != -1) {
                    return;
                }
            }
            // This overwrites any earlier message. Other codes leave lastMessage unchanged.
            this.owner.lastMessage = message;
        }

        final Audioplayer_1601105209_a14098b635 owner;
        final AudioItem item;
    }

    /**
     * Callback for one item's info that always ends with dialog 2 open, whether or not info is
     * null.
     */
    private static final class TrackInfoReceiver
    implements TrackInfoCallback {
        TrackInfoReceiver(Audioplayer_1601105209_a14098b635 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(ItemInfo info) {
            // Title and location always come from the captured item. info supplies only artist,
            // album and year.
            this.owner.removeDialog(3);
            this.owner.stopTrackLoading();
            this.owner.infoTitle = this.item.title;
            if (info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoYear = info.year;
            } else {
                // A null info gives empty strings, not nulls.
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }
            // The comment is always emptied, even when info holds values.
            this.owner.infoComment = "";
            // The location is read from the item even when info is present.
            this.owner.infoLocation = this.item.location;
            this.owner.removeInfoDialog();
            // Set before the dialog is shown.
            this.owner.showingTrackInfo = true;
            // Cancelled after the flag; if the timer still ran, TrackInfoFallback would blank
            // artist, album and year again.
            this.owner.cancelTrackLoadTimer();
            this.owner.showDialog(2);
        }

        final Audioplayer_1601105209_a14098b635 owner;
        final AudioItem item;
    }

    /**
     * The load timer's runnable: it gives the same result as the receiver with null info, so
     * dialog 2 opens even if info never arrives.
     */
    private static final class TrackInfoFallback implements Runnable {
        TrackInfoFallback(Audioplayer_1601105209_a14098b635 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fills the same fields as the null-info path of the info callback. Here the timer is
            // cancelled before the fields are set rather than after showingTrackInfo.
            this.owner.removeDialog(3);
            this.owner.stopTrackLoading();
            this.owner.cancelTrackLoadTimer();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
            this.owner.infoLocation = this.item.location;
            // removeInfoDialog comes before the flag and showDialog(2), the same order as in the
            // receiver.
            this.owner.removeInfoDialog();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }

        final Audioplayer_1601105209_a14098b635 owner;
        final AudioItem item;
    }

    /**
     * Error runnable: closes dialog 3 and shows a long toast, changing none of the info fields,
     * showingTrackInfo or lastMessage.
     */
    private static final class TrackInfoErrorToast implements Runnable {
        TrackInfoErrorToast(Audioplayer_1601105209_a14098b635 activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1601105209_a14098b635 owner;
    }
}
