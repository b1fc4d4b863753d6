package com.garvevik.crying;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * An info task that reads a sound's artist, album and year with MediaMetadataRetriever and hands
 * them on as a TrackInfo, or null when the sound has none, to its listener on the main thread.
 */
abstract class MetadataInfoTask<Params> extends InfoTask<Params, TrackInfo> {

    private final InfoListener listener;

    MetadataInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the sound that the task was executed with. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected final TrackInfo doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } catch (IOException | RuntimeException e) {
            // the retriever throws for a sound that it can't read; such a sound has no info
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        listener.onInfo(trackInfo);
    }
}
