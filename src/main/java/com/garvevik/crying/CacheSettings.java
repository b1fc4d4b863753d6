package com.garvevik.crying;

/**
 * How the audio cache behaves. The app has no settings screen, so these are fixed.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads that were queued and not finished are started again when the screen returns. */
    static boolean isAutoDownload() {
        return true;
    }
}
