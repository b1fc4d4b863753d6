package com.garvevik.crying;

/** SKELETON: to be written. */
final class CacheSettings {
    static boolean isAutoDownload() { return false; }
}
