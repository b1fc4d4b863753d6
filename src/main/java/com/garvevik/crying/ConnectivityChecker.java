package com.garvevik.crying;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, through the context that the cache service hands it
 * when it is created.
 */
final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    /** False until init is called. */
    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
