/*
 * Reads the player type from the app's default shared preferences.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "player_type";

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // Only a missing key falls back to STREAM; a stored string that is not a PlayerType name
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
