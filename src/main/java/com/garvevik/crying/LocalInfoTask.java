package com.garvevik.crying;

/** SKELETON: to be written. */
final class LocalInfoTask extends InfoTask<String, TrackInfo> {
    LocalInfoTask(InfoListener listener) { }
    @Override
    protected TrackInfo doInBackground(String... params) { return null; }
}
