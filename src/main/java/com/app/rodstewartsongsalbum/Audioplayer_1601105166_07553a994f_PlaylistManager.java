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
 * IntentService handles one intent at a time on a single worker thread. Status is also written to
 * shared preferences so the static queries below can read it without a service instance.
 */
public class Audioplayer_1601105166_07553a994f_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_LOAD = "com.app.rodstewartsongsalbum.Audioplayer_1601105166_07553a994f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.app.rodstewartsongsalbum.Audioplayer_1601105166_07553a994f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.app.rodstewartsongsalbum.Audioplayer_1601105166_07553a994f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.Audioplayer_1601105166_07553a994f.PlaylistManager.action.CANCEL";
	
	// Extras passed in intents
	private static final String EXTRA_FILENAME = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.rodstewartsongsalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras returned with broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.app.rodstewartsongsalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.app.rodstewartsongsalbum.PlaylistManager.extra.STATUS";

	// Stores the loaded playlist so other components, such as the UI or
	// AudioService, can access it
	private static Playlist loadedPlaylist = null;
	
	// Used to broadcast events. We use LocalBroadcastManager so that only this app
	// can listen for events
	private LocalBroadcastManager broadcastManager;
	
	// Used to load playlists
	private volatile Playlist.PlaylistLoader playlistStore;
	
	// Used to expand playlists
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether processing has been cancelled
	private volatile boolean cancelled;
	
	// Constructor
	public Audioplayer_1601105166_07553a994f_PlaylistManager()
	{
		// Name of the worker thread
		super("Audioplayer_1601105166_07553a994f_PlaylistManager");
	}

	// Returns intent to load a playlist
	static Intent createLoadIntent(Context context, String filename)
	{
		// Create intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601105166_07553a994f_PlaylistManager.class);
		
		// Set filename
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Set default max age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
		// saved playlist of any age. The one-day default in onHandleIntent applies only when this
		// extra is absent.
		return loadIntent;
	}
	
	// Reads a saved playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Create loader
		this.playlistStore = new Playlist.PlaylistLoader();
		
		// Load saved playlist
		if (this.playlistStore != null)
		{
			try
			{
				// The clock is read before the file is read. Example: saved at 1,000, now
				// 86,402,000, max 86,400,000 gives elapsed 86,401,000, which is over the max, so
				// the playlist is STALE.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// Status is left as the caller set it (LOADING) and null is returned.
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
				{
					// Cancelled or failed: nothing to return
				}
				else
				{
					// A negative value means the saved time is ahead of the clock. That counts as
					// stale whenever a max age is set.
					long elapsedTimeMillisecs = currentTimeMillisecs - this.playlistStore.timestamp;
					
					// If there's a max age and the saved playlist is older than that (or from the future), it's stale
					if ((maxAgeMillisecs > 0) && ((elapsedTimeMillisecs < 0) || (elapsedTimeMillisecs > maxAgeMillisecs)))
					{
						// No playlist is built, so the caller gets null and reports STALE in its
						// not-loaded broadcast.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Create playlist
						playlist = playlistStore.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Send the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Returns the status of the playlist manager
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get status indicator from shared preferences
		SharedPreferences sharedPrefs = context.getSharedPreferences(getPackagePrefix() + "PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			// Get current status
			if (sharedPrefs.contains("STATUS"))
			{
				// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
				// constants breaks previously saved values.
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	// Returns the prefix used by all package objects
	public static String getPackagePrefix()
	{
		// This prefix names the preferences file and every broadcast action. Changing it abandons
		// the saved status and any receivers listening on the old actions.
		return "com.app.rodstewartsongsalbum.Audioplayer_1601105166_07553a994f.";
	}
	
	// Sets the loaded playlist
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Set application-level playlist
		Audioplayer_1601105166_07553a994f_PlaylistManager.loadedPlaylist = playlist;
	}
	
	// Saves a playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check parameters
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			// broadcastError reads the status field, so the status must be set before it is
			// called.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}

		// While SAVING is set, onDestroy does not cancel the loader.
		setStatus(PlaylistStatus.SAVING);
		
		// Create playlist loader, passing the playlist
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (playlistStore == null)
		{
			return;
		}
		
		try
		{
			playlistStore.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	// Sets the playlist manager status
	private void setStatus(PlaylistStatus status)
	{
		// Set current status
		this.status = status;
		
		// Persist status
		persistStatus("STATUS", this.status);
	}

	// Broadcasts an event (playlist saved)
	private void broadcastPlaylistSaved(String filename)
	{
		// Setup broadcaster and send event
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Send as a local broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	// Persists the status to shared preferences
	private void persistStatus(String key, PlaylistStatus status)
	{
		// Set shared preference
		SharedPreferences sharedPrefs = this.getSharedPreferences(getPackagePrefix() + "PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			// Get editor from shared preferences
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();		
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step on
				// this worker thread.
				sharedPrefsEditor.commit();
			}
		}
	}

	// Broadcasts an error event (playlist not loaded, couldn't be found, etc.)
	private void broadcastError(String filename, String playlistId)
	{
		// Setup broadcaster and send event
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Always include status
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// Only include filename if there is one
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		// Only include playlist ID if there is one
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Send as a local broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	// Gets the application-level copy of the current playlist
	static Playlist getLoadedPlaylist()
	{
		return Audioplayer_1601105166_07553a994f_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last state written even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		boolean rc;
		
		PlaylistStatus status = getStatus(c);
		
		rc = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		
		return rc;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		boolean rc;
		
		PlaylistStatus status = getStatus(c);
		
		rc = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		
		return rc;
	}
	
	// Creates the service
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Create broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If we're not in the middle of saving then cancel any loading if possible
		if (this.status != PlaylistStatus.SAVING)
		{
			// If we're loading a playlist, stop
			if (this.playlistStore != null)
			{				
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					// Cancels only while pending or running, by setting the loader state directly.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		// If we're expanding a playlist, stop
		if (this.playlistExpander != null)
		{
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}

		// The superclass is destroyed only after cancellation has been requested.
		super.onDestroy();
	}
	
	@Override
	// Processes an intent
	protected void onHandleIntent(Intent intent)
	{
		// Nothing to do without an intent
		if (intent == null)
		{
			return;
		}

		String filename;
		String playlistId = null;
		boolean saveAfterExpanding = false;
		
		final String action = intent.getAction();
		
		// If loading a playlist ...
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// Get filename
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get maximum age
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// If no filename passed, set error code and broadcast
			if ((filename == null) || ("".equals(filename)))
			{
				// Status is set before the broadcast so the error carries ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, playlistId);
				
				return;
			}
			
			// Load playlist
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// If loading or expanding was cancelled ...
			if (this.cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
			{
				// Cancellation is checked before the null check, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, playlistId);
			}
			else 
			
				if (playlist != null)
				{
					// If a playlist was loaded ...
					if (playlist != null)
					{
						// Send load succeeded event
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPackagePrefix() + "PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Store newly loaded playlist for other components to reference
						Audioplayer_1601105166_07553a994f_PlaylistManager.loadedPlaylist = playlist;

						// Pass data
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// loadedPlaylist is assigned before this broadcast, so receivers calling
						// getLoadedPlaylist see the new playlist.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// Send as a local broadcast
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					return;
				}
				else
				{
					// If we couldn't load the playlist, back out
					
					// Send load failed event
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPackagePrefix() + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Pass status
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					// Pass filename
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					// Send as a local broadcast
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
		}
		
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Playlist to expand
			Playlist sourcePlaylist = loadedPlaylist;
			
			// If expanding a playlist that's been loaded ...
			if (sourcePlaylist != null)
			{
				// Expansion works only on a playlist already held in loadedPlaylist.
				playlistId = sourcePlaylist.id;
				
				// Get source file
				int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				// Get source titles
				int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				
				// Get source descriptions
				int sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				// Get source track types
				int sourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Get filename to save the playlist
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get flag indicating whether to save the playlist
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// If expansion hasn't been cancelled, expand the playlist
				Playlist expandedPlaylist = null;
				
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, sourcePlaylist.id);
					return; // reported once: the checks below are for a cancel during the expansion
				}
				
				else if (sourcePlaylist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// Create new playlist expander
						this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						
						// Expand playlist
						if (this.playlistExpander != null)
						{
							// All four resource IDs must be supplied. With the default of 0,
							// getStringArray throws Resources.NotFoundException.
							String[] expFiles = resources.getStringArray(sourceFilesResId);
							String[] expTitles = resources.getStringArray(sourceTitlesResId);
							String[] expDescriptions = resources.getStringArray(sourceDescriptionsResId);
							String[] expTrackTypes = resources.getStringArray(sourceTrackTypesResId);
			
							// The image is copied from the source because the expander is
							// built from only its id and title.
							this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							
							expandedPlaylist = this.playlistExpander.expand(expFiles, expTitles, expDescriptions, expTrackTypes).build();
						}
					}
				}
				
				// If expansion was cancelled, then quit
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
				{
					// Checked after expand returns, so a cancel during expansion drops the result
					// and leaves loadedPlaylist unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					
					return;
				}
			
				// If we were able to expand the playlist ...
				if (expandedPlaylist != null)
				{
					// Send event that we've finished and optionally save the playlist
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio service
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					// Send expand succeeded event
					if (expandedPlaylist != null)
					{
						// loadedPlaylist is replaced before sending, so receivers see the expanded
						// playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPackagePrefix() + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store newly expanded playlist for other components to reference
						Audioplayer_1601105166_07553a994f_PlaylistManager.loadedPlaylist = expandedPlaylist;
						
						// Pass playlist ID
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						// Send as a local broadcast
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving happens after the EXPANDED broadcast, so status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
			}
		}
		
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever loadedPlaylist holds at this moment. If it is null, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread while onHandleIntent runs on the worker, which is why the shared
	 * fields are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check if intent is to cancel this service, and if so stop
		// immediately without waiting for any later commands in the
		// queue to be run first
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// If we're loading a playlist, stop
			this.cancelled = true;
			if (this.playlistStore != null)
			{
				// The cancelled flag stays true for the rest of this service instance.
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// If we're expanding a playlist, stop
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			
			// Stopping the service runs onDestroy, and intents still queued are not handled.
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
