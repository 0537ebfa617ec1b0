/*
 * Runs playlist loading, saving and expansion one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each step records its progress
 * through setStatus, which updates both an instance field and a shared preference, so the static
 * queries can read the last status from any component. A static field holds the current playlist:
 * load and expand replace it on success, and expand and save read it. Cancel intents are handled
 * in onStartCommand on the main thread, which sets a flag and marks the running loader or
 * expander; the worker checks these after each step.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background. The file to load or
 * save is given in the extra PlaylistManager.extra.FILENAME.
 * 
 * An intent with the action PlaylistManager.action.EXPAND builds a new
 * playlist from the current one, using the string array resources given in
 * the extras FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
 * TRACK_TYPES_RES_ID. Once the expansion is finished, a broadcast intent is
 * sent with the id of the new playlist. If
 * PlaylistManager.extra.SAVE_AFTER_EXPANDING is set to true, the expanded
 * playlist is saved in the file given in PlaylistManager.extra.FILENAME.
 * 
 * A running operation can be cancelled by starting an intent with the action
 * com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.action.CANCEL
 * 
 * The state of the service is kept in the shared preferences, so the static
 * methods can check whether the service is currently loading, expanding or
 * saving.
 * 
 * The state of the service is also delivered by the broadcasts it sends, set to
 * one of the values specified in PlaylistStatus.
 */
