/*
 * Runs playlist work off the main thread as an IntentService, with one LOAD, EXPAND or SAVE intent
 * handled at a time in onHandleIntent. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it
 * from other components. Results go out as local broadcasts, and successful loads and expansions
 * replace the static current playlist before their broadcast is sent. CANCEL is acted on in
 * onStartCommand, on the main thread, while the worker thread may still be loading or expanding.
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

public class Audioplayer_1601105209_a14098b635_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences, so that onDestroy and the broadcast methods
     * can read it without going to preferences; volatile because the worker thread writes it and
     * main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread by loadPlaylist and savePlaylist, and marked cancelled from
     * onStartCommand or onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so any LOAD or EXPAND handled
     * afterwards by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private static final String ACTION_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105209_a14098b635.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_PREFIX = "com.app.rodstewartsongsalbum.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_PREFS_FILE_NAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105209_a14098b635.PlaylistManager";
    private static final String STATUS_KEY_NAME = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and read by other classes through the static accessors; it is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; otherwise it maps the enum name
     * stored by writeStatus back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY_NAME)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both this and isLoading treat EXPANDING as busy, so during an expand each of them
        // reports true.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING; // expanding may also do a subsequent save
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601105209_a14098b635_PlaylistManager.class);

        intent.putExtra(Audioplayer_1601105209_a14098b635_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1601105209_a14098b635_PlaylistManager() {
        super("Audioplayer_1601105209_a14098b635_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper, because each of them sends through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Recorded before the filename is checked, so a concurrent isLoading reports true
                // even if the intent is rejected straight away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day; see the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // early method exit
                }

                // Checked after loading so that a CANCEL arriving while the load ran wins over its
                // result. A cancelled load reports CANCELLED_LOADING through the error broadcast
                // and sends no loaded or not-loaded broadcast.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // early method exit
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The broadcast carries whatever status loadPlaylist left behind, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
                    // came back.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    Playlist oldPlaylist = playlist;
                    Playlist expandedPlaylist = null;

                    String playlistId = playlist.id;
                    // All four resource IDs default to 0 when the extra is absent, so the caller
                    // is expected to supply each of them for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; a
                    // requested save with a null name then ends as ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return; // reported once: the checks below are for a cancel during the expansion
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new playlist keeps the old one's title, description, author
                                // and image, and only the tracks come from the four resource
                                // arrays.
                                playlistExpander.title =
                                        playlist.title;
                                playlistExpander.description =
                                        playlist.description;
                                playlistExpander.author =
                                        playlist.author;
                                playlistExpander.imageUrl =
                                        playlist.imageUrl;
                                expandedPlaylist = playlistExpander.
                                        expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Covers a CANCEL that arrived while expand was running: onStartCommand called
                    // cancel on this same expander, so the result is dropped even if build
                    // returned one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist here, and the expanded one becomes
                        // current only inside broadcastPlaylistExpanded on the next line.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Because this runs after EXPANDED is written, the status then moves
                            // to SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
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
                // savePlaylist writes SAVING again, or ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, unlike onHandleIntent, so this flag and the cancel marks
            // take effect while a queued load or expand is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is also passed on to the IntentService queue, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running; with any other status, a loader that is running
        // or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY_NAME, status);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            Playlist playlist = null;

            try {
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A loader that failed or was cancelled without throwing returns null here and
                // leaves the status as LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadedMillis = playlistLoader.timestamp;
                    long age = now - loadedMillis;

                    // For example, with now = 10_000, timestamp = 4_000 and a max age of 5_000,
                    // the age is 6_000, so the file is STALE and null is returned. A negative age,
                    // meaning a timestamp later than now, is treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the new playlist before the worker thread sends
                    // the loaded broadcast and makes it current.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader means a CANCEL that arrives now marks this saving loader
        // cancelled, while onDestroy leaves it alone because the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell cancellation apart from failure, since both arrive
        // under the same error action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers can fetch it through
            // getCurrentPlaylist, as only its id travels in the intent.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same ordering as for a load: the expanded playlist becomes current before
            // receivers are told its id.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after save returns without an IOException and SAVED has been written.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
