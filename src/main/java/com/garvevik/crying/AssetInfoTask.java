package com.garvevik.crying;

import android.content.res.AssetFileDescriptor;

/** SKELETON: to be written. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    AssetInfoTask(InfoListener listener) { }
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) { return null; }
}
