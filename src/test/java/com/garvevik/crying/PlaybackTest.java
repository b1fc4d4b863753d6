/*
 * Drives the launched screen through Host, with each helper doing one user action (a tap, a
 * context menu choice, time passing on the main looper) and then calling host.run, so that
 * services started by the action handle their intents and broadcasts reach the screen before
 * anything is asserted. Because every sound lasts 1500 ms, elapsing 1600 ms always carries
 * playback past the end of the current track. The assertions read the SoundboardService instance
 * that Host bound for the screen, the rows' state labels and the screen's widgets, and one test
 * drives an AudioService directly with PLAY and STOP intents.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * Playing the sounds: from the screen's rows, buttons and menus through SoundboardService, and
 * the download-then-play intent of AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The file that the download-then-play test saves the playlist into and that the
     * PendingIntent's load intent reads back.
     */
    private static final String FILE = "Audio74468_playlist.json";

    /**
     * Rebuilt before every test; its constructor destroys the services of the previous Host and
     * clears the local broadcast manager.
     */
    private Host host;
    private Audio74468 activity;
    /**
     * The cached instance that Host also hands to the screen's bindings, so the test observes the
     * same service the screen controls.
     */
    private SoundboardService service;

    /**
     * Host's constructor already creates and binds the services, so the media info provider has to
     * be in place before it runs.
     */
    @Before
    public void setUp() {
        // every sound lasts 1.5 s under ShadowMediaPlayer; each step of the host takes a little time
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        host = new Host();
    }

    private void launch() {
        // host.launch ends with a run, so the screen's first service starts have been handled
        // before the service is fetched.
        activity = host.launch();
        service = host.service(SoundboardService.class);
    }

    private View row(int index) {
        // A RecyclerView creates view holders only while laying out, so each call measures it and
        // lays it out at 1080 by 1920 before asking for the row; this also picks up changes made
        // since the previous call.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowState(int index) {
        // The state label is compared against R.string.track_playing or R.string.track_current.
        return ((TextView) row(index).findViewById(R.id.track_row_state)).getText().toString();
    }

    private void tap(View view) {
        // performClick only queues the intents the screen starts, and host.run delivers them, so
        // an assertion made right after tap sees their effect.
        view.performClick();
        host.run();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    /** Long-presses the row and chooses the context menu entry of that group. */
    private void choose(int index, int group) {
        // A fresh menu is built for each choice; every item carrying the group is selected, and
        // when no item carries it nothing is selected, although host.run still runs.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock so that callbacks posted with a delay fire, then lets
        // Host deliver anything those callbacks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void assertPlaying(AudioService audioService, int index) {
        assertTrue(audioService.isPlaying());
        assertEquals(index, audioService.getCurrentIndex());
    }

    /** Saves the screen's sounds as the playlist of that id, as the playlist manager does. */
    private Playlist savePlaylist(String id, String file) throws IOException {
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.setTracks(res.getStringArray(R.array.Audio74468_track_files),
                res.getStringArray(R.array.Audio74468_track_titles),
                res.getStringArray(R.array.Audio74468_track_descriptions),
                res.getStringArray(R.array.Audio74468_track_types));
        Playlist playlist = expander.build();
        new Playlist.PlaylistLoader(playlist).save(host.app, file);
        return playlist;
    }

    /** The PLAY intent that the screen's download-then-play entry builds. */
    private Intent downloadThenPlay(String action, Class<?> type, String playlistId, String file, int index) {
        // The load intent is wrapped in an immutable PendingIntent with request code 1, so the
        // receiving service can run the load itself when it does not hold playlistId; index is the
        // track to play once the playlist is present.
        Intent intent = new Intent(action, null, host.app, type);
        intent.putExtra("com.garvevik.crying.extra.TRACK_INDEX", index);
        intent.putExtra("com.garvevik.crying.extra.PLAYLIST_ID", playlistId);
        intent.putExtra("com.garvevik.crying.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio74468_PlaylistManager.createLoadIntent(host.app, file), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    @Test
    public void tappingARowPlaysItsSoundThenTheNextOnes() {
        launch();
        tap(row(1));
        assertPlaying(service, 1);
        assertEquals("Whimper", service.getTrackTitle());
        assertEquals(activity.getString(R.string.track_playing), rowState(1));

        elapse(1600);
        assertPlaying(service, 2);
        elapse(1600);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.track_current), rowState(2));
    }

    @Test
    public void transportButtonsActOnTheServiceOrOnlyMoveTheCursorOfAnotherPlaylist() {
        launch();
        tap(row(0));
        elapse(500);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertPlaying(service, 0);
        assertTrue(service.getCurrentPosition() >= 500);
        click(R.id.next);
        assertPlaying(service, 1);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(service, 2);
        click(R.id.stop);
        assertTrue(service.isStopped());

        Playlist other = new Playlist.PlaylistExpander("other", "other").build();
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(activity.getString(R.string.track_current), rowState(0));
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void repeatModeCyclesIsCheckedInTheMenuKeptAndFollowedAtATracksEnd() {
        launch();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(row(2));
        elapse(1600);
        assertPlaying(service, 2);

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        elapse(1600);
        assertPlaying(service, 0);
        // The ContextMenuBuilder serves only as a Menu to hold the options menu items so that
        // their checked state can be read.
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Selecting the menu entry sets the mode directly rather than stepping it; the choice is
        // then expected both in the service and in the screen's preferences under REPEAT_MODE.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.garvevik.crying.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void seekBarAndTimeFollowPlaybackAndAnErrorShowsInTheTitle() {
        launch();
        tap(row(0));
        elapse(1000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // a playlist whose folder lacks the sound
        service.getPlaylist().folder = "gone";
        // Row 1 cannot be found in the folder "gone", so the service ends up stopped and the title
        // shows unable_to_play filled with the track's title.
        tap(row(1));
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.unable_to_play, "Whimper"),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void rowContextMenuPlaysPausesStopsAndClearsTheQueue() throws IOException {
        launch();
        choose(1, 14);
        assertPlaying(service, 1);
        choose(1, 16);
        assertTrue(service.isPaused());
        choose(1, 17);
        assertTrue(service.isStopped());

        // a play that waits for another playlist's load is dropped
        savePlaylist("other", "other.json");
        // handle gives the intent straight to the service without a following run, so anything
        // that intent starts is processed only by the run inside the next choose.
        host.handle(downloadThenPlay("com.garvevik.crying.soundboard.action.PLAY", SoundboardService.class,
                "other", "other.json", 0));
        choose(1, 18);
        assertTrue(service.isStopped());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void rotationKeepsPlaybackAndListPositionAndLeavingStopsIt() {
        launch();
        tap(row(0));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(2);
        // scrollToPosition takes effect on the next layout, which happens while the looper idles.
        elapse(20);
        assertEquals(2, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // "+land" adds landscape to the current qualifiers. The activity is read again from the
        // controller because the configuration change can give it a new instance, and playback and
        // the scroll position are expected to carry over.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange(host.app.getResources().getConfiguration());
        host.run();
        activity = host.controller.get();
        elapse(20);
        assertPlaying(service, 0);
        recycler = activity.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // Ending the screen's lifecycle in order, followed by a run, is expected to leave the
        // bound service stopped.
        host.controller.userLeaving().pause().stop().destroy();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadThenPlayLoadsTheSavedPlaylistItLacksThenPlaysItsTrack() throws IOException {
        Playlist saved = savePlaylist(Audio74468.class.getName(), FILE);
        host.app.startService(downloadThenPlay("com.garvevik.crying.audio.action.PLAY", AudioService.class,
                saved.playlistId, FILE, 2));
        host.run();
        AudioService audioService = host.service(AudioService.class);
        assertPlaying(audioService, 2);
        assertTrue(saved.matches(audioService.getPlaylist()));

        // holding that playlist, it plays at once without loading the file
        host.app.deleteFile(FILE);
        host.app.startService(downloadThenPlay("com.garvevik.crying.audio.action.PLAY", AudioService.class,
                saved.playlistId, FILE, 0));
        host.run();
        assertPlaying(audioService, 0);
        // STOP passes through startService and run in the same way as the PLAY intents.
        host.app.startService(new Intent("com.garvevik.crying.audio.action.STOP", null, host.app, AudioService.class));
        host.run();
        assertTrue(audioService.isStopped());
    }
}
