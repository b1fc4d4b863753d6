package com.garvevik.crying;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset sound from its opened file descriptor, which it closes.
 */
final class AssetInfoTask extends MetadataInfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) throws IOException {
        try {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(),
                    source.getLength());
        } finally {
            // the retriever needs the descriptor only while setDataSource runs
            source.close();
        }
    }
}
