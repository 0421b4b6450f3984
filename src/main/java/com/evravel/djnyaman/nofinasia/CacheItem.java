/*
 * A mutable record of one cached track: whether it is cached, its status, its file name and a
 * package-private progress count, with one shared empty instance for lookups that find nothing.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * One record of an {@link AudioCacheMap}, keyed there by the track's URI. Records are changed
 * only through the map; fileName is the downloaded file's name inside the cache directory.
 */
public class CacheItem {
    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public Status status = Status.NONE;
    public String fileName = "";
    int progress;

    /**
     * The shared record for a missing key; it is never stored in a map, so it stays empty.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
