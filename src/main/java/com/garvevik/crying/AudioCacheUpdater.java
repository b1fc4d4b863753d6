package com.garvevik.crying;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one in use: in its registered map if there is one, else in the file alone. Broadcasts
 * SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.garvevik.crying.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.crying.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.crying.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setItemPath(key, new File(path).getName());
            map.setItemMemcacheFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        stopForeground(true);
        AudioCacheSaver.broadcast(this, "com.garvevik.crying.AudioCacheUpdater.broadcast." + result, intent);
    }
}
