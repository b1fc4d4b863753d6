package com.garvevik.crying;

/**
 * What a sound's metadata tells: artist, album, and the year that the info dialog's fourth row
 * shows (license).
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String license;

    TrackInfo(String artist, String album, String license) {
        this.artist = artist;
        this.album = album;
        this.license = license;
    }
}
