/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers
 * getStatus, isLoading, isExpanding and isSavingOrExpanding can read progress from other
 * components. The playlist that is loaded or expanded is kept in a static field that outlives
 * service instances; EXPAND and SAVE act on whatever it holds, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander so that the request in progress reports a
 * CANCELLED status instead of a result.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * One day. It is used only when a LOAD intent carries no max-age extra; createLoadIntent
	 * always sets 0.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

	/**
	 * Returned by getActionPrefix; the action and broadcast names below all begin with this text,
	 * while the extras use a shorter key prefix.
	 */
	private static final String ACTION_PREFIX = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.";
	private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String STATUS_PREF = "STATUS";
	private static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILENAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105260_cc60cec684.PlaylistManager";

	/**
	 * Set in onCreate and used for every result, so all broadcasts stay within the app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class clears it afterwards.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so that the playlist survives after the service stops itself, which IntentService
	 * does once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an Intent that makes this service load the given playlist file,
	 * whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		// A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
		final long maxAgeMilliseconds = 0L;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		return intent;
	}

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1601105260_cc60cec684_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the playlist (see
		// savePlaylist), so it is left running.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
				// Cancels by assigning the state field directly; loadPlaylist then sees
				// isCancelled and returns no playlist.
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent when the service is restarted, and that case is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);

				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// A cancel from any source wins even if a playlist was read, and it is
					// reported through the error broadcast with the filename.
					if (this.cancelled
							|| this.playlistLoader != null
							&& this.playlistLoader.isCancelled()
							|| this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast whether a playlist has been loaded
						if (playlist != null) {
							if (playlist != null) {
								final Intent returnIntent = new Intent();
								returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a load that succeeded
								// and was not cancelled.
								AudioplayerPlaylistManager.currentPlaylist = playlist;
								returnIntent.putExtra(EXTRA_FILENAME, filename);
								returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(returnIntent);
							}
						} else {
							// The status sent here is what loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							final Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							returnIntent.putExtra(EXTRA_STATUS, this.status.name());
							returnIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(returnIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// Missing extras default to 0, which Resources.getStringArray rejects with
					// NotFoundException, so callers supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return; // reported once: the checks below are for a cancel during the expansion
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Stored in a field rather than a local so that onStartCommand and
							// onDestroy can cancel it from the main thread.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);

							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = this.playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel that arrived while expand was running, after the early
					// check above had already passed.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// Broadcast whether the playlist has been expanded
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is handed the playlist as it was before expansion,
							// because the static field is swapped only below.
							AudioService.onPlaylistExpanded(currentPlaylist);

							if (expandedPlaylist != null) {
								final Intent returnIntent = new Intent();
								returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
								AudioplayerPlaylistManager.currentPlaylist = expandedPlaylist;
								returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    broadcaster.sendBroadcast(returnIntent);
							}

							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
							// request starts.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(AudioplayerPlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel request is acted on here, so that it takes effect while
		// another request is still being handled
		if (intent != null) {
   		    // This runs on the main thread as soon as the intent arrives, not after earlier queued
   		    // requests finish.
   		    if (ACTION_CANCEL.equals(intent.getAction())) {
   		    	this.cancelled = true;

   		    	if (playlistLoader != null) {
   		    		this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   		    	}

   			    if (playlistExpander != null) {
   			    	this.playlistExpander.cancel();
   			    }

   			    // Stopping the service also triggers onDestroy, which repeats the cancellation of
   			    // any loader or expander still pending or running.
   			    stopSelf();
   		    }
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is young enough;
	 * every other path returns null with the status set. Example: maxAge 86,400,000 (one day) and
	 * a timestamp two hours before now gives an age of 7,200,000, so the playlist is built and
	 * marked FRESH; a timestamp in the future gives a negative age and STALE unless maxAge is at
	 * most 0.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// began rather than when reading ended.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long ageInMilliseconds = now - this.playlistLoader.timestamp;

					// && binds tighter than ||, so a maxAge of 0 or less accepts any age,
					// including a negative one.
					if (maxAgeMilliseconds <= 0 || ageInMilliseconds >= 0
							&& ageInMilliseconds <= maxAgeMilliseconds) {
						playlist = this.playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

					    AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before the IOException handler because it is a subclass; a missing file
				// counts as NOT_FOUND rather than as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last persisted status, so it works while the service is not running; the value
	 * remains after the service stops, and UNKNOWN is returned only when none was ever written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reuses the shared loader field by wrapping the playlist, which is why onDestroy leaves that
	 * loader alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savingFailed = false;

		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					savingFailed = true;
					e.printStackTrace();
				}
			}
		} else {
			savingFailed = true;
		}

		if (savingFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		// Persist the status so it can be read from other components
		saveStatus(STATUS_PREF, newStatus);
	}

    private void broadcastPlaylistSaved(final String filename) {
		final Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(returnIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this is called only from the worker thread, so the
				// main thread is not blocked.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included, while the filename and the playlist id are added only
	 * when present: load and save errors carry the filename, and expand errors carry the id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			returnIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(returnIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true while expanding as well as while loading.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches only the two states in which a write of the shared playlist is pending or under way.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
