/*
 * Reuses the base screen's tap, timeout and dialog flow but overrides every factory and the error
 * and readiness getters. The inherited handleLoadResult and onCreateDialog therefore read this
 * class's errorMessage and showingTrackInfo. Dialog 2 shows year, comment and location in place of
 * genre, notes and description. The title still comes from the base trackTitle, which this class's
 * receiver and fallback set.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105053_fac24fc105 extends AudioplayerActivity {

    String trackYear;
    /**
     * Always set to empty by the receiver and the fallback.
     */
    String trackComment;
    String trackUrl;
    /**
     * Stands in for the base trackInfoReady in onCreateDialog, and stays false until the first
     * track's fields are set.
     */
    boolean showingTrackInfo;
    String errorMessage;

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

    /**
     * The base lastErrorMessage is not read for this screen.
     */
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
        // The last row is the item's location, not a tag.
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_year, trackYear),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_location, trackUrl) };
    }

    /**
     * Listener for loading item. The result goes back to the owner together with that item.
     */
    private static final class TrackLoadListener implements TrackLoader.LoadListener
    {
        final Audioplayer_1601105053_fac24fc105 owner;
        final AudioItem item;

        TrackLoadListener(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 store the message in the owner. Other codes are ignored.
            if (code == -3 || code == -1) {
                this.owner.errorMessage = message;
            }
        }

        @Override
        public final void onLoaded(final LoadResult loadResult) {
            // The inherited handleLoadResult then chooses between the toast and the dialog using
            // this class's errorMessage.
            this.owner.handleLoadResult(this.item, loadResult);
        }
    }

    /**
     * Fills the owner's track fields from the result for item, then shows dialog 2.
     */
    private static final class TrackInfoReceiver implements TrackInfoCallback
    {
        final Audioplayer_1601105053_fac24fc105 owner;
        final AudioItem item;

        TrackInfoReceiver(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final ItemInfo itemInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            this.owner.stopTrackLoading();
            // This is the base field, which the inherited infoDialogTitle reads.
            this.owner.trackTitle = this.item.title;
            // With no info, artist, album and year are blanked so nothing from a previous track
            // remains shown.
            if (itemInfo != null) {
                this.owner.trackArtist = itemInfo.artist;
                this.owner.trackAlbum = itemInfo.album;
                this.owner.trackYear = itemInfo.year;
            }
            else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackYear = "";
            }
            this.owner.trackComment = "";
            // Taken from the item, so the location shows even when the load gave no info.
            this.owner.trackUrl = this.item.location;
            this.owner.removeInfoDialog();
            // Set before showDialog(2).
            this.owner.showingTrackInfo = true;
            // Stops the timeout so the fallback does not replace this dialog after 5000 ms.
            this.owner.cancelTrackLoadTimer();
            this.owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the title and URL of item. All other track fields are blanked.
     */
    private static final class TrackInfoFallback implements Runnable
    {
        final Audioplayer_1601105053_fac24fc105 owner;
        final AudioItem item;

        TrackInfoFallback(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            this.owner.stopTrackLoading();
            // This runnable is the pending timer, so removing it does no harm, and the field is
            // cleared.
            this.owner.cancelTrackLoadTimer();
            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackComment = "";
            this.owner.trackUrl = this.item.location;
            this.owner.removeInfoDialog();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a toast instead of dialog 2.
     */
    private static final class TrackInfoErrorToast implements Runnable
    {
        final Audioplayer_1601105053_fac24fc105 owner;

        TrackInfoErrorToast(final Audioplayer_1601105053_fac24fc105 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Neither showingTrackInfo nor the fields change, so dialog 2 keeps its earlier
            // content.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
