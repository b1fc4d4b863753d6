package com.garvevik.crying;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by address, least recently used first, at most maxSize of them.
 * An entry's filePath is a file name in the cache folder. When an entry is dropped past the size
 * its file is deleted too and deleteListener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.CacheStatusListener statusCallback;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                String path = pathOf(eldest.getValue().filePath);
                File file = new File(path);
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The entry of that key, made if there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Whether the key's file is downloaded into the cache. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        changeStatus(key, null, status);
    }

    /** The status and the playback position that it was reached at. */
    public void setItemStatusAt(String key, int position, CacheItem.Status status) {
        changeStatus(key, position, status);
    }

    /** A null position keeps the entry's one. Tells statusCallback of a change. */
    private void changeStatus(String key, Integer position, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
            if (position != null) {
                item.position = position;
            }
        }
        AudioCacheApi.CacheStatusListener callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /** A file name in the cache folder. */
    public synchronized void setItemPath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setItemPriority(String key, int priority) {
        item(key).priority = priority;
    }

    /** Whether the key's file is known to be in the cache. */
    public synchronized void setItemMemcacheFlag(String key, boolean flag) {
        item(key).pinned = flag;
    }

    /**
     * The full path of the key's file; a name that is not a key is taken as a file name in the
     * cache folder. "" when there is no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.filePath : key);
    }

    private String pathOf(String name) {
        return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /** The key's file name, without the cache folder. */
    public String getStrippedFilePath(String key) {
        return getItem(key).filePath;
    }

    /** The app's own folder on external storage, as Context.getExternalCacheDir() names it. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.garvevik.crying/cache/audio";
    }

    /** A name that stays the same for an address and differs between addresses. */
    public String fileNameForUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return String.format("%08x", url.hashCode())
                + (name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Takes in the other map's entries; they replace the entries of the same keys here. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** The entries, least recently used first. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                    .put("filePath", item.filePath).put("priority", item.priority)
                    .put("position", item.position).put("pinned", item.pinned));
        }
        return array;
    }

    /**
     * A map of the entries that toJson wrote. CacheSyncTask checks again that the files of pinned
     * entries are still there.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = map.item(json.getString("key"));
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.filePath = json.getString("filePath");
            item.priority = json.getInt("priority");
            item.position = json.getInt("position");
            item.pinned = json.optBoolean("pinned");
        }
        return map;
    }
}
