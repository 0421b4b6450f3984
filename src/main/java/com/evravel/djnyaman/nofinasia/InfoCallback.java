package com.evravel.djnyaman.nofinasia;

/**
 * Receives the result of {@link AssetInfoTask} or {@link FileMetadataTask} on the UI thread.
 */
public interface InfoCallback {
    /**
     * @param details the tags read; a file that could not be read gives details with no tags.
     */
    void onTrackDetails(TrackDetails details);
}
