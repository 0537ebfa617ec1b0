/*
 * Runs the same track-loading tests against every listed player screen. setUp swaps AsyncTask's
 * executor for a list, so each load waits until finishLoads runs it, while idleFor moves the main
 * looper's clock to fire the load timeout. Together the two decide whether the load or the timer
 * finishes first. Track tags come from ShadowMediaMetadataRetriever, keyed by the first and second
 * entries of R.array.album_files. The tests cover a normal tap, an unreadable file, a timeout
 * before the result, a second tap after cancelling the first, and a screen destroyed mid-load.
 */
package com.app.rodstewartsongsalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each player screen: a tap on a track shows its info; then the rules of a track load. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Each parameter is one screen class, and that class names the test run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Arrays.asList(AudioplayerActivity.class, Audioplayer_Main.class,
                Audioplayer_1601105053_fac24fc105.class, Audioplayer_1601105090_cd3b1cf58b.class,
                Audioplayer_1601105128_78477786aa.class, Audioplayer_1601105166_07553a994f.class,
                Audioplayer_1601105209_a14098b635.class, Audioplayer_1601105260_cc60cec684.class,
                Audioplayer_1601105399_23ca61a334.class, Audioplayer_1601105439_670cbbc845.class,
                Audioplayer_1601105484_5fd3d35927.class)) {
            // One array per run, holding the class the constructor receives.
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final Class<? extends AudioplayerActivity> screen;
    /** Track loads held until finishLoads() runs them, each on a thread of its own. */
    private final List<Runnable> loads = new ArrayList<>();
    private ActivityController<? extends AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    private DataSource file;

    public PlayerScreensTest(Class<? extends AudioplayerActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void startScreen() {
        // Set before the screen is built, so every AsyncTask the screen starts is added to loads
        // instead of running.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // The first track's file as the retriever shadow keys it; the tests attach tags or an
        // exception to it.
        file = DataSource.toDataSource(activity.getResources().getStringArray(R.array.album_files)[0]);
    }

    @Test
    public void tappingATrackShowsItsTags() throws Exception {
        tagFile();
        tapFirstTrack();
        // Runs the load so its result reaches the screen before the timer fires.
        finishLoads();
        // The timer, cancelled once the tags are shown, doesn't replace them.
        idleFor(AudioplayerActivity.TRACK_LOAD_TIMEOUT);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track one", shadowOf(info).getTitle().toString());
        String shown = shadowOf(info).getMessage().toString();
        assertTrue(shown, shown.contains("Brannock Elswey") && shown.contains("Songs from Fennimore Lane"));
    }

    // The rules of a track load.

    @Test
    public void aFileThatCannotBeReadEndsInTheErrorToast() throws Exception {
        // setDataSource will throw this RuntimeException, so the load fails as unreadable.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("no such file"));
        tapFirstTrack();
        finishLoads();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull("no info dialog", shadowOf(activity).getDialogById(2));
        assertNull("no progress dialog", shadowOf(activity).getDialogById(3));
    }

    @Test
    public void whenTheTimerRunsOutTheInfoShowsBlankAndTheLateResultChangesNothing() throws Exception {
        tagFile();
        tapFirstTrack();
        // The load is still held, so the timer fires first and the info dialog opens without tags.
        idleFor(AudioplayerActivity.TRACK_LOAD_TIMEOUT);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track one", shadowOf(info).getTitle().toString());
        String shown = shadowOf(info).getMessage().toString();
        assertFalse(shown, shown.contains("Brannock Elswey"));

        // The late load now finishes; the same dialog stays open with the same text, and no toast
        // appears.
        finishLoads();
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(info.isShowing());
        assertEquals(shown, shadowOf(info).getMessage().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondTapAfterTheProgressIsCancelledShowsOnlyTheSecondTrack() throws Exception {
        tagFile();
        // The second track's file, tagged with different names so its info can be told apart from
        // the first's.
        DataSource second = DataSource.toDataSource(activity.getResources().getStringArray(R.array.album_files)[1]);
        ShadowMediaMetadataRetriever.addMetadata(second, METADATA_KEY_ARTIST, "The Tallow Quartet");
        ShadowMediaMetadataRetriever.addMetadata(second, METADATA_KEY_ALBUM, "Paper Lanterns at Dusk");
        tapFirstTrack();
        // Cancels the first track's progress dialog before the second tap; both loads stay queued
        // and run in order below.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity.getListView()).performItemClick(1);
        finishLoads();
        idleFor(AudioplayerActivity.TRACK_LOAD_TIMEOUT);

        // Only one info dialog opens, because the first load shows nothing even though it
        // finishes.
        List<AlertDialog> shown = infoDialogsShown();
        assertEquals(1, shown.size());
        assertEquals("Track two", shadowOf(shown.get(0)).getTitle().toString());
        String message = shadowOf(shown.get(0)).getMessage().toString();
        assertTrue(message, message.contains("The Tallow Quartet") && !message.contains("Brannock Elswey"));
    }

    @Test
    public void aScreenLeftWhileItsLoadRunsShowsNothingAfterwards() throws Exception {
        tagFile();
        tapFirstTrack();
        // The screen is torn down while its load is still held in loads.
        controller.pause().stop().destroy();
        finishLoads();
        idleFor(AudioplayerActivity.TRACK_LOAD_TIMEOUT);

        // Neither the finished load nor the timer shows a dialog or a toast on the destroyed
        // screen.
        assertTrue(infoDialogsShown().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static List<AlertDialog> infoDialogsShown() {
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog, so it has to be excluded by type.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    private void tagFile() {
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Brannock Elswey");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Songs from Fennimore Lane");
    }

    private void tapFirstTrack() {
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(0);
        // The progress dialog must be the latest dialog right after the tap, before any load has
        // run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private void finishLoads() throws InterruptedException {
        // Taking from the front each round also runs any load queued while an earlier one ran.
        while (!loads.isEmpty()) {
            // Each load gets a thread of its own, off the test's main thread, and join keeps the
            // loads running one at a time in the order queued.
            Thread load = new Thread(loads.remove(0));
            load.start();
            load.join();
        }
        // The loads post their results to the main looper, and idling delivers them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then, such as
        // the load timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
