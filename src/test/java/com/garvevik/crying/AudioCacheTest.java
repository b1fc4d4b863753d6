/*
 * Drives AudioCacheService, FileDownloader and the Audio74468 screen under Robolectric against an
 * HttpServer on the loopback address. The server serves a 20000-byte sound, an HTML page, and a
 * slow copy of the sound that stops halfway until the test releases it. Each freshProcess call
 * stands for an app restart: it clears the registered cache maps and adds a receiver that records
 * cache broadcasts in seen. Tests then send cache actions or choose context-menu entries on the
 * screen's rows, and check broadcasts, files on disk, item statuses and what a later process reads
 * back from the cache files.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache and the screen's download actions, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled with one byte value so a saved file can be compared byte for byte; the slow handler
     * sends it as two halves of 10000.
     */
    private static final byte[] SOUND = new byte[20000];
    static {
        Arrays.fill(SOUND, (byte) 7);
    }
    /**
     * Counted down once the slow handler has flushed its first half, so a cancel can be sent while
     * that download is surely in progress.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds back the slow handler's second half; tearDown also counts it down so a waiting handler
     * ends at once instead of after its 10 s limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> seen = new ArrayList<>();
    /**
     * A cached pool lets the blocked slow handler sit on its own thread while other requests are
     * served; shutdownNow interrupts it at teardown.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // background tasks (CacheSyncTask, FileDeleter) run at once, their results on idling
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1500 ms duration and no preparation delay, so the shadow
        // player can prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/sob.wav", exchange -> respond(exchange, "audio/wav", SOUND));
        // Not a sound; the first test expects the cache to end this download in ERROR and keep no
        // file.
        server.createContext("/page", exchange -> respond(exchange, "text/html", "<p>".getBytes()));
        // sends half the sound, then waits until the test lets it finish
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared up front, so the client keeps waiting for the second
            // half instead of ending early.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, SOUND.length / 2);
                out.flush();
                halfSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(SOUND, SOUND.length / 2, SOUND.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        threads.shutdownNow();
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A new app process: the services of the last one end, its cache maps in memory are gone. */
    private Host freshProcess() {
        Host host = new Host();
        IntentFilter filter = new IntentFilter();
        // One action per broadcast the assertions expect; the filter also takes CATEGORY_DEFAULT
        // so intents that carry it still match.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction("com.garvevik.crying.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the short suffix is kept, so assertions compare plain lists such as
                // DOWNLOADING, DOWNLOADED.
                seen.add(intent.getAction().replace("com.garvevik.crying.AudioCache.broadcast.", ""));
            }
        }, filter);
        // Each of the three cache files the tests use is reset this way, so a later useCache has
        // to read it from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio74468_cache.dat", null);
        AudioCacheService.registerCacheMap("other_cache.dat", null);
        return host;
    }

    private static void send(Host host, String action, String url) {
        host.handle(new Intent("com.garvevik.crying.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra("com.garvevik.crying.extra.FROM_URI", url));
        host.run();
    }

    /** A cache that is not loaded yet is read from its file, as the screen's connection does. */
    private static AudioCacheService useCache(Host host, String filename) {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCache(filename, false);
        host.run();
        return service;
    }

    @Test
    public void downloadsRefusesDeletesAndKeepsEntriesInCacheFile() throws IOException {
        Host host = freshProcess();
        AudioCacheService service = useCache(host, "audio_cache.dat");
        String sob = base + "/sob.wav";
        String page = base + "/page";
        seen.clear();

        send(host, "DOWNLOAD", sob);
        File file = new File(service.getItemPath(sob));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(sob).status);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
        assertTrue(shadowOf(service).isForegroundStopped());

        send(host, "DOWNLOAD", sob);
        send(host, "DOWNLOAD", page);
        assertFalse(new File(service.getItemPath(page)).exists());
        // the sound found in the cache started no download, so none keeps the service in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        send(host, "SAVE_CACHE", null);
        host = freshProcess();
        service = useCache(host, "audio_cache.dat");
        // After a save and a new process, the DOWNLOADED entry reads back as READY at the same
        // path, while the page's ERROR is kept as it was.
        assertEquals(CacheItem.Status.READY, service.getItem(sob).status);
        assertTrue(service.isCached(sob));
        assertEquals(file.getPath(), service.getItemPath(sob));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);

        send(host, "DELETE", sob);
        // Trace of seen: the first download gives DOWNLOADING, DOWNLOADED; the second request for
        // the same sound gives ALREADY_IN_CACHE; the page gives DOWNLOADING, ERROR; deleting in
        // the reloaded cache gives DELETED.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "ERROR",
                "DELETED"), seen);
        assertFalse(file.exists());
    }

    @Test
    public void changeMadeWhileSavingIsSavedByTheNextSaveIfChanged() throws InterruptedException {
        Host host = freshProcess();
        AudioCacheService service = useCache(host, "audio_cache.dat");
        String sob = base + "/sob.wav";
        send(host, "DOWNLOAD", sob);
        host.handle(new Intent("com.garvevik.crying.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        // the saver writes the file; its SAVED reaches the service after this change
        host.handle(host.shadowApp.getNextStartedService());
        Thread.sleep(5);
        // This change falls after the first save wrote the file, so the ONLY_IF_CHANGED save that
        // follows must still count the cache as changed; reading ERROR in a new process shows it
        // was written.
        service.setItemStatus(sob, CacheItem.Status.ERROR);
        host.run();
        host.handle(new Intent("com.garvevik.crying.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.garvevik.crying.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(CacheItem.Status.ERROR, useCache(freshProcess(), "audio_cache.dat").getItem(sob).status);
    }

    @Test
    public void otherCacheFilesTakeTheirDownloads() {
        String sob = base + "/sob.wav";
        Host host = freshProcess();
        useCache(host, "Audio74468_cache.dat");
        send(host, "DOWNLOAD", sob);
        // the screen merges the cache file of older versions into the shared one, and deletes it
        host = freshProcess();
        // Launching the screen, not useCache, is what makes the older cache file merge into
        // audio_cache.dat.
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.cacheFilename);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(sob).status);
        assertFalse(host.app.getFileStreamPath("Audio74468_cache.dat").exists());

        // a download that ends after its cache was left is written to that cache's file
        String other = base + "/sob.wav?other";
        host = freshProcess();
        service = useCache(host, "other_cache.dat");
        host.handle(new Intent("com.garvevik.crying.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.garvevik.crying.extra.FROM_URI", other));
        // The cache is switched before host.run lets the download finish, so the download ends
        // while audio_cache.dat is current and must not show up there.
        service.switchCache("audio_cache.dat", false);
        host.run();
        assertFalse(service.hasItem(other));
        service = useCache(freshProcess(), "other_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(other).status);
        assertTrue(new File(service.getItemPath(other)).exists());
    }

    /** Makes that row of the screen a sound at that address. */
    private static void setAddress(RecyclerView recycler, int row, String url) {
        AudioItem item = ((TrackListAdapter) recycler.getAdapter()).getItem(row);
        // The adapter's item is changed in place, so the screen's list now holds a web sound at
        // that row; the download entries that choose looks for are offered only to downloadable,
        // non-live items.
        item.uri = url;
        item.type = AudioItem.Type.URL;
    }

    private static RecyclerView rows(Audio74468 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A measure and a layout at a phone-sized frame create the rows' view holders, so
        // findViewHolderForAdapterPosition can find them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** Long-presses the row and chooses the entry of that group. */
    private static void choose(Audio74468 activity, int row, int group) {
        View view = rows(activity).findViewHolderForAdapterPosition(row).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Built as a long press would build it, through the adapter's listeners, so the groups are
        // the adapter's: 11 download and play, 12 download, 13 cancel, 14 play, 19 delete.
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
        Host host = freshProcess();
        Audio74468 activity = host.launch();
        String sob = base + "/sob.wav";
        String slow = base + "/slow.wav";
        setAddress(rows(activity), 0, sob);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Download (12), then delete (19): the file appears and is removed again.
        choose(activity, 0, 12);
        host.run();
        File file = new File(cache.getItemPath(sob));
        assertTrue(file.exists());
        choose(activity, 0, 19);
        host.run();
        assertFalse(file.exists());
        // on a first start the PLAY finds no saved playlist: the screen expands and saves its list,
        // and the play goes on with the saved one
        choose(activity, 0, 11);
        host.run();
        assertTrue(file.exists());
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getCurrentIndex());

        // the expanded list holds the arrays' sounds again; with the web sound the row plays its download
        setAddress(rows(activity), 0, sob);
        choose(activity, 0, 19);
        choose(activity, 0, 11);
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(sob, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());

        setAddress(rows(activity), 1, slow);
        choose(activity, 1, 12);
        // The downloader's intent is taken instead of run here, because its handler blocks on the
        // slow server and has to run on another thread.
        Intent fetch = host.shadowApp.getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread thread = new Thread(() -> host.handle(fetch));
        thread.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        choose(activity, 1, 13);
        // The cancel is handed straight to the downloader, as start id 1, while the fetch thread
        // is still inside it.
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 1);
        // Only now may the server send the rest; the join waits at most 10 s for the cancelled
        // fetch to return.
        release.countDown();
        thread.join(10000);
        host.run();
        // A cancelled download keeps no partial file.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        // a sound that is not cached streams
        choose(activity, 1, 14);
        host.run();
        assertTrue(host.service(SoundboardService.class).isStreaming());
    }

    @Test
    public void syncOnReturnForgetsDownloadWhoseFileIsGone() {
        String kept = base + "/sob.wav";
        String gone = base + "/sob.wav?gone";
        Host host = freshProcess();
        Audio74468 activity = host.launch();
        setAddress(rows(activity), 0, kept);
        setAddress(rows(activity), 1, gone);
        choose(activity, 0, 12);
        choose(activity, 1, 12);
        host.run();
        // The file of one download is removed behind the cache's back, as if deleted outside the
        // app.
        assertTrue(new File(host.service(AudioCacheService.class).getItemPath(gone)).delete());

        host = freshProcess();
        activity = host.launch();
        setAddress(rows(activity), 0, kept);
        setAddress(rows(activity), 1, gone);
        // Leaving and returning to the screen runs the sync; the kept sound stays DOWNLOADED while
        // the one whose file is gone is forgotten.
        host.controller.pause().stop().restart().resume();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(kept));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(kept).status);
        assertFalse(cache.isCached(gone));
    }
}
