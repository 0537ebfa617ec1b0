/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist from four string-array resources, and saves a playlist back to a file, reporting each
 * outcome through local broadcasts. Intents are handled one at a time on the IntentService worker
 * thread. A cancel intent also takes effect at once in onStartCommand by flagging the running
 * loader or expander. Every status change goes through setStatus, which writes it to private
 * SharedPreferences so the static helpers at the bottom can read it from any ContextWrapper. The
 * static currentPlaylist is replaced by each successful load or expansion and is the input of
 * expand and save, which fail with ERROR_EXPANDING or ERROR_SAVING while it is null.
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

public class Audioplayer_1601105484_5fd3d35927_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; getPackagePrefix exposes it to other classes.
     */
    private static final String PACKAGE_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105484_5fd3d35927.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.app.rodstewartsongsalbum.PlaylistManager.";

    // Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Only newLoadIntent sets this, and always to 0, which turns off the age check in
     * loadPlaylist; when the extra is absent onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell for
     * example STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    // Actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Other
    private static final String PLAYLIST_MANAGER_PACKAGE_NAME =
            "com.app.rodstewartsongsalbum.Audioplayer_1601105484_5fd3d35927.PlaylistManager";
    /**
     * Key of the persisted status inside the preferences file named PLAYLIST_MANAGER_PACKAGE_NAME.
     */
    private static final String PREF_STATUS = "STATUS";

    // Fields

    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because these are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once true it stays true for this service instance, and stopSelf
     * then ends that instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; UNKNOWN until the first intent is
     * handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Methods (constructor)

    public Audioplayer_1601105484_5fd3d35927_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1601105484_5fd3d35927_PlaylistManager");
    }

    // Methods (lifecycle)

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, because during a save this
        // field holds the loader created by savePlaylist to write the file.
        if (this.status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Methods (intent requests)

    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601105484_5fd3d35927_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Methods (Intent service)

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24); // 1 day in ms default
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel during the load is
                    // reported as CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status in this broadcast is the one loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
                        // failure or cancellation without setting one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist left by the last successful load or
                // expansion, not on anything carried in the intent.
                Playlist playlistToExpand = Audioplayer_1601105484_5fd3d35927_PlaylistManager.currentPlaylist;
                String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                } else {
                    // Collect info from intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and the later savePlaylist
                    // then reports ERROR_SAVING for it.
                    saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Execute expansion, unless cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return; // reported once: the checks below are for a cancel during the expansion
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the four arrays are passed in the same order as their resource ids.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander finishedExpander =
                                        this.expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = finishedExpander.build();
                            }
                        }
                    }

                    // This check catches a cancel that arrived while expand was running, which the
                    // cancelled check above cannot see.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent, so receivers act
                        // after the service has been updated.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Saving runs within the same intent, after the expansion broadcast,
                            // and reports through its own SAVED or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save always writes currentPlaylist; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = Audioplayer_1601105484_5fd3d35927_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field is updated before the preference is written, so broadcastError, which reads the
     * field, always reports the newest status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    /**
     * Callers must call setStatus first, because the status extra comes from the field; null
     * filename or id extras are left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before broadcastManager.sendBroadcast is called.
            Audioplayer_1601105484_5fd3d35927_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, currentPlaylist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist sees the expanded playlist.
            Audioplayer_1601105484_5fd3d35927_PlaylistManager.currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before the load, so the age reflects when the request started.
                // Example: maxAge 86400000 (one day) and a timestamp two days old give an age of
                // 172800000, which is greater, so the result is STALE and null.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                long age = now - this.loader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as stale;
                // with maxAge 0 the whole test is skipped.
                if ((maxAge > 0) && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    final Playlist playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException ioException) {
                // FileNotFoundException must be caught before its superclass IOException; a
                // missing file becomes NOT_FOUND without a stack trace.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through the two catch blocks; the early returns above keep their own
            // status.
            setStatus(newStatus);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This loader is built around the playlist to be written, so it replaces any loader
            // left from an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast, and a receiver that calls getStatus reads it.
                editor.commit();
            }
        }
    }

    // Methods for other classes

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values always come from
     * PlaylistStatus.name(), so valueOf can map them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
