/*
 * Runs the app as a printed walkthrough: it builds the start screen, prints its title and listed
 * screens, and stops there unless the screen system property names one. Given a name, it finds
 * that screen's row through the class-name array, builds the activity from the started intent, and
 * runs the host for the ad delay. It then lays out the track list, prints each visible track's two
 * text lines, taps the first and prints the title shown with the service's state.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric (see the README): opens the start screen and prints the
 * screens it lists; with -Dscreen=AudioNNNNNN it opens that screen, prints its tracks, taps the
 * first and prints what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).populateItems();
        System.out.println(main.getTitle());
        // Prints only the rows that exist as child views after populateItems.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        // Set on the command line as -Dscreen=name; when it is missing or empty, only the start
        // listing is printed.
        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) {
            return;
        }
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(list).performItemClick(java.util.Arrays.asList(classes).indexOf(AudioServiceTest.P + screen));
        Intent started = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        host.play(AndromoActivity.AD_DELAY_MS);
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list creates its rows; before that getChildCount is zero
        // and nothing would print.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 2000);
        System.out.println(activity.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) tracks.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        tracks.getChildAt(0).performClick();
        host.pump();
        // The title comes from the screen and the state from the running AudioService, read after
        // pumping so the tap has taken effect.
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " (" + host.service(AudioService.class).getState() + ")");
    }
}
