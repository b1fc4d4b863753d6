package com.garvevik.crying;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the device's ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that kind of sound, registers the copy with the media store as that kind, makes
 * it the default of that type and broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.garvevik.crying.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvevik.crying.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.garvevik.crying.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.garvevik.crying.SetRingtoneService.RINGTONE_SET";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | IllegalArgumentException e) {
            // the sound can't be read, or the copy can't be written or registered
            e.printStackTrace();
            action = "com.garvevik.crying.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the sound, an asset in that folder, a file or a web address, into the shared folder
     * for the type and registers the copy with the media store as a sound of that type only; gives
     * its address there.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                        Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try (InputStream input = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // since Android 10 the media store makes the file in the shared folder, for the app to write
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = register(values);
                write(input, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            write(input, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return register(values);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // asset paths are relative to the playlist's folder, "" being the assets root
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        return item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private static void write(InputStream input, OutputStream output) throws IOException {
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private Uri register(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }
}
