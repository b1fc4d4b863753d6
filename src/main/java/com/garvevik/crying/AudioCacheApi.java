/*
 * Lets a bound client look up and change the audio cache by key, and defines the listener that
 * hears of status changes.
 */
package com.garvevik.crying;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this only when a key's status differs from the old one, after it leaves
     * its lock.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String key);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadSilently(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    String getCacheDirectory();

    /**
     * AudioService hands this result to MediaPlayer.setDataSource when isCached is true.
     */
    String getItemPath(String key);

    String getItemFilePath(String key);

    void setItemPriority(String key, int priority);

    void setItemPinned(String key, boolean pinned);

    void setItemStatusAt(String key, int position, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);
}
