/*
 * Checks how ColumnGridLayoutManager picks its span count. On a 1920 px wide television screen it
 * adjusts the given count to the recycler's laid-out width, on a phone it keeps the given count,
 * and before layout it reports the given count.
 */
package com.app.rodstewartsongsalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so w1920dp gives a 1920 px screen in television UI mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-television-mdpi")
public class ColumnGridLayoutManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A recycler of the given width in the activity's window, laid out. */
    private RecyclerView laidOutRecycler(int width) {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        // Idling the main looper runs the layout pass, so the recycler has its width before a
        // manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private int spanCountOn(RecyclerView recyclerView) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        // Reads the count right after the manager is attached to a recycler that has already been
        // laid out.
        return manager.getSpanCount();
    }

    @Test
    public void onTvKeepsTheCountWhoseColumnsComeClosest() {
        // 1800 px gives 450 at 4 columns and 360 at 5; 450 is 30 off the ideal 480 while 360 is
        // 120 off, so 4 stays.
        assertEquals(4, spanCountOn(laidOutRecycler(1800)));
    }

    @Test
    public void onTvTakesACloserCount() {
        // Ideal column: 1920 / 4 = 480 px; 2400 px gives 600 at 4 columns and 480 at 5.
        assertEquals(5, spanCountOn(laidOutRecycler(2400)));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void onPhoneKeepsTheGivenCount() {
        // Without the television qualifier, the width doesn't change the count.
        assertEquals(4, spanCountOn(laidOutRecycler(2400)));
    }

    @Test
    public void recyclerNotLaidOutGetsItsCountAfterLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(2400, 100));
        // Before the looper runs no layout has happened, so the given 4 is reported.
        assertEquals(4, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, manager.getSpanCount());
    }
}
