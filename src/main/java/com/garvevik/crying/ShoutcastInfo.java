package com.garvevik.crying;

/**
 * What a live stream's server tells of it on its status page: the song title, whether the stream
 * is online, its listener counts and its bitrate.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0, 0);
    private final String name;
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    ShoutcastInfo(String name, int online, int currentListeners, int uniqueListeners,
                  int peakListeners, int maxListeners, int bitrate) {
        this.name = name;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The info that stands for none; the screen tells it apart by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song that the stream plays, "" when it has none. */
    String getName() {
        return name;
    }
}