public class Audioplayer_1601105358_8b23bf7a55_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead, so it can
     * reach a job that is already running rather than waiting in the queue behind it.
     */
    private static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.action.CANCEL";
    
    /**
     * getActionPrefix() returns this prefix without its "broadcast." segment, so that shorter
     * string is also a prefix of every action constant above.
     */
    private static final String BROADCAST_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Extra keys use a shorter namespace than the actions and broadcasts, so getActionPrefix() is
     * not a prefix of them.
     */
    private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action; 0 or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Extras put on outgoing broadcasts: STATUS carries the PlaylistStatus name at the moment of
     * sending, and PLAYLIST_ID the id of the playlist concerned.
     */
    private static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
    
    // ------ Identifiers for preference values stored in sharedpreferences --------
	
    private static final String PREFS_NAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager";
    /**
     * The status is stored as the enum constant's name, and getStatus() reads it back with
     * PlaylistStatus.valueOf().
     */
    private static final String PREF_STATUS = "STATUS";
    
    // ------------------------------------------------------------------------

    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are written by the worker thread in onHandleIntent and read or changed on the
     * main thread by onStartCommand and onDestroy; volatile makes those writes visible across the
     * two threads. playlistLoader is reused for both loading and saving, so it refers to whichever
     * ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus and fills the STATUS extra of broadcasts; it
     * starts as UNKNOWN for each service instance, while the preference keeps its value between
     * instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast goes through it, so they
     * are delivered only inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The name given to super is used for the worker thread.
     */
    public Audioplayer_1601105358_8b23bf7a55_PlaylistManager() {
        super("Audioplayer_1601105358_8b23bf7a55_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601105358_8b23bf7a55_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return startIntent;
    }
    
    /**
     * Returns null when the file is missing, unreadable or too old, and also when the loader ends
     * cancelled or failed; the first three set NOT_FOUND, ERROR_LOADING or STALE, while the last
     * two leave the status as the caller set it. currentPlaylist is not set here but in
     * broadcastPlaylistLoaded.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {

        Playlist playlist = null;
        
        playlistLoader =  new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                // The time is taken before the load, so the time spent reading is not counted in
                // the age. Example: with a max age of one day (86,400,000 ms) and a file stamped
                // 90,000,000 ms earlier, ageMillis exceeds the limit and STALE is returned.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                
                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
                    // Ensure that the playlist file has been built less than the specified time in millisecs before
                    long ageMillis = nowMillis - playlistLoader.timestamp;
                    // A negative age means the file's timestamp is later than now; it is treated
                    // as stale as well.
                    if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) ) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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
    
    /**
     * Reads the preference rather than the instance field, so it works from any component holding
     * a Context, even when the service is not running. It returns UNKNOWN only when the key was
     * never written; otherwise it reports the last status stored, such as SAVED after the service
     * has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	if ( prefs != null && prefs.contains(PREF_STATUS) ) {
    		
        	String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()); 
        	// The stored name must match a PlaylistStatus constant, otherwise valueOf() throws
        	// IllegalArgumentException.
        	status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
        return "com.app.rodstewartsongsalbum.Audioplayer_1601105358_8b23bf7a55.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING makes isLoading and isSaving true as well as isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without touching the loader; broadcastError leaves out a null file name. On success the
     * status ends as SAVED; an IOException ends it as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ( playlist == null || fileName == null || "".equals(fileName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to save; onDestroy does not
            // mark it cancelled while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
    
            if (playlistLoader == null) {
                return;
            }
    
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

	/**
	 * Every status change goes through here, so the field and the preference always hold the same
	 * value.
	 */
	private void setStatus( PlaylistStatus status ) {
    	this.status = status;
    	saveStatusToPrefs(PREF_STATUS, status);
    }

	private void broadcastPlaylistSaved( String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new status is stored and visible to getStatus before
	 * any broadcast that follows it is sent.
	 */
	private void saveStatusToPrefs(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ( prefs != null ) {
    		 
    		SharedPreferences.Editor editor = prefs.edit();
    		if ( editor != null ) {
    			editor.putString(prefKey, status.name());
    			editor.commit();
    		}
    	}
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
    /**
     * Marks the loader cancelled only when it is pending or running and the service is not saving;
     * this can happen while onHandleIntent is still working, for example after the stopSelf in
     * onStartCommand.
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while the service is saving
        if ( status != PlaylistStatus.SAVING ) {
            if (playlistLoader != null) {
                if ( playlistLoader.isPending() || playlistLoader.isRunning() ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Only an expander that is still pending or running is cancelled. A finished one is
        // left as is.
        if ( playlistExpander != null ) {
        	if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        
        if (intent != null) {
            final String action = intent.getAction();
            // Each action first sets its in-progress status, so the static queries report the work
            // while it runs.
            if (ACTION_LOAD.equals(action)) {
                // Load a predefined playlist specifying its name as a extra with key
                // PlaylistManager.EXTRA_FILENAME
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                // createLoadIntent() always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // Without a file name nothing is loaded; the error broadcast then has no file-name
                // extra.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                 
                // Cancellation is checked before the null result, so a cancelled load sends
                // CANCELLED_LOADING through the error broadcast rather than the not-loaded
                // broadcast. The flag is also set by any earlier cancel handled by this service
                // instance.
                if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if ( playlist == null ) {
                	// Sent for STALE, NOT_FOUND and ERROR_LOADING, and for a loader that failed
                	// without an exception (status still LOADING); the STATUS extra tells
                	// receivers which one applies.
                	Intent notLoadedIntent = new Intent();
        			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        			notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                	broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                	broadcastPlaylistLoaded(playlist, playlistFileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion works on the static current playlist, so a load or an earlier
                // expansion must have set it; when it is null, the last branch reports
                // ERROR_EXPANDING with neither file name nor id.
                Playlist pendingPlaylist = getCurrentPlaylist();
                String originalId = null;
                if ( pendingPlaylist != null ) {
                	originalId = pendingPlaylist.id;
                    // All four resource ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, since "".equals(null) is
                    // false; with SAVE_AFTER_EXPANDING set, savePlaylist then rejects it and the
                    // status ends as ERROR_SAVING after a successful expansion.
                    boolean saveExpandedList = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pendingPlaylist.id);
                        return; // reported once: the checks below are for a cancel during the expansion
                	} else if ( pendingPlaylist != null ) {
                    	Resources resources = getResources();
                    	if ( resources != null ) {
                   	        // The expander takes the original id and title, and author and
                   	        // description are copied onto it before expand, so the built playlist
                   	        // carries them.
                   	        playlistExpander = new Playlist.PlaylistExpander(pendingPlaylist.id, pendingPlaylist.title);
                            
	                        if ( playlistExpander != null ) {
		                   	        String[] mediaFiles = resources.getStringArray(filesResId);
		        		            String[] titles = resources.getStringArray(titlesResId);
		        		            String[] descriptions = resources.getStringArray(descsResId);
		        		            String[] trackTypes = resources.getStringArray(trackResId);
		        	                playlistExpander.author = pendingPlaylist.author;
		        	                playlistExpander.description = pendingPlaylist.description;
	                        	
			                	playlist = playlistExpander.expand(mediaFiles, titles, descriptions, trackTypes)
			                							   .build();
	                        }
                    	}
                	}
                	
                    // A cancel that arrived during the expansion wins over any result that was
                    // built.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if ( playlist != null ) { 
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist that was expanded, while the broadcast
                        // and currentPlaylist get the new one. With saving on, the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING after
                        // receivers have been told.
                        AudioService.onPlaylistExpanded(pendingPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if ( saveExpandedList ) {
                        	savePlaylist(playlist, fileName);
                        }
                	} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist assigning it a name specified as a extra with
                // with key PlaylistManager.EXTRA_FILENAME
            	setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends as ERROR_SAVING in savePlaylist.
                playlist = getCurrentPlaylist();
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel can
     * reach a running loader or expander. The cancel intent is still passed to super, queued, and
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                   	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The STATUS extra is taken from the field, so callers set the status first; the file name and
     * id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( fileName != null ) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if ( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * currentPlaylist is replaced just before sending, so a receiver that calls getCurrentPlaylist
	 * sees the loaded playlist.
	 */
	private void broadcastPlaylistLoaded( Playlist playlist, String fileName) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * As with loading, currentPlaylist becomes the expanded playlist before receivers are told, so
	 * a later ACTION_SAVE or ACTION_EXPAND works on it.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
