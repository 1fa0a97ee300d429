/*
 * Starts Main, takes its list as the first child of the content view, and checks that it shows six
 * podcasts and that tapping one opens that podcast's screen.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void listsTheSixPodcastsAndStartsTheTappedOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Podcast 3", list.getAdapter().getItem(2));

        // A click at position 2 with no view must open the third entry, "Podcast 3".
        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        // The target is named by class name inside the app's package.
        assertEquals(main.getPackageName() + ".Podcast_1584720767_a96a07e089",
                started.getComponent().getClassName());
    }
}
