package com.garvevik.crying;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of its request. A CANCEL
 * stops the download of its FROM_URI that is running or queued, if that was asked for before the
 * cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.garvevik.crying.extra.";
    private static final String CANCEL = "com.garvevik.crying.FileDownloader.action.CANCEL";

    /** The time of the last cancel of each address. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken at once, as the queue would hold it behind the download it cancels; it is
     * still queued, so the service stops as usual once its queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Not audio: " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // checked after each read, so a stalled server delays the cancel
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // at most two updates a second: the notification is posted again for each
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            }
            else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String result) {
        AudioCacheSaver.broadcast(this, "com.garvevik.crying.FileDownloader.broadcast." + result, request);
    }
}
