/*
 * Plugs this screen's own callbacks into AudioplayerActivity through its factory hooks, each bound
 * to this activity and to the AudioItem it was made for. The loader listener forwards results and
 * keeps the message of codes -3 and -1. The info callback and the timer runnable each fill
 * itemTitle, artist, album, genre, lyrics and duration, set infoLoaded and show dialog 2, and the
 * overridden getters then build that dialog's title and lines from those fields. The error
 * runnable only removes dialog 3 and shows a toast.
 */
package com.app.rodstewartsongsalbum;

import android.text.format.DateUtils;
import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105484_5fd3d35927 extends AudioplayerActivity {

    String itemTitle;
    String artist;
    String album;
    String genre;
    String lyrics;
    /**
     * Read as milliseconds, since infoDialogLines divides it by 1000 before formatting.
     */
    long duration;
    /**
     * Becomes true on either info path and is never set back to false in this class.
     */
    boolean infoLoaded;
    /**
     * Null until TrackLoaderListener.onError records a message for code -3 or -1, and a later such
     * error replaces it.
     */
    String errorMessage;

    /**
     * A new listener is made per item, so a result is handled with the item its load was started
     * for.
     */
    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newTrackLoadTimer(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String storedErrorMessage() {
        return errorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return infoLoaded;
    }

    @Override
    String infoDialogTitle() {
        return itemTitle;
    }

    /**
     * Integer division drops the milliseconds before formatting: a duration of 215999 gives 215
     * seconds, shown as 03:35.
     */
    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, artist),
                getString(R.string.info_album, album),
                getString(R.string.info_genre, genre),
                getString(R.string.info_lyrics, lyrics),
                getString(R.string.info_duration, DateUtils.formatElapsedTime(duration / 1000)) };
    }

    /**
     * Static nested, so it reaches the activity only through the explicit player field.
     */
    private static final class TrackLoaderListener implements TrackLoader.LoadListener {
        final Audioplayer_1601105484_5fd3d35927 player;
        final AudioItem item;
        TrackLoaderListener(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            player.handleLoadResult(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message on the player. Every other error code is
            // ignored here.
            if (code == -3 || code == -1) {
                player.errorMessage = message;
            }
        }
    }

    private static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1601105484_5fd3d35927 player;
        final AudioItem item;
        TrackInfoListener(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Both branches take the title and duration from the item. Only artist, album and genre
         * come from info, and lyrics are always cleared.
         */
        @Override
        public final void onTrackInfo(ItemInfo info) {
            player.removeDialog(3);
            player.stopTrackLoading();
            // A null info leaves artist, album and genre empty rather than null, so every format
            // argument is a string.
            if (info != null) {
                player.itemTitle = item.title;
                player.artist = info.artist;
                player.album = info.album;
                player.genre = info.genre;
                player.lyrics = "";
                player.duration = item.duration;
            }
            else {
                player.itemTitle = item.title;
                player.artist = "";
                player.album = "";
                player.genre = "";
                player.lyrics = "";
                player.duration = item.duration;
            }
            player.removeInfoDialog();
            // Set after removeInfoDialog and before dialog 2 is shown.
            player.infoLoaded = true;
            // The timer is cancelled here after the fields are set, whereas ShowTrackInfoRunnable
            // cancels it before setting them.
            player.cancelTrackLoadTimer();
            player.showDialog(2);
        }
    }

    /**
     * Gives the same result as onTrackInfo with null info: the item's title and duration, and
     * every other field empty.
     */
    private static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1601105484_5fd3d35927 player;
        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1601105484_5fd3d35927 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            player.stopTrackLoading();
            player.cancelTrackLoadTimer();
            player.itemTitle = item.title;
            player.artist = "";
            player.album = "";
            player.genre = "";
            player.lyrics = "";
            player.duration = item.duration;
            player.removeInfoDialog();
            player.infoLoaded = true;
            player.showDialog(2);
        }
    }

    /**
     * Leaves every info field and infoLoaded as they were. It only removes dialog 3 and passes the
     * activity as the toast's Context.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1601105484_5fd3d35927 player;
        TrackInfoErrorRunnable(Audioplayer_1601105484_5fd3d35927 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
