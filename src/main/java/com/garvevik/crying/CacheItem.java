package com.garvevik.crying;

/**
 * One entry of the audio cache: its state, its file and whether that file is kept.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /** Whether the downloaded file is in the cache. */
    public boolean pinned;
    public String filePath = "";
    public int priority;
    /** The playback position that the status was reached at. */
    public int position;

    /** The item that stands for no entry. */
    static CacheItem empty() {
        return EMPTY;
    }
}
