/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a volatile
 * field and in private SharedPreferences, so the static helpers can report progress to other
 * components without a service instance. The playlist that was loaded or expanded is kept in a
 * static field, and save and expand requests read it from there. Cancel requests are handled on
 * the main thread in onStartCommand: it sets a flag and cancels the active loader or expander, and
 * the worker checks for this after its work returns.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601105090_cd3b1cf58b_PlaylistManager extends IntentService {
    /**
     * Root of both the action names and the broadcast names. Extras use a different prefix.
     * getActionPrefix exposes this root so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105090_cd3b1cf58b.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.app.rodstewartsongsalbum.PlaylistManager.extra.";

    private static final String ACTION_ROOT = ACTION_PREFIX + "action.";
    private static final String ACTION_LOAD                         = ACTION_ROOT + "LOAD"                 ;
    private static final String ACTION_SAVE                         = ACTION_ROOT + "SAVE"                 ;
    private static final String ACTION_EXPAND                       = ACTION_ROOT + "EXPAND"               ;
    private static final String ACTION_CANCEL                       = ACTION_ROOT + "CANCEL"               ;

    private static final String BROADCAST_ROOT = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED           = BROADCAST_ROOT +     "PLAYLIST_LOADED"             ;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED       = BROADCAST_ROOT +     "PLAYLIST_NOT_LOADED"         ;
    private static final String BROADCAST_PLAYLIST_SAVED            = BROADCAST_ROOT +     "PLAYLIST_SAVED"              ;
    private static final String BROADCAST_PLAYLIST_EXPANDED         = BROADCAST_ROOT +     "PLAYLIST_EXPANDED"           ;
    private static final String BROADCAST_ERROR                     = BROADCAST_ROOT +     "ERROR"                       ;

    private static final String EXTRA_STATUS                        = EXTRA_PREFIX +     "STATUS"                      ;
    private static final String EXTRA_FILENAME                      = EXTRA_PREFIX +     "FILENAME"                    ;
    private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX +     "PLAYLIST_ID"                 ;
    private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX +     "FILES_RES_ID"                ;
    private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX +     "TITLES_RES_ID"               ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX +     "DESCRIPTIONS_RES_ID"         ;
    private static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX +     "TRACK_TYPES_RES_ID"          ;
    /**
     * loadPlaylist treats a value of zero or less as "accept any age". When the extra is absent,
     * onHandleIntent falls back to ONE_DAY.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX +     "MAX_AGE_MILLISECS"           ; // milliseconds
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX +     "SAVE_AFTER_EXPANDING"        ;

    /**
     * persistStatus writes under this file name and key, and readStatus reads under the same pair.
     * Both sides must keep identical names.
     */
    private static final String PREFS_NAME = "com.app.rodstewartsongsalbum" + ".Audioplayer_1601105090_cd3b1cf58b" + ".PlaylistManager";
    private static final String PREFS_KEY                           = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each operation replaces this reference. onStartCommand and onDestroy read it from the main
     * thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by the cancel path in onStartCommand. Once true, it stays true for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance between requests. The loaded and expanded
     * broadcasts and setCurrentPlaylist write it; the save and expand requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY = 60L * 60L * 24L * 1000L;                                            // milliseconds

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1601105090_cd3b1cf58b_PlaylistManager() {
        super("Audioplayer_1601105090_cd3b1cf58b_PlaylistManager");
    }

    // ----------------------------------------------------------------------
    // static methods
    // ----------------------------------------------------------------------

    static Intent createLoadIntent(final Context ctx, final String fileName) {
        // Builds an explicit intent aimed at this service. A max age of 0 takes the maxAge <= 0
        // branch in loadPlaylist, so the loader timestamp is never compared.
        return
            new Intent(ACTION_LOAD, null, ctx, Audioplayer_1601105090_cd3b1cf58b_PlaylistManager.class).
                putExtra(EXTRA_FILENAME, fileName).
                putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // ignore age
    }

    /**
     * Returns a playlist only if the load finished without being cancelled or failing, and the
     * data is young enough. In every other case it returns null. A cancelled or failed loader sets
     * no status here, so the status stays LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(
        final String fileNameOrUrl, final long maxAgeMilliosecs) {

        Playlist playlist = null;

        // Stored in the field before load runs, so a cancel arriving on the main thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

           try {
                // Captured before the load, so the age is measured from the loader timestamp up to
                // the start of this request.
                final long before = System.currentTimeMillis();

                loader.load(this, fileNameOrUrl);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before the
                        // request, age exceeds maxAge, giving STALE and a null result. A negative
                        // age (timestamp after the request started) is also stale unless maxAge <=
                        // 0.
                        final long age = before - loader.timestamp;
                        if (maxAgeMilliosecs <= 0 || (age >=0 && age <= maxAgeMilliosecs)) {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the new playlist before onHandleIntent
                            // sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist; }

    public static String getActionPrefix() {
        return ACTION_PREFIX; }

    /**
     * These static checks read the persisted status, so any Activity or other ContextWrapper can
     * query progress without binding to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING; }

    /**
     * Returns UNKNOWN when no preferences exist or the key is absent. Enum.valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY))
            result = PlaylistStatus
                .valueOf(
                    prefs.getString(
                        PREFS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    // ----------------------------------------------------------------------
    // operations
    // ----------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String fileNameOrUrl) {
        // The success path returns early. The error tail below therefore runs only for a null
        // playlist, a null or empty name, or an IOException from save.
        if (playlist != null && fileNameOrUrl != null && !"".equals(fileNameOrUrl)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field. onDestroy skips cancelling
            // the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileNameOrUrl);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileNameOrUrl);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameOrUrl, null);
    }

    // ----------------------------------------------------------------------
    // overrides
    // ----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the name is validated, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileNameOrUrl =
                    intent.getStringExtra(EXTRA_FILENAME);
                // ONE_DAY applies only to intents without the extra; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliosecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                Playlist playlist = null;

                if (fileNameOrUrl == null || "".equals(fileNameOrUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameOrUrl, null);
                } else {
                    playlist = loadPlaylist(fileNameOrUrl, maxAgeMilliosecs);

                    // Any of the three cancel signals overrides the status loadPlaylist chose and
                    // reports CANCELLED_LOADING as an error. An expander left cancelled by an
                    // earlier expand request also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameOrUrl, null);
                    } else {
                        if (playlist != null) {
                            // Besides broadcasting, this call makes the loaded playlist the static
                            // current playlist.
                            broadcastPlaylistLoaded(fileNameOrUrl, playlist);
                        } else {
                            // The broadcast carries the current status (STALE, NOT_FOUND,
                            // ERROR_LOADING or LOADING) so receivers can tell why nothing was
                            // loaded.
                            broadcastPlaylistNotLoaded(fileNameOrUrl);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                ; // cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The data to save comes from the static current playlist. The intent supplies
                // only the target name.
                final Playlist playlist = currentPlaylist;
                final String fileNameOrURL =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileNameOrURL);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;

                // Expansion builds on the current playlist. Without one, the error broadcast
                // carries neither file name nor playlist id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist  newPlaylist = null;
                final String oldPlaylistID = oldPlaylist.id;

                // The four string arrays are read from these resource IDs and passed to expand in
                // the same order.
                final int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileNameOrURL =
                    intent.getStringExtra(EXTRA_FILENAME);
                // False when the name is empty or the flag is absent. A null name passes the empty
                // check, and savePlaylist then reports ERROR_SAVING for it.
                final boolean autoSave =
                    !"".equals(fileNameOrURL) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checks for a cancel that arrived before the expander existed.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                    return; // reported once: the checks below are for a cancel during the expansion
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand can cancel
                        // this expander mid-expansion.
                        expander =
                            new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.title);

                        if (expander != null) {
                            final String[]
                                files =
                                    resources
                                        .getStringArray(filesResID),
                                titles =
                                    resources
                                        .getStringArray(titlesResID),
                                descriptions =
                                    resources
                                        .getStringArray(descriptionsResID),
                                trackTypes =
                                    resources
                                        .getStringArray(trackTypesResID)
                            ;
                            // The expander is created from only the id and title, so the remaining
                            // metadata is copied across before building.
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            newPlaylist =
                                expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is reported even if
                // build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The broadcast
                    // on the next step then replaces the static current playlist with the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null)
                        broadcastPlaylistExpanded(newPlaylist);

                    // The save runs after the expanded broadcast, so receivers see the expanded
                    // event before the saved or error event.
                    if (autoSave)
                        savePlaylist(newPlaylist, fileNameOrURL);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            }
        }
    }

    /**
     * Keeps the field and the preferences in step. Broadcasts and onDestroy read the field; the
     * static readers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY, status);
    }

    private void persistStatus(
        final String prefsKey, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.  putString (prefsKey, status.name());
                // commit writes synchronously on the worker thread, so a readStatus after
                // setStatus returns sees the new value.
                prefsEditor.commit      ();
            }
        }
    }

    private void broadcastPlaylistLoaded(
        final String fileNameOrURL, Playlist playlist) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        // Every broadcast here uses this category and is delivered through LocalBroadcastManager,
        // which keeps it inside the app process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist changes here only on a successful load, just as the expanded
        // broadcast changes it only on a successful expansion.
        currentPlaylist = playlist;

        intent.
            putExtra(EXTRA_FILENAME, fileNameOrURL).
            putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(
        final String fileNameOrURL) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is taken from the field, so callers must set it first.
        intent.
            putExtra(EXTRA_STATUS, status.name()).
            putExtra(EXTRA_FILENAME, fileNameOrURL);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileNameOrURL) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileNameOrURL);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(
        final String fileNameOrURL, final String playlistID) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status field, so every caller sets the status before calling; each call site
        // does.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileNameOrURL != null) // for load or save error
            intent.putExtra(EXTRA_FILENAME, fileNameOrURL);

        if (playlistID != null) // for expansion error
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcaster.sendBroadcast(intent);
    }

    // ----------------------------------------------------------------------
    // service operations
    // ----------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so a cancel takes
        // effect while the worker is busy. The cancel intent still goes to super and later reaches
        // the empty branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly, whereas the expander
                    // is cancelled through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander!= null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        };

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone on destroy; only a pending or running load is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
