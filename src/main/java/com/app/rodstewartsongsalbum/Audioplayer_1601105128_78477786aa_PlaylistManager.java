/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the instance field and in a private preferences file, so the static helpers can read progress
 * from any component without a reference to the service. A loaded or expanded playlist is kept in
 * a static field that outlives the service instance, and AudioService is told about it. A cancel
 * intent is acted on in onStartCommand on the main thread, so it can flag the running loader or
 * expander while onHandleIntent is still busy with an earlier request.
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

public class Audioplayer_1601105128_78477786aa_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; receivers
	 * read EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID, depending on which of these the
	 * sender attached.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.action.EXPAND";
	/**
	 * Resource IDs of the four string arrays read during an expand; an absent extra is read as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted age of a saved playlist; 0 or less accepts any age, and an absent extra
	 * means one day in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager.action.CANCEL";

	private static final String PREFERENCES_NAME = "com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist shared between intents and service instances.
	private static Playlist  loadedPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread; broadcastError
	 * reports its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader or expander currently in use, replaced by each load, save or expand, and kept so the
	 * main thread can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent and never reset, so later load and expand requests handled by this
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The name of the preferences file that getStatus and saveStatus open.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	/**
	 * Reads the last status saved by any instance; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both saving and loading, so a caller checking either one also waits
		// out an expand.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601105128_78477786aa_PlaylistManager.class);
		intent.putExtra(Audioplayer_1601105128_78477786aa_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes the saved playlist acceptable however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1601105128_78477786aa_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Audioplayer_1601105128_78477786aa_PlaylistManager");
	}

	/**
	 * Persists with commit, so a getStatus call made right after this returns the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, because onHandleIntent would only reach this intent after
			// the running request finished. The loader is marked through its state field and the
			// expander through cancel(), and the intent is still passed to super, where it is
			// queued and ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					// Mark the loader as cancelled.
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop the expander.
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop the expander if it is still working.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A missing or empty name ends the request with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// loadPlaylist leaves status FRESH, STALE, NOT_FOUND, ERROR_LOADING or
					// LOADING, and returns a playlist only in the FRESH case.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Did we get cancelled while loading the playlist?
					if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
						// No playlist is reported as NOT_LOADED with the status, such as STALE or
						// NOT_FOUND, rather than as an error.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
				            if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before broadcasting, so a receiver
								// calling getCurrentPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
				            }
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion starts from the playlist last loaded or expanded; with none, the
            	// request ends with ERROR_EXPANDING and no playlist ID.
            	Playlist source = loadedPlaylist;

    			String playlistID = null;
            	if (source != null) {
    				playlistID = source.id;
    				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this check, so with the flag set savePlaylist is
    				// called and reports ERROR_SAVING.
    				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				Playlist playlist;
            		if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, source.id);
            			playlist = null;
    					return; // reported once: the checks below are for a cancel during the expansion
            		}
    				else if (source != null) {
    					String[] files = null;
    					String[] titles = null;
    					String[] descriptions = null;
    					String[] trackTypes = null;
    	                Resources res = getResources();
    	                if (res != null) {
    	                	// A new expander is made for each request and stored so onStartCommand
    	                	// and onDestroy can cancel it.
    	                	expandTask = new Playlist.PlaylistExpander(source.id, source.title);
    	                	if (expandTask != null) {
        	                	files = res.getStringArray(filesResID);
        	                	titles = res.getStringArray(titlesResID);
        	                	descriptions = res.getStringArray(descriptionsResID);
        	                	trackTypes = res.getStringArray(trackTypesResID);
        	                	// All four arrays go to expand together, and build produces the
        	                	// new playlist that replaces the source.
        	                	playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
    	                	}
    	                	else {
            	    			playlist = null;
    	                	}
    	                }
    					else {
            	    		playlist = null;
    	    			}
            		}
    				else {
    					playlist = null;
    				}

    				// A cancel during expansion takes precedence over any result built, giving
    				// CANCELLED_EXPANDING.
    				if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
    				}
    				else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				        // AudioService is notified before the static field switches to the
				        // expanded playlist and before the broadcast is sent.
				        AudioService.onPlaylistExpanded(source);
			            if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
			            }
            			// The save runs on the same worker thread, so status moves EXPANDED,
            			// SAVING, then SAVED or ERROR_SAVING before the next intent is handled.
            			if (doSave) {
            				savePlaylist(playlist, filename);
            			}
    				}
    				else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
    				}
            	}
            	else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// Saves whatever playlist the static field holds; with none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = loadedPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}

	/**
	 * Invalid input or an IOException falls through to ERROR_SAVING with the filename. The writer
	 * is stored in loadTask, so a cancel intent marks it as well, while onDestroy leaves it alone
	 * during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
            	return;
            }
            try {
            	loadTask.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader per request, stored so a cancel intent can mark it while load is running.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
	    	try {
	    		// Timestamp for now, used to compute the age of the saved playlist.
	    		long now = System.currentTimeMillis();

            	// now is taken before the read, so time spent loading does not add to the computed
            	// age.
            	loadTask.load(this, filename);

        		// If the loader is cancelled or failed without throwing, null is returned and
        		// status stays LOADING.
        		if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
	    			// Age of the saved playlist based on its last modified timestamp.
	    			long age = now - loadTask.timestamp;

	                // If maxAgeMillis is zero, load it regardless of age.
	                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	            		// Example: with the one-day default, a file saved 2 hours ago has age
	            		// 7,200,000 and becomes FRESH; at 25 hours it is STALE and null is
	            		// returned. A timestamp later than now gives a negative age, which is
	            		// STALE unless maxAgeMillis is 0 or less.
	            		playlist = loadTask.createPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                }
	                else {
	                	setStatus(PlaylistStatus.STALE);
	                }
        		}
	    	}
	    	catch (FileNotFoundException e) {
            	// Caught before IOException, of which it is a subclass, so a missing file gets
            	// NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Status is read from the field, so callers set it first; the filename and ID extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously on the calling thread, which keeps the stored status
				// in step with the field.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
