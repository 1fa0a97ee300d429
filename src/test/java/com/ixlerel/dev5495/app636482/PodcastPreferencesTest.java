/*
 * Checks that PodcastPreferences.getPlayerType reads the "player_type" string from the default
 * shared preferences, falling back to STREAM when the preference is unset.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player type the screens read follows the settings screen's list preference. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playerTypeFollowsThePreference() {
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
        // The stored string is the enum constant's name, as in the jobs test's
        // PlayerType.DOWNLOAD.name().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "DOWNLOAD").commit();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(app));
    }
}
