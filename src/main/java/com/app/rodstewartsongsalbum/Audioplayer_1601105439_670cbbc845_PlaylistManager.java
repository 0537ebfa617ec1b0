/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, appends tracks
 * from resource arrays to it, or saves it, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the intent action. Load keeps its result in the static
 * currentPlaylist, and expand and save read that field, so a load or setCurrentPlaylist must come
 * first. Every status change goes through setStatus, which also writes it to private shared
 * preferences so that the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A cancel is caught in onStartCommand so it can flag the loader or expander that a
 * queued request is already using.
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

public class Audioplayer_1601105439_670cbbc845_PlaylistManager extends IntentService {
	/**
	 * Each action and broadcast action string below begins with this prefix, and getActionPrefix
	 * exposes it.
	 */
	private static final String ACTION_PREFIX
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.";
	private static final String ACTION_LOAD
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.action.CANCEL";
	/**
	 * These are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
	 * registered in this process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter namespace than the actions. Sender and service must use these exact
	 * constants.
	 */
	private static final String EXTRA_FILENAME
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This preferences file holds the single "STATUS" key, which saveStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFERENCES
			= "com.app.rodstewartsongsalbum.Audioplayer_1601105439_670cbbc845.PlaylistManager";

	/**
	 * onHandleIntent writes this on the worker thread and onDestroy reads it on the main thread.
	 * volatile makes each write visible there.
	 */
	private volatile PlaylistStatus status
			= PlaylistStatus.UNKNOWN;

	/**
	 * This is static, so it outlives the service instance. An expand or save handled by a later
	 * instance still sees the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Each load or save replaces this loader. onStartCommand and onDestroy reach it from the main
	 * thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * onStartCommand sets this on the main thread, and onHandleIntent reads it on the worker
	 * thread.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1601105439_670cbbc845_PlaylistManager() {
		super("Audioplayer_1601105439_670cbbc845_PlaylistManager");
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist. The one-day default in onHandleIntent
	 * applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601105439_670cbbc845_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, or throws. Example: with
	 * maxAge 86,400,000 and a file timestamp 90,000,000 ms before loadTime, age exceeds maxAge, so
	 * the status becomes STALE and null is returned. A timestamp later than loadTime gives a
	 * negative age, which is also STALE when maxAge is positive.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			PlaylistStatus newStatus = null;
			try {
				long loadTime = System.currentTimeMillis();
				fileStore.load(this, fileName);
				// If the loader was cancelled or failed without throwing, the status stays LOADING
				// and onHandleIntent decides what to report.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = loadTime - fileStore.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the catch branches set newStatus, so this never overwrites FRESH or STALE.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.
				UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.
					UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying fileName.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here keeps a successful save from falling through to the error
					// tail.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows in any context sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving, because an
	 * expand can end in a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone while SAVING. Otherwise its state is set straight to
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isRunning() || fileStore.isPending()) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the file name is checked, so a missing name overwrites
				// it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					loadedPlaylist = loadPlaylist(fileName, maxAge);
					// A cancel wins over a successful load: the playlist is discarded and
					// currentPlaylist keeps its old value. A previously cancelled expander also
					// counts here.
					if (cancelRequested || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist filesPlaylist = currentPlaylist;
				if (filesPlaylist != null) {
					String playlistId = filesPlaylist.id;
					// All four ids must name string-array resources. With the default 0,
					// getStringArray throws Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null name passes this check, so saveAfterExpand can be true with no name.
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(fileName))) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; // reported once: the checks below are for a cancel during the expansion
					}
					else if (filesPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander
									(filesPlaylist.id, filesPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The existing tracks are copied first, so the resource tracks are
								// appended after them.
								expander.tracks.addAll(filesPlaylist.tracks);
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the playlist as it was before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(filesPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist means there is no id to report, so the error carries
					// neither a name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued. That
		// lets a cancel reach a loader or expander that onHandleIntent is using now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still running or
			// pending.
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
