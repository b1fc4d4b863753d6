/*
 * Checks the options menu of a freshly launched Audio74468, then follows a playlist saved before
 * launch through loading, refresh, saving on stop and reloading on restart. Each test builds its
 * own Host and calls host.run() between an action and the check of its outcome.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The options menu, and a screen whose playlist has a saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {

    @Test
    public void menuStopsGoesToTrackAndShares() {
        Host host = new Host();
        Audio74468 activity = host.launch();
        // With no saved playlist there is no refresh entry.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

        // Nothing plays yet, so this only raises a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        assertEquals(host.service(SoundboardService.class).getStopAction(),
                host.shadowApp.getNextStartedService().getAction());

        // Share goes straight to onOptionsItemSelected with a bare item holding only its id.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Low sob is the title of row 0 of the built-in list.
        assertEquals("Listening to Low sob", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedPlaylistIsLoadedRefreshedSavedAndReloaded() throws Exception {
        Host host = new Host();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio74468.class.getName(), "Audio74468");
        builder.setTracks(new String[]{"mid_tone.wav"}, new String[]{"Saved"}, new String[]{""}, new String[]{"asset"});
        // Saved before launch, so the screen starts from this one-row list.
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio74468_playlist.json");

        Audio74468 activity = host.launch();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals("Saved", ((TrackListAdapter) recycler.getAdapter()).getItem(0).title);

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The action view stays expanded while the refresh runs, then collapses and leaves three
        // rows.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler.getAdapter().getItemCount());

        File file = host.app.getFileStreamPath("Audio74468_playlist.json");
        // With the time at 0, a later time proves the file was written again on pause and stop.
        assertTrue(file.setLastModified(0));
        host.controller.pause().stop();
        host.run();
        assertTrue(file.lastModified() > 0);

        host.controller.restart();
        // Restart queues ACTION_LOAD, and once it runs the stored status is SAVED.
        assertEquals(Audio74468_PlaylistManager.ACTION_LOAD, host.shadowApp.peekNextStartedService().getAction());
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio74468_PlaylistManager.readStatus(activity));
    }
}
