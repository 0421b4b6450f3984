/*
 * Handles one request at a time on the worker thread. It prefers the registered map, so the change
 * is visible in memory at once, and otherwise reads a temporary map from the file. Either way the
 * three setters run on that map and the whole map is rewritten, so the file and any registered map
 * agree afterwards. startForeground runs for every start, as in the saver.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Records a download made for another cache file (SET_DOWNLOADED): in the map registered under
 * AUDIO_CACHE_FILENAME, or else in one read from that file, KEY becomes cached and DOWNLOADED at
 * PATH, and the map is written back to the file. Started with startForegroundService, so every
 * start first puts it in the foreground. Replies SAVED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // This temporary map has no listener, and a file that holds more records than the
                // default capacity has its eldest records evicted during read, with their files
                // deleted.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    FileInputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // No file yet: the record starts a new one.
                }
            }
            // The path comes first, so a record created here already has its file name when it
            // turns DOWNLOADED.
            map.setPath(key, intent.getStringExtra("com.example.audioplayer.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written back even when it is the registered one, so the file is never
            // older than memory.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.reply(intent, "com.example.audioplayer.AudioCacheUpdater.broadcast." + result));
    }
}
