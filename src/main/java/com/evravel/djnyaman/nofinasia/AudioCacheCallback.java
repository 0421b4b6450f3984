/*
 * Holds only the nested StatusCallback. AudioCacheMap calls it from setStatus on the caller's
 * thread while the map's lock is held.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Callbacks of the audio cache. {@link AudioCacheService} implements this interface for its
 * nested type only.
 */
public interface AudioCacheCallback {
    /**
     * Told about every status change of a record in an {@link AudioCacheMap}.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
