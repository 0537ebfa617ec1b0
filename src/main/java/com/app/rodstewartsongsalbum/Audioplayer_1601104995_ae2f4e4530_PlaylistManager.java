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

/**
 * This class is responsible for performing long running operations
 * such as loading, expanding and saving playlists in the background, passing
 * back broadcasted messages and storing its status in the shared preferences.
 * Also supports external management of the operations by accepting cancel
 * commands.
 */
public class Audioplayer_1601104995_ae2f4e4530_PlaylistManager
extends
IntentService
{
		/**
		 * Volatile because onStartCommand and onDestroy run on the main thread, while
		 * onHandleIntent runs on the IntentService worker thread. A cancel written on one thread
		 * must be seen by the other.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		private volatile boolean cancelled;
		private LocalBroadcastManager broadcaster;
		/**
		 * Status state variable
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// the current playlist
		private static Playlist currentPlaylist;
		
		// Private methods providing interpretive interfaces to private state variables.
		//
		/**
		 * Update the status field and store this status
		 * 
		 * @param _status
		 */
		private void updateStatus(PlaylistStatus _status) {
			// The field serves the broadcasts of this instance. The stored copy lets other
			// components check progress through readStatus without binding to the service.
			status = _status;
			storeStatus("STATUS",status);
		}

		/**
		 * Stores the given status under the given key in the shared preferences.
		 * 
		 * @param key
		 * @param _status
		 */
		private void storeStatus(String key, PlaylistStatus _status) {
			// This preferences name must stay identical to the one in readStatus, or readers
			// always get UNKNOWN.
			SharedPreferences sharedPrefs = getSharedPreferences("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager",Context.MODE_PRIVATE);
			if(sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if(editor != null) {
					editor.putString(key,_status.name());
					// commit writes synchronously. This runs on the worker thread, and a
					// readStatus right after it sees the new value.
					editor.commit();
				}
			}
		}
		/**
		 * Reads the stored status.
		 * 
		 * @param context
		 * @return the stored status, or UNKNOWN if none has been stored
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus _status = PlaylistStatus.UNKNOWN;
			SharedPreferences sharedPrefs = context.getSharedPreferences("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager",Context.MODE_PRIVATE);
			if(sharedPrefs != null) {
				if(sharedPrefs.contains("STATUS")) {
					String statusString = sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
					// valueOf throws IllegalArgumentException for a stored string that is not a
					// constant name. Renaming or removing a PlaylistStatus constant breaks reading
					// a value stored earlier.
					_status = PlaylistStatus.valueOf(statusString);
				}
			}
			return _status;
		}

		/**
		 * 
		 * @return true if the stored status shows playlist entries being expanded
		 */
		static boolean isExpanding(ContextWrapper context) {
			return Audioplayer_1601104995_ae2f4e4530_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
		}

		/**
		 * 
		 * @return true if the stored status shows a playlist being loaded or expanded
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus _status = Audioplayer_1601104995_ae2f4e4530_PlaylistManager.readStatus(context);
			return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
		}

		/**
		 * 
		 * @return true if the stored status shows a playlist being saved or expanded
		 */
		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus _status = Audioplayer_1601104995_ae2f4e4530_PlaylistManager.readStatus(context);
			return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
		}

		/**
		 * 
		 * @return a prefix to any Intent action this service handles
		 */
		public static String getActionPrefix() {
			// Every action and broadcast string of this service starts with this prefix.
			return "com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.";
		}

		/**
		 *  Returns intent to execute a request to load the playlist.
		 */
		static Intent createLoadIntent(Context context, String filename) {
			Intent _intent = new Intent("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.LOAD");
			_intent.setClass(context, Audioplayer_1601104995_ae2f4e4530_PlaylistManager.class);
			_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME", filename);
			// 0 means no age limit in loadPlaylist. The 86400000 ms (24 h) default in
			// onHandleIntent applies only when this extra is absent.
			_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			return _intent;
		}

		static void setCurrentPlaylist(Playlist _currentPlaylist) {
			currentPlaylist = _currentPlaylist;
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}

		public Audioplayer_1601104995_ae2f4e4530_PlaylistManager() {
			super("Audioplayer_1601104995_ae2f4e4530_PlaylistManager");
		}

		/**
		 *  (non-Javadoc)
		 * @see android.app.Service#onCreate()
		 */
		@Override
		public void onCreate() {
			super.onCreate();
			broadcaster = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {
			// A running save is left to finish, so a destroyed service does not leave a
			// half-written file. Loads and expansions are always stopped.
			if(status != PlaylistStatus.SAVING) {
				if(loader != null && (loader.isPending() || loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if(expander != null) {
				if(expander.isPending() || expander.isRunning()) {
					expander.cancel();
				}
			}
			super.onDestroy();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			// IntentService delivers queued intents here one at a time on a single worker thread.
			if (intent != null) {
				String action = intent.getAction();
				if ("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.LOAD".equals(action)) {
					updateStatus(PlaylistStatus.LOADING);
					final String pFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME");
					final long maxAgeMillis = intent.getLongExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
					// A null or empty file name fails at once with ERROR_LOADING and no load
					// attempt.
					if(pFileName == null || "".equals(pFileName)) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(pFileName,null);
					} else {
						Playlist _playlist = 
						loadPlaylist(pFileName,maxAgeMillis);
						// Cancellation wins over a result. A playlist that loaded just before a
						// cancel is still reported as CANCELLED_LOADING.
						if(cancelled || (loader != null && loader.isCancelled())
								 	  || (expander != null && expander.isCancelled())) {
							updateStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(pFileName, null);
						} else if(_playlist != null) {
							broadcastPlaylistLoaded(_playlist,pFileName);
						} else {
							// status now holds what loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING when the loader was cancelled or
							// failed without an exception.
							Intent _intent = new Intent();
							_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS",status.name());
							_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME", pFileName);
							broadcaster.sendBroadcast(_intent);
						}
					}
				} else if ("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.EXPAND".equals(action)) {
					updateStatus(PlaylistStatus.EXPANDING);
					// Get the current playlist to expand
					Playlist _playlist = null;
					final Playlist _currentPlaylist = getCurrentPlaylist();
					if(_currentPlaylist != null) {
						String pPlaylistId = _currentPlaylist.id;
						// All four ids must name string-array resources. getStringArray throws
						// Resources.NotFoundException for the default 0 or an unknown id.
						final int eFilesId = intent.getIntExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID", 0);
						final int eTitlesId = intent.getIntExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int eDescriptionsId = intent.getIntExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int eTrackTypesId = intent.getIntExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String pFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME");
						// A null name passes this test, and savePlaylist then reports
						// ERROR_SAVING.
						final boolean postSave = !"".equals(pFileName)
								&& intent.getBooleanExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
						if(cancelled) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,_currentPlaylist.id); 
							return; // reported once: the checks below are for a cancel during the expansion
						} else if(_currentPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								// Stored in the field before expand runs so a CANCEL in
								// onStartCommand or onDestroy can reach it.
								expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.title);
								if(expander != null) {
									String[] _files = res.getStringArray(eFilesId);
									String[] _titles = res.getStringArray(eTitlesId);
									String[] _descriptions = res.getStringArray(eDescriptionsId);
									String[] _trackTypes = res.getStringArray(eTrackTypesId);
									expander.description = _currentPlaylist.description;
									_playlist = 
									expander
									.expand(_files,_titles, _descriptions, _trackTypes)
									.build();
								}
							}
						}
						if(expander != null && expander.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,pPlaylistId);
						} else if(_playlist != null) { 
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(_currentPlaylist); 
							broadcastPlaylistExpanded(_playlist);
							// Saving happens only after the expanded broadcast, so status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if(postSave) {
								this.savePlaylist(_playlist,pFileName);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,pPlaylistId);
						}
					} else { // current playlist unknown
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}
				} else if ("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.SAVE".equals(action)) {
					updateStatus(PlaylistStatus.SAVING);
					// Save the current playlist
					Playlist _playlist = getCurrentPlaylist();
					final String pFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME");
					// A null current playlist or missing name ends in ERROR_SAVING inside
					// savePlaylist.
					this.savePlaylist(_playlist, pFileName);
				} else if ("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.CANCEL".equals(action)) {
					/*
					 * Nothing to do here: cancel requests are handled
					 * in onStartCommand().
					 */
				}
			}
		}
		/**
		 * Save playlist to the given file
		 * 
		 * @param _playlist
		 * @param pFileName
		 */
		private void savePlaylist(Playlist _playlist, final String pFileName) {
			// Both the playlist and a non-empty name are required. Anything else falls through to
			// ERROR_SAVING.
			if(_playlist != null && pFileName != null && !"".equals(pFileName)) {
				updateStatus(PlaylistStatus.SAVING);
				// Kept in the field while status is SAVING, so onDestroy leaves this save running.
				loader = new Playlist.PlaylistLoader(_playlist);
				if(loader == null) {
					return;
				}
				try {
					loader.save(this, pFileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(pFileName);
					// Returns early so the error path below runs only on invalid input or
					// IOException.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName,null);
		}
		
		/*
		 *  (non-Javadoc)
		 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if(intent != null) {
				// Cancel is handled here because onStartCommand runs immediately on the main
				// thread. In onHandleIntent it would wait behind the very work it should stop.
				if("com.app.rodstewartsongsalbum.Audioplayer_1601104995_ae2f4e4530.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
					cancelled = true;
					if(loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if(expander != null) {
						expander.cancel();
					}
					// stopSelf leads to onDestroy, which cancels the expander again if still
					// running.
					stopSelf();
				}
			}
			// The CANCEL intent is still queued by super and ignored in onHandleIntent.
			return super.onStartCommand(intent, flags, startId);
		}

		
		/**
		 * Loads the playlist from the given file if it is not older than maxAgeMillis.
		 * 
		 * @param _filename
		 * @param maxAgeMillis no age limit if not positive
		 * @return the loaded playlist, or null
		 */
		private Playlist loadPlaylist(final String _filename, final long maxAgeMillis) {
			Playlist _playlist = null;
			loader = new Playlist.PlaylistLoader();
			if(loader != null) {
				try {
					// Age is measured from the time of the request, before the load itself takes
					// time.
					long startTime = System.currentTimeMillis();
					loader.load(this, _filename);
					/*
					 * The loading could have been cancelled or have failed.
					 * Otherwise use the playlist if it is not older than maxAgeMillis.
					 */
					if(!loader.isCancelled() && !loader.hasFailed()) {
						// Example: startTime 1,000,000 and timestamp 940,000 give an age of 60,000
						// ms, which is within a 86,400,000 limit. A timestamp later than startTime
						// gives a negative age and counts as stale unless there is no limit.
						long playlistAgeMillis = startTime - loader.timestamp;
						if((maxAgeMillis <= 0L)
						 ||(playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
							_playlist = loader.createPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(_playlist);
						} else {
							// _playlist remains null
							updateStatus(PlaylistStatus.STALE);
						}
					}
				} catch(FileNotFoundException fne) {
					updateStatus(PlaylistStatus.NOT_FOUND);
					_playlist = null;
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_LOADING);
					_playlist = null;
				}
			}
			return _playlist;
		}

		private void broadcastPlaylistLoaded(Playlist _playlist, String filename) {
			if(_playlist != null) {
				Intent _intent = new Intent();
				_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = _playlist;
				_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME", filename);
				_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID",_playlist.id);
				broadcaster.sendBroadcast(_intent);
			}
		}


		/**
		 * 
		 * @param pFileName
		 */
		private void broadcastPlaylistSaved(String pFileName) {
			Intent _intent = new Intent();
			_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			_intent.addCategory(Intent.CATEGORY_DEFAULT);
			_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME", pFileName);
			broadcaster.sendBroadcast(_intent);
		}
		
		/**
		 * 
		 * @param _playlist
		 */
		private void broadcastPlaylistExpanded(Playlist _playlist) {
			if(_playlist != null) {
				Intent _intent = new Intent();
				_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so receivers calling getCurrentPlaylist see the expanded
				// playlist.
				currentPlaylist = _playlist;
				_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID",_playlist.id);
				broadcaster.sendBroadcast(_intent);
			}
		}

		/**
		 * 
		 * @param pFileName
		 * @param pPlaylistId
		 */
		private void broadcastError(String pFileName, String pPlaylistId) {
			Intent _intent = new Intent();
			_intent.setAction(getActionPrefix() + "broadcast.ERROR");
			_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers learn the reason from this status, so callers must call updateStatus
			// before broadcastError.
			_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS",status.name());
			if(pFileName != null) {
				_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME", pFileName);
			}
			if(pPlaylistId != null) {
				_intent.putExtra("com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID",pPlaylistId);
			}
			broadcaster.sendBroadcast(_intent);
		}

}
