/*
 * Keeps an audio download cache as an AudioCacheMap held under a current file name, and starts
 * other services for the work: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read map files, and AudioCacheUpdater records a finished download in a file that is
 * not current. Callers reach it through intents in onStartCommand or through its public methods,
 * and the helpers answer with local broadcasts that the four inner receivers turn into map state
 * changes and this service's own AudioCache broadcasts. A static registry of maps by file name
 * lets a map be found by name, so save requests carry only the name. savingFileName,
 * loadingFileName and queuedFileName stop a repeat save or load of the name already in flight,
 * while pendingDownloads and activeJobs track started downloads and keep the foreground
 * notification up until the last result. onCreate must run first, since it sets the broadcaster
 * and registers the receivers that later steps use.
 */
package com.app.rodstewartsongsalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, whose onStartCommand returns START_NOT_STICKY, and as a bound
 * one; the same map and name fields serve both paths.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate creates
     * and registers it only when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs of downloads this service started or heard DOWNLOADING for. It is null rather than
     * empty when nothing is pending: addPendingDownload creates it, and each handler that removes
     * the last entry sets it back to null, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * The current map. switchCache and the merge branch of the loader receiver replace it; it is
     * null only after onDestroy, which is why the public accessors check it.
     */
    private AudioCacheMap cache;
    /**
     * Name the current map is registered and saved under; empty means no file has been chosen.
     * startDownload and cancelDownload stamp it into the downloader intent as
     * AUDIO_CACHE_FILENAME, so a result can be matched back to the file it was started for.
     */
    private String currentFileName = "";
    /**
     * Gets every status change after the STATUS_CHANGE broadcast has gone out, when it is
     * non-null.
     */
    private StatusCallback externalListener;

    /**
     * lastChangeTime is set on each status change, load and merge; lastSaveTime is set only by a
     * SAVED result for the running save. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started: what changed later may not be in it. */
    private long saveStartTime;

    /**
     * Name of the save in flight, or empty. saveCache drops a second request for this same name,
     * and the saver receiver clears it on any result for that name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadCache drops a repeat request for this name; the
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for a plain load.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end. Whenever a saver result for savingFileName
     * arrives, a non-empty value is loaded and cleared.
     */
    private String queuedFileName = "";

    /**
     * Static, so it outlives any one service instance in the process. It is created on first
     * registration and is a ConcurrentHashMap; until then getCache returns null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeJobs;

    /**
     * A null or empty name is ignored. A non-null map replaces any map under the name, and a null
     * map removes the entry; for example, registerCache("a", null) after registerCache("a", m)
     * leaves getCache("a") null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName == null) {
            return;
        }

        if(fileName.length() == 0) {
            return;
        }

        if(cacheRegistry == null) {
          cacheRegistry = new ConcurrentHashMap<>();
        }

        if(cacheRegistry == null) {
            return;
        }

        if(cache != null) {
            cacheRegistry.put(fileName, cache);
        }
        else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if(fileName == null) {
            return null;
        }

        if(fileName.length() == 0) {
            return null;
        }

        if(cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(fileName);
    }

    // Remembers that a cache file is gone so later merges skip it.
    private static void markNotFound(Context context, String mapFileName) {
        if(mapFileName == null) {
            return;
        }

        if(mapFileName.length() == 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        }

        // The key is "notfound_" plus the name in the private preferences file
        // "AudioCacheService"; scheduleMerge reads the same key, so the two must stay in step.
        // apply writes the change in the background.
        editor.putBoolean("notfound_" + mapFileName, true);
        editor.apply();
    }

    /**
     * Starts the saver for a map. Nothing happens for a null or empty name, a null map, or a name
     * already being saved.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if(fileName == null) {
            return;
        }

        if(fileName.length() == 0) {
            return;
        }

        if(cache == null) {
            return;
        }

        // Only a repeat of the same name is dropped; a save for another name still starts and
        // takes over savingFileName and saveStartTime.
        if(fileName.equals(this.savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under it first, before
        // the saver starts.
        AudioCacheService.registerCache(fileName, cache);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        // Taken before the saver starts; a SAVED result copies it into lastSaveTime, so a change
        // stamped after this moment stays unsaved.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the name, an empty map becomes current (with mergeNew, the
     * current map stays) and a load is requested; the loaded data arrives later through LOADED.
     * Otherwise the registered map becomes current and takes over both callbacks, so its events
     * reach this service's broadcasts.
     */
    private void switchCache(String fileName, boolean mergeNew) {
        AudioCacheMap registeredCache = AudioCacheService.getCache(fileName);

        if(registeredCache == null) {
            // With mergeNew, the current map and the entries gathered in it go on under the name.
            if(!mergeNew || cache == null) {
                // A fresh map gets the default size and the delete listener; its status callback
                // is set just below.
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cache.statusCallback = statusListener;
            AudioCacheService.registerCache(fileName, cache);
            loadCache(fileName);
        }
        else {
            // Both callbacks move to this service, so the registered map's deletions and status
            // changes become this service's broadcasts.
            registeredCache.deleteCallback = deleteListener;
            registeredCache.statusCallback = statusListener;

            if (mergeNew) {
                if (cache != null) {
                    if (cache != registeredCache) {
                        // The registered map absorbs the entries of the current one, not the other
                        // way round, and then becomes current.
                        registeredCache.merge(cache);
                    }
                }
            }

            cache = registeredCache;
        }

        // Set in both branches, after the map is in place, so currentFileName always names the map
        // that cache now holds.
        currentFileName = fileName;
    }

    /**
     * Saves the current map under currentFileName when a change is newer than the last save. It
     * runs when the last download job ends and in onDestroy; with an empty name saveCache does
     * nothing.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Field initializers run before this body, so deleteListener is already set here. The status
     * callback is attached only in onCreate, once the broadcaster exists.
     */
    public AudioCacheService() {
        currentFileName = "";
        queuedFileName = "";
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Called by a map after it tries to delete an item's file: success becomes a DELETED
     * broadcast, failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteListener = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map as its status callback.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // The time is stamped before anything else, so even a failing listener further down
            // leaves the change counted for the next save.
            lastChangeTime = System.currentTimeMillis();
            sendStatus(key, state);

            if(externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Each helper builds a local broadcast with CATEGORY_DEFAULT, the URI in FROM_URI and the
     * local path in TO_PATH; LocalBroadcastManager delivers it inside this app's process only.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", key);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", key);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", key);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * An ERROR broadcast with an empty FILE and no message. Load and save failures use it, as do
     * download errors that arrive without a message.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, with the map file name in FILENAME.
     */
    final void broadcastCancelled(String mapFileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", mapFileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String mapFileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", mapFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR with a message; FILE holds the URI or name the error is about.
     */
    final void broadcastError(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILE", from);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void sendStatus(String from, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.STATUS", status.name());
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILE", from);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Both timestamps come from currentTimeMillis. For example, a change at 1000 and a save at
     * 1500 give false, and a further change at 1600 gives true. lastSaveTime is the time the saved
     * save started, so changes made while a save is running still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return(lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Size argument for every new AudioCacheMap made here, in the constructor, onCreate and
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Built once and reused, so content text and progress set on it carry into later builds;
     * startDownload resets the text to empty. The channel id must match the channel onCreate
     * creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Order matters: the broadcaster is set before any receiver is registered, the channel exists
     * before any notification is posted, and the map gets its status callback before broadcasts
     * can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; the low-importance, silent channel
        // shows no badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so status callbacks are
        // never attached to the shared empty instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusCallback = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.app.rodstewartsongsalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.app.rodstewartsongsalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.app.rodstewartsongsalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver resets savingFileName, so no save from before can
                // block saveCache now; the loader receiver does the same for loadingFileName.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing here. START_NOT_STICKY means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.app.rodstewartsongsalbum.AudioCache.action.START")) {
        }
        else if(action.equals("com.app.rodstewartsongsalbum.AudioCache.action.SAVE_CACHE")) {
            String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current name; with no current name
            // either, saveCache drops the request.
            if((mapFileName == null || mapFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                mapFileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; for
            // example, last change at 900 and last save start at 1000 means no save.
            if(!intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFile(mapFileName);
            }
        }
        else if(action.equals("com.app.rodstewartsongsalbum.AudioCache.action.LOAD_CACHE")) {
            String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");

            // Same fallback as for saving; loadCache drops the request if the name is still empty
            // or already loading.
            if((mapFileName == null || mapFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                mapFileName = currentFileName;
            }

            loadCache(mapFileName);
        }
        else if(action.equals("com.app.rodstewartsongsalbum.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.app.rodstewartsongsalbum.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed straight on to startDownload; the
            // boolean extras default to false.
            boolean overwrite = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.app.rodstewartsongsalbum.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so helper results that arrive later no longer touch the map or job
        // count.
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is started while cache still points at the map; savingFileName was cleared
        // above, so the save is not dropped as a duplicate.
        saveIfChanged();

        if(cache != null) {
            // The map may stay in the static registry, so its callbacks are detached to stop it
            // calling into this destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Turns FileDownloader results into map state, AudioCache broadcasts and job bookkeeping. A
     * result is handled for the current map when it was started for currentFileName or the map
     * tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME");
            // False for a missing AUDIO_CACHE_FILENAME or one that differs from the current name,
            // for example after setActiveFile switched files while the download ran.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if("com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || cache.isTracked(from)) {
                        String to = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.TO_PATH");
                        // The item becomes DOWNLOADING and is marked pending, so a later
                        // startDownload for the same URI returns at once.
                        cache.setItemState(from, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(from);

                        Intent downloading = new Intent();
                        downloading.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", from);
                        downloading.putExtra("com.app.rodstewartsongsalbum.extra.TO_PATH", to);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");

                if(from != null && from.length() > 0) {
                    if (isCurrent || cache.isTracked(from)) {
                        String to = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.TO_PATH");

                        // The flag is set true here and cleared to false in deleteCachedFile,
                        // before the state changes.
                        cache.setItemFlag(from, true);
                        cache.setItemState(from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    // The autoplay intent is sent when the file is in place; a
                                    // cancelled PendingIntent is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Worked out before the removal below, because isPending would be false
                        // afterwards.
                        boolean wasQueued = (isCurrent || isPending(from)) ? true : false;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Each handled result undoes one showForeground. For example, with two
                        // downloads running activeJobs is 2; the first result makes it 1, the
                        // second 0, which saves the map and removes the notification. The clamp
                        // keeps stray results from driving the count below zero.
                        if (wasQueued) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the current map handled the result above.
                    if (!isCurrent) {
                        String toFile = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.TO_PATH");

                        // The download belongs to another cache file; let the updater record it there.
                        if (fileName != null && !fileName.isEmpty()) {
                            if (from != null && !from.isEmpty()) {
                                if (toFile != null && !toFile.isEmpty()) {
                                    Context ctx = AudioCacheService.this.getApplicationContext();
                                    Intent updaterIntent = new Intent("com.app.rodstewartsongsalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
                                    if(intent != null) {
                                        // The downloader's extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT when present, are copied into the
                                        // updater request before the name, key and path are set.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }

                                    updaterIntent.putExtra("com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updaterIntent.putExtra("com.app.rodstewartsongsalbum.extra.KEY", from);
                                    updaterIntent.putExtra("com.app.rodstewartsongsalbum.extra.PATH", toFile);
                                    // The updater's answers come back to AudioCacheUpdaterReceiver
                                    // keyed by KEY.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");

                if(from != null && from.length() > 0) {
                    if (isCurrent || cache.isTracked(from)) {
                        long progress = intent.getLongExtra("com.app.rodstewartsongsalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.app.rodstewartsongsalbum.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.TO_PATH");

                        // The notification shows only the file name: "/cache/track.mp3" gives
                        // "track.mp3", "C:\x\a.mp3" gives "a.mp3", and a path with no separator is
                        // used whole. A backslash is looked for only when there is no slash.
                        String toFileName = "";

                        if(toPath != null) {
                            int nameStart = toPath.lastIndexOf('/');

                            if (nameStart < 0) {
                                nameStart = toPath.lastIndexOf('\\');
                            }

                            if (nameStart >= 0) {
                                toFileName = toPath.substring(nameStart + 1);
                            }
                            else {
                                toFileName = toPath;
                            }
                        }

                        // Both byte counts are cast to int, which wraps values above
                        // Integer.MAX_VALUE.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");

                if(from != null && from.length() > 0) {
                    // Accepted for the current file, a tracked URI or a pending download; the
                    // state is written only when the map is involved, and the job count falls only
                    // for current or pending downloads.
                    if (isCurrent || cache.isTracked(from) || isPending(from)) {
                        if (isCurrent || cache.isTracked(from)) {
                            cache.setItemState(from, CacheItem.CacheState.CANCELLED);
                        }

                        boolean wasQueued = isCurrent || isPending(from) ? true : false;
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FROM_URI");

                if(from != null && from.length() > 0) {
                    // Same acceptance rules as for CANCELLED, but an error broadcast goes out as
                    // well.
                    if (isCurrent || cache.isTracked(from) || isPending(from)) {
                        if (isCurrent || cache.isTracked(from)) {
                            cache.setItemState(from, CacheItem.CacheState.ERROR);
                        }

                        String errorMessage = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in ERROR_MESSAGE, with the URI in FILE.
                        // Otherwise the generic empty error is sent.
                        if (errorMessage == null || errorMessage.length() == 0) {
                            broadcastEmptyError();
                        }
                        else {
                            Intent error = new Intent();
                            error.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.app.rodstewartsongsalbum.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.app.rodstewartsongsalbum.extra.FILE", from);
                            broadcaster.sendBroadcast(error);
                        }

                        boolean wasQueued = isCurrent || isPending(from) ? true : false;
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after their file stopped being
     * current. The URI is read from KEY, not FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.KEY");

                if(from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Only a pending download counts as a job here; a result for one this service
                    // never started still sends DOWNLOADED below but leaves activeJobs alone.
                    boolean wasQueued = isPending(from);

                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, path);
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(from, path);
                    }
                }
            }

            // Cancellation and error results from the updater send nothing; they only end the job
            // when the download was pending.
            if("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.KEY");

                if(from != null && from.length() > 0) {
                    boolean wasQueued = isPending(from);

                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.KEY");

                if(from != null && from.length() > 0) {
                    boolean wasQueued = isPending(from);

                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for plain loads started by loadCache and for merge loads
     * started by scheduleMerge, told apart by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");

                if(mapFileName == null || mapFileName.length() == 0) {
                    // Do nothing
                }
                else {
                    boolean merge = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.MERGE_AND_DELETE", false);

                    // Merge mode comes from scheduleMerge. The other file's map absorbs the
                    // current entries, then replaces the current map under currentFileName and is
                    // written there. The other file is deleted, flagged not found and
                    // unregistered, so it is merged only once.
                    if (merge) {
                        AudioCacheMap newCache = AudioCacheService.getCache(mapFileName);

                        // Nothing happens when the merge file is the current one or the loader
                        // registered no map under its name.
                        if(mapFileName.equals(currentFileName) || newCache == null) {

                        }
                        else {
                            newCache.deleteCallback = deleteListener;
                            newCache.statusCallback = statusListener;

                            if (newCache != cache) {
                                if(cache != null) {
                                    newCache.merge(cache);
                                }
                            }

                            cache = newCache;
                            AudioCacheService.registerCache(currentFileName, cache);
                            // The path is taken before the name is unregistered, and the delete
                            // runs in a FileDeleteTask whose result is not used.
                            File mapFile = getFileStreamPath(mapFileName);
                            String filePath = mapFile.getAbsolutePath();
                            // The merged entries are written under the current name before the
                            // other file is deleted, so they are never only in memory.
                            boolean written = false;
                            try {
                                AudioCacheFile.write(AudioCacheService.this, currentFileName, cache);
                                written = true;
                            } catch (IOException e) {
                                // The other file is kept.
                            }
                            if(written && mapFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean fileWasDeleted) {
                                    }
                                });
                                deleteTask.execute(filePath);
                            }

                            AudioCacheService.markNotFound(AudioCacheService.this, mapFileName);
                            if(cacheRegistry != null) {
                                if(mapFileName.length() > 0) {
                                    cacheRegistry.remove(mapFileName);
                                }
                            }

                            // Stamped so the merged map counts as unsaved and is saved again once
                            // the last download job ends.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(mapFileName);

                        }
                    } else {
                        // A service with no current file takes the file it loaded as current,
                        // as setActiveFile does.
                        if (mapFileName.equals(currentFileName) || currentFileName.length() == 0) {
                            // With mergeNew true, items gathered before the load finished are
                            // merged into the loaded map instead of being dropped.
                            switchCache(mapFileName, true);
                            if (mapFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(mapFileName);

                            // loadingFileName is cleared only after switchCache returns. If the
                            // loader registered no map under this name, switchCache keeps the
                            // current one and calls loadCache again, and that call is dropped
                            // because the name still matches loadingFileName.
                            loadingFileName = "";
                        }
                    }
                }

            }

            // A cancellation is reported only for the load in flight; results for other names are
            // ignored.
            if("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");
                if(mapFileName != null) {
                    if (mapFileName.equals(loadingFileName)) {
                        broadcastCancelled(mapFileName);
                        loadingFileName = "";
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.MERGE_AND_DELETE", false);

                // A missing merge file is only flagged, so scheduleMerge skips it next time; a
                // missing plain load file gives an empty error and ends the load.
                if(merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, mapFileName);
                }
                else {

                    if (mapFileName != null) {
                        if (mapFileName.equals(loadingFileName)) {
                            broadcastEmptyError();
                            loadingFileName = "";
                        }
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.app.rodstewartsongsalbum.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without flagging the file, so a later
                // scheduleMerge can try it again.
                if(! merge) {
                    if (mapFileName != null) {
                        if (mapFileName.equals(loadingFileName)) {
                            broadcastEmptyError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Any saver result for the file being saved ends that save and starts the queued load. Only
     * SAVED advances lastSaveTime, to the time that save started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedMapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");
                if(savedMapFileName != null) {
                    if(savedMapFileName.equals(savingFileName)) {
                        // For example, a change at 1300 during a save that started at 1200 leaves
                        // lastSaveTime 1200, so the map still counts as changed.
                        lastSaveTime = saveStartTime;
                        sendSaveBroadcast(savedMapFileName);
                        savingFileName = "";
                        // The queued load starts only after the save has ended, and the same
                        // happens on CANCELLED and ERROR.
                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }

            }

            if("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedMapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");
                if(savedMapFileName != null) {
                    if(savedMapFileName.equals(savingFileName)) {
                        broadcastCancelled(savedMapFileName);
                        savingFileName = "";
                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }

            if("com.app.rodstewartsongsalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String mapFileName = intent.getStringExtra("com.app.rodstewartsongsalbum.extra.FILENAME");

                if(mapFileName != null) {
                    if(mapFileName.equals(savingFileName)) {
                        broadcastEmptyError();
                        savingFileName = "";
                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    private void sendSaveBroadcast(String savedMapFileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.rodstewartsongsalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", savedMapFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Backed by an ArraySet, so adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String fileName) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fileName);
    }

    /**
     * Each call adds one job; exactly one result handler must count it down, or the notification
     * stays up.
     */
    private void showForeground(Notification notification) {
        activeJobs++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCacheFile(String fileName) {
        saveCache(fileName, cache);
    }

    /**
     * Drops a null or empty name and a repeat of the load in flight. The loader is started with
     * startService, not as a foreground service.
     */
    final void loadCache(String fileName) {
        if(fileName == null) {
            return;
        }

        if(fileName.length() == 0) {
            return;
        }

        if(fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A request for the queued name satisfies the queue, so the saver receiver does not load
        // it a second time.
        if(fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * The item setters below do nothing when no map exists, as after onDestroy.
     */
    public final void setItemProgress(String from, int progress) {
        if(cache == null) {
            return;
        }

        cache.setItemProgress(from, progress);
    }

    public final void setProgressState(String from, int progress, CacheItem.CacheState state) {
        if(cache == null) {
            return;
        }

        cache.setItemProgressAndState(from, progress, state);
    }

    public final void setItemState(String from, CacheItem.CacheState status) {
        if(cache != null) {
            cache.setItemState(from, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if(cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a new
     * download started; false when there is no map, the URI is empty, or ConnectivityChecker
     * reports no network.
     */
    public final boolean startDownload(String src, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test; isPending returns false for a null URI.
        if(isPending(src)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        File d;
        boolean wasQueued = false;

        if(cache == null || src == null || src.length() == 0) {
            return wasQueued;
        }

        boolean alreadyCached = false;
        if(! overwrite) {
            // A cached item whose file has gone falls through and is downloaded again; for
            // example, isCached true but a missing file leaves wasQueued false.
            alreadyCached = cache.isCached(src);
            if(alreadyCached) {
                String destPath = cache.getFilePath(src);
                File dest = new File(destPath);
                if(dest.exists()) {
                    // The item is set READY and ALREADY_IN_CACHE is sent; no job is counted, since
                    // no result will follow.
                    cache.setItemState(src, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(src, destPath);
                    wasQueued = true;
                }
            }
        }

        if(!wasQueued && ConnectivityChecker.isAvailable()) {
            wasQueued = true;
            // Only a download started here is a job, which its result counts down.
            showForeground(notification);

            cache.setItemState(src, CacheItem.CacheState.QUEUED);
            d = new File(cache.getCacheDirectory());
            // The cache directory is created before the temp file is made in it.
            d.mkdirs();
            String incompleteFile = cache.createTempFile(src);
            // The temp path becomes the item's file path, and the downloader is told to write to
            // that path.
            cache.setFilePath(src, incompleteFile);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", src);
            intent.putExtra("com.app.rodstewartsongsalbum.extra.TO_PATH", cache.getFilePath(src));
            intent.putExtra("com.app.rodstewartsongsalbum.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY", autoplay);
            // Stamping the current name lets FileDownloaderReceiver send the result to
            // AudioCacheUpdater if the file changes before the download ends.
            intent.putExtra("com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.app.rodstewartsongsalbum.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.app.rodstewartsongsalbum.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimetypes = new ArrayList<>();
            unacceptableMimetypes.add("text/html");
            intent.putStringArrayListExtra("com.app.rodstewartsongsalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
            startService(intent);
            // Marked pending after the downloader starts; a second startDownload for the URI then
            // returns true at once.
            addPendingDownload(src);
        }

        return wasQueued;
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String src) {
        return startDownload(src, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request, which carries the URI, a timestamp
     * and the current name; the downloader's CANCELLED result is handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if(cache == null) {
            return;
        }

        if(uri == null || uri.length() == 0) {
            return;
        }

        CacheItem.CacheState status = cache.getItemState(uri);

        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.app.rodstewartsongsalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.app.rodstewartsongsalbum.extra.FROM_URI", uri);
            intent.putExtra("com.app.rodstewartsongsalbum.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty URI, no network or an uncached URI, and true for a
     * cached URI even before the delete has run. When the file is already gone, the flag and READY
     * state are reset without a broadcast; an empty path does nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if(cache == null) {
            return false;
        }

        if(fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if(! ConnectivityChecker.isAvailable()) {
            return false;
        }

        if(cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);

           if(path != null && path.length() > 0) {
               File localFile = new File(path);
               if(localFile.exists()) {
                   FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                       @Override
                       public void onResult(boolean deleted) {
                           // The result arrives later from the FileDownloadTask callback; only a
                           // successful delete clears the flag, sets READY and sends DELETED.
                           if(deleted) {
                               cache.setItemFlag(fromUri, false);
                               cache.setItemState(fromUri, CacheItem.CacheState.READY);
                               broadcastDeleted(fromUri, path);
                           }
                           else {
                               broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                           }
                       }
                   });
                   deleteTask.execute(path);
               }
               else {
                   cache.setItemFlag(fromUri, false);
                   cache.setItemState(fromUri, CacheItem.CacheState.READY);
               }
            }

            return true;
        }

        return false;
    }

    /**
     * Gives CacheItem.empty() when there is no map, so callers never get null from here.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if(cache != null) {
            return cache.getCacheItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean isTracked(String from) {
        if(cache != null) {
            return cache.isTracked(from);
        }

        return false;
    }

    public final boolean isCached(String from) {
        if(cache != null) {
            return cache.isCached(from);
        }

        return false;
    }

    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getCacheDirectory();
        }

        return "";
    }

    public final String getFilePath(String from) {
        if(cache != null) {
            return cache.getFilePath(from);
        }

        return "";
    }

    public final String getFileName(String from) {
        if(cache != null) {
            return cache.getFileName(from);
        }

        return "";
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String src) {
        return pendingDownloads != null
                    && src != null
                    && pendingDownloads.contains(src);
    }

    /**
     * An empty name or the current name changes nothing. With no current name the map is kept and
     * adopted under the new name; otherwise the current map is registered and saved under its old
     * name, then replaced by the registered or a freshly loaded map. For example, going from "a"
     * to "b" saves "a" and loads "b".
     */
    public final void setActiveFile(String fileName) {
        if(fileName.length() == 0) {
            return;
        }

        if(cache != null) {
            if(fileName.equals(currentFileName)) {
                return;
            }

            if(currentFileName == null || currentFileName.length() == 0) {
                switchCache(fileName, true);
                return;
            }

            registerCache(currentFileName, cache);
            saveCacheFile(currentFileName);
        }

        switchCache(fileName, false);
    }

    /**
     * Merges another map file into the current one through the loader's merge mode. Files flagged
     * not found and the current file are skipped; loadingFileName is left alone, so a merge does
     * not block or cancel a plain load.
     */
    public final void scheduleMerge(String fileName) {
        if(fileName.length() == 0) {
            return;
        }

        boolean notFound = false;

        if(fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        if(notFound) {
            return;
        }

        if(fileName.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.FILENAME", fileName);
        intent.putExtra("com.app.rodstewartsongsalbum.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
}
