package com.garvevik.crying;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String index);

    boolean downloadItem(String index, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadSilently(String index);

    boolean deleteItem(String index);

    CacheItem getItem(String index);

    boolean hasItem(String index);

    String getCacheDirectory();

    String getItemPath(String index);

    String getItemFilePath(String index);

    void setItemPriority(String index, int priority);

    void setItemPinned(String index, boolean pinned);

    void setItemStatusAt(String index, int position, CacheItem.Status status);

    void setItemStatus(String index, CacheItem.Status status);
}
