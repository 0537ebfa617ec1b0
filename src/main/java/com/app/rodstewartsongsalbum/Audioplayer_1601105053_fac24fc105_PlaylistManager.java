/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read progress from any context without a service instance. The playlist is held in a static
 * field that the load, expand and save actions share: expand and save work on whatever a load or
 * setLoadedPlaylist last put there, so one of those must run first. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader or expander that onHandleIntent may be
 * running at that moment.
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

public class Audioplayer_1601105053_fac24fc105_PlaylistManager extends IntentService {
	public static final String BROADCAST_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105053_fac24fc105.PlaylistManager.";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "broadcast" + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast" + ".ERROR";
	public static final String ACTION_LOAD = BROADCAST_PREFIX + "action" + ".LOAD";
	public static final String ACTION_EXPAND = BROADCAST_PREFIX + "action" + ".EXPAND";
	public static final String ACTION_SAVE = BROADCAST_PREFIX + "action" + ".SAVE";
	public static final String ACTION_CANCEL = BROADCAST_PREFIX + "action" + ".CANCEL";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PREFS_NAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105053_fac24fc105.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this instance: an IntentService stops once its queue is
	 * empty, and the next intent runs on a new instance.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Replaced by each load or save and flagged as cancelled from the main thread by
	 * onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later intent on this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1601105053_fac24fc105_PlaylistManager() {
		super("Audioplayer_1601105053_fac24fc105_PlaylistManager");
	}
	
	public static String getPrefix() {
		return BROADCAST_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when the
	 * limit is above 0; without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1601105053_fac24fc105_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(SHARED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so each caller sets the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed; the status set here tells which. Example: with a limit of 86,400,000 ms and a file
	 * timestamp two days old, age is 172,800,000, which exceeds the limit, so the status becomes
	 * STALE and nothing is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if (maxAgeMillisecs > 0 && 
						(age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * These checks read the stored preference rather than the field, so a status stays visible
	 * until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
				
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist newlyLoadedPlaylist = 
						loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals yields CANCELLED_LOADING, even when a
					// playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (newlyLoadedPlaylist != null) {
							if (newlyLoadedPlaylist != null) {
								Intent bci = new Intent();
								bci.setAction(BROADCAST_LOADED);
								bci.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newlyLoadedPlaylist;
								bci.putExtra(EXTRA_FILENAME, filename);
								bci.putExtra(EXTRA_PLAYLIST_ID, 
										newlyLoadedPlaylist.id);
								broadcastManager.sendBroadcast(bci);
							}
						} else {
							// Not cancelled but no playlist: the status sent tells receivers why,
							// such as STALE or NOT_FOUND.
							Intent bni = new Intent();
							bni.setAction(BROADCAST_NOT_LOADED);
							bni.addCategory(Intent.CATEGORY_DEFAULT);
							bni.putExtra(EXTRA_STATUS, status.name());
							bni.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bni);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids must be supplied, since the default of 0 names no
					// resource for getStringArray.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; // reported once: the checks below are for a cancel during the expansion
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
							        playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied from the current playlist so the expanded one keeps its
								// image.
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = 
										expander.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A cancel during the expansion ends here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent bci = new Intent();
							bci.setAction(BROADCAST_EXPANDED);
							bci.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist so a later save or expand works on the
							// expanded one.
							loadedPlaylist = expandedPlaylist;
							bci.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(bci);
						}
						if (saveAfterExpanding) {
							// Runs in the same intent, so the status moves from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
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
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand.
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread while onHandleIntent may be busy, so these flags reach the work
	    // in progress; stopSelf then leads to onDestroy, which cancels again.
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
	    // The cancel intent is still queued and reaches onHandleIntent, which does nothing with
	    // it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
