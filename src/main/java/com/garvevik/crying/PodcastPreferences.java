package com.garvevik.crying;

import android.content.Context;

/**
 * The player settings, kept in the app's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
