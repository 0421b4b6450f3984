/*
 * Handles one request at a time on the IntentService worker thread. The ringtone type picks the
 * shared folder, and the item's uri gives the file name and MIME type. The source is then opened,
 * a media store row is inserted and the audio is copied into it. On Android 10 and later the copy
 * goes through the row's uri; earlier, it goes to the file path recorded in the row. Only after
 * the copy does the row become the default for the type, and each caught failure ends in an ERROR
 * broadcast.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio (an
 * asset under the audio folder, or the remote file) into the shared Ringtones, Notifications or
 * Alarms folder, registers the copy with the media store as that kind of sound and sets it as the
 * default for the type. The result goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The class-name prefix keeps these extra keys and actions apart from names used elsewhere.
     */
    private static final String PREFIX = "com.evravel.djnyaman.nofinasia.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                sendResult(ACTION_ERROR);
                return;
        }

        try {
            String fileName = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Takes the text after the last dot, lowercased, so Song.MP3 looks up mp3. With no
            // dot, lastIndexOf gives -1, so the whole name is looked up.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
            // Exactly one of the three flags is true, matching the type chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            // The source is opened before the row is inserted, so one that cannot be read fails
            // without leaving a row behind.
            InputStream in = openAudio(item, folder);
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the shared folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // The shared folder may not exist yet, and before Android 10 the media store
                    // is only given the file's full path.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    sendResult(ACTION_ERROR);
                    return;
                }
                // copy closes the output stream itself; the input is closed by the finally below.
                copy(in, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? resolver.openOutputStream(uri) : new FileOutputStream(file));
            } finally {
                in.close();
            }

            // The uri of the new media store row, not a file path, becomes the default for the
            // type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused settings write (SecurityException) and a row the
            // media store will not take.
            e.printStackTrace();
            sendResult(ACTION_ERROR);
        }
    }

    /**
     * Assets sit under the audio folder when one is set: folder "audio" and uri "a.mp3" open
     * "audio/a.mp3". Any other uri is read as a URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder leaves the uri as the asset name.
            String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetName);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Writes only the count each read returned, so a short final read copies no stale
            // buffer bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void sendResult(String action) {
        // Only receivers registered through LocalBroadcastManager in this process get it, and the
        // intent carries the action alone, not the item.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
