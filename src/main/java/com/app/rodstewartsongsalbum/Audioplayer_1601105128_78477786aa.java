/*
 * Holds the track-info state of one player screen and the four classes that fill it.
 * TrackLoadListener hands each load result, with the item it was built for, to handleLoadResult,
 * and keeps some error texts in loadErrorMessage, which storedErrorMessage returns.
 * TrackInfoReceiver, when info arrives, and TrackInfoFallback, run as the load timer, both close
 * dialog 3 and stop loading. They then fill the six trackInfo fields, set trackInfoLoaded and show
 * dialog 2, whose title and lines the overrides here read from those fields. TrackInfoErrorToast
 * only closes dialog 3 and shows a toast.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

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
    /**
     * Only ever set to true, by the receiver and the fallback; no code in this class sets it back
     * to false, so after the first info dialog isInfoDialogReady keeps returning true.
     */
    boolean trackInfoLoaded;
    /**
     * Text of the latest error with code -3 or -1; null until such an error arrives.
     */
    String loadErrorMessage;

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
     * Returns the stored text as is: null if no matching error has come yet, and possibly from an
     * earlier load, since no code here clears it.
     */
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

    /**
     * Forwards load results to the activity and keeps the message text for some message codes.
     */
    private static final class TrackLoadListener implements TrackLoader.LoadListener {
        /**
         * The activity whose loadErrorMessage is written and whose handleLoadResult gets each
         * result.
         */
        final Audioplayer_1601105128_78477786aa activity;
        final AudioItem item;

        TrackLoadListener(final Audioplayer_1601105128_78477786aa activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(final LoadResult result) {
            // Passes the item captured at construction, not whatever item is current, together
            // with the result.
            this.activity.handleLoadResult(item, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 store the text; every other code is dropped.
            if (code == -3 || code == -1) {
                this.activity.loadErrorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's track-info fields for one item and shows dialog 2.
     */
    private static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audioplayer_1601105128_78477786aa activity;
        final AudioItem item;

        TrackInfoReceiver(final Audioplayer_1601105128_78477786aa activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final ItemInfo info) {
            // Dialog 3 is closed and the load stopped before dialog 2 is shown.
            this.activity.removeDialog(3);
            this.activity.stopTrackLoading();
            this.activity.trackInfoTitle = this.item.title;
            // With null info, artist, album and genre become "" rather than null. Title and
            // description always come from the item.
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoGenre = info.genre;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoGenre = "";
            }
            // The comment is blanked on both branches, so no comment from an earlier track stays
            // in infoDialogLines.
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.removeInfoDialog();
            // Set only after the old info dialog is dropped, so that dialog 2 is built from the
            // fields set.
            this.activity.trackInfoLoaded = true;
            // The load timer this activity hands out is a TrackInfoFallback, which would blank
            // artist, album and genre if it still ran after this callback.
            this.activity.cancelTrackLoadTimer();
            this.activity.showDialog(2);
        }
    }

    /**
     * Same result as the callback with null info: empty artist, album and genre, item title and
     * description, then dialog 2.
     */
    private static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1601105128_78477786aa activity;
        final AudioItem item;

        TrackInfoFallback(final Audioplayer_1601105128_78477786aa activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used as the load timer for one item, so no ItemInfo is available here; only title
            // and description come from the item.
            this.activity.removeDialog(3);
            this.activity.stopTrackLoading();
            // Unlike the callback, the timer is cancelled before the fields are filled.
            this.activity.cancelTrackLoadTimer();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.removeInfoDialog();
            // As in the receiver, the flag is raised after removeInfoDialog and before
            // showDialog(2).
            this.activity.trackInfoLoaded = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast. No track fields change and trackInfoLoaded is left as it
     * was.
     */
    private static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1601105128_78477786aa activity;

        TrackInfoErrorToast(final Audioplayer_1601105128_78477786aa activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // loadErrorMessage is left as it is as well, so storedErrorMessage still returns
            // whatever onError last kept.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
