package com.garvevik.crying;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map of the file FILENAME in the app's files, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it was given (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.garvevik.crying.AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(bytes);
        }
        return AudioCacheMap.fromJson(new JSONArray(new String(bytes, StandardCharsets.UTF_8)));
    }
}
