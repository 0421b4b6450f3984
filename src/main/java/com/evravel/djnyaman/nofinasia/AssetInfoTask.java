/*
 * Reads one asset track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range, readDetails from the base class turns it into TrackDetails, and
 * onPostExecute hands them to the callback on the UI thread. The descriptor is closed on every
 * path.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the APK's assets. Started with the track's
 * AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends MediaInfoTask<TrackDetails> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the track inside the package file, because an asset's
            // descriptor covers more than that one entry.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // The file is not in a format the decoder knows: no tags, so the screens show the
            // playlist's own title and description.
            e.printStackTrace();
            release(retriever);
            // The retriever is released here because this path returns before readDetails runs.
            return new TrackDetails(null, null, null);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
