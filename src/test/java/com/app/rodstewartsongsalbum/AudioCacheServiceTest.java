/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and records every cache
 * and downloader broadcast by action. Robolectric only records the services the cache starts, so
 * each test runs them itself through run or runNext. It then polls with await, which idles the
 * main looper so the local broadcasts arrive. The tests cover downloading, cancelling and deleting
 * tracks, saving and loading the cache to named files, and switching the active file while a
 * download is pending. They also cover offline behaviour, dropping repeated save or load requests,
 * and eviction from a full AudioCacheMap.
 */
package com.app.rodstewartsongsalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that, with a suffix, give the extra keys, the cache's action and broadcast names,
     * and the downloader's broadcast names that the tests send and listen for.
     */
    private static final String EXTRA = "com.app.rodstewartsongsalbum.extra.";
    private static final String CACHE = "com.app.rodstewartsongsalbum.AudioCache.";
    private static final String DOWNLOADER = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.";
    /**
     * The 20000-byte body that every path serves, shared by all tests.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * Read once at class load, so tearDown can put the property back after setUp has changed it.
     */
    private static final String TMPDIR = System.getProperty("java.io.tmpdir");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they arrived; the awaits count and search this list.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };
    /** /slow.mp3 sends half the track, then the rest once this is counted down. */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised on each send so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Android sets this to the app's cache directory, where AudioCacheMap keeps the tracks.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A fixed seed fills the same bytes on every run.
        new Random(3).nextBytes(TRACK);
        // Port 0 lets the system pick a free port on the loopback address; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", true));
        // Serves the same bytes as /track.mp3, differing only in path and HTML content type; the
        // tests expect a download of it to end in ERROR.
        server.createContext("/page.html", exchange -> serve(exchange, "text/html; charset=utf-8", false));
        server.start();

        IntentFilter filter = new IntentFilter();
        // An intent with categories only matches a filter that holds all of them, so adding the
        // default category lets broadcasts carrying it through. Broadcasts with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(DOWNLOADER + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        newService();
    }

    @After
    public void tearDown() {
        // Frees a /slow.mp3 handler still waiting on the latch, so it doesn't hold a server thread
        // for up to 10 s.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        System.setProperty("java.io.tmpdir", TMPDIR);
    }

    private void serve(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so the client knows the size before any byte
        // arrives.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(TRACK, 0, TRACK.length / 2);
            // Flushing the first 10000 bytes lets the client report progress while a slow response
            // waits.
            body.flush();
            if (slow) {
                try {
                    // The return value is ignored: after 10 s without a countdown, the second half
                    // is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            body.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service, as the first startService or bindService does, and binds to it. */
    @SuppressWarnings("unchecked")
    private void newService() {
        // Only one service instance lives at a time; the old one is destroyed before a fresh one
        // is created.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called on the instance directly rather than through bindService, and its
        // binder is cast to the generic ServiceBinder.
        service = ((ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private Intent intent(String action, String... extras) {
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        // Extras come as key, value pairs, and each key gains the EXTRA prefix; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void send(Intent intent) {
        // Delivers the intent as onStartCommand on the running service, with flags 0 and the next
        // start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs a service the cache started, from the intent it started it with. */
    private ServiceController<? extends Service> run(Intent intent) throws ClassNotFoundException {
        // The started intent names the class to run; asSubclass throws ClassCastException if that
        // class isn't a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Creates a fresh instance with that intent and delivers it once, with start id 1. Later
        // intents for the same instance go through its controller, as in the cancel test.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private ServiceController<? extends Service> runNext() throws ClassNotFoundException {
        // Takes the oldest start the application recorded; with none left it is null, and run
        // throws NullPointerException.
        return run(shadowOf(app).getNextStartedService());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each wait, so a condition that is already true returns at
        // once; otherwise it polls every 5 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out; received " + received, System.currentTimeMillis() < end);
            // Local broadcasts and other main-thread posts only run when the paused main looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String action, int count) throws InterruptedException {
        // Counts repeats, so a second LOADED can be told apart from the first.
        await(() -> Collections.frequency(received, action) >= count);
    }

    private void await(String action) throws InterruptedException {
        await(action, 1);
    }

    private String download(String url) throws Exception {
        send(intent("DOWNLOAD", "FROM_URI", url));
        // The DOWNLOAD makes the cache start one service, the downloader, which is run here.
        runNext();
        await(CACHE + "broadcast.DOWNLOADED");
        return service.getFilePath(url);
    }

    @Test
    public void downloadOfAServedFile() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);

        // PROGRESS can arrive many times, so duplicates are dropped and the order of first arrival
        // is compared.
        List<String> steps = received.stream().filter(action -> action.startsWith(DOWNLOADER))
                .distinct().collect(Collectors.toList());
        assertEquals(Arrays.asList(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED"), steps);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE without starting a service or
        // showing a foreground notification.
        send(intent("DOWNLOAD", "FROM_URI", url));
        await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        String page = url("/page.html");
        // The HTML page is expected to fail and leave its item in ERROR.
        send(intent("DOWNLOAD", "FROM_URI", page));
        runNext();
        await(CACHE + "broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String url = url("/slow.mp3");
        send(intent("DOWNLOAD", "FROM_URI", url));
        ServiceController<? extends Service> downloader = runNext();
        // PROGRESS means the first half has arrived while the server still holds back the second.
        await(DOWNLOADER + "PROGRESS");

        service.cancelDownload(url);
        // Android hands the CANCEL to the running downloader.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The second half is released only after the cancel has been delivered, so the download
        // can't finish first.
        release.countDown();

        await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(received.contains(DOWNLOADER + "DOWNLOADED"));
    }

    @Test
    public void deleteOfACachedFile() throws Exception {
        String url = url("/track.mp3");
        File file = new File(download(url));

        send(intent("DELETE", "FROM_URI", url));
        await(CACHE + "broadcast.DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The item stays tracked after a delete, back in READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        // Sets a flag, a progress of 42 and a state, all of which must survive the round trip
        // through the saved file.
        service.setItemFlag("key", true);
        service.setProgressState("key", 42, CacheItem.CacheState.DOWNLOADED);
        send(intent("SAVE_CACHE", "FILENAME", "four"));
        runNext();
        await(CACHE + "broadcast.SAVED");

        AudioCacheService.registerCache("four", null); // as after a restart: only the file is left
        // A fresh service has nothing in memory, so anything found afterwards came from the file.
        newService();
        send(intent("LOAD_CACHE", "FILENAME", "four"));
        runNext();
        await(CACHE + "broadcast.LOADED");
        CacheItem item = service.getCacheItem("key");
        assertTrue(item.cached);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // Loading a file that was never written broadcasts ERROR.
        send(intent("LOAD_CACHE", "FILENAME", "missing"));
        runNext();
        await(CACHE + "broadcast.ERROR");
    }

    @Test
    public void switchingFilesSavesAndLoadsAndAMergeHappensOnce() throws Exception {
        // A second map of capacity 8 is written straight to five-b and tracks only two.
        AudioCacheMap second = new AudioCacheMap(8, null);
        second.setItemState("two", CacheItem.CacheState.DOWNLOADED);
        AudioCacheFile.write(app, "five-b", second);
        service.setItemState("zero", CacheItem.CacheState.DOWNLOADED);
        service.setActiveFile("five-a");
        runNext(); // no such file yet
        await(CACHE + "broadcast.ERROR");
        // A failed load keeps the items already in memory, so zero is still tracked.
        assertTrue(service.isTracked("zero"));
        service.setItemState("one", CacheItem.CacheState.DOWNLOADED);

        // Switching to a file starts two services, a save of five-a and a load of five-b, and both
        // are run here.
        service.setActiveFile("five-b");
        runNext();
        runNext();
        await(CACHE + "broadcast.SAVED");
        await(CACHE + "broadcast.LOADED");
        // five-a got one, the item added after the first switch; memory now holds only what five-b
        // held.
        assertTrue(AudioCacheFile.read(app, "five-a").isTracked("one"));
        assertTrue(service.isTracked("two"));
        assertFalse(service.isTracked("one"));

        // The merge starts one service, and its LOADED is the second one, after the switch's.
        service.scheduleMerge("five-a");
        runNext();
        await(CACHE + "broadcast.LOADED", 2);
        // The merge brings five-a's items into memory and writes them to five-b as well. Then
        // five-a's file is deleted, which may happen after the broadcast, hence the poll.
        assertTrue(service.isTracked("one"));
        assertTrue(service.isTracked("two"));
        assertTrue(AudioCacheFile.read(app, "five-b").isTracked("one"));
        await(() -> !app.getFileStreamPath("five-a").exists());

        // A second merge of the same name starts nothing.
        service.scheduleMerge("five-a");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.setActiveFile("six-a");
        runNext(); // no such file yet
        await(CACHE + "broadcast.ERROR");
        String url = url("/track.mp3");
        send(intent("DOWNLOAD", "FROM_URI", url));
        // The downloader's intent is held back, so the switch happens while the download is still
        // pending.
        Intent download = shadowOf(app).getNextStartedService();

        service.setActiveFile("six-b");
        runNext();
        runNext();
        await(CACHE + "broadcast.SAVED");
        run(download);
        await(DOWNLOADER + "DOWNLOADED");
        runNext(); // the updater
        await(CACHE + "broadcast.DOWNLOADED");

        // The finished download lands in six-a's saved file, file and all, and six-b's memory
        // never sees the URL.
        AudioCacheMap first = AudioCacheFile.read(app, "six-a");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItemState(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
        assertFalse(service.isTracked(url));
    }

    @Test
    public void aDownloadFailingAfterASwitchCanBeTriedAgain() throws Exception {
        service.setActiveFile("nine-a");
        runNext(); // no such file yet
        await(CACHE + "broadcast.ERROR");
        String page = url("/page.html");
        send(intent("DOWNLOAD", "FROM_URI", page));
        Intent download = shadowOf(app).getNextStartedService();

        service.setActiveFile("nine-b");
        runNext();
        runNext();
        await(CACHE + "broadcast.SAVED");
        run(download);
        await(DOWNLOADER + "ERROR");

        // A failed download leaves no foreground notification behind.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The same URL can be downloaded again: a new FileDownloader is started.
        service.download(page);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Shadows ConnectivityChecker so that isAvailable reports false in any test that lists this
     * class in its Config.
     */
    @Implements(ConnectivityChecker.class)
    public static class OfflineChecker {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = OfflineChecker.class)
    public void offlineNothingIsQueued() {
        String url = url("/track.mp3");
        // With no connection, download returns false and leaves no trace: no service, no
        // notification and no tracked item.
        assertFalse(service.download(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.isTracked(url));
    }

    @Test
    public void onlyIfChangedSkipsAnUnchangedSave() throws Exception {
        // The same intent is sent twice; ONLY_IF_CHANGED is a boolean extra, unlike the string
        // pairs that intent takes.
        Intent save = intent("SAVE_CACHE", "FILENAME", "seven").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setItemState("key", CacheItem.CacheState.QUEUED);
        send(save);
        runNext();
        await(CACHE + "broadcast.SAVED");

        // Nothing has changed since the last save, so no saver is started.
        send(save);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRepeatOfASaveOrLoadInFlightIsDropped() {
        // No service is run between these sends, so both saves and both loads are still in flight
        // when their repeats arrive.
        send(intent("SAVE_CACHE", "FILENAME", "eight"));
        send(intent("SAVE_CACHE", "FILENAME", "eight"));
        send(intent("LOAD_CACHE", "FILENAME", "eight"));
        send(intent("LOAD_CACHE", "FILENAME", "eight"));

        // Only the first save and the first load started a service, in the order sent.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItem() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with the flag it was given.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        // These files land in the app's cache directory, since setUp pointed java.io.tmpdir there.
        File a = File.createTempFile("track-a", ".mp3");
        File b = File.createTempFile("track-b", ".mp3");
        a.deleteOnExit();
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        map.getCacheItem("a"); // a is now used more recently than b

        // A third item overflows the capacity of 2, so the least recently used one, b, is dropped
        // and its file deleted.
        map.setItemState("c", CacheItem.CacheState.QUEUED);

        assertEquals(Collections.singletonList("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
    }
}
