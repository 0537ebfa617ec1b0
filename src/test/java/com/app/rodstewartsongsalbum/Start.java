/*
 * Finds the launcher activity through the package manager's launch intent, takes it through
 * create, start, resume and visible, drains queued main-thread work, then prints the title and
 * each row of the android.R.id.list view.
 */
package com.app.rodstewartsongsalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as its host: the manifest's launcher
 * activity is created, started and resumed, and what its screen shows is printed. It is no test:
 * the test run leaves it out (its name matches none of surefire's patterns); README's "Start"
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry; if there is none, it is null and
        // getComponent throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).create().start().resume().visible().get();
        // Runs work posted to the main looper during start-up before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(screen.getTitle() + " (" + launcher.getSimpleName() + ")");
        ListView tracks = screen.findViewById(android.R.id.list);
        // Only rows currently laid out are children, and each is cast to TextView, so a row of
        // another view type throws ClassCastException.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }
    }
}
