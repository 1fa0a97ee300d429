package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: how an episode that is not downloaded yet is played.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAYER_TYPE = "player_type";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The chosen player type; STREAM until one is chosen.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
