/*
 * An AsyncTask that sets a MediaMetadataRetriever to a path or an http(s) URL, reads the tags
 * through MediaInfoTask.readDetails and gives the result to the InfoCallback on the UI thread.
 */
package com.evravel.djnyaman.nofinasia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or by an http(s) URL.
 */
public class FileMetadataTask extends MediaInfoTask<TrackDetails> {
    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(Object... params) {
        // params[0] must be a String; a lookup started with any other object fails with
        // ClassCastException.
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes only local paths; a URL goes through the headers form.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            // Unreachable, or not in a format the decoder knows: no tags, so the screens show the
            // playlist's own title and description.
            e.printStackTrace();
            release(retriever);
            return new TrackDetails(null, null, null);
        }
        // readDetails releases the retriever, so each path releases it exactly once.
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
