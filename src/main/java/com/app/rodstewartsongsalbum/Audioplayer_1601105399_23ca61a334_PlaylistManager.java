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

/**
 * An {@link IntentService} that loads, expands and saves playlists.
 * <p/>
 * All requests are handled on a single worker thread, one at a time, and the
 * results are announced through local broadcasts.
 */
public class Audioplayer_1601105399_23ca61a334_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, so getActionPrefix() can
     * match them all; the extra keys use a shorter prefix and do not.
     */
    private static final String ACTION_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.";
    private static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager.broadcast.ERROR";

    /**
     * Receivers must read the broadcast extras with these exact keys, which do not share the
     * action prefix.
     */
    private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The same preferences file is read by the static status readers, so the stored status
     * outlives this service instance.
     */
    private static final String PREFS_NAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105399_23ca61a334.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** 
     * Maximum age of a saved playlist when a load request doesn't give one. A saved playlist
     * older than the maximum age is not used. Pass in 0 to accept a playlist of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
    /** The object loading or saving the playlist file */
    private volatile Playlist.PlaylistLoader loader;
	
    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;

    /** The broadcast manager for making announcements */
    private LocalBroadcastManager broadcastManager;

    /** The state of the playlist loading/saving operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The object managing the state of the expanding of a playlist */
    private volatile Playlist.PlaylistExpander expander;
	
    /** The current playlist */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audioplayer_1601105399_23ca61a334_PlaylistManager() {
        // The name given to the single worker thread that runs onHandleIntent().
        super("Audioplayer_1601105399_23ca61a334_PlaylistManager");
    }
	
    /**
     * Constructs the Intent that can be used to send a "load playlist" message to this Service,
     * accepting a saved playlist of any age.
     * 
     * @param context   The context to cast the Intent from
     * @param fileName  The name of the playlist to load
     * 
     * @return  The Intent to pass to the PlayListManager
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1601105399_23ca61a334_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the age check; without this extra, a load request falls back
        // to the one-day default (86,400,000 ms).
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    /**
     * Loads the playlist with the given file name, if it's no more than maxAge 
     * milliseconds since the playlist was last saved.
     * 
     * @param fileName  The JSON file with the playlist details
     * @param maxAgeMillis
     *                  If the playlist is older than this value, then don't use it.
     *                  A value of 0 or less accepts any age.
     * 
     * @return  The loaded playlist or null on failure or if older than maxAgeMillis
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand() and onDestroy(), on the main thread, can flag it
        // cancelled while the worker is still reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so reading time is not counted in the age.
                // Example: saved at 1,000 and read at 5,000 gives an age of 4,000 ms.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed read returns null without changing the status, so it stays
                // as the caller set it (LOADING).
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = (currentMillis - loader.timestamp);
                    // A negative age, meaning the saved time is later than now, is treated as
                    // stale unless the check is disabled. Example: a maximum of 86,400,000 and an
                    // age of 90,000,000 gives STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or a missing file would report ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Stores a status value of the playlist-expansion/loading/saving operation in the preferences.
     * 
     * @param key    The preference key
     * @param value  The status value to store.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and readStatus() reads it back with valueOf(), so
                // renaming a PlaylistStatus constant breaks reading statuses already stored.
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus() call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Saves the status of the playlist-expansion/loading/saving operation.
     * 
     * @param status  The status value to store.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError() and onDestroy(); the preferences copy is what the
        // static isLoading/isSaving checks see.
        this.status = status;
        this.storeStatus(PREF_STATUS, status);
    }

    /**
     * Saves the playlist with the given file name.
     * 
     * @param playlist  The playlist instance to save
     * @param fileName  The JSON file to which the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field; while the status is SAVING, onDestroy()
            // leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and when save() throws IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this, so no broadcast may be sent before onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading and expanding are cancelled on
        // destroy.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancel any pending loading operations
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand() runs on the main thread before the intent is queued, so a cancel
            // reaches a request already running on the worker.
            if (Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // Only ever set to true here, so every later load or expand handled by this
                // instance reports cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent() always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

                // First, quickly ensure at least that we have something we're happy with
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Load the playlist from its JSON file
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of the three cancel sources turns the result into CANCELLED_LOADING, even
                // when a playlist was built.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1601105399_23ca61a334_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success and when nothing was
                            // cancelled.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Couldn't load the PL from JSON
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1601105399_23ca61a334_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // With no playlist the status is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING after a failed read, so receivers tell the cause apart from this
                        // extra.
                        broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if (Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The playlist id is what the error broadcasts below send as the playlist id
                // extra.
                String playlistId = playlist.id;
                // All four resource ids must be sent; a missing one reads as 0, which
                // getStringArray() does not accept as a resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;
                // A null file name passes this test, so saving can be requested and then ends in
                // ERROR_SAVING inside savePlaylist().
                if (!"".equals(fileName)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist newPlaylist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return; // reported once: the checks below are for a cancel during the expansion
                } else {
                    // Build the expanded playlist from the track resources
                    Resources res = this.getResources();
                    if (res != null) {
                        // Kept in a field so a cancel request or onDestroy() can stop it while
                        // tracks are added.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expansion is reported as cancelled, not as an error
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1601105399_23ca61a334_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist() already gets the expanded playlist.
                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (doSave) {
                        // The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
                        this.savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, fileName);
            } else if (Audioplayer_1601105399_23ca61a334_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
	
    /**
     * Broadcasts the fact that the playlist was saved to disk
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1601105399_23ca61a334_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts the fact that an operation failed or was cancelled, along with the current status
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1601105399_23ca61a334_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers whether the failure was a cancel or an error, and in which
        // operation.
        broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1601105399_23ca61a334_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The current playlist, or null if none has been loaded/generated yet
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared across the process and outlives this service instance.
        return currentPlaylist;
    }

    /**
     * Flags the specified playlist as current
     * 
     * @param playlist - The playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return  The prefix of the actions of this class
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Test if the playlist is currently being loaded.
     * 
     * @param context The current context, used to access the preferences.
     * @return  true if the stored status is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Test if the playlist is currently being expanded.
     * 
     * @param context The current context, used to access the preferences.
     * @return  true if expanding is happening
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test if the playlist is currently being saved.
     * 
     * @param context The current context, used to access the preferences.
     * @return  true if the stored status is saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads back the status of the playlist-expansion/loading/saving operation.
     * 
     * @param context The current context, used to access the preferences.
     * @return The status value stored, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // UNKNOWN is returned when no status has been stored yet.
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
