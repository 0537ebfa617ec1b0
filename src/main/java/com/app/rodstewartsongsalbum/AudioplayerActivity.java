/*
 * Builds the track list from four parallel string arrays and handles one track load at a time. A
 * tap shows the progress dialog, posts a timeout runnable and starts a TrackLoader. Whichever
 * comes first, the loader's result or the timeout, fills the track fields, stops the other and
 * rebuilds dialog 2 from those fields. A load with no info and a stored error message shows a
 * toast instead. The nested classes share the fields through the activity reference they hold.
 */
package com.app.rodstewartsongsalbum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: lists the album's tracks; a tap on a track reads its tags and shows them in
 * the info dialog (2), with a progress dialog (3) while they are read. The other player screens
 * extend it with their own info fields and hand out their own four classes (load listener, info
 * callback, fallback runnable, error toast) through the factory methods at the end.
 */
public class AudioplayerActivity extends ListActivity {

    /** How long a track load may take before the info dialog shows without the tags. */
    static final long TRACK_LOAD_TIMEOUT = 5000;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNotes;
    String trackDescription;
    /**
     * False until a track's info has been filled in, and while it is false onCreateDialog builds
     * no info dialog.
     */
    boolean trackInfoReady;
    /**
     * Set by the load listener for error codes -1 and -3, and read by handleLoadResult through
     * storedErrorMessage.
     */
    String lastErrorMessage;

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The load in progress, or null when there is none.
     */
    private TrackLoader trackLoader;
    private Runnable trackLoadTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // The four arrays are read at the same index up to files.length, so each of the others
        // must be at least as long or the loop throws ArrayIndexOutOfBoundsException.
        String[] files = res.getStringArray(R.array.album_files);
        String[] titles = res.getStringArray(R.array.album_titles);
        String[] descriptions = res.getStringArray(R.array.album_descriptions);
        String[] types = res.getStringArray(R.array.album_track_types);
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        // ArrayAdapter shows each AudioItem through toString, which is its title.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tracks));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        showTrackInfo((AudioItem) list.getItemAtPosition(position));
    }

    void showTrackInfo(AudioItem item) {
        // The previous track's load and timer are stopped first, so the earlier timeout cannot
        // fire while the new track loads.
        stopTrackLoading();
        cancelTrackLoadTimer();
        showDialog(3);
        trackLoadTimer = newTrackLoadTimer(item);
        // Posted before the loader starts, so if the loader never reports, the fallback still
        // shows the dialog after 5000 ms.
        handler.postDelayed(trackLoadTimer, TRACK_LOAD_TIMEOUT);
        // Built through the factory methods, so a subclass's own listener runs for its screen.
        trackLoader = new TrackLoader(item, newLoadListener(item));
        trackLoader.start();
    }

    @Override
    protected void onDestroy() {
        stopTrackLoading();
        cancelTrackLoadTimer();
        super.onDestroy();
    }

    /** The load has ended: its info goes to the info callback, a stored error to the error toast. */
    void handleLoadResult(AudioItem item, LoadResult result) {
        // The toast is chosen only when there is no info and a message was stored. Null info with
        // no stored message still goes to the info callback, which shows the dialog with blank tag
        // fields.
        if (result.info == null && storedErrorMessage() != null) {
            stopTrackLoading();
            // The timer is removed so the fallback does not show the info dialog after the toast.
            cancelTrackLoadTimer();
            newErrorToast().run();
        } else {
            newTrackInfoCallback(item).onTrackInfo(result.info);
        }
    }

    /** Stops a load still running. */
    void stopTrackLoading() {
        // Null when nothing is loading, for example on the first tap or after a result has been
        // handled.
        if (trackLoader != null) {
            trackLoader.cancel();
            trackLoader = null;
        }
    }

    /** Cancels the track load timer. */
    void cancelTrackLoadTimer() {
        if (trackLoadTimer != null) {
            handler.removeCallbacks(trackLoadTimer);
            trackLoadTimer = null;
        }
    }

    /** Drops the info dialog built before, so that showDialog(2) builds it from the fields set. */
    void removeInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            if (!isInfoDialogReady()) {
                return null;
            }
            // Title and lines come from overridable methods, so a subclass shows its own fields,
            // one line per row.
            return new AlertDialog.Builder(this)
                    .setTitle(infoDialogTitle())
                    .setMessage(TextUtils.join("\n", infoDialogLines()))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    // What this screen hands out and shows: each player screen gives its own.

    TrackLoader.LoadListener newLoadListener(AudioItem item) {
        // Each call makes a new instance bound to this activity and the tapped item.
        return new TrackLoadListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    Runnable newTrackLoadTimer(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    Runnable newErrorToast() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * Overridden by a subclass that stores its error in its own field.
     */
    String storedErrorMessage() {
        return lastErrorMessage;
    }

    boolean isInfoDialogReady() {
        return trackInfoReady;
    }

    String infoDialogTitle() {
        return trackTitle;
    }

    String[] infoDialogLines() {
        return new String[] {
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_genre, trackGenre),
                getString(R.string.info_notes, trackNotes),
                getString(R.string.info_description, trackDescription) };
    }

    private static final class TrackLoadListener
        implements TrackLoader.LoadListener
    {

        @Override
        public final void onLoaded(LoadResult loadresult)
        {
            // Hands the result back together with the item this listener was built for.
            activity.handleLoadResult(item, loadresult);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Codes -1 and -3 keep the message in lastErrorMessage. -2 and every other code are
            // ignored.
            switch (code)
            {
            // The order of the case labels does not matter: default still matches only the codes
            // not listed below it.
            default:
                return;

            case -3:
            case -1:
                activity.lastErrorMessage = message;
                return;

            case -2:
                return;
            }
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        TrackLoadListener(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
        {
            activity = audioplayeractivity;
            item = audioitem;
        }
    }

    private static final class TrackInfoReceiver
        implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(ItemInfo iteminfo)
        {
            // Removes the progress dialog that was shown when the track was tapped.
            activity.removeDialog(3);
            // The load has ended, and this clears trackLoader so the finished load is not
            // cancelled again later.
            activity.stopTrackLoading();
            activity.trackTitle = item.title;
            // With no info, artist, album and genre are cleared, so no values from a previous
            // track are shown.
            if (iteminfo != null)
            {
                activity.trackArtist = iteminfo.artist;
                activity.trackAlbum = iteminfo.album;
                activity.trackGenre = iteminfo.genre;
            } else
            {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            // Notes are always blank, and the description comes from the item rather than from the
            // tags.
            activity.trackNotes = "";
            activity.trackDescription = item.description;
            // Without this, showDialog(2) would show the dialog cached for an earlier track.
            activity.removeInfoDialog();
            // This flag is set only after every track field has been filled, and before the dialog
            // is shown.
            activity.trackInfoReady = true;
            // Stops the timeout so the fallback does not replace this dialog after 5000 ms.
            activity.cancelTrackLoadTimer();
            activity.showDialog(2);
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoReceiver(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
        {
            activity = audioplayeractivity;
            item = audioitem;
        }
    }

    private static final class TrackInfoFallback
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Runs on the main handler when the load has not finished in time.
            activity.removeDialog(3);
            activity.stopTrackLoading();
            // This runnable is the pending timer, so removing it does no harm, and the field is
            // cleared for the next tap.
            activity.cancelTrackLoadTimer();
            // This fills the same fields as the info callback with null info. Here the timer is
            // cancelled before the fields are set rather than after.
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackNotes = "";
            activity.trackDescription = item.description;
            activity.removeInfoDialog();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoFallback(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
        {
            activity = audioplayeractivity;
            item = audioitem;
        }
    }

    private static final class TrackInfoErrorToast
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Only the progress dialog is removed: trackInfoReady and the track fields stay as
            // they were.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final AudioplayerActivity activity;

        TrackInfoErrorToast(AudioplayerActivity audioplayeractivity)
        {
            activity = audioplayeractivity;
        }
    }
}
