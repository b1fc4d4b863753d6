package com.garvevik.crying;

/** SKELETON: to be written. */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static ShoutcastInfo empty() { return EMPTY; }
    String getName() { return ""; }
}
