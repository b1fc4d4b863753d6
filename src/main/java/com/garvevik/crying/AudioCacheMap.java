package com.garvevik.crying;

/** SKELETON: to be written. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public AudioCacheApi.CacheStatusListener statusCallback;
    public DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public boolean contains(String key) { return false; }
    public boolean containsKey(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setItemStatus(String key, CacheItem.Status status) { }
    public void setItemStatusAt(String key, int position, CacheItem.Status status) { }
    public void setItemPath(String key, String path) { }
    public void setItemPriority(String key, int priority) { }
    public void setItemMemcacheFlag(String key, boolean flag) { }
    public String getFilePath(String key) { return ""; }
    public String getStrippedFilePath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String fileNameForUrl(String url) { return ""; }
    public void merge(AudioCacheMap other) { }
}
