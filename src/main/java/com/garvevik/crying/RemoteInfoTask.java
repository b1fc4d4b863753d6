package com.garvevik.crying;

/** SKELETON: to be written. */
final class RemoteInfoTask extends InfoTask<String, ShoutcastInfo> {
    interface LoadListener {
        void onLoaded(ShoutcastInfo info);
        void onError(String address, int code);
    }
    RemoteInfoTask(LoadListener listener) { }
    @Override
    protected ShoutcastInfo doInBackground(String... params) { return null; }
}
