/*
 * Shows a CustomCheckboxPreference in a preference screen bound by PreferenceGroupAdapter inside
 * an AppCompatActivity. It then checks that the title view shows the set title and is not forced
 * onto one line.
 */
package com.app.rodstewartsongsalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** The control in a preference screen of an AppCompatActivity, bound by the library's adapter. */
    @Test
    public void aPreferenceScreenShowsTheTitleFreeToWrap() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme must be set before setup, since an AppCompatActivity refuses to
        // start without one.
        controller.get().setTheme(R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();
        // Adds the preference theme overlay to the activity's theme, so the preference rows
        // inflated from this activity find the attributes they are styled with.
        activity.getTheme().applyStyle(R.style.PreferenceThemeOverlay, true);
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        screen.addPreference(preference);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        activity.setContentView(list);
        // Idling runs layout, which binds the row through the adapter.
        shadowOf(Looper.getMainLooper()).idle();

        // The screen holds only this preference, so the first child is its row.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        assertFalse(title.isSingleLine());
    }
}
