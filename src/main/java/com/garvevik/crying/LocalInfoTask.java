package com.garvevik.crying;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a sound file on this device or at an address.
 */
final class LocalInfoTask extends MetadataInfoTask<String> {

    LocalInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String source) {
        // A path is opened by this app, which may read it; an address is read by the media service.
        if (source.startsWith("/")) {
            retriever.setDataSource(source);
        }
        else {
            retriever.setDataSource(source, new HashMap<String, String>());
        }
    }
}
