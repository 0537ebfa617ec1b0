/*
 * Holds the track-info fields of one player screen and the four classes that fill them.
 * TrackLoadListener forwards each load result with its captured item to handleLoadResult and
 * stores the error texts for statuses -1 and -3 in statusMessage, which storedErrorMessage
 * returns. TrackInfoReceiver and TrackInfoFallback close dialog 3 and stop loading. They then fill
 * title, artist, album, year, comment and description, set the activity's trackInfoReady and show
 * dialog 2; only the receiver reads an ItemInfo. TrackInfoErrorToast closes dialog 3 and shows a
 * long toast.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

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
    /**
     * Latest message from onError for status -1 or -3; null until one arrives.
     */
    String statusMessage;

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
        // Never cleared in this class, so it may hold a message from an earlier load.
        return statusMessage;
    }

    @Override
    String infoDialogTitle() {
        // Read from infoTitle, which both the receiver and the fallback take from the item.
        return infoTitle;
    }

    @Override
    String[] infoDialogLines() {
        // Five lines in a fixed order; the title is not among them and comes from infoDialogTitle.
        return new String[] {
                getString(R.string.info_artist, infoArtist),
                getString(R.string.info_album, infoAlbum),
                getString(R.string.info_year, infoYear),
                getString(R.string.info_comment, infoComment),
                getString(R.string.info_description, infoDescription) };
    }

    private static final class TrackLoadListener implements TrackLoader.LoadListener {

        /**
         * The activity whose statusMessage is written and whose handleLoadResult gets each result.
         */
        final Audioplayer_1601105439_670cbbc845 owner;
        TrackLoadListener(Audioplayer_1601105439_670cbbc845 owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        final AudioItem item;

        @Override
        public final void onLoaded(LoadResult loadresult) {
            // Passes back the item this listener was created for along with the result.
            owner.handleLoadResult(item, loadresult);
        }

        @Override
        public final void onError(String message, int status) {
            // Keep the message for the statuses -1 and -3
            if (status == (-1) || status == (-3)) {
                // For any other status the previous message is left unchanged.
                owner.statusMessage = message;
            }
        }
    }

    /**
     * Callback for one item's info; artist, album and year come from iteminfo when it is present
     * and are blanked when it is null.
     */
    private static final class TrackInfoReceiver implements TrackInfoCallback {

        final Audioplayer_1601105439_670cbbc845 owner;
        TrackInfoReceiver(Audioplayer_1601105439_670cbbc845 owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        final AudioItem item;

        @Override
        public final void onTrackInfo(ItemInfo iteminfo) {
            // Dialog 3 shows the progress, dialog 2 the track info
            owner.removeDialog(3);
            owner.stopTrackLoading();

            owner.infoTitle = item.title;
            // Without item info, artist, album and year become empty strings rather than null.
            if (iteminfo != null) {
                owner.infoArtist = iteminfo.artist;
                owner.infoAlbum = iteminfo.album;
                owner.infoYear = iteminfo.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // On both branches the comment is blanked and the description is read from the item.
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.removeInfoDialog();
            // Set only once every info field is set and the old info dialog dropped.
            owner.trackInfoReady = true;
            // Cancelled after trackInfoReady is set; a TrackInfoFallback that still ran would
            // blank artist, album and year.
            owner.cancelTrackLoadTimer();

            // The info dialog opens last, after all fields are set.
            owner.showDialog(2);
        }
    }

    /**
     * Load-timer runnable for one item; it gives the receiver's null-iteminfo result, so dialog 2
     * opens even with no info.
     */
    private static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1601105439_670cbbc845 owner;
        TrackInfoFallback(Audioplayer_1601105439_670cbbc845 owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        final AudioItem item;

        @Override
        public final void run() {
            // Dialog 3 shows the progress, dialog 2 the track info
            owner.removeDialog(3);
            owner.stopTrackLoading();
            // Here the timer is cancelled before the info fields are filled.
            owner.cancelTrackLoadTimer();

            owner.infoTitle = item.title;
            // This path has no item info, so artist, album and year are cleared.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.removeInfoDialog();
            // Set after removeInfoDialog and before showDialog(2), the same order as in the
            // receiver.
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    /**
     * Error runnable; trackInfoReady, statusMessage and the info fields are all left unchanged.
     */
    private static final class TrackInfoErrorToast implements Runnable {

        final Audioplayer_1601105439_670cbbc845 owner;
        TrackInfoErrorToast(Audioplayer_1601105439_670cbbc845 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 shows the progress
            owner.removeDialog(3);
            // No info dialog follows; the failure is reported only by this long toast.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
