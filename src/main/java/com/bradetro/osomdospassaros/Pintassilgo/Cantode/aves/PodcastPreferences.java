/*
 * Reads the saved player type under the key player_type, falling back to STREAM. valueOf throws
 * IllegalArgumentException when the stored text names no PlayerType.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
