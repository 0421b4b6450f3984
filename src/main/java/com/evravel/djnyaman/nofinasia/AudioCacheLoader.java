/*
 * Each request runs alone on the IntentService worker thread. The map is registered only after a
 * complete read, so a failed read never replaces the map already registered. The stream is closed
 * in finally before the catch blocks run. The result name is appended to the loader's broadcast
 * prefix.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads the app-private cache file FILENAME into a new {@link AudioCacheMap}, registers it under
 * that name (replacing any placeholder) and then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, anything else ERROR. Every reply carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result;
        try {
            // With this capacity and no delete listener, a file that holds more records than the
            // capacity has its eldest records dropped during read, and their audio files are
            // deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            FileInputStream in = openFileInput(filename);
            try {
                map.read(in);
            } finally {
                in.close();
            }
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.reply(intent, "com.example.audioplayer.AudioCacheLoader.broadcast." + result));
    }
}
