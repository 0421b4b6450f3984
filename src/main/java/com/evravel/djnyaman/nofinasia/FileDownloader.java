/*
 * Each request runs through download on the single worker thread, and every stage is sent as a
 * local broadcast built by AudioCacheSaver.reply from that request. Two synchronized sets are
 * shared by the main thread and the worker. onStartCommand fills them, and the worker reads the
 * cancelled set before connecting and after every chunk.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Every reply carries
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...)
 * and each download ends in exactly one of DOWNLOADED, CANCELLED or ERROR. The CANCEL action is
 * handled in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";

    /** Keys queued or running, and those of them asked to cancel. */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as startService is called, before the
        // intent waits in the worker's queue, so a cancel set here is seen by a download already
        // running.
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a key that is neither queued nor running is dropped, so it can't cancel
            // a later request for the same URI.
            if (queued.contains(key)) cancelled.add(key);
        } else {
            queued.add(key);
        }
        // The cancel intent is queued too, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return; // already handled in onStartCommand
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            download(intent, key, file);
        } catch (Exception e) {
            // A partial or empty file is removed so it is not taken for a finished download.
            file.delete();
            Intent reply = AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "ERROR");
            reply.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        } finally {
            // Cleared in all cases, so the next request for this URI starts with no stale cancel.
            queued.remove(key);
            cancelled.remove(key);
        }
    }

    private void download(Intent intent, String key, File file) throws Exception {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cancelled while still queued: the reply is CANCELLED and no connection is opened.
        if (cancelled.contains(key)) {
            broadcastManager.sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "CANCELLED"));
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // String.valueOf turns a missing content type into the text null; parameters are cut
            // off, so audio/mpeg; charset=x gives audio/mpeg.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new Exception("Unacceptable content type " + mimeType);

            broadcastManager.sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "DOWNLOADING"));
            // getContentLength gives -1 when the server sends no length; it is passed on as the
            // total unchanged.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report progress at once.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing it, so a cancel stops the loop
                    // within one 16 KB chunk.
                    if (cancelled.contains(key)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most twice a second; each one updates the notification.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "PROGRESS");
                        progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, so a cancel that arrives after the last chunk still
            // deletes the file and ends in CANCELLED.
            if (cancelled.contains(key)) {
                file.delete();
                broadcastManager.sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST_PREFIX + "DOWNLOADED"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
