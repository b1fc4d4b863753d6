package com.garvevik.crying;

/**
 * Receives what an info task read of a sound: its TrackInfo, or null when it has none.
 */
interface InfoListener {
    void onInfo(TrackInfo trackInfo);
}
