/*
 * Keeps the app's current audio cache map in a long-lived service and hands the heavy work to
 * other services: AudioCacheSaver writes a map, AudioCacheLoader reads one, FileDownloader fetches
 * items and AudioCacheUpdater records downloads meant for another cache. Their results come back
 * as local broadcasts, which four inner receivers turn into map updates, re-broadcasts to the app
 * and bookkeeping. A static registry lets a map be found by its cache filename. Downloads keep the
 * service in the foreground with a progress notification. When the last download ends, the map is
 * saved if it has a change newer than the start of the last completed save.
 */
package com.garvevik.crying;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service to manage the audio cache
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Receivers for the local broadcasts of the downloader, saver, loader and updater services.
     * Each is created and registered once in onCreate, guarded by its null check, and unregistered
     * and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // audio cache currently in use
    String cacheFilename = "";
    // audio cache waiting to be loaded
    private String queuedFilename = "";
    /**
     * Start time of the last save that ended with SAVED. hasChangedSinceSave compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    // when the running save started; a change after it is saved again
    private long saveStartTime;
    /**
     * Wall-clock time of the last item status change or completed load. A value later than
     * lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Keys with a download in flight for this service. The set is kept null rather than empty:
     * every removal nulls it once it empties, so readers must null-check it, and addPendingUrl
     * recreates it.
     */
    private Set<String> pendingUrls;
    // number of active download requests
    private int activeDownloads;
    // filenames of cache currently being saved or loaded
    private String saveFilename;
    /**
     * Filename of the load in progress, or empty. loadCache skips a second request for the same
     * name, and loader broadcasts for other names are ignored.
     */
    private String loadFilename;

    /**
     * Built lazily by getNotificationBuilder and reused for every download notification, so each
     * use overwrites the content text it needs.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * Optional extra observer; statusCallback forwards each item status change to it when it is
     * non-null.
     */
    private AudioCacheApi.CacheStatusListener statusListener;

    /**
     * Counts one more active download and puts the service in the foreground with the given
     * notification. Every download start passes through here, and each finished, cancelled or
     * failed pending download decrements the count in the receivers. startForeground with the same
     * id replaces a notification already shown.
     */
    private void showNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Value passed as the first constructor argument to every AudioCacheMap created in this
     * service.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Registry shared by all instances, mapping a cache filename to its map. ConcurrentHashMap
     * accepts neither null keys nor null values, which is why registerCacheMap filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds or replaces the registry entry for a filename, or removes it when the map is null. A
     * null or empty filename is ignored. The registry is created on first use, so findCacheMap
     * must tolerate it still being null.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheFilename, cacheMap);
                }
                else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets for this filename from the private preferences file,
     * defaulting to false. For a cache named a.cache the key read is notfound_a.cache. An empty
     * name returns false without touching preferences.
     */
    static boolean isMarkedNotFound(Context context, String cacheFilename) {
        boolean result = false;
        if (cacheFilename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        return result;
    }

    /**
     * Persists a true flag under notfound_ plus the filename. apply updates the in-memory
     * preferences at once and writes to disk in the background, so isMarkedNotFound sees the flag
     * immediately.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putBoolean("notfound_" + cacheFilename, true);
                    settingsEditor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one filename after registering the map under that name, so
     * findCacheMap can return it by name. A request for the name already being saved is dropped
     * until the saver's result clears saveFilename. saveStartTime is taken before the saver
     * starts, so any change after this moment stays newer than the lastSaveTime this save later
     * sets.
     */
    private void startSave(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMap != null) {
            if (!cacheFilename.equals(saveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(cacheFilename, cacheMap);
                intent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
                saveFilename = cacheFilename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Looks up a registered map by filename. Returns null for a null or empty name, before any
     * registration, or for a name with no entry.
     */
    public static AudioCacheMap findCacheMap(String cacheFilename) {
        AudioCacheMap result = null;
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(cacheFilename);
            }
        }
        return result;
    }

    /**
     * Saves the current map under the current filename only when a change is newer than the last
     * completed save. It runs when the download count reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(cacheFilename, cacheMap);
        }
    }

    /**
     * Tells app listeners through the local broadcast manager that key is now stored at path.
     * Every outgoing broadcast here adds CATEGORY_DEFAULT, so a listener's filter must list that
     * category to match.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.DOWNLOADED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FROM_URI", key);
        dataIntent.putExtra("com.garvevik.crying.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Sent by downloadItem when a request without overwrite finds the item's file already on disk;
     * no download is started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.ALREADY_IN_CACHE");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FROM_URI", key);
        dataIntent.putExtra("com.garvevik.crying.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Announces a successful file deletion, whether it came from deleteItem or from the map's
     * deleteListener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.DELETED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FROM_URI", key);
        dataIntent.putExtra("com.garvevik.crying.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message. Loader and saver failures
     * use it, as do downloader errors that carry no message text.
     */
    final void broadcastError() {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FILE", "");
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Reports that the load or save of the named cache was cancelled.
     */
    final void broadcastCancelled(String cacheFilename) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.CANCELLED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Reports that the named cache has been loaded, or merged into the current map.
     */
    final void broadcastLoaded(String cacheFilename) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.LOADED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * True only while a download for key, started by downloadItem or announced by a DOWNLOADING
     * broadcast, has not yet been finished, cancelled or failed. A null key or a null set gives
     * false.
     */
    final boolean isPending(String key) {
        boolean result = false;
        if (pendingUrls != null && key != null) {
            result = pendingUrls.contains(key);
        }
        return result;
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save start does
     * not count. Example: a save starts at 100, a change comes at 150 and SAVED arrives at 200;
     * lastSaveTime becomes 100, and since 150 > 100 the next saveIfChanged saves again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Error broadcast that names the item key in FILE and carries a readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.garvevik.crying.extra.ERROR_MESSAGE", message);
        dataIntent.putExtra("com.garvevik.crying.extra.FILE", key);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * belonging to a cache other than the current one. Keys it reports may still be pending here,
     * so the same pending cleanup and foreground release as for downloader results apply.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.crying.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.crying.extra.PATH");
                    // Fires the caller's playback intent when autoplay was requested. A
                    // PendingIntent cancelled in the meantime throws CanceledException, which is
                    // swallowed so the bookkeeping below still runs.
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.crying.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.crying.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Only a key still pending here releases a slot of activeDownloads, but
                    // DOWNLOADED is broadcast in both branches so listeners learn of the file
                    // either way. When the count reaches zero, the map is saved if changed and the
                    // foreground notification removed. The clamp to zero keeps an extra decrement
                    // from driving the count negative.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation from the updater only releases the pending entry and the download
                // slot. No item status is set and nothing is broadcast.
                String key = intent.getStringExtra("com.garvevik.crying.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as for CANCELLED. A failure here sends no error broadcast.
                String key = intent.getStringExtra("com.garvevik.crying.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. The AUDIO_CACHE_FILENAME extra attached by
     * downloadItem is compared with the current cacheFilename: a match means the download belongs
     * to the current cache. Otherwise a result is still applied when the current map holds the
     * key. A null filename extra never counts as current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioCacheFilename = intent.getStringExtra("com.garvevik.crying.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = audioCacheFilename != null && audioCacheFilename.equals(cacheFilename);
            String action = intent.getAction();
            if ("com.garvevik.crying.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item DOWNLOADING, records the key as pending (ArraySet ignores a
                    // key already present) and relays the event to app listeners under the
                    // service's own action.
                    if (currentCache || cacheMap.containsKey(key)) {
                        String path = intent.getStringExtra("com.garvevik.crying.extra.TO_PATH");
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);
                        Intent dataIntent = new Intent();
                        dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.DOWNLOADING");
                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dataIntent.putExtra("com.garvevik.crying.extra.FROM_URI", key);
                        dataIntent.putExtra("com.garvevik.crying.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(dataIntent);
                    }
                }
            }
            if ("com.garvevik.crying.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.containsKey(key)) {
                        String path = intent.getStringExtra("com.garvevik.crying.extra.TO_PATH");
                        // Flags the item as held in the memory cache and marks it DOWNLOADED
                        // before any autoplay intent is fired.
                        cacheMap.setItemMemcacheFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.crying.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.crying.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // pending is read before the key is removed from the set, and a download
                        // for the current cache always counts even if its key was never recorded
                        // here. Example: two downloads running give activeDownloads 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays; the second drops it
                        // to 0, which saves a changed map and calls stopForeground(true) to remove
                        // the notification.
                        boolean pending = currentCache || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the key was just updated in the current map above. The
                    // completion is handed to AudioCacheUpdater for the named cache: the
                    // downloader's extras are copied first, then the filename, KEY and PATH are
                    // set. Nothing is sent when any of those three is empty.
                    if (!currentCache) {  // download to a different cache
                        String path = intent.getStringExtra("com.garvevik.crying.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent queuedIntent = new Intent(
                                    "com.garvevik.crying.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                queuedIntent.putExtras(intent.getExtras());
                            }
                            queuedIntent.putExtra("com.garvevik.crying.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            queuedIntent.putExtra("com.garvevik.crying.extra.KEY", key);
                            queuedIntent.putExtra("com.garvevik.crying.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, queuedIntent);
                        }
                    }
                }
            }
            else if ("com.garvevik.crying.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.containsKey(key)) {
                        // Updates the existing download notification in place with the file name
                        // and progress. Both byte counts are long extras that default to 0 and are
                        // cast to int for setProgress.
                        long progressBytes = intent.getLongExtra("com.garvevik.crying.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garvevik.crying.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.garvevik.crying.extra.TO_PATH");
                        int start;
                        // Shows only the last path segment, trying '/' first and then '\\'.
                        // Example: /data/files/audio/track.mp3 becomes track.mp3. A path with
                        // neither separator is shown whole, and a null path shows as empty text.
                        if (path == null) {
                            path = "";
                        }
                        else {
                            start = path.lastIndexOf('/');
                            if (start < 0) { // try windows
                                start = path.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                path = path.substring(start + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvevik.crying.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.containsKey(key)) {
                        // Marks the item CANCELLED; the pending entry and download slot are
                        // released under the same rule as for DOWNLOADED.
                        cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                        if (currentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.crying.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.containsKey(key)) {
                        // Marks the item ERROR and reports it. When a message is present, its text
                        // goes in the FILE extra of an ERROR broadcast; otherwise broadcastError
                        // sends one without text. The pending entry and download slot are then
                        // released as for a cancel.
                        cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.garvevik.crying.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent dataIntent = new Intent();
                            dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.ERROR");
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            dataIntent.putExtra("com.garvevik.crying.extra.FILE", error);
                            broadcastManager.sendBroadcast(dataIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a key to the pending set, creating the set again if it was nulled on becoming empty.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Creates the shared builder once, on the audio_cache channel that onCreate registers on
     * Android O and later. setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing
     * stops the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves the cache to a cache file
    final void saveCache(String cacheFilename) {
        // Always saves the current map, under whatever filename is given. A null or empty filename
        // makes startSave do nothing.
        startSave(cacheFilename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a filename unless a load of that same name is already in
     * progress. loadFilename stays set until the loader's result arrives. If the name was queued,
     * the queue is cleared because the load is now running.
     */
    final void loadCache(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (!cacheFilename.equals(loadFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
                loadFilename = cacheFilename;
                startService(intent);
                if (cacheFilename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is accepted only for the current cache or the
     * load in progress. A MERGE_AND_DELETE result folds another cache file into the current map
     * and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.crying.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.crying.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge path, taken only for a file other than the current cache and only
                        // when a map is registered under the loaded name. That map gets this
                        // service's listeners and the current map merged into it. It then becomes
                        // the current map, registered under the current filename.
                        if (cacheFilename.length() > 0 && !cacheFilename.equals(AudioCacheService.this.cacheFilename)) {
                            AudioCacheMap cacheMap = findCacheMap(cacheFilename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                cacheMap.statusCallback = statusCallback;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // source in from the cache we're already using
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(AudioCacheService.this.cacheFilename, AudioCacheService.this.cacheMap);
                                // The loaded file is deleted in the background and flagged as not
                                // found, and its registry entry is dropped, leaving only the
                                // current filename pointing at the merged map. lastChangeTime is
                                // bumped so the merged result counts as unsaved.
                                File file = getFileStreamPath(cacheFilename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the flag, registry cleanup and
                                    // broadcast below run without waiting for it.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, cacheFilename);
                                if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(cacheFilename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFilename);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only while its filename is still the current
                        // cache; a result for a cache that was switched away from is dropped.
                        // switchCache adopts the map found under that name and merges the previous
                        // current map into it. loadFilename is cleared last: if no map is
                        // registered, switchCache creates an empty one and calls loadCache, which
                        // starts no second load while loadFilename still holds that name.
                        if (cacheFilename.equals(AudioCacheService.this.cacheFilename)) {
                            switchCache(cacheFilename, true);
                            if (cacheFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                            loadFilename = "";
                        }
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                // Cancel is reported only for the load in progress, which frees loadFilename for a
                // new request.
                if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                    broadcastCancelled(cacheFilename);
                    loadFilename = "";
                }
            }
            else if ("com.garvevik.crying.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                // For a merge, a missing file is only remembered as not found. For a plain load of
                // the in-progress name, a generic error is broadcast and the load slot is freed.
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.crying.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFilename);
                }
                else {
                    if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                // Errors during a merge are ignored. A plain load failure is reported only for the
                // in-progress name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.crying.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Makes the named cache current. If a map is registered under the name, that map is adopted
     * and given this service's listeners. When merge is true and it is not the same object, the
     * previous current map is merged into it. Otherwise a fresh empty map is created and
     * registered, and a load of the file is requested. cacheFilename is set last in both cases, so
     * downloads started afterwards are tagged with the new name.
     */
    final void switchCache(String cacheFilename, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(cacheFilename);
        if (cacheMap == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            AudioCacheService.this.cacheMap.statusCallback = statusCallback;
            registerCacheMap(cacheFilename, AudioCacheService.this.cacheMap);
            loadCache(cacheFilename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusCallback = statusCallback;
            if (merge && AudioCacheService.this.cacheMap != null && cacheMap != AudioCacheService.this.cacheMap) {
                // source in from the cache we were using before
                cacheMap.merge(AudioCacheService.this.cacheMap);
            }
            AudioCacheService.this.cacheMap = cacheMap;
        }
        this.cacheFilename = cacheFilename;
    }

    /**
     * Attached to every map this service makes current. Each item status change stamps
     * lastChangeTime, which is what makes hasChangedSinceSave true. The change is broadcast as
     * STATUS_CHANGE with the status name and key, then forwarded to statusListener.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                Intent dataIntent = new Intent();
                dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.STATUS_CHANGE");
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                dataIntent.putExtra("com.garvevik.crying.extra.STATUS", status.name());
                dataIntent.putExtra("com.garvevik.crying.extra.FILE", key);
                broadcastManager.sendBroadcast(dataIntent);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
    };

    /**
     * Handles AudioCacheSaver results for the save named in saveFilename; results for other names
     * are ignored. Every outcome frees saveFilename and starts a queued load if one is waiting.
     * Only SAVED advances lastSaveTime, so after a cancel or an error the map still counts as
     * changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.crying.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    // Save time is when the save started, so a change made while it ran is newer.
                    lastSaveTime = saveStartTime;
                    Intent dataIntent = new Intent();
                    dataIntent.setAction("com.garvevik.crying.AudioCache.broadcast.SAVED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dataIntent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
                    broadcastManager.sendBroadcast(dataIntent);
                    saveFilename = "";
                    // if there was another cache to load, start the load now
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastCancelled(cacheFilename);
                    saveFilename = "";
                    // still load the queued cache, even though the save was cancelled
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            else if ("com.garvevik.crying.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    // still load the queued cache, even though it wasn't saved
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // current cache map, if any
    AudioCacheMap cacheMap;

    /**
     * Given to every map this service creates or adopts. It reports the outcome of a file deletion
     * the map performs: DELETED on success, or an ERROR carrying a localized message that names
     * the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean result) {
                if (result) {
                    broadcastDeleted(key, path);
                }
                else {
                    String error = getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(key, error);
                }
            }
        };

    /**
     * Builds a first map before onCreate. Instance field initializers run before the constructor
     * body, so deleteListener is already set here; statusCallback is attached later in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<> (this);
    }

    /**
     * Sets up the broadcast manager, connectivity checker, notification channel and map before
     * registering receivers, since every receiver and broadcast helper relies on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // notification channel for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id that getNotificationBuilder uses. Low importance with no badge,
            // lights or vibration keeps the download notification quiet.
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // hide on lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY instance with a fresh one before the status callback
        // is attached, so the callback is never set on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered only if its field is null, so a repeated onCreate on the
        // same instance adds no duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.crying.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.crying.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.crying.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.crying.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.crying.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.crying.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver cannot get a result for an earlier request, so
                // the save slot is cleared; the load slot is cleared the same way below.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.crying.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.crying.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.crying.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.crying.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.crying.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garvevik.crying.AudioCache.action.START")) {
            // do nothing, but don't stop service
        }
        else if (action.equals("com.garvevik.crying.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    cacheFilename = this.cacheFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // completed save; without it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.crying.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(cacheFilename);
            }
        }
        else if (action.equals("com.garvevik.crying.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.garvevik.crying.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    cacheFilename = this.cacheFilename;
                }
            }
            loadCache(cacheFilename);
        }
        else if (action.equals("com.garvevik.crying.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garvevik.crying.AudioCache.action.DOWNLOAD")) {
            // Download options come from the extras. A missing AUTOPLAY_INTENT arrives as null and
            // is passed through as null.
            String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.crying.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.crying.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.crying.extra.AUTOPLAY_INTENT");
            downloadItem(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garvevik.crying.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.garvevik.crying.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first so no further result can reach the map during teardown. The
     * saver receiver's removal clears saveFilename, so saveIfChanged is not blocked by a save that
     * was in flight. A save started here registers the map under its filename, which keeps it
     * reachable after this field is nulled. The listeners are detached so the map no longer calls
     * into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Delegates to the map's contains check; false when there is no map.
     */
    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }
        return result;
    }

    @Override
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        boolean result = false;
        if (isPending(key)) {
            result = true;
        }
        else {
            if (cacheMap != null && key != null && key.length() > 0) {
                if (!overwrite && cacheMap.contains(key)) {
                    String path = cacheMap.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setItemStatus(key, CacheItem.Status.READY);
                        result = true;
                        broadcastAlreadyInCache(key, path);
                    }
                }
                // Starting a download shows the notification and increments activeDownloads, marks
                // the item QUEUED, creates the cache directory if needed and stores the item's
                // path. TO_PATH is then read back from the map after setItemPath. The request is
                // tagged with the current cache filename, which the downloader receiver compares
                // to decide whether the reply belongs to this cache.
                if (!result && ConnectivityChecker.isConnected()) {
                    result = true;
                    Notification notification = getNotificationBuilder()
                                                .setContentText("")
                                                .build();
                    showNotification(notification);
                    cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);
                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();
                    String path = cacheMap.fileNameForUrl(key);
                    cacheMap.setItemPath(key, path);
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.garvevik.crying.extra.FROM_URI", key);
                    service.putExtra("com.garvevik.crying.extra.TO_PATH", cacheMap.getFilePath(key));
                    service.putExtra("com.garvevik.crying.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.garvevik.crying.extra.AUTOPLAY", autoplay);
                    service.putExtra("com.garvevik.crying.extra.AUDIO_CACHE_FILENAME", this.cacheFilename);
                    service.putExtra("com.garvevik.crying.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        service.putExtra("com.garvevik.crying.extra.AUTOPLAY_INTENT", intent);
                    }
                    service.putExtra("com.garvevik.crying.extra.OVERWRITE", overwrite);

                    ArrayList<String> array = new ArrayList<String>();
                    array.add("text/html");
                    service.putStringArrayListExtra("com.garvevik.crying.extra.UNACCEPTABLE_MIME_TYPES", array);
                    startService(service);
                    // The key is marked pending right after the request is sent, so isPending
                    // answers any repeat request for it without starting another download.
                    addPendingUrl(key);
                }
            }
        }
        return result;
    }

    /**
     * Plain download: no overwrite, no autoplay and no pending intent.
     */
    @Override
    public final boolean downloadSilently(String key) {
        return downloadItem(key, false, false, null);
    }

    @Override
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()
                && cacheMap.contains(key)) {
            result = true;
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setItemMemcacheFlag(key, false);
                                cacheMap.setItemStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                String error = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, error);
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // File does not exist. Mark it as not in cache.
                    cacheMap.setItemMemcacheFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.Status.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsKey(key);
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    @Override
    public final String getItemPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    @Override
    public final String getItemFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getStrippedFilePath(key);
        }
        return result;
    }

    @Override
    public final void setItemPriority(String key, int priority) {
        if (cacheMap != null) {
            cacheMap.setItemPriority(key, priority);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemMemcacheFlag(key, pinned);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(key, position, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

}
