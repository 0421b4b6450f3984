/*
 * Shared helpers for the track-info tasks: one reads three tags into TrackDetails, and both paths
 * end by releasing the retriever.
 */
package com.evravel.djnyaman.nofinasia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. The work runs off the main thread and the result is handed
 * over in onPostExecute, on the UI thread. Params is Object, so one field can hold a lookup
 * started with a URL (String) or with an asset (AssetFileDescriptor).
 */
public abstract class MediaInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set, then releases it.
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any field of the result may be
        // null.
        try {
            return new TrackDetails(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // In finally, so the retriever is released even when a read throws.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() can throw IOException; it is logged and dropped so callers need not handle
            // it.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
