/*
 * Opens track info through the context menu a long press builds and checks the dialogs that
 * follow: a progress dialog while a task reads metadata or a stream status page, then an info
 * dialog whose rows are read back in ROWS order. Metadata comes from ShadowMediaMetadataRetriever
 * and live streams from a local HttpServer that counts its hits. A Host is launched before each
 * test, and any server is stopped after it.
 */
package com.garvevik.crying;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (context group 6): the progress dialog, then the info dialog of an asset or a live
 * stream, and that dialog again after a recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Order matters: each expected array in the tests lists title, artist, album, year, shoutcast
     * and description in this order.
     */
    private static final int[] ROWS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    private final Host host = new Host();
    /**
     * Counts requests to the status page over the whole test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private Audio74468 a;
    /**
     * Set only by serve; stays null in tests without a server, which the cleanup checks.
     */
    private HttpServer server;

    @Before
    public void launch() {
        a = host.launch();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses the row, as a person does, and gives the context menu it opens. */
    static ContextMenu longPress(Audio74468 activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        // ContextMenuBuilder is the platform's internal menu class, so the row's own context menu
        // code fills a real menu, as a long press would.
        ContextMenu menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of that group in the row's context menu. */
    static void choose(Audio74468 activity, int row, int group) {
        ContextMenu menu = longPress(activity, row);
        // The first item in the given group is chosen; if none matches, the test fails here.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Waits for the running info task, then lets the screen take its result. */
    private void awaitInfo() throws Exception {
        // mInfoTask is null when the dialog opened without fetching; a task not done within 10
        // seconds throws and fails the test.
        if (a.mInfoTask != null) {
            a.mInfoTask.get(10, SECONDS);
        }
        host.run();
    }

    /** The texts of the info dialog's rows, null for a hidden row. */
    private static String[] shownRows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        String[] texts = new String[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            TextView view = dialog.findViewById(ROWS[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return texts;
    }

    /** Presses OK on the info dialog. */
    private void dismissInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android does so each time
        a.removeDialog(2);
    }

    /** The item of that row in the screen's playlist. */
    static AudioItem item(Audio74468 activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return ((TrackListAdapter) recycler.getAdapter()).getItem(row);
    }

    private void live(int row, String address) {
        // The adapter's own item is changed in place, so the next choice of this row treats it as
        // a live stream titled Radio.
        AudioItem item = item(a, row);
        item.uri = address;
        item.title = "Radio";
        item.type = AudioItem.Type.LIVE;
    }

    /** A local stream server whose status page is that text. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the returned address ends in /stream, so the tests rely on
        // the screen asking for /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetInfoShowsProgressThenTitleDescriptionAndOnlyTheMetadataItHas() throws Exception {
        // Descriptors are keyed as asset@offset, so metadata added for this source is what a
        // retriever opened on the same asset descriptor finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor mid = a.getAssets().openFd("mid_tone.wav")) {
            source = DataSource.toDataSource(mid.getFileDescriptor(), mid.getStartOffset(), mid.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Row 1 is the mid_tone.wav asset, titled Whimper.
        choose(a, 1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        awaitInfo();
        // Once the result is taken, dialog 3, the progress dialog, is no longer kept.
        assertNull(shadowOf(a).getDialogById(3));
        // Artist and year come from the metadata added above; album has no metadata, and shoutcast
        // shows only for live items here.
        assertArrayEquals(new String[]{"Whimper", "Ann", null, "1999", null, "A middle tone."}, shownRows());
    }

    @Test
    public void fileInfoIsReadFromItsPath() throws Exception {
        item(a, 0).type = AudioItem.Type.FILE;
        item(a, 0).uri = "/sdcard/Music/sob.mp3";
        // A file item's metadata is keyed by its path string.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/sob.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tears");
        choose(a, 0, 6);
        awaitInfo();
        assertArrayEquals(new String[]{"Low sob", null, "Tears", null, null, "A low, steady tone."}, shownRows());
    }

    @Test
    public void assetThatCannotBeOpenedGivesTitleAndDescriptionOnly() throws Exception {
        // Pointing row 2 at a missing asset still gives the info dialog, with metadata rows
        // hidden.
        item(a, 2).uri = "gone.wav";
        choose(a, 2, 6);
        awaitInfo();
        assertArrayEquals(new String[]{"High wail", null, null, null, null, "A high tone."}, shownRows());
    }

    @Test
    public void liveItemShowsStreamStatusOfItsServer() throws Exception {
        // Worked example: the body 5,1,9,100,3,128,Sad, slow song becomes listeners 5 with 3
        // unique, peak 9, max 100 and bitrate 128 kbps. Everything after the sixth comma, inner
        // comma included, is added to the title after a blank line.
        live(1, serve("<html><body>5,1,9,100,3,128,Sad, slow song</body></html>"));
        choose(a, 1, 6);
        awaitInfo();
        assertArrayEquals(new String[]{"Radio\n\nSad, slow song", null, null, null,
                "Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                        + "Bitrate: 128 kbps", "A middle tone."}, shownRows());
    }

    @Test
    public void failingStatusPageGivesDialogWithoutStreamAndIsNotFetchedAgain() throws Exception {
        // Binding and then closing a socket gives a local port where nothing listens, so the first
        // address is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        // Two failures, a refused connection and a page without the status fields, each chosen
        // twice.
        for (String address : new String[]{refused, serve("<html>Not a status</html>")}) {
            live(0, address);
            for (int time = 0; time < 2; time++) {
                choose(a, 0, 6);
                // fetched the first time only; then the dialog opens at once
                assertEquals(time == 0, a.mInfoTask != null);
                awaitInfo();
                assertArrayEquals(new String[]{"Radio", null, null, null, null, "A low, steady tone."},
                        shownRows());
                // The failed address is kept in mLastBad7Html after either choice.
                assertEquals(address, a.mLastBad7Html);
                dismissInfo();
            }
        }
        // Only the served page counts: it was fetched once over two choices, and the refused
        // address never reached a server.
        assertEquals(1, hits.get());
    }

    @Test
    public void progressDialogWithNoItemShowsToast() {
        // Showing dialog 3 with no track chosen gives a toast instead of a progress dialog.
        a.showDialog(3);
        host.run();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void recreationWhileAssetInfoLoadsPreparesProgressBeforeSavedPlaylistIsLoaded() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio74468.class.getName(), "Audio74468");
        builder.setTracks(new String[]{"mid_tone.wav"}, new String[]{"Saved"}, new String[]{""}, new String[]{"asset"});
        new Playlist.PlaylistLoader(builder.build()).save(a, "Audio74468_playlist.json");
        choose(a, 1, 6);
        host.controller.recreate();
        a = host.controller.get();
        // the saved playlist is still loading when Activity.restoreManagedDialogs prepares dialog 3
        a.showDialog(3);
        awaitInfo();
        // The dialog still shows Whimper, the item chosen before recreation, not Saved from the
        // loaded playlist.
        assertEquals("Whimper", shownRows()[0]);
    }

    @Test
    public void recreationWithInfoDialogOpenShowsItAgainWithSameText() throws Exception {
        live(2, serve("<html><body>2,0,4,50,2,64,Night</body></html>"));
        choose(a, 2, 6);
        awaitInfo();
        String[] rows = shownRows();

        host.controller.recreate();
        host.run();
        a = host.controller.get();
        // Robolectric does not restore managed dialogs; this is what Activity.restoreManagedDialogs does
        assertTrue(a.mShowingTrackInfo);
        // Showing dialog 2 on the new screen gives the same row texts.
        a.showDialog(2);
        assertArrayEquals(rows, shownRows());
    }
}
