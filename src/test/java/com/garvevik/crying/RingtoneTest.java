/*
 * Launches the screen with external storage mounted and storage write permission granted, then
 * drives the row context menu through TrackInfoTest's longPress and choose helpers and host.run.
 * Menu groups 1, 2 and 3 ask for the ringtone, the notification sound and the alarm sound. Results
 * are read from the system settings for these three defaults, from the media store row each
 * default points to, and from the local broadcasts SetRingtoneService sends, which are recorded in
 * order. The Host is a field initializer, so it is built when the test instance is created, before
 * the @Before method.
 */
package com.garvevik.crying;

import static com.garvevik.crying.TrackInfoTest.choose;
import static com.garvevik.crying.TrackInfoTest.item;
import static com.garvevik.crying.TrackInfoTest.longPress;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The row context menu's ringtone, notification sound and alarm sound entries, their permission
 * flows and refusals, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action of SetRingtoneService's success broadcast; ERROR below is the action of its failure
     * broadcast.
     */
    private static final String SET = "com.garvevik.crying.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.garvevik.crying.SetRingtoneService.ERROR";
    /**
     * Ordered so that index type matches menu group type + 1, which lets defaults().get(type) read
     * the setting a choice of that type writes.
     */
    private static final String[] SETTINGS = {Settings.System.RINGTONE,
            Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio74468 a;
    private ContentResolver resolver;

    @Before
    public void launch() {
        // The baseline is mounted storage with the permission granted; only the refusal test
        // changes either of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = host.launch();
        resolver = a.getContentResolver();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Keeps only items whose group id is at most 3, so the row menu's other entries are left out
     * and just the sound entries are compared.
     */
    private static List<String> soundEntries(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() <= 3) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package; with MODE_ERRORED the test
     * then expects the confirm dialog instead of a direct write.
     */
    private void writeSettings(int mode) {
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), mode);
    }

    /** The default sound of each type, as the settings hold them. */
    private List<String> defaults() {
        List<String> values = new ArrayList<>();
        for (String setting : SETTINGS) {
            values.add(Settings.System.getString(resolver, setting));
        }
        return values;
    }

    @Test
    public void longPressShowsTitleAndSoundEntriesRingtoneOnlyWithTelephony() {
        ContextMenuBuilder menu = (ContextMenuBuilder) longPress(a, 1);
        assertEquals("Whimper", menu.getHeaderTitle().toString());
        assertEquals(asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                soundEntries(menu));

        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(asList("Set as notification sound", "Set as alarm sound"), soundEntries(longPress(a, 1)));
    }

    @Test
    public void eachEntryCopiesTheSoundToItsFolderRegistersItAndMakesItTheDefault() throws Exception {
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int type = 0; type < 3; type++) {
            choose(a, type, type + 1);
            host.run();

            Uri copy = Uri.parse(defaults().get(type));
            try (Cursor row = resolver.query(copy, null, null, null, null);
                 InputStream sound = a.getAssets().open(item(a, type).uri)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
                // the media store gives the copy a name of its own in the type's folder
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[type]), file.getParentFile());
                assertArrayEquals(sound.readAllBytes(), Files.readAllBytes(file.toPath()));
                assertEquals(item(a, type).title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                for (int kind = 0; kind < 3; kind++) {
                    assertEquals(kind == type ? 1 : 0, row.getInt(row.getColumnIndex(kinds[kind])));
                }
            }
        }
        assertEquals(asList(SET, SET, SET), broadcasts);
    }

    @Test
    public void aWebSoundIsCopiedFromItsAddressAndAnAddressThatFailsSetsNothing() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is read back to build base. Only /sob.wav
        // has a handler, so /gone.wav is answered with the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sob.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Row 2 is switched to a web sound before its alarm entry is chosen, and the copy's
            // bytes are expected to be the five bytes served.
            item(a, 2).type = AudioItem.Type.URL;
            item(a, 2).uri = base + "/sob.wav";
            choose(a, 2, 3);
            host.run();
            try (Cursor row = resolver.query(Uri.parse(defaults().get(2)), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            }

            List<String> set = defaults();
            item(a, 2).uri = base + "/gone.wav";
            // A failing address for the ringtone leaves all three defaults as they were, and the
            // broadcasts read SET and then ERROR.
            choose(a, 2, 1);
            host.run();
            assertEquals(set, defaults());
            assertEquals(asList(SET, ERROR), broadcasts);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensSettingsAndItsResultCarriesOn() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(a, 1, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result is returned only after the app-op is set to allowed, so the write carried on
        // from the result succeeds and sends one SET.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(defaults().get(1));
        assertEquals(asList(SET), broadcasts);
    }

    @Test
    public void deniedStorageNoStorageLiveStreamOrUnreadableSoundSetsNothing() {
        List<String> before = defaults();
        host.shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(a, 2, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The permission request is made with code 3, and the denial is fed back under that same
        // code.
        assertEquals(3, request.requestCode);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();

        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted again, read-only storage alone causes the refusal, and the
        // toast names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(a, 0, 2);
        host.run();
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        item(a, 0).type = AudioItem.Type.LIVE;
        choose(a, 0, 3);
        host.run();
        assertEquals(a.getString(R.string.unable_to_set_live_stream, "alarm sound"),
                ShadowToast.getTextOfLatestToast());

        item(a, 1).type = AudioItem.Type.FILE;
        // A FILE item at a path that cannot be read gets past the checks above and fails inside
        // SetRingtoneService, which sends ERROR.
        item(a, 1).uri = "/no/such/sound.wav";
        choose(a, 1, 1);
        host.run();
        assertEquals(asList(ERROR), broadcasts);
        assertEquals(before, defaults());
    }
}
