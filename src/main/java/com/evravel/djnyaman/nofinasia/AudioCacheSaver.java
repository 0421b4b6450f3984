/*
 * Every start passes through onStartCommand, which calls startForeground before the request is
 * queued. onHandleIntent then looks up the registered map and rewrites the file with
 * AudioCacheMap.write. The two static helpers are shared with the loader and the updater: one
 * builds the foreground notification, the other builds the reply broadcast.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;

/**
 * Writes the map registered under FILENAME to the app-private file of that name. It is started
 * with startForegroundService, so every start first puts it in the foreground (on the channel
 * AudioCacheService creates). Replies SAVED, or CANCELLED when no map is registered, or ERROR;
 * each carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, under one notification id, so repeated starts reuse the same
        // notification.
        startForeground(R.id.audio_cache_saver_notification,
                notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the cache's helper services. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /** The reply of the cache's helper services: the request's extras under the given action. */
    static Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied onto the reply, and CATEGORY_DEFAULT is added so
        // receivers that filter on that category match.
        return reply.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // This result stays only when no map is registered under the name.
        String result = "CANCELLED";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's contents rather than appending.
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                reply(intent, "com.example.audioplayer.AudioCacheSaver.broadcast." + result));
    }
}
