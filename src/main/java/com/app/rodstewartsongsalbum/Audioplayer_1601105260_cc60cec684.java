/*
 * Holds the track-info state for one player screen and the four classes that feed it.
 * TrackLoadListener forwards each load result with its captured item to handleLoadResult and
 * writes the error texts for two codes to the activity's lastErrorMessage. TrackInfoReceiver and
 * TrackInfoFallback close dialog 3 and stop loading. They then fill title, artist, album, year,
 * comment and description, set trackInfoRequested and show dialog 2; only the receiver reads an
 * ItemInfo. TrackInfoErrorToast closes dialog 3 and shows a toast, leaving every field here
 * unchanged.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105260_cc60cec684 extends AudioplayerActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true only once the receiver or the fallback has filled the info fields; no code in
     * this class sets it back to false.
     */
    boolean trackInfoRequested;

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
        // Returns trackInfoRequested, so it is true from the first filled info dialog on.
        return trackInfoRequested;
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

    private static final class TrackLoadListener implements TrackLoader.LoadListener {
        /**
         * The activity whose lastErrorMessage onError writes and whose handleLoadResult gets the
         * results.
         */
        final Audioplayer_1601105260_cc60cec684 player;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1601105260_cc60cec684 outer, AudioItem audioItem) {
            player = outer;
            item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadresult) {
            player.handleLoadResult(item, loadresult);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message; any other error code is dropped without
            // effect.
            if (code == -3 || code == -1) {
                player.lastErrorMessage = message;
            }
        }
    }

    /**
     * Callback for one item's info; artist, album and year come from iteminfo when it is present
     * and are blanked when it is null.
     */
    private static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audioplayer_1601105260_cc60cec684 player;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1601105260_cc60cec684 outer, AudioItem audioItem) {
            player = outer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(ItemInfo iteminfo) {
            player.removeDialog(3);
            player.stopTrackLoading();
            player.infoTitle = item.title;
            if (iteminfo != null) {
                player.infoArtist = iteminfo.artist;
                player.infoAlbum = iteminfo.album;
                player.infoYear = iteminfo.year;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }
            // On both branches the comment is blanked and the description is read from the item.
            player.infoComment = "";
            player.infoDescription = item.description;
            player.removeInfoDialog();
            // The info fields are filled before showDialog(2) runs.
            player.trackInfoRequested = true;
            // Cancelled after the flag; the fallback this activity uses as the load timer cancels
            // before writing.
            player.cancelTrackLoadTimer();
            player.showDialog(2);
        }
    }

    /**
     * The load timer's runnable for one item: it writes the same fields as the receiver does with
     * a null iteminfo, so dialog 2 opens even with no info.
     */
    private static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1601105260_cc60cec684 player;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1601105260_cc60cec684 outer, AudioItem audioItem) {
            player = outer;
            item = audioItem;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            player.stopTrackLoading();
            // Cancelled at once, before any field is written.
            player.cancelTrackLoadTimer();
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoComment = "";
            player.infoDescription = item.description;
            player.removeInfoDialog();
            player.trackInfoRequested = true;
            player.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast; trackInfoRequested and the info fields keep their
     * earlier values.
     */
    private static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1601105260_cc60cec684 player;

        TrackInfoErrorToast(Audioplayer_1601105260_cc60cec684 outer) {
            player = outer;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            // Dialog 3 is removed first so it does not stay open behind the toast.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
