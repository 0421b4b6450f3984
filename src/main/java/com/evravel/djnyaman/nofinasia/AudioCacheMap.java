/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap, so every get or put makes a
 * record the youngest and eviction hits the least recently touched one. Records store only file
 * names, which getPath and createPath join with the static directory. read and write share one
 * binary layout, which the loader, saver and updater services use for app-private files. mergeFrom
 * folds another map in. The read-only getters never create records for unknown keys.
 */
package com.evravel.djnyaman.nofinasia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI and kept in least recently used order.
 * Past its capacity the map drops the eldest record and deletes its file. Setters create missing
 * records, and every setStatus is reported to statusCallback. All methods are synchronized, since the screens' sync tasks and the saver threads use
 * the map beside the main thread.
 */
public class AudioCacheMap {
    /**
     * Set by AudioCacheService.onCreate. Maps are built before any Context exists, so the
     * directory is static and read only when a path is needed.
     */
    static String directory;

    /**
     * With capacity 0, each new record is evicted right after its put, so this map never keeps
     * anything set on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface OnFileDeletedListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Null means status changes go unreported.
     */
    AudioCacheCallback.StatusCallback statusCallback;
    OnFileDeletedListener deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, OnFileDeletedListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The last argument selects access order, so get and put reorder records, while
        // containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With capacity 2, putting a, b and c gives size 3, so
                // a is dropped and its file deleted.
                if (size() <= capacity) return false;
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(String key, CacheItem item) {
        // A record with no file name has nothing on disk.
        if (item.fileName.length() == 0) return;
        File file = new File(getDirectory(), item.fileName);
        if (!file.exists()) return;
        // The listener learns the outcome even when the delete fails, but it is not called for a
        // file that is already gone.
        boolean deleted = file.delete();
        if (deleteCallback != null) deleteCallback.onFileDeleted(key, file.getPath(), deleted);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can evict another record and delete that record's file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        // The callback runs on the caller's thread while this map's lock is held.
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // The lock is reentrant, so both steps happen under one hold, and a status listener sees
        // the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The stored record, or {@link CacheItem#empty()} for a missing key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key does not create a record.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The full path of a record's file, or "" when it has none. A name that is not a key is taken
     * as a file name in the cache directory: the screens pass {@link CacheItem#fileName} here.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // A record with fileName 1a_a.mp3 gives directory/1a_a.mp3, an unknown key x.mp3 gives
        // directory/x.mp3, and a record with an empty name gives "".
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The key whose record holds the given file (a path or a file name), or "".
     */
    public synchronized String getKey(String path) {
        // Only the last path segment is compared, so a full path and a bare name find the same
        // record, and the first match wins.
        String name = new File(path).getName();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName)) return entry.getKey();
        }
        return "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A new path in the cache directory for the key: a hash of the whole key keeps names apart,
     * and the URI's last segment keeps them readable, e.g. ".../1a2b3c4d_song.mp3".
     */
    public String createPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString shows a negative hashCode as its unsigned 8-digit form, so the prefix never
        // holds a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Only the file name is kept, so the records stay valid for the static cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // The directory part is discarded, so getPath will later look for this name inside the
        // cache directory, whatever directory the path named.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Copies the other map's records into this one. A record of the other map replaces one of
     * this map unless it would turn a cached record into an uncached one.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // New keys, cached incoming records and uncached local records are all replaced;
                // only a cached local record facing an uncached one is kept. Incoming CacheItem
                // objects are put as they are, so both maps then share them, and each put may
                // evict.
                if (mine == null || entry.getValue().cached || !mine.cached)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads records written by {@link #write(OutputStream)}, eldest first.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Records are inserted in file order, which rebuilds the least-recently-used order, and
        // each put may evict once the capacity is passed.
        int count = data.readInt();
        for (int i = 0; i < count; ++i) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.cached = data.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, which ends the read and
            // keeps the records already added.
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            items.put(key, item);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Iteration follows access order, eldest first, which is the order read expects.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeBoolean(entry.getValue().cached);
            data.writeUTF(entry.getValue().status.name());
            data.writeUTF(entry.getValue().fileName);
            data.writeInt(entry.getValue().progress);
        }
        // Only a flush here: the caller owns and closes the stream.
        data.flush();
    }
}
