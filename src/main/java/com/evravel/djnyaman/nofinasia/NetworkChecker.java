/*
 * Static checks for a usable network and for the cache directory, all going through a shared
 * Context field that must be set before the first call.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Answers from the device's connectivity and the cache directory. The callers pass no Context, so
 * the application context is kept here; AudioCacheService sets it in onCreate, before any caller
 * can run.
 */
public final class NetworkChecker {
    static Context context;

    private static NetworkInfo activeNetwork() {
        // getActiveNetworkInfo gives null when no network is active; both callers treat that as
        // false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * True when a network connection is up now.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when a network can be used, so queued downloads are worth starting again.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // isAvailable can be true while isConnected is still false, so this answers yes in more
        // cases than isConnected.
        return info != null && info.isAvailable();
    }

    /**
     * True when the cache directory is there, so cached files on record can be trusted.
     */
    public static boolean isStorageAvailable() {
        // False when the path is missing or names a plain file.
        return new File(AudioCacheMap.directory).isDirectory();
    }
}
