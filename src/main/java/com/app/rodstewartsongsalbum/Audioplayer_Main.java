/*
 * Plugs this screen's own callbacks into AudioplayerActivity, each bound to this activity and to
 * the AudioItem it was made for. The loader listener forwards results and keeps the message of
 * codes -3 and -1. The info receiver and the timer fallback both write the inherited trackTitle,
 * trackArtist, trackAlbum and trackGenre, plus this class's trackComment and trackLocation, then
 * set trackInfoShown and show dialog 2. infoDialogLines builds that dialog from those fields, and
 * the error toast only removes dialog 3 and warns.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * The app's launcher: the player screen it opens on.
 */
public class Audioplayer_Main extends AudioplayerActivity {

    /**
     * Always cleared to an empty string by both info paths before the dialog is shown.
     */
    String trackComment;
    /**
     * Copied from the item's location on both info paths, so it is set whether or not any info
     * arrived.
     */
    String trackLocation;
    /**
     * False until an info path runs, and never reset in this class.
     */
    boolean trackInfoShown;
    /**
     * Null until TrackLoadListener.onError records a message for code -3 or -1, and later such
     * errors overwrite it.
     */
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

    @Override
    String storedErrorMessage() {
        return errorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return trackInfoShown;
    }

    /**
     * Five lines in a fixed order, and trackTitle is not among them.
     */
    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_genre, trackGenre),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_location, trackLocation) };
    }

    /**
     * Static nested, so it holds the activity only through owner.
     */
    private static final class TrackLoadListener
            implements TrackLoader.LoadListener
    {
        final AudioItem audioItem;
        final Audioplayer_Main owner;

        TrackLoadListener(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
        {
            owner = audioplayerMain;
            audioItem = audioitem;
        }

        @Override
        public final void onLoaded(final LoadResult result)
        {
            // Forwards the result to the owner together with the item captured when this listener
            // was created.
            owner.handleLoadResult(audioItem, result);
        }

        @Override
        public final void onError(final String warning, final int code) {
            // Only these two codes set the owner's errorMessage. Any other warning is dropped.
            if (code == -3 || code == -1) {
                // Only the latest message is kept.
                owner.errorMessage = warning;
            }
        }
    }

    /**
     * The item is captured at creation, so title and location come from the item this callback was
     * made for, not from the info.
     */
    private static final class TrackInfoReceiver
            implements TrackInfoCallback
    {
        final AudioItem audioItem;
        final Audioplayer_Main owner;

        TrackInfoReceiver(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
        {
            owner = audioplayerMain;
            audioItem = audioitem;
        }

        @Override
        public final void onTrackInfo(final ItemInfo result)
        {
            // Dialog 3 is removed and loading is stopped before any field is written.
            owner.removeDialog(3);
            owner.stopTrackLoading();
            owner.trackTitle = audioItem.title;
            // A null result blanks artist, album and genre, so no null value reaches the info
            // dialog.
            if (result != null) {
                owner.trackArtist = result.artist;
                owner.trackAlbum = result.album;
                owner.trackGenre = result.genre;
            }
            else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is cleared whether or not info arrived.
            owner.trackComment = "";
            owner.trackLocation = audioItem.location;
            owner.removeInfoDialog();
            // Set before the dialog is shown.
            owner.trackInfoShown = true;
            // Cancelled after trackInfoShown is set, whereas TrackInfoFallback cancels it before
            // writing any field.
            owner.cancelTrackLoadTimer();
            owner.showDialog(2);
        }
    }

    private static final class TrackInfoFallback
            implements Runnable
    {
        final AudioItem audioItem;
        final Audioplayer_Main owner;

        TrackInfoFallback(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
        {
            owner = audioplayerMain;
            audioItem = audioitem;
        }

        /**
         * Same fields as the item-info callback, but with no metadata. Only the title and location
         * come from the item, and the rest are blanked.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.stopTrackLoading();
            owner.cancelTrackLoadTimer();
            owner.trackTitle = audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackLocation = audioItem.location;
            owner.removeInfoDialog();
            owner.trackInfoShown = true;
            owner.showDialog(2);
        }
    }

    /**
     * Writes no field and leaves trackInfoShown unchanged.
     */
    private static final class TrackInfoErrorToast
            implements Runnable
    {
        final Audioplayer_Main owner;

        TrackInfoErrorToast(final Audioplayer_Main audioplayerMain)
        {
            owner = audioplayerMain;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
