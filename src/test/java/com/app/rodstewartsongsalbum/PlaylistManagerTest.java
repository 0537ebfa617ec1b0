/*
 * Runs one set of checks against every playlist manager service listed, loading each class by name
 * and reaching its static methods by reflection. setUp works out the manager's action prefix from
 * its own load intent, registers a local receiver for its five broadcasts and clears the current
 * playlist. Each test then starts intents through Robolectric service controllers. expect reads
 * the broadcasts in arrival order, with consumed marking the next unread one. tearDown unregisters
 * the receiver and destroys every controller that start built.
 */
package com.app.rodstewartsongsalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the twelve playlist managers through their own intents, run as Android runs them:
 * the service created, onStartCommand on the main thread, onHandleIntent on its worker thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this fixed prefix for every manager, while actions and broadcasts use the
     * per-manager prefix worked out in setUp.
     */
    private static final String EXTRA = "com.app.rodstewartsongsalbum.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /**
     * A regular expression matched by call, so a manager whose setter is named either
     * setCurrentPlaylist or setLoadedPlaylist is reached the same way.
     */
    private static final String SET = "set(Current|Loaded)Playlist";

    /**
     * The name pattern labels each parameterized run with the class it tests.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        final List<Object[]> managers = new ArrayList<>();
        for (String name : new String[] {"AudioplayerPlaylistManager",
                "Audioplayer_1601104995_ae2f4e4530_PlaylistManager",
                "Audioplayer_1601105053_fac24fc105_PlaylistManager",
                "Audioplayer_1601105090_cd3b1cf58b_PlaylistManager",
                "Audioplayer_1601105128_78477786aa_PlaylistManager",
                "Audioplayer_1601105166_07553a994f_PlaylistManager",
                "Audioplayer_1601105209_a14098b635_PlaylistManager",
                "Audioplayer_1601105358_8b23bf7a55_PlaylistManager",
                "Audioplayer_1601105399_23ca61a334_PlaylistManager",
                "Audioplayer_1601105439_670cbbc845_PlaylistManager",
                "Audioplayer_1601105484_5fd3d35927_PlaylistManager",
                "Audioplayer_Service_PlaylistManager"}) {
            managers.add(new Object[] {name});
        }
        return managers;
    }

    private final String name;
    private Class<? extends Service> manager;
    private Application app;
    private String prefix;
    /**
     * Holds every broadcast in arrival order; consumed is the index of the next one expect checks,
     * so consumed equal to received.size() means nothing new has arrived.
     */
    private final List<Intent> received = new ArrayList<>();
    private int consumed;
    /**
     * Holds every controller built by start, so tearDown can destroy each service whatever the
     * test's outcome.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.app.rodstewartsongsalbum." + name).asSubclass(Service.class);
        app = RuntimeEnvironment.getApplication();
        // Removing "action.LOAD" from the load action leaves the namespace. For an action
        // "X.action.LOAD", prefix is "X.", so intent("SAVE") gives "X.action.SAVE" and the filter
        // listens for "X.broadcast.PLAYLIST_SAVED".
        prefix = loadIntent(FILE).getAction().replace("action.LOAD", "");
        final IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // IntentFilter matching fails when an intent carries a category the filter lacks, so
        // listing CATEGORY_DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The cast makes null a single argument; without it the varargs array itself would be null
        // and call would fail on args.length.
        call(SET, (Object) null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : started) {
            service.destroy();
        }
    }

    @Test
    public void expandMakesTheAlbumsTracksAndSavesThem() throws Exception {
        call(SET, new Playlist("album", "The album"));

        start(expandIntent()
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The expected list is built from the same four arrays, index by index, in the order the
        // expand intent names them.
        expect("PLAYLIST_EXPANDED", null);
        final Resources res = app.getResources();
        // Flattens the id, the title and four strings per track into one list, so a single
        // assertEquals checks both content and order. Two files give 2 + 4 × 2 = 10 entries.
        final List<String> album = new ArrayList<>(Arrays.asList("album", "The album"));
        for (int i = 0; i < res.getStringArray(R.array.album_files).length; i++) {
            album.addAll(Arrays.asList(res.getStringArray(R.array.album_files)[i],
                    res.getStringArray(R.array.album_titles)[i],
                    res.getStringArray(R.array.album_descriptions)[i],
                    res.getStringArray(R.array.album_track_types)[i]));
        }
        final List<String> tracks = new ArrayList<>(Arrays.asList(current().id, current().title));
        for (AudioItem track : current().tracks) {
            tracks.addAll(Arrays.asList(track.location, track.title, track.description, track.type));
        }
        assertEquals(album, tracks);
        // expect takes broadcasts strictly in order, so PLAYLIST_SAVED must come after
        // PLAYLIST_EXPANDED from the same request.
        expect("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, call("getStatus|readStatus", app));
    }

    @Test
    public void loadGivesThePlaylistSaved() throws Exception {
        final Playlist saved = new Playlist("album", "The album");
        saved.author = "Brannock Elswey";
        saved.description = "Songs";
        saved.imageUrl = "/sdcard/Music/album/cover.jpg";
        saved.tracks.add(new AudioItem("/sdcard/Music/album/track01.mp3", "One", "First", "file"));
        saved.tracks.get(0).duration = 215000;
        call(SET, saved);
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        expect("PLAYLIST_SAVED", null);
        // Clears the playlist after saving, so the load below can only get it back from the file.
        call(SET, (Object) null);

        start(loadIntent(FILE));

        expect("PLAYLIST_LOADED", null);
        // Compares every saved value, including author, image and track duration, in one ordered
        // list.
        assertEquals(fields(saved), fields(current()));

        start(loadIntent("missing.json"));

        expect("PLAYLIST_NOT_LOADED", "NOT_FOUND");
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        expect("ERROR", "ERROR_SAVING");
        // Only the manager whose name contains this number is also checked for the status stored
        // under "STATUS" in its own preferences file.
        if (name.contains("1601105128")) {
            assertEquals("ERROR_SAVING", app.getSharedPreferences((String) call("getPreferencesName"),
                    Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @Test
    public void loadAfterCancelIsCancelled() throws Exception {
        // CANCEL goes in as start id 1, then LOAD as start id 2 on the same service instance, so
        // the load is queued after the cancel.
        start(intent("CANCEL")).withIntent(loadIntent(FILE)).startCommand(0, 2);

        expect("ERROR", "CANCELLED_LOADING");
    }

    @Test
    public void expandAfterCancelIsCancelledOnce() throws Exception {
        call(SET, new Playlist("album", "The album"));
        final ServiceController<?> service = start(expandIntent());
        expect("PLAYLIST_EXPANDED", null);

        // After a finished expand, CANCEL (id 2) and a second EXPAND (id 3) go to the same
        // instance; only one ERROR broadcast is expected for them.
        service.withIntent(intent("CANCEL")).startCommand(0, 2)
                .withIntent(expandIntent()).startCommand(0, 3);

        expect("ERROR", "CANCELLED_EXPANDING");
        // Gives the worker time and drains the main looper, so that any late extra broadcast would
        // arrive. consumed equal to the size then proves that only one came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(consumed, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("getStatus|readStatus", app));
    }

    @Test
    public void staleFileNoCurrentPlaylistAndUnreadableFile() throws Exception {
        call(SET, new Playlist("album", "The album"));
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        expect("PLAYLIST_SAVED", null);
        // Waiting 20 ms makes the file older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        start(loadIntent(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        expect("PLAYLIST_NOT_LOADED", "STALE");

        call(SET, (Object) null);
        start(intent("EXPAND"));
        expect("ERROR", "ERROR_EXPANDING");

        // Overwrites the saved file in app-private storage with text that is not a playlist.
        // Because the file exists, the result must be ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(loadIntent(FILE));
        expect("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void onlyExpandOf1601105439KeepsTheCurrentTracksFirst() throws Exception {
        final Playlist playlist = new Playlist("album", "The album");
        playlist.tracks.add(new AudioItem("/sdcard/Music/one.mp3", "One", "First", "file"));
        playlist.tracks.add(new AudioItem("/sdcard/Music/two.mp3", "Two", "Second", "file"));
        call(SET, playlist);

        start(expandIntent());

        expect("PLAYLIST_EXPANDED", null);
        final List<String> expected = new ArrayList<>();
        // Only for that manager are the two existing tracks expected ahead of the album's files;
        // for every other manager only the album's files are expected.
        if (name.contains("1601105439")) {
            expected.addAll(Arrays.asList("/sdcard/Music/one.mp3", "/sdcard/Music/two.mp3"));
        }
        expected.addAll(Arrays.asList(app.getResources().getStringArray(R.array.album_files)));
        final List<String> locations = new ArrayList<>();
        for (AudioItem track : current().tracks) {
            locations.add(track.location);
        }
        assertEquals(expected, locations);
    }

    @Test
    public void loaderAndExpanderCancelledBeforeTheyStartDoNothing() throws Exception {
        // The file is written first, so the null from createPlaylist comes from the cancelled
        // state, not from a missing file.
        new Playlist.PlaylistLoader(new Playlist("album", "The album")).save(app, FILE);
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, FILE);
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album", "The album");
        expander.cancel();
        expander.expand(new String[] {"/sdcard/Music/one.mp3"}, new String[] {"One"},
                new String[] {"First"}, new String[] {"file"});
        assertTrue(expander.isCancelled());
        assertTrue(expander.build().tracks.isEmpty());
    }

    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types);
    }

    private Intent intent(String action) {
        // An explicit intent addressed to the manager class, with no data URI.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent loadIntent(String file) throws Exception {
        return (Intent) call("createLoadIntent|newLoadIntent", app, file);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get(Current|Loaded)Playlist");
    }

    /** Calls the manager's own static of one of the given names. */
    private Object call(String names, Object... args) throws Exception {
        // getDeclaredMethods includes private methods, hence setAccessible. The first static with
        // a matching name and argument count wins; parameter types are not checked, so a mismatch
        // surfaces as an exception from invoke.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().matches(names) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private ServiceController<?> start(Intent intent) {
        // Flags 0 and start id 1. Further commands on the returned controller use higher ids, as
        // the cancel tests do.
        final ServiceController<?> service = Robolectric.buildService(manager, intent).create()
                .startCommand(0, 1);
        started.add(service);
        return service;
    }

    /** Waits for the manager's next broadcast; checks it, its status extra and the stored status. */
    private void expect(String broadcast, String status) throws Exception {
        // Tries up to 5000 rounds of draining the main looper and sleeping 2 ms, about ten seconds
        // in all, until a broadcast past consumed arrives. Draining is what delivers broadcasts
        // that LocalBroadcastManager posted to the main looper.
        for (int i = 0; i < 5000 && received.size() <= consumed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("no broadcast after " + received.size(), received.size() > consumed);
        final Intent intent = received.get(consumed++);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
            // The extra must also agree with the status the manager reports through its static
            // getter.
            assertEquals(PlaylistStatus.valueOf(status), call("getStatus|readStatus", app));
        }
    }

    private static List<Object> fields(Playlist playlist) {
        // Includes the playlist fields that the expand test leaves out, so a lost author, image or
        // duration fails the comparison.
        final List<Object> fields = new ArrayList<>(Arrays.asList(playlist.id, playlist.title,
                playlist.author, playlist.description, playlist.imageUrl));
        for (AudioItem track : playlist.tracks) {
            fields.addAll(Arrays.asList(track.location, track.title, track.description,
                    track.duration, track.type));
        }
        return fields;
    }
}
