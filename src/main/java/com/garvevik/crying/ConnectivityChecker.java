package com.garvevik.crying;

/** SKELETON: to be written. */
final class ConnectivityChecker {
    static boolean isConnected() { return true; }
}
