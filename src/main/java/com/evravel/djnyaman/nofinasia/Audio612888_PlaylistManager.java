/*
 * Runs playlist load, expand and save requests as an IntentService, so requests are handled one at
 * a time on its worker thread, while cancel requests are acted on earlier in onStartCommand on the
 * main thread. A load reads a stored playlist through a PlaylistStore, checks its age and
 * publishes it. An expand builds a new playlist from string-array resources, carrying over the
 * current playlist's metadata, and can save it afterwards. A save writes the current playlist to a
 * file. Each status change goes through setStatus, which also writes it to shared preferences so
 * the static isLoading, isSaving and isExpanding checks can read it. Results and errors go out as
 * local broadcasts, and the static currentPlaylist holds the latest loaded or expanded playlist
 * for later expand and save requests.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612888_PlaylistManager extends IntentService {

    /**
     * This string names the shared preferences file and is the base of getActionPrefix(),
     * so changing it loses the persisted status.
     */
    private static final String PACKAGE_NAME_PREFIX = "com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PACKAGE_PREFIX = "com.evravel.djnyaman.nofinasia.PlaylistManager";
    /**
     * The stored value is the name of a PlaylistStatus constant. readStatus parses it with
     * valueOf, so renaming a constant makes valueOf throw IllegalArgumentException for a value
     * stored under the old name.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String INTENT_ACTION_SAVE = PACKAGE_NAME_PREFIX + ".action.SAVE";
    static final String INTENT_ACTION_LOAD = PACKAGE_NAME_PREFIX + ".action.LOAD";
    private static final String INTENT_ACTION_EXPAND = PACKAGE_NAME_PREFIX + ".action.EXPAND";
    private static final String INTENT_ACTION_CANCEL = PACKAGE_NAME_PREFIX + ".action.CANCEL";
    /**
     * Read from incoming load, expand and save requests, and also put on outgoing loaded, saved
     * and error broadcasts.
     */
    static final String INTENT_EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + ".extra.FILENAME";
    static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + ".extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if the extra is
     * absent, onHandleIntent uses one day.
     */
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_BROADCAST_ERROR = PACKAGE_NAME_PREFIX + ".broadcast.ERROR";
    static final String INTENT_BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String INTENT_EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + ".extra.STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; later expand and save requests read it from here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while a read or write may be running.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so it stays true for every later request handled
     * by this instance.
     */
    private volatile boolean cancelled;

    public Audio612888_PlaylistManager() {
        super("Audio612888_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio612888_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the store reports it was
     * cancelled or failed. In that last case no status is set here, so the status stays LOADING.
     * On success it sets FRESH and passes the playlist to AudioService before the caller
     * broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // A cancel arriving on the main thread during this call sets the store's state to
                // CANCELLED, which the check below and the caller both test.
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from before read(). A timestamp in the future gives a
                    // negative age, which counts as stale. With one day allowed, a file stamped
                    // 90,000,000 ms before now is stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads shared preferences rather than the status field, so other components can call it
     * without a running instance. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PACKAGE_NAME_PREFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast constant starts with this prefix, which ends in a dot.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME_PREFIX + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error broadcast.
     * A successful write ends at SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves a running write alone instead of cancelling
        // it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            if (false) throw new IOException();
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. Because persistStatus commits synchronously,
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes on the calling thread and blocks until the write is done, unlike apply();
     * here that is the worker thread.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PACKAGE_NAME_PREFIX, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Carries the current status name, so receivers can tell which step failed. The filename and
     * playlist id are only added when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is set before any broadcast
        // is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish when the status is SAVING. Otherwise a running
        // read or write is marked cancelled, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty name moves
                // the status straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This runs after loadPlaylist returns, so a cancel that arrived during the read
                // is reported as CANCELLED_LOADING rather than as a loaded or not-loaded playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the store itself reported cancelled or
                    // failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy of the static field, so a setCurrentPlaylist call during the expand
                // does not change the source.
                final Playlist input = currentPlaylist;
                if (input != null) {
                    final String id = input.id;
                    // Each of these ids defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for an id it cannot find, so all four
                    // must name real array resources.
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A null filename passes this test, because only the empty string is excluded.
                    // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                    } else if (input != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(input.id, input.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander activeExpander = expander;
                                // Carry the playlist's metadata over to the expanded playlist
                                activeExpander.author = input.author;
                                activeExpander.artwork = input.artwork;
                                activeExpander.description = input.description;
                                activeExpander.genre = input.genre;
                                playlist = activeExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build is reported as CANCELLED_EXPANDING, even if
                    // build() returned a playlist, and the result is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, not the expanded one, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(input);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE request writes the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same request after the expanded broadcast, so the
                        // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as a cancel arrives, even while the worker is busy, so
     * cancellation does not wait in the queue. The cancel intent is still passed to super, which
     * queues it, and onHandleIntent then does nothing with it. stopSelf() stops the service, which
     * leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
