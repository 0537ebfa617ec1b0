/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, reporting each outcome as a LocalBroadcastManager broadcast. The
 * intent's action picks the job, and onHandleIntent runs the jobs one at a time on the worker
 * thread. CANCEL is acted on at once in onStartCommand on the main thread, which flags the loader
 * or expander held in fields. The playlist that a load or expansion produces sits in a static
 * field read through getCurrentPlaylist. Each status change is written to private
 * SharedPreferences under "STATUS", so static helpers such as isLoading can read it without an
 * instance.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Each action string is ACTION_PREFIX followed by "action." and a verb, so getActionPrefix
     * matches all four.
     */
    protected static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.action.CANCEL";
    protected static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.action.EXPAND";

    /**
     * A value of zero or less makes loadPlaylist accept a file of any age; when the extra is
     * missing, onHandleIntent uses one day.
     */
    protected static final String EXTRA_FRESHNESS_THRESHOLD_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of four string arrays read by the EXPAND job; a missing extra yields 0, so
     * callers must supply all four.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String ACTION_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through the local broadcast manager with CATEGORY_DEFAULT, so receivers
     * must register with that manager, not the global one.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it outlives any one service instance; it is replaced after a successful load or
     * expansion and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy and the error broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;



    /**
     * Creates an intent to start the service to load the playlist.
     *
     * @param context Implementation of Context
     * @param file  Location of playlist file
     * @return Intent to pass to Context.startService(Intent)
     */
    /* package */ static Intent createLoadIntent(final Context context, final String file) {
        // Explicit intent aimed at this service, with ACTION_LOAD selecting the load branch in
        // onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Zero disables the freshness check, since loadPlaylist accepts any age when maxage <= 0.
        intent.putExtra(EXTRA_FRESHNESS_THRESHOLD_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the given playlist file if it exists and it was saved within the maximum peridd of time
     * given, or if no maximum is specified or the max is zero.
     * 
     * @param context Implementation of Context
     * @param filename Location of file
     * @param maxage  Maximum age in milliseconds of file to consider it fresh
     * @return Playlist loaded
     */
    private Playlist loadPlaylist(final Context context, final String filename, final long maxage) {
        Playlist playlist = null;
        // Stored in the field before loading so that a CANCEL arriving during load() can mark this
        // loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load() runs, so the file's age is measured from the
                // start of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(context, filename);
                // When the loader reports cancelled or failed, no status is set here; the status
                // set by the caller stays, and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: now = 5000 and timestamp = 2000 give age 3000; with maxage 3600000
                    // that is FRESH, and with maxage 1000 it is STALE. A timestamp later than now
                    // gives a negative age, which is rejected unless maxage <= 0.
                    final long age = now - playlistLoader.timestamp;
                    if (maxage <= 0 || age >= 0 && age <= maxage) {
                        playlist = playlistLoader.createPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else { // not fresh
                        setStatus(PlaylistStatus.STALE);
                    }
                } // if playlist loaded
            } catch (final FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // loadPlaylist()

    /**
     * @param context Implementation of Context
     * @return The most recently reported status
     */
    /* package */ static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been saved; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in saveStatus, or the status written by the
        // service is never seen here.
        final SharedPreferences preferences = context.getSharedPreferences("com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return Common prefix of all action strings
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /* package-private */
    static void setCurrentPlaylist(final Playlist current) {
        // Lets other code supply the playlist that a later EXPAND or SAVE will work on.
        currentPlaylist = current;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field while status is SAVING; onDestroy checks for that status
            // and does not mark the loader cancelled during a save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Covers both bad input and an IOException from save(), and both report ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcastError's EXTRA_STATUS, and the preference feeds the static
        // getStatus.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.app.rodstewartsongsalbum.Audioplayer_1601105314_a7467c81fc.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is on disk
                // before the job continues; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the status before calling this to report
        // the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null filename or id extras are left out, not sent as null.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so callers waiting on a load also wait during an
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_Service_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audioplayer_1601105314_a7467c81fc_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone; any other running or pending loader is marked
        // cancelled so its load can stop.
        if (status != PlaylistStatus.SAVING && (playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on one worker thread and handles queued intents in order, so a
        // LOAD, EXPAND and SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxage = intent.getLongExtra(EXTRA_FRESHNESS_THRESHOLD_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any file access, with ERROR_LOADING and
                // no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(this, filename, maxage);
                    // The cancelled flag comes from onStartCommand; the loader and expander flags
                    // catch a cancel that reached them directly.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // No playlist here means loadPlaylist left STALE, NOT_FOUND, ERROR_LOADING
                        // or the earlier LOADING, and that status travels in the broadcast.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The new playlist is stored before the broadcast, so receivers
                                // that call getCurrentPlaylist see it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } // if !playlist
                    } // if !cancelled
                } // if filename blank
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from an earlier load or setCurrentPlaylist; without
                // one it ends with ERROR_EXPANDING and no id.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel seen before expanding starts is reported once, and the method
                    // returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; // reported once: the checks below are for a cancel during the expansion
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so that a CANCEL arriving
                                // mid-expansion reaches it; the playlist's metadata is copied on
                                // so the built result keeps it.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    final String[] resTypes = resources.getStringArray(resTypesId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.author = playlist.author;
                                    result = playlistExpander.expand(files, titles, descriptions,
                                            resTypes).build();
                                }
                            }
                        } // if playlist != null
                    } // if cancelled
                    // A cancel during expansion takes priority over any result, so a cancelled
                    // expansion is never stored or saved.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion; the expanded
                        // result replaces currentPlaylist only on the next lines.
                        AudioService.onPlaylistExpanded(playlist);
                        if (result != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        } // if intent
    } // onHandleIntent()


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once instead of waiting behind the running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where it has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()
} // PlaylistManager
