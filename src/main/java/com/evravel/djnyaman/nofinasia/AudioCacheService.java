/*
 * Keeps one current AudioCacheMap of audio items, keyed by source URI and tied to a named cache
 * file. It runs the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services by sending them intents, and listens for their local broadcasts. Each download started
 * by enqueueDownload reserves a slot: activeDownloads counts it, pendingDownloads records the key,
 * and the service runs in the foreground. Downloader and updater results release the slot; when
 * the count reaches zero, the map is saved if lastChangeTime is newer than lastSaveTime and the
 * foreground notification is removed. A static registry of maps by filename lets switchCacheFile,
 * the merge path and getCachedFile find maps for other cache files.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class for {@link AudioCacheMap}.
 *
 */
public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Static registry of maps by cache filename, shared by all instances and the static helpers.
     * It is created lazily by registerCache, so it stays null until the first registration and
     * every reader checks for null. ConcurrentHashMap rejects null keys and values, and
     * registerCache filters both out before calling it.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Obtained in onCreate. Every broadcast sent and every receiver registered goes through it, so
     * none of the broadcast helpers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map for currentFilename. setCurrentFile and the merge branch of the loader receiver replace
     * it, and onDestroy sets it to null, which is why the public accessors check it.
     */
    private AudioCacheMap cache;
    /**
     * Sent to the downloader as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a
     * result belongs to this file (isCurrent). Stays empty until setCurrentFile runs.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts the loader with this name after the save in flight
     * ends (saved, cancelled or failed) and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight. startSaver will not start a second save of the same name while
     * this is set, and saver broadcasts for any other name are ignored. Set to "" in onCreate and
     * whenever a save result arrives.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoader drops repeat requests for this name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFilename;
    /**
     * Stamped when the saver reports SAVED. hasUnsavedChanges compares it with lastChangeTime: a
     * change at 1000 ms and a save at 1500 ms give false; a further change at 2000 ms gives true.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change of the current map and after each LOADED result or merge, so
     * the next save check writes the map again.
     */
    private long lastChangeTime;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set to null
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change the same
     * builder instead of creating a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys that hold a reserved download slot. The set is set back to null whenever a removal
     * leaves it empty, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Reserved slots: showForegroundNotification adds one and each finished, cancelled or failed
     * pending download removes one. It is clamped at 0, and reaching 0 saves if changed and leaves
     * the foreground.
     */
    private int activeDownloads;

    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheCallback.StatusCallback externalCallback;
    /**
     * Given to every map that becomes current. A successful delete becomes a DELETED broadcast
     * with key and path; a failed one becomes an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.OnFileDeletedListener deleteCallback = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(
                        key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                );
        }
    };

    /**
     * Attached to the current map. Each status change marks the map unsaved by stamping
     * lastChangeTime, then broadcasts STATUS_CHANGE with the enum name and the key, then forwards
     * to externalCallback.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (externalCallback != null) externalCallback.onStatusChanged(key, status);
        }
    };

    /**
     * Creates a map during construction so the field is never null before onCreate. The status
     * callback is not attached yet; onCreate does that.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename does nothing. A non-null map stores or replaces the entry, and a
     * null map removes it, so registerCache("a", null) unregisters "a".
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(filename, map);
                    return;
                }
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name is
     * unregistered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && audioCaches != null ? audioCaches.get(filename) : null;
    }

    /**
     * The downloaded file of key in any registered map, or null when there is none on disk.
     * AudioService plays a downloaded track from this file instead of its URI.
     */
    public static String getCachedFile(String key) {
        // Checks every registered map and returns the path from the first one that both marks the
        // key cached and whose file exists. ConcurrentHashMap gives no fixed iteration order, so
        // if several maps hold the key, which path is returned is not fixed.
        if (audioCaches != null)
            for (AudioCacheMap map : audioCaches.values())
                if (map.isCached(key) && new File(map.getPath(key)).exists()) return map.getPath(key);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static state for the helpers that run without a Context of their own.
        NetworkChecker.context = getApplicationContext();
        // Maps build their paths under this app-private "audio_cache" directory, so it has to be
        // set before enqueueDownload calls createPath.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder passes, or the download notification has no channel on those
        // versions. The channel is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }

        // The constructor already made a map. This replaces it only if it is null or the EMPTY
        // sentinel, then attaches the status callback the constructor left out.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        cache.statusCallback = this.statusCallback;

        // One filter covers all five downloader actions. The default category is added because an
        // intent matches a filter only if the filter lists every category the intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Set to "" rather than left null, so the equals checks in the saver receiver and
                // startSaver compare against a real value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as savingFilename: an empty name means no load is in flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands this instance to bound clients, which then call the public methods such as
        // download, switchCacheFile and cancelDownload directly.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true; //rebindable
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing here; it only puts the service in the started state (see
        // showForegroundNotification). SET_ITEM is also a no-op. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        String action = intent.getAction();

        switch (action) {
            case "com.example.audioplayer.AudioCache.action.START":
                break;
            case "com.example.audioplayer.AudioCache.action.DELETE":
                // The FROM_URI extra is the cache key of the item to delete.
                deleteCache(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
                break;
            case "com.example.audioplayer.AudioCache.action.DOWNLOAD":
                // OVERWRITE and AUTOPLAY default to false when absent, and the autoplay
                // PendingIntent may be null.
                enqueueDownload(
                        intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                        intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT")
                );
                break;
            case "com.example.audioplayer.AudioCache.action.LOAD_CACHE":
                String filenameToLoad = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename. If both are empty,
                // startLoader ignores the call.
                if ((filenameToLoad == null || filenameToLoad.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                    filenameToLoad = currentFilename;
                }
                startLoader(filenameToLoad);
                break;
            case "com.example.audioplayer.AudioCache.action.SAVE_CACHE":
                String filenameToSave;
                if ((filenameToSave = intent.getStringExtra("com.example.audioplayer.extra.FILENAME")) == null || filenameToSave.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0)
                        filenameToSave = currentFilename;
                }
                final boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, nothing is saved unless a change was stamped after the
                // last save. Without it, saveCache runs even for an unchanged map.
                if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filenameToSave);
                break;
            case "com.example.audioplayer.AudioCache.action.SET_ITEM":
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no result can reach a service whose map is about to be
     * cleared. savingFilename is reset before saveCacheIfChanged, so an earlier save in flight
     * cannot block this final one; its result is never received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cache != null) {
            // The map stays in the static registry after destruction (startSaver registers it), so
            // its callbacks are cut to stop it calling into this destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Saves under currentFilename. If no file is current, startSaver ignores the empty name and
     * nothing is written.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Handles every downloader action in one receiver by testing each action in turn. A result
     * counts when it was sent for the current file (isCurrent), or when the current map already
     * contains the key. A return inside one branch ends handling of the whole broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;

            String audioCacheFilename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // A download enqueued before the file was switched carries the old name and gives
            // false. Two empty names also match, so downloads started before any file was current
            // stay current while no file is set.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) isCurrent = true;

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key, path;
                key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
               // Foreign keys are ignored. Otherwise the status changes, which stamps
               // lastChangeTime, and the key is added to the pending set; a key that
               // enqueueDownload already added is not added twice. The event is then rebroadcast
               // under the AudioCache DOWNLOADING action.
               if (key == null || key.length() == 0 || (!isCurrent && !cache.contains(key))) return;
                path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                addPendingDownload(key);

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);

            }

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key, path;
                key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if (key == null || key.length() == 0) return;
                // setCached and setStatus go through the current map, so the status callback marks
                // the map unsaved and the final slot release will save it.
                if (isCurrent || cache.contains(key)) {
                    path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // A cancelled PendingIntent is ignored; the rest of the result is still
                    // handled.
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the key is removed from pendingDownloads, because isPending
                    // reads that set; in the other order, a key reserved by enqueueDownload would
                    // never release its slot.
                    boolean slotWasReserved = false;
                    if (isCurrent || isPending(key))
                        slotWasReserved = true;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (slotWasReserved) {
                        activeDownloads--;
                        // Clamped to 0 so extra results cannot drive the count negative.
                        // stopForeground(true) also removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are recorded in that file by the updater
                if (!isCurrent) {
                    // A key that the current map contains but that was downloaded for another file
                    // reaches both branches: the current map is updated and the updater is also
                    // started.
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent(
                                "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        // Set after putExtras, so these values replace any copied extras with the
                        // same names. The copied extras include AUTOPLAY and AUTOPLAY_INTENT for
                        // the updater.
                        updateIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.example.audioplayer.extra.KEY", key);
                        updateIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                        // startForegroundService lets this start from the background on API 26 and
                        // later. The platform then requires the started service to call
                        // startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key, path;
                key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                // PROGRESS only updates the shared notification; it does not change the status in
                // the map.
                if (key == null || key.length() == 0 || (!isCurrent && !cache.contains(key))) return;

                long progressBytes, totalBytes;
                progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                if (path == null) path = "";

                String filename = path;

                // Keeps only the last path segment, splitting on '/' or, if there is none, on '\'.
                // "/files/audio_cache/abc.mp3" gives "abc.mp3"; a path with no separator is shown
                // whole.
                int sepIndex = path.lastIndexOf('/');
                if (sepIndex < 0) sepIndex = path.lastIndexOf('\\');
                if (sepIndex >= 0) filename = path.substring(sepIndex + 1);

                final Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the same id as the foreground notification posted by
                // showForegroundNotification, so it replaces that notification's content instead
                // of adding a second one.
                notificationManager.notify(
                        R.id.audio_download_notification, notification
                );
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key;
                key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if (key == null || key.length() == 0 || (!isCurrent && !cache.contains(key))) return;

                // The CANCELLED status is the only signal clients get, through the STATUS_CHANGE
                // broadcast. The slot is then released the same way as for DOWNLOADED.
                cache.setStatus(key, CacheItem.Status.CANCELLED);

                boolean slotWasReserved = false;
                if (isCurrent || isPending(key))
                    slotWasReserved = true;

                if (slotWasReserved) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String key;
                key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if (key == null || key.length() == 0 || (!isCurrent && !cache.contains(key))) return;
                cache.setStatus(key, CacheItem.Status.ERROR);
                final String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                // A non-empty downloader message is passed on with the key as FILE; otherwise
                // broadcastError sends a generic error with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.example.audioplayer.extra.FILE", key);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();

                boolean slotWasReserved = false;
                if (isCurrent || isPending(key))
                    slotWasReserved = true;

                if (slotWasReserved) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFilename. All three outcomes clear savingFilename and then
     * start the loader for any pendingFilename, so a queued load waits until the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so changes stamped during the save count as
                    // saved. A save started at 1000 ms, a change at 1200 ms and SAVED at 1500 ms
                    // leave hasUnsavedChanges false.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: a normal load of the current
     * file, or the merge started by mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // Merge applies only to a file that is not current and has a registered map. That
                // map takes over: it gets this service's callbacks, receives the entries of the
                // current map through mergeFrom, and is registered under currentFilename.
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap oldCache = null;
                            if (filename != null && filename.length() > 0)
                                oldCache = AudioCacheService.getCache(filename);

                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                    oldCache.statusCallback = AudioCacheService.this.statusCallback;
                                    if (oldCache != cache && cache != null)
                                        oldCache.mergeFrom(cache);
                                    cache = oldCache;
                                    registerCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name in the app files directory,
                                // where the old cache file is deleted in the background; the
                                // delete result is ignored.
                                File oldFile = getFileStreamPath(filename);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists())
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {}
                                    })).execute(oldFilePath);

                                // Marked not found so that mergeAndDeleteCache will not start
                                // another merge for this file. Its registry entry is then dropped,
                                // since the map now lives under currentFilename.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && audioCaches != null)
                                    audioCaches.remove(filename);
                                merged = true;
                            }
                        }
                    }

                    if (merged) {
                        // Stamped so the combined map is written by the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A normal load counts only for the current file. setCurrentFile(filename,
                    // true) adopts the registered map and merges the map already in memory into
                    // it. If no map is registered, its startLoader call is skipped because
                    // loadingFilename still equals filename; it is cleared only afterwards.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Merge loads never set
                // loadingFilename, so their cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is marked not found so later merges skip it. In
                // normal mode a missing file is reported as an error, but only for the load in
                // flight.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are not reported to clients.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a non-current file. Each outcome releases the key's slot only if the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key, path;
                key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length() == 0) return;

                path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

                // The updater's result brings back the autoplay extras copied from the downloader
                // broadcast, so playback can start only once the other file records the download.
                final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            }

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;
                key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length() == 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;
                key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length() == 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each setter is a no-op once onDestroy has cleared the map. Otherwise the change goes through
     * the map, which reports status changes to statusCallback.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setItemCached(final String key, final boolean cached) {
        if (cache != null) cache.setCached(key, cached);
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(final String key,
                                            final int progress, final CacheItem.Status status) {
        if (cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty, so receivers cannot tie this error to an item.
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioplayer.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the key is already cached and its file exists, so no download
     * is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A registered map is reused: it gets this service's callbacks and, if keepOldMap is true, the
     * outgoing map is merged into it. Otherwise a new empty map replaces the current one, is
     * registered, and the loader is started to fill it; keepOldMap is ignored in that branch.
     * currentFilename changes last.
     */
    private void setCurrentFile(final String filename, final boolean keepOldMap) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            this.cache.statusCallback = this.statusCallback;
            registerCache(filename, this.cache);
            startLoader(filename);
        } else {
            cache.deleteCallback = this.deleteCallback;
            cache.statusCallback = this.statusCallback;
            if (keepOldMap && this.cache != null && cache != this.cache)
                cache.mergeFrom(this.cache);
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Each accessor returns false, CacheItem.empty() or "" when no map is current.
     */
    public final boolean hasItem(String key) { return cache != null ? cache.contains(key) : false; }
    public final CacheItem getCacheItem(String key) { return cache != null ? cache.getItem(key) : CacheItem.empty(); }
    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The slot is released later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.example.audioplayer.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(String key) {
        // Returns true once the map is present, the key is non-empty and cached, and
        // NetworkChecker reports a connection, even if the path is empty or the delete later
        // fails. Deletion runs in the background and its result arrives as a DELETED or ERROR
        // broadcast.
        if (cache != null && key != null && key.length() > 0 && NetworkChecker.isConnected() && cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(final boolean deleted) {
                            if (deleted) {
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(
                                        key, getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }).execute(path);
                else {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean isCached(final String key) { return cache != null ? cache.isCached(key) : false; }
    public final String getCachePath(final String key) { return cache != null ? cache.getPath(key) : ""; }
    public final String getCacheKey(final String key) { return cache != null ? cache.getKey(key) : ""; }
    public final String getCacheDirectory() { return cache != null ? cache.getDirectory() : ""; }

    /**
     * Reads the flag "notfound_" followed by the filename from the private "AudioCacheService"
     * preferences, defaulting to false. For "list.dat" the key is "notfound_list.dat".
     */
    private static boolean isNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
                return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * apply() writes in the background. The flag is only ever set to true in this file, so once
     * marked, mergeAndDeleteCache skips that file.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops empty names and a name that is already loading. loadingFilename is set before the
     * service starts, so a second request that arrives at once is dropped too. A pendingFilename
     * equal to this name is cleared because its load has now started.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so getCache(filename)
     * returns the map being saved. A second save of the same name is refused until the first
     * reports back.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The channel id matches the channel made in onCreate. setOnlyAlertOnce keeps repeated
     * progress updates silent, and setOngoing stops the user from swiping the notification away
     * during a download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so enqueueDownload and the DOWNLOADING broadcast can both add
     * the same key.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(final String key) {
        return enqueueDownload(key, false, false, null);
    }

    private void showForegroundNotification(final Notification notification) {
        // Each call reserves exactly one slot, matched by one decrement when the download's result
        // arrives.
        activeDownloads++;
        // Started (START), so a download's result is not lost when the last screen unbinds.
        startService(new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class));
        startForeground(R.id.audio_download_notification, notification);
    }

    // starts a download unless the file is already pending or present in the cache
    public final boolean enqueueDownload(final String key, final boolean overwrite,
                                      final boolean autoplay, final PendingIntent autoplayIntent) {
        // A key that is already pending returns true without reserving a second slot or starting a
        // second download.
        if (isPending(key)) return true; //early exit

        if (cache == null || key == null || key.length() == 0)
            return false;

        // A cached entry whose file is missing falls through and is downloaded again.
        if (!overwrite && cache.isCached(key)) { //already in cache
            final String path = cache.getPath(key);

            if ((new File(path)).exists()) { //file exists, don't download again
                cache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Returns false when offline, before any slot is reserved.
        if (!NetworkChecker.isConnected()) return false;

        // The slot is reserved only for a download that starts; the paths above return without
        // one.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Setting QUEUED stamps lastChangeTime through the status callback.
        cache.setStatus(key, CacheItem.Status.QUEUED);

        (new File(cache.getDirectory())).mkdirs(); //ensure that the subdirectory exists
        // The new path is stored in the map before the intent reads it back, so the downloader
        // writes to the path the map records.
        final String path = cache.createPath(key);
        cache.setPath(key, path);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getPath(key));

        intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
        // The current file name at enqueue time travels with the download, so a later file switch
        // makes its results non-current.
        intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

        // text/html is listed as an unacceptable MIME type for the downloader.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Marked pending after the downloader is started; the DOWNLOADING broadcast adds the same
        // key again without effect.
        addPendingDownload(key);

        return true;
    }

    private void saveCache(String filename) { startSaver(filename, cache); }

    private void saveCurrent() {
        // Registered first so the map can be found under currentFilename even if it was never
        // registered.
        registerCache(currentFilename, cache); //in case it's not yet registered
        saveCache(currentFilename);
    }

    /**
     * An empty name is ignored and the current name is a no-op. With no current file, the next
     * file is adopted and the entries in memory are kept. Otherwise the current map is saved under
     * its own name, then the next file is set up without merging.
     */
    public final void switchCacheFile(final String nextFile) {
        if (nextFile.length() > 0) {
            if (cache != null) {
                if (nextFile.equals(currentFilename))
                    return; //no change
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(nextFile, true);
                    return;
                }
                saveCurrent();
            }

            setCurrentFile(nextFile, false);
        }
    }

    public final void mergeAndDeleteCache(String filename) {
        // Skips empty names, files already marked not found, and the current file. loadingFilename
        // is not set here, so a merge load neither blocks normal loads nor is blocked by them; its
        // result goes to the merge branch of AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            final Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            load.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
            startService(load);
        }
    }

}
