/*
 * Keeps the track-info state for one player screen and supplies the classes that fill it. A
 * TrackLoadListener forwards each load result with its own item to handleLoadResult and keeps the
 * error texts for two codes in trackErrorMessage, which storedErrorMessage returns.
 * TrackInfoReceiver and TrackInfoFallback both close dialog 3 and stop loading. They then write
 * title, artist, album, genre, comment and description, set trackInfoLoaded and show dialog 2; the
 * receiver uses the delivered info and the fallback blanks it. infoDialogLines formats five of
 * those fields and leaves the title out.
 */
package com.app.rodstewartsongsalbum;

import android.widget.Toast;

/**
 * A player screen, with its own info fields and its own track-info classes.
 */
public class Audioplayer_1601105166_07553a994f extends AudioplayerActivity {

    String trackComment;
    /**
     * Only ever set to true, by the receiver and the fallback; no code in this class resets it.
     */
    boolean trackInfoLoaded;
    /**
     * Latest text kept by onError; null until an error with code -3 or -1 arrives.
     */
    String trackErrorMessage;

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
        // No code here clears the message, so it may belong to an earlier load.
        return trackErrorMessage;
    }

    @Override
    boolean isInfoDialogReady() {
        return trackInfoLoaded;
    }

    @Override
    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_genre, trackGenre),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_description, trackDescription) };
    }

    /**
     * A load listener bound to one item, so the result is handled for that item.
     */
    private static final class TrackLoadListener
        implements TrackLoader.LoadListener
    {

        final Audioplayer_1601105166_07553a994f owner;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1601105166_07553a994f activity, AudioItem item)
        {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            owner.handleLoadResult(item, result);
        }

        @Override
        public final void onError(String message, int errorCode)
        {
            // Only the messages for error codes -3 and -1 are kept.
            if (errorCode == -3 || errorCode == -1)
            {
                // Replaces any earlier message. For other codes, the previous message is left
                // unchanged.
                owner.trackErrorMessage = message;
            }
        }
    }

    /**
     * Callback for one item's info: delivered values where present, empty strings where iteminfo
     * is null, and dialog 3 replaced by dialog 2 in both cases.
     */
    private static final class TrackInfoReceiver
        implements TrackInfoCallback
    {

        final Audioplayer_1601105166_07553a994f owner;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1601105166_07553a994f activity, AudioItem item)
        {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ItemInfo iteminfo)
        {
            owner.removeDialog(3);
            owner.stopTrackLoading();
            // The title always comes from the captured item, never from iteminfo.
            owner.trackTitle = item.title;
            if (iteminfo != null)
            {
                owner.trackArtist = iteminfo.artist;
                owner.trackAlbum = iteminfo.album;
                owner.trackGenre = iteminfo.genre;
            }
            else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // On both branches the comment is blanked and the description is taken from the item.
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.removeInfoDialog();
            owner.trackInfoLoaded = true;
            // Cancelled only after the flag is set; the fallback cancels before writing any field.
            owner.cancelTrackLoadTimer();
            owner.showDialog(2);
        }
    }

    /**
     * Handed out as the load timer; it writes what the receiver writes for a null iteminfo, so
     * dialog 2 still opens when no info arrives.
     */
    private static final class TrackInfoFallback
        implements Runnable
    {

        final Audioplayer_1601105166_07553a994f owner;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1601105166_07553a994f activity, AudioItem item)
        {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.stopTrackLoading();
            owner.cancelTrackLoadTimer();
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.removeInfoDialog();
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
    }

    /**
     * trackInfoLoaded is not touched, so after an earlier info dialog isInfoDialogReady still
     * returns true.
     */
    private static final class TrackInfoErrorToast
        implements Runnable
    {

        final Audioplayer_1601105166_07553a994f owner;

        TrackInfoErrorToast(Audioplayer_1601105166_07553a994f activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // No track fields are changed on this path.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
