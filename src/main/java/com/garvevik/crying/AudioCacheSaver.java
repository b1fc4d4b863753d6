package com.garvevik.crying;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, in the
 * foreground, and broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache map " + filename);
            }
            save(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        stopForeground(true);
        broadcast(this, "com.garvevik.crying.AudioCacheSaver.broadcast." + result, intent);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * A service started with startForegroundService must go to the foreground; it shares the
     * cache service's channel and notification.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    /** The request's extras under that action. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
