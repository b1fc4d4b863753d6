/*
 * Builds the playlist manager once per test and calls its onHandleIntent directly, then idles the
 * main looper so that local broadcasts reach the receiver, then reads the status the screen would
 * read. A Host is created first only for its constructor's effects: the previous test's services
 * are destroyed and this test gets its own LocalBroadcastManager. The receiver records each action
 * with BROADCAST_PREFIX stripped, and handle clears that list first, so each assertion sees only
 * the broadcasts of one intent. The tests set the playlist to work on through the static
 * setCurrentPlaylist before the intent that uses it.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL, with the status that the screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every intent built by intent() names this file; the intents with no filename are built
     * separately.
     */
    private static final String FILE = "Audio74468_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names without the prefix, in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio74468_PlaylistManager manager;

    @Before
    public void setUp() {
        // The instance is not kept; only its constructor's side effects are needed.
        new Host();
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if every one of its categories is in the filter, so broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{Audio74468_PlaylistManager.PLAYLIST_LOADED,
                Audio74468_PlaylistManager.PLAYLIST_NOT_LOADED, Audio74468_PlaylistManager.PLAYLIST_EXPANDED,
                Audio74468_PlaylistManager.PLAYLIST_SAVED, Audio74468_PlaylistManager.ERROR_BROADCAST}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().replace(Audio74468_PlaylistManager.BROADCAST_PREFIX, ""));
            }
        }, filter);
        manager = Robolectric.buildIntentService(Audio74468_PlaylistManager.class).create().get();
    }

    /**
     * onHandleIntent runs synchronously here, but LocalBroadcastManager delivers sendBroadcast
     * through the main looper, which is why the looper is idled before the list is read.
     */
    private PlaylistStatus handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio74468_PlaylistManager.readStatus(manager);
    }

    private Intent intent(String action) {
        return new Intent(action, null, context, Audio74468_PlaylistManager.class)
                .putExtra(Audio74468_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    /**
     * Passes resource ids of the screen's arrays rather than their strings, and asks for a save
     * after expanding, so one EXPAND produces both the EXPANDED and the SAVED broadcast.
     */
    private Intent expandIntent() {
        return intent(Audio74468_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio74468_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio74468_track_files)
                .putExtra(Audio74468_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio74468_track_titles)
                .putExtra(Audio74468_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio74468_track_descriptions)
                .putExtra(Audio74468_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio74468_track_types)
                .putExtra(Audio74468_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandKeepsTheModesAndSavesWhatLoadReadsBack() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("screen", "Screen");
        builder.shuffle = true;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.volume = 0.5f;
        builder.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"});
        builder.currentIndex = 2;
        Audio74468_PlaylistManager.setCurrentPlaylist(builder.build());

        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audio74468_PlaylistManager.getCurrentPlaylist();
        assertEquals("Whimper", expanded.getItem(1).title);
        assertTrue(expanded.shuffle);
        assertEquals(2, expanded.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(0.5f, expanded.volume, 0f);

        // With no current playlist set, whatever LOAD produces can only come from the saved file.
        Audio74468_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, handle(intent(Audio74468_PlaylistManager.ACTION_LOAD)));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio74468_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.matches(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadRefusesAStaleOrMissingFile() {
        Audio74468_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).build());
        handle(intent(Audio74468_PlaylistManager.ACTION_SAVE));
        File file = context.getFileStreamPath(FILE);
        // Asserting that setLastModified succeeded makes a file system that ignores the call fail
        // here, rather than at the STALE check.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));

        assertEquals(PlaylistStatus.STALE, handle(intent(Audio74468_PlaylistManager.ACTION_LOAD)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
        // createLoadIntent accepts a file of any age
        assertEquals(PlaylistStatus.FRESH, handle(Audio74468_PlaylistManager.createLoadIntent(context, FILE)));

        // Once the file is gone, LOAD ends as NOT_FOUND and sends the same NOT_LOADED broadcast as
        // the stale case.
        assertTrue(file.delete());
        assertEquals(PlaylistStatus.NOT_FOUND, handle(intent(Audio74468_PlaylistManager.ACTION_LOAD)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
    }

    @Test
    public void errorsAndCancelEndInTheirStatus() {
        Audio74468_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).build());
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(new Intent(Audio74468_PlaylistManager.ACTION_SAVE)));
        assertEquals(List.of("ERROR"), broadcasts);

        Audio74468_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent()));
        assertEquals(List.of("ERROR"), broadcasts);

        // CANCEL is delivered through onStartCommand rather than onHandleIntent, and the LOAD
        // handled next is expected to end as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Audio74468_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(intent(Audio74468_PlaylistManager.ACTION_LOAD)));
        assertEquals(List.of("ERROR"), broadcasts);
    }
}
