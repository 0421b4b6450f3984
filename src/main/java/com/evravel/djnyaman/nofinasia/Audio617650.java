/*
 * An activity that shows one playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService. It also tracks downloads and cached files through a bound
 * AudioCacheService. Loading, expanding and saving the playlist are handed to
 * Audio617650_PlaylistManager as started-service intents, and the results come back as local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * it. When a service connects, the screen's playlist is reconciled with the service's, or a
 * CacheUpdateTask checks the cache state against the disk. The fields playlist, audioService and
 * audioCacheService are shared by the receivers, the connections and the UI handlers, and
 * requestCode with requestTrack carry a ringtone request across permission prompts.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio617650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Runs on a worker thread and walks the playlist by index, calling setters on
         * audioCacheService. It returns Boolean true when at least one change that affects a row
         * was recorded. It reads the activity field, so that field must be set before execute().
         * With a bound audio service it also matches row status to the player. Without one it only
         * checks whether cached files still exist. The loop checks isCancelled before each item,
         * so the cancel in onStop ends a pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, changed stays false,
            // and onPostExecute does not redraw.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network availability are read once, so the whole pass works from one
                // snapshot even if either one changes midway.
                boolean cacheEnabled = NetworkChecker.isStorageAvailable();
                boolean downloadEnabled = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    // When the service is playing another screen's playlist, each row is compared
                    // against AudioItem.empty() instead of the real track. isCurrentPlaylist is
                    // also false, so the player-status block further down is skipped for every
                    // row.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached loses the flag when its file is gone
                                // or storage is unavailable. For example, with storage unmounted
                                // cacheEnabled is false, and every cached row is set back to
                                // uncached in one pass.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only while the network is up,
                                // and only for downloadable items that are not live streams.
                                // Starting a download does not set changed, because the cache
                                // service takes the row from there.
                                if (downloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the row the service is on, status follows the player: STREAMING
                            // or PLAYING while it plays, PAUSED while paused, and unchanged in any
                            // other state. This block runs even when the cache service has no
                            // entry for the uri.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // When the audio service is not bound, only the existence of files is checked.
                    // Statuses are not synced and no queued download is started.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // continue skips the changed = true at the end of the
                                        // block, so only entries that were actually updated
                                        // trigger a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheInstance = activity.audioCacheService;
            }
            // The flag is boxed because the task is a raw AsyncTask, and onPostExecute casts it
            // back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the whole list only for a run that was not cancelled
         * and recorded a change, and only while the RecyclerView and its adapter exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The owning activity, assigned by cacheConnection before execute(). doInBackground
         * dereferences it without a null check, so the order matters.
         */
        Audio617650 activity;
    }
    /**
     * Updates the player controls from the AudioService broadcasts registered in onStart. Every
     * action is ignored unless isCurrentPlaying holds, so playback of another screen's playlist
     * does not touch this screen's controls. Before the service is bound, isCurrentPlaying is
     * false and nothing is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio617650.this.isCurrentPlaying()) {
                if ("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.STATE");
                    // The STATE extra must be the name of an AudioService.State value. Enum
                    // valueOf throws on an unknown name and on a null extra.
                    switch (AudioService.State.valueOf(state)) {
                        case Playing:
                            Audio617650.this.updatePlayerUi();
                            Audio617650.this.updatePlayPauseButtons(true);
                            Audio617650.this.stopTimeBlink();
                            break;
                        // Preparing means a new track is loading. The title is taken from the
                        // service, and the seek bar and time go back to zero because the new
                        // duration is not known yet.
                        case Preparing:
                            if (Audio617650.this.audioService != null) {
                                Audio617650.this.setTrackTitle(Audio617650.this.audioService.getNowPlayingText());
                            }
                            Audio617650.this.updatePlayPauseButtons(true);
                            Audio617650.this.stopTimeBlink();
                            if (Audio617650.this.seekBar != null) {
                                Audio617650.this.seekBar.setProgress(0);
                            }
                            Audio617650.this.setCurrentTime("0:00");
                            break;
                        // The seek bar is looked up again because onStop sets the field to null
                        // and this broadcast can arrive before updatePlayerUi runs.
                        case Stopped:
                            if (Audio617650.this.seekBar == null) {
                                Audio617650.this.seekBar = (SeekBar) Audio617650.this.findViewById(R.id.seekbar);
                            }
                            if (Audio617650.this.seekBar != null) {
                                Audio617650.this.seekBar.setProgress(0);
                            }
                            Audio617650.this.setCurrentTime("0:00");
                            Audio617650.this.updatePlayPauseButtons(false);
                            Audio617650.this.stopTimeBlink();
                            // If the title already shows the no_track text it is left alone. Any
                            // other text, such as an old track name, is cleared to an empty
                            // string.
                            if (Audio617650.this.statusText != null && !Audio617650.this.statusText.equals(Audio617650.this.getString(R.string.no_track))) {
                                Audio617650.this.setTrackTitle("");
                                break;
                            }
                            break;
                        // Only Paused starts the blinking time label. Playing, Preparing and
                        // Stopped all stop it, so the blink marks a paused track.
                        case Paused:
                            Audio617650.this.updatePlayPauseButtons(false);
                            Audio617650.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn so the row status icons
                    // match. recyclerView is set in onCreate before the receiver is registered in
                    // onStart.
                    RecyclerView.Adapter adapter = Audio617650.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio617650.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.evravel.djnyaman.nofinasia.extra.SEEK_POSITION", 0);
                        Audio617650.this.seekBar.setProgress(pos);
                        Audio617650.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio617650.this.getString(R.string.no_track);
                    } else if (Audio617650.this.audioService != null && Audio617650.this.audioService.getState() == AudioService.State.Stopped && Audio617650.this.statusText != null && !Audio617650.this.statusText.equals(Audio617650.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio617650.this.setTrackTitle(nowPlayingText);
                } else if (!"com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED".equals(action) && "com.evravel.djnyaman.nofinasia.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio617650.this.setTrackTitle(message);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send. The playlist itself comes from the static
     * Audio617650_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasServiceUsingMyPlaylist;
            String action = intent.getAction();
            if ("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before this.playlist is replaced, because afterwards the
                // check would compare against the new object. A bound service with no playlist
                // counts as using this screen's list.
                wasServiceUsingMyPlaylist = Audio617650.this.audioService != null && (Audio617650.this.audioService.getPlaylist() == null || Audio617650.this.audioService.getPlaylist().isSamePlaylist(Audio617650.this.playlist));
                // The modes are read before the swap, with preferences taking priority, so the
                // loaded playlist keeps the user's current shuffle and repeat choice rather than
                // whatever it carried.
                Playlist.RepeatMode currentMode = Audio617650.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode currentShuffle = Audio617650.this.getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio617650_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio617650.this.playlist = loadedPlaylist;
                    Audio617650.this.playlist.repeatMode = currentMode;
                    Audio617650.this.playlist.shuffleMode = currentShuffle;
                    // syncWithServicePlaylist moves the service's current track and state onto the
                    // new list and hands it to the service. The adapter, the icons and the saved
                    // copy are then updated in that order.
                    Audio617650.this.syncWithServicePlaylist(Audio617650.this.playlist);
                    Audio617650.this.updateAdapter();
                    Audio617650.this.updateModeIcons();
                    Audio617650.this.savePlaylist();
                    // If the service was on this screen's list, or had none, it is pointed at the
                    // replacement with the resume position cleared, so playback continues on the
                    // new object.
                    if (wasServiceUsingMyPlaylist) {
                        Audio617650.this.audioService.setPlaylist(Audio617650.this.playlist);
                        Audio617650.this.audioService.resumePosition = 0;
                    }
                    Audio617650.this.updatePlayerUi();
                    // updatePlayerUi does not restart the blink, so paused playback of this list
                    // gets its blinking time label back here.
                    if (Audio617650.this.audioService != null && Audio617650.this.isCurrentPlaying() && Audio617650.this.audioService.getState() == AudioService.State.Paused) {
                        Audio617650.this.startTimeBlink();
                    }
                }
            } else if ("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding it again from the
                // resource arrays. That later arrives as PLAYLIST_EXPANDED or ERROR.
                Audio617650.this.expandPlaylist();
            } else if ("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasServiceUsingMyPlaylist = Audio617650.this.audioService != null && (Audio617650.this.audioService.getPlaylist() == null || Audio617650.this.audioService.getPlaylist().isSamePlaylist(Audio617650.this.playlist));
                Playlist.RepeatMode currentMode = Audio617650.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode currentShuffle = Audio617650.this.getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio617650_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio617650.this.playlist = expandedPlaylist;
                    Audio617650.this.playlist.repeatMode = currentMode;
                    Audio617650.this.playlist.shuffleMode = currentShuffle;
                    Audio617650.this.syncWithServicePlaylist(Audio617650.this.playlist);
                    Audio617650.this.updateAdapter();
                    Audio617650.this.updateModeIcons();
                    if (wasServiceUsingMyPlaylist) {
                        Audio617650.this.audioService.setPlaylist(Audio617650.this.playlist);
                        Audio617650.this.audioService.resumePosition = 0;
                    }
                }

                Audio617650.this.stopRefreshAnimation();
            } else if (!"com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio617650.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Takes the AudioService out of the binder, refreshes the controls, and then reconciles the
     * two playlists. When both playlists exist, it plays a requested autoplay track once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. The steps below test audioService for
            // null before using it beyond updatePlayerUi.
            Audio617650.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding stays set here. Both flags are reset together in onStop.
            Audio617650.this.serviceBound = true;
            Audio617650.this.updatePlayerUi();
            if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist matches,
                // the activity switches to the service's object. Then both sides share one current
                // index and shuffle order, and the adapter is pointed at it. A non-empty but
                // different service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets this screen's list. Resume
                    // position and auto-resume are cleared so it does not pick up an old position.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index from the AutoPlayTrack extra wins over autoPlayPending.
                // Both are cleared so the autoplay happens only once. For example, an extra of 3
                // plays row 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons are refreshed even when no playlist exists yet, because they read the
            // saved preferences.
            updateModeIcons();
        }

        // Only the bound flag is cleared. The audioService field keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio617650.this.serviceBound = false;
        }
    };
    /**
     * On connect, mergeAndDeleteCache runs on the shared "audio_cache.dat" before switchCacheFile
     * moves the service to this screen's own file. Then a new CacheUpdateTask checks the rows
     * against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio617650.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio617650.this.cacheBound = true;
            Audio617650.this.audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            Audio617650.this.audioCacheService.switchCacheFile("Audio617650_cache.dat");
            // A new task is created on every connect because an AsyncTask can be executed only
            // once. activity is assigned before execute() because doInBackground reads it. onStop
            // cancels the task.
            Audio617650.this.cacheTask = new CacheUpdateTask();
            Audio617650.this.cacheTask.activity = Audio617650.this;
            Audio617650.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio617650.this.cacheBound = false;
            Audio617650.this.cacheCallback = null;
        }
    };
    /**
     * Null until cacheConnection connects. Several context-menu actions fall back to
     * started-service intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Passes the decision to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getLabelRes, and the share paths
     * use it for the fallback player name.
     */
    int appLabelRes = -1;

    /**
     * Service actions sent to Audio617650_PlaylistManager. PLAYLIST_NAME is given to both
     * Playlist.Builder paths, in onCreate and in expandPlaylist.
     */
    private static final String LOAD_ACTION = "com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.action.LOAD";
    static final String PLAYLIST_NAME = "Audio617650/playlist_2";
    private static final String EXPAND_ACTION = "com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.action.EXPAND";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;

    /**
     * The file the manager loads, saves and expands into. The play-after-download path also puts
     * it in the reload intent.
     */
    private static final String playlistFilename = "Audio617650_playlist.json";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. TrackInfoScrollY is
     * written only while the info dialog is showing.
     */
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String StatusText = "StatusText";

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows them, and
     * they survive recreation through the bundle keys above.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private SeekBar seekBar;

    /**
     * Ids for the managed dialogs opened with showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_SONG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * These values serve three purposes: runtime permission request codes, context-menu group ids
     * 1 to 3, and keys that setRingtoneWithPermission maps to RingtoneManager types.
     */
    private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_FOR_ALARM = 3;
    /**
     * Preferences file and keys for the repeat and shuffle modes. Shuffle is stored under the key
     * "PLAYLIST_MODE".
     */
    private static final String SHARED_PREF_NAME = "com.evravel.djnyaman.nofinasia.AudioActivity";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    /**
     * Activity-result code for the system write-settings screen. It differs from permission codes
     * 1 to 3, so the two callbacks cannot mix them up.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A live stream whose uri equals this value skips the remote info fetch and shows empty stream
     * data. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose details are being fetched and the task doing it. Both are cleared when
     * showTrackInfo runs, when the progress dialog is cancelled, and in onDestroy. The item is
     * also saved to the bundle.
     */
    AudioItem pendingItem;
    MediaInfoTask pendingInfoTask;
    /**
     * Inflated when the info dialog is created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 in either field means no ringtone request is waiting for a permission result.
     */
    private int requestCode = -1;
    private int requestTrack = -1;
    /**
     * Key in the activity's private preferences that stores the first fully visible row.
     */
    private static final String listIndex = "listIndex";

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Written next to the scroll index by saveListScroll.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Starts as STREAM and is replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True when the playlist is built by the manager's expansion instead of directly from
     * resources. It decides the save in onStop, the reload in onRestart and whether a refresh
     * action exists.
     */
    private boolean playlistIsExpandable;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Null before the menu is built or when refresh was removed. startRefreshAnimation then sets
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Both colors start at the same value and are replaced by applyThemeColors once the theme or
     * toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bindService
     * call until onStop, and it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries in the row context menu and
     * the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Flipped on every blink tick to toggle the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Handler() uses the looper of the thread that builds the activity, the main thread, so posted
     * dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheCallback cacheCallback;

    /**
     * When true, the first track plays once both the playlist and the service are ready. It is
     * cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * True while the track-info dialog is open. OK or cancel clears it. onCreate uses it to pass a
     * zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private boolean configChanging;

    /**
     * Non-null only between registration in onStart and unregistration in onStop, which keeps
     * registration from happening twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheUpdateTask cacheTask;

    /**
     * needRefreshAction keeps the refresh item in the menu. progressPending records that the
     * spinner was requested before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * Row index from the AutoPlayTrack intent extra. -1 means no autoplay was requested.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * Local broadcasts stay inside the app process. All three receivers register with this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True only when a service is bound and its playlist matches this screen's through
     * isSamePlaylist. This check gates most of the player UI updates.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so access counts as
     * given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as phone-capable. Only a device that reports PHONE_TYPE_NONE
     * is treated as unable to take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs the bound cache service to turn the file name into a path. A null or empty name counts
     * as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view as the spinner. When the menu is not built yet, it
     * records progressPending so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean animateLater = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            animateLater = true;
        }
        this.progressPending = animateLater;
    }

    /**
     * Also clears progressPending so a stopped spinner is not started again when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Resets or fills the seek bar, times, title and buttons depending on whether this screen's
     * playlist is playing. While playing, it starts the one-second progress updates and installs
     * the seek listener.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When nothing from this playlist is playing, the controls go back to zero, the title
            // shows no_track, the blink stops and the list is redrawn.
            if (this.audioService == null || !isCurrentPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Duration and position are read only once the service reports it is prepared. Before
            // that the bar is enabled but stays at zero.
            if (this.audioService.isPrepared()) {
                int progress;
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when there is no cached title view, no
                // status text, or the no_track text. An error or stream message already shown is
                // not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                progress = this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition or getDuration means unknown and is shown as "0:00".
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                progress = this.audioService.getDuration();
                if (progress != -1) {
                    setTotalTime(TimeFormatter.format(progress));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // progressUpdater posts itself again every 1000 ms for as long as the service
                    // reports playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // The listener is set again on each call. It seeks only for user drags while this
            // playlist is current, but it updates the time label for any drag.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio617650.this.audioService != null) {
                        if (Audio617650.this.isCurrentPlaying()) {
                            Audio617650.this.audioService.seekTo(progress);
                        }
                        Audio617650.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // Button state follows the service's playing flag, and updatePlayPauseButtons also
            // checks isCurrentPlaying.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Builds share text in the form "title (album, artist, year)" and leaves out the missing
     * parts. A remote item gets its uri added, and an untitled item falls back to its uri. For
     * example, title "T" with only artist "A" gives "T (A)", and a remote uri U gives "T (A) U".
     * The result is put into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = itemTitle + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            extra = extra + artist;
                            if (hasYear) {
                                extra = extra + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                extra = extra + year;
                            }
                        }
                    }
                    itemTitle = extra + ")";
                }
                // For remote items the uri follows the title after a space, so the shared text
                // points at the source.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    title = itemTitle + audioItem.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // With no item, or an item with no title or uri, the format gets an empty string. The
        // result then holds only the format's own text.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request and checks storage write permission. When it is missing, a rationale
     * dialog or a direct request goes out, and the permission result arrives in
     * onRequestPermissionsResult with requestType as its code. When it is already granted, the
     * ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        this.requestCode = requestType;
        this.requestTrack = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access is still missing.
        // requestCode and requestTrack are kept so the permission result can finish the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            // The rationale flag is true after an earlier denial. OK then requests with the stored
            // requestCode, and the negative button, any other button or a cancel drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio617650.this.requestCode = -1;
                                Audio617650.this.requestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio617650.this, new String[]{permission}, Audio617650.this.requestCode);
                                return;
                            default:
                                Audio617650.this.requestCode = -1;
                                Audio617650.this.requestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio617650.this.requestCode = -1;
                        Audio617650.this.requestTrack = -1;
                    }
                });
                return;
            }
            // The request code equals requestType, so onRequestPermissionsResult can map the
            // answer back to the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            return;
        }
        // Each request code maps to the RingtoneManager type it asks for.
        switch (requestType) {
            case REQUEST_PERMISSION_FOR_RINGTONE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_FOR_NOTIFICATION:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_FOR_ALARM:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path so a later activity or permission result cannot repeat the
        // request.
        this.requestCode = -1;
        this.requestTrack = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. It tells them apart by `which`.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null url counts as failed, so no remote fetch starts for it.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Can be called from an info-task callback, so the dialog work is posted to the main-thread
     * handler. The pending task and item are cleared at once, before the posted work runs.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio617650.this.removeDialog(DIALOG_PROGRESS);
                    String info;
                    // A null value, or the ShoutcastInfo.empty() instance compared by identity,
                    // shows only the item's title with no stream figures.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio617650.this.trackInfoTitle = audioItem.title;
                        info = "";
                    } else {
                        String NEW_LINE = System.getProperty("line.separator");
                        StringBuilder sb;
                        // A non-empty song title from the stream goes under the item title after
                        // two line breaks.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            sb = new StringBuilder();
                            Audio617650.this.trackInfoTitle = sb.append(audioItem.title).append(NEW_LINE).append(NEW_LINE).append(shoutcastInfo.getSongTitle()).toString();
                        } else {
                            Audio617650.this.trackInfoTitle = audioItem.title;
                        }
                        sb = new StringBuilder();
                        // A non-zero streamStatus selects the online label. The listener counts
                        // and bitrate follow, one per line.
                        sb.append(Audio617650.this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NEW_LINE);
                        sb.append(Audio617650.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(NEW_LINE);
                        sb.append(Audio617650.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(NEW_LINE);
                        sb.append(Audio617650.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(NEW_LINE);
                        info = sb.append(Audio617650.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
                    }
                    // Artist, album and year are set to empty so onPrepareDialog hides those
                    // sections, and the scroll starts at the top.
                    Audio617650.this.trackInfoShoutcast = info;
                    Audio617650.this.trackInfoArtist = "";
                    Audio617650.this.trackInfoAlbum = "";
                    Audio617650.this.trackInfoYear = "";
                    Audio617650.this.trackInfoDescription = audioItem.description;
                    Audio617650.this.trackInfoScrollY = 0;
                    Audio617650.this.showingTrackInfo = true;
                    // The first showDialog creates the dialog. Every showDialog then runs
                    // onPrepareDialog, which fills it from these fields.
                    Audio617650.this.showDialog(Audio617650.DIALOG_SONG_INFO);
                }
            });
        }
    }

    /**
     * Reads the saved first row, 0 by default, and scrolls to it. updateAdapter calls it each time
     * the list is rebound.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt(listIndex, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index,
     * then commits right away.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while one very tall row fills the
            // screen, so 0 is stored.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(listIndex, pos);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted value get the plain shuffle drawable in the inactive color.
     * SHUFFLE keeps whatever drawable is set and gets the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleSetting) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleSetting) {
                // SEQUENTIAL gets the inactive color and SHUFFLE the active one (see
                // applyThemeColors).
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and then on the service's playlist, updates the icon, saves
     * the choice and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleSetting, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleSetting;
            if (shuffleSetting == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleSetting;
            if (shuffleSetting == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // Once this playlist is shuffled, a service playlist already in the same order
                    // is not shuffled again. This happens when it is the same object adopted in
                    // onServiceConnected.
                    if (!servicePlaylist.isSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleSetting);
        // Saved so that getShuffleModeOrDefault returns it from now on. commit writes
        // synchronously.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREFERENCE_KEY, shuffleSetting.name());
                editor.commit();
            }
        }
        // The options-menu callers pass null, so they show no toast. The on-screen shuffle button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color. Any other value gets the inactive
     * icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon, saves the choice and
     * shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons read the saved preference first, so they match the stored choice even before a
     * playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service has no
        // playlist it skips the matching and gets the new list directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSyncState();
                // When the service's list has the same content as the current one, no index is
                // worked out and only the player state is copied. Otherwise the service's list
                // must be the same playlist as the new one, or the method returns and leaves the
                // service untouched.
                if (!servicePlaylist.equalsContent(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item. If not, the current item is looked up in the new list, first by item
                    // and then by uri. For example, if the service sits at index 4 while its track
                    // is now row 2, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the track is gone, leaves the
                    // new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show the correct playing or paused
                // marker.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service always ends up with the new playlist, and its resume position is
            // cleared.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Empty messages are ignored. The one Toast is created lazily and its text is replaced, so
     * rapid taps show only the latest message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the active color from the swatch, or from the toolbar theme's text color when -1 is
     * passed. If that theme id is 0, the previous activeColor is kept. The inactive color is
     * derived from it, then the player controls are tinted.
     */
    private void applyThemeColors(int adaptiveColor) {
        int toolbarTheme;
        // -1 means no adaptive color, so the toolbar theme's text color is used. inactiveColor is
        // always derived from whichever active color was chosen.
        if (adaptiveColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
            }
        } else {
            this.activeColor = adaptiveColor;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, previous, next and both time labels use the active color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here. updateShuffleIcon and updateRepeatIcon recolor
        // them by mode later.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone-capable device when the type is ringtone. Each failure shows a long
     * toast and stops. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds are
                    // allowed on devices without it.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the folder as well, since asset items are resolved
                    // relative to it, the same way onPrepareDialog builds asset paths.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three are valid. Any other type throws, including from the toast paths
                // in setRingtoneForItem.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both time setters look up their view once and keep it. When the view is not in the layout,
     * the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even when no title view exists. The receivers compare against it, and
     * it is saved in the bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Shows the pause button only when asked to show playing and this playlist is the service's.
     * Otherwise the play button is shown. Exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isCurrentPlaying()) {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and starts its play action with
     * the track index. With no service bound, only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so recyclerView must already exist. A null adapter item
        // stops the play.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            // Resume position and auto-resume are cleared so the chosen track starts from its
            // beginning instead of an earlier position.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind. The UI is
            // then refreshed from onServiceConnected, not here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * A named preferences file shared across instances. It is separate from getPreferences, which
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Returns OFF when the key is missing. A stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The saved preference wins whenever getPrefs returns a store. The playlist's mode, then the
     * service's, then OFF are used only when it does not.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617650_activity_title);
    }

    /**
     * Dispatches by view id. Play, pause and stop need a bound service and do nothing without one.
     * Previous and next go to the service when this playlist is playing, and otherwise only move
     * this playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play starts at the playlist's current index, or 0 with no playlist, with player type
            // 0, and logs a Play analytics event.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio617650");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is not playing, previous and next only move the local
                // current index and redraw. No playback starts.
                if (isCurrentPlaying()) {
                    Intent intentPrev = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intentPrev);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intentNext = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intentNext);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getShuffleModeOrDefault reports.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Makes the label visible again after stopping the timer, so a blink that was stopped
     * mid-cycle cannot leave the time hidden.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Each tick sets the time label visible or invisible from blinkVisible and then flips it.
     * BlinkTimer decides how often ticks come.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio617650.this.currentTimeView != null) {
                Audio617650.this.currentTimeView.setVisibility(Audio617650.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio617650.this.blinkVisible = !Audio617650.this.blinkVisible;
            }
        }
    });
    /**
     * The last title passed to setTrackTitle. It is compared with no_track to decide whether a
     * title may be replaced.
     */
    private String statusText;
    /**
     * Polls the service position for the seek bar and the time label. It posts itself again after
     * 1000 ms while playing and stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int progress;
            if (Audio617650.this.audioService != null && Audio617650.this.seekBar != null) {
                progress = Audio617650.this.audioService.getCurrentPosition();
                // On -1 the bar is given -1, which ProgressBar clamps to its minimum, and the
                // label shows "0:00".
                if (progress != -1) {
                    Audio617650.this.seekBar.setProgress(progress);
                    Audio617650.this.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    Audio617650.this.seekBar.setProgress(progress);
                    Audio617650.this.setCurrentTime("0:00");
                }
                if (Audio617650.this.audioService.isPlaying()) {
                    Audio617650.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Negative indexes, such as a row that is no longer bound, are ignored. Otherwise the track
     * plays and a Play event is logged.
     */
    @Override
    public final void onRowClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio617650");
    }

    /**
     * Each entry's item id is the row index and its group id selects the action that
     * onContextItemSelected handles. Track info needs a non-null item. The ringtone entry also
     * needs a phone-capable device.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem audioItem;
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification, alarm and share use groups 1 to 4, and groups 1 to 3 match
            // the REQUEST_PERMISSION_FOR constants.
            if (this.ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Download and playback entries (groups 11 to 19) follow the row's cache state and the
            // player, as onContextItemSelected checks them.
            if (audioItem != null) {
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                // One download entry is chosen by cache state. A queued or downloading item offers
                // removal, a cached one offers delete, and an uncached downloadable non-live item
                // offers play-and-download plus download.
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_remove_download);
                } else if (cacheItem.cached) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_play_download);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                // Pause is offered while this row is current and playing. Play is offered for
                // cached or local items, and stream for remote uncached items.
                if (isCurrent && this.audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                } else if (cacheItem.cached || !audioItem.isRemote()) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // Stop needs the row to be current and the service not stopped. Back-to-beginning
                // only needs it to be current.
                if (isCurrent && !this.audioService.isStopped()) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                if (isCurrent) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_beginning);
                }
            }
        }
    }

    /**
     * The item id carries the row index. -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        AudioItem audioItem;
        Intent shareIntent;
        Intent serviceIntent;
        if (itemId != -1) {
            String message;
            // Groups 1 to 3 follow the same path: with write-settings access, go straight to the
            // storage-permission step. Without it, open the system settings screen first, and
            // onActivityResult resumes the stored request.
            switch (menuItem.getGroupId()) {
                case REQUEST_PERMISSION_FOR_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSION_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_RINGTONE, itemId);
                        }
                    }
                    return true;
                case REQUEST_PERMISSION_FOR_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSION_FOR_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_NOTIFICATION, itemId);
                        }
                    }
                    return true;
                case REQUEST_PERMISSION_FOR_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSION_FOR_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_ALARM, itemId);
                        }
                    }
                    return true;
                // The share text is built from the row's item. If that text were empty, the player
                // name would be used. Nothing is sent when the playlist or item is missing.
                case 4:
                    if (this.shareEnabled) {
                        shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getPlayerName(this, this.appLabelRes));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Stores the item and opens the progress dialog. onPrepareDialog then starts the
                // matching info task.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                // Queues a download that plays the track when it finishes. The play intent carries
                // the row, the playlist id, the manager prefix, the title and a PendingIntent that
                // reloads the playlist file.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents distinct, because
                            // PendingIntent matching ignores extras.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.evravel.djnyaman.nofinasia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_MANAGER_PREFIX", Audio617650_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio617650_PlaylistManager.createLoadIntent(this, playlistFilename);
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is queued directly.
                                // Otherwise the same request goes out as a started-service
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio617650");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Download only, without autoplay. It uses the bound service when present,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service. There is no intent
                // fallback, so nothing happens without it.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Play and stream both go through playTrack. The service decides whether the track
                // is streamed.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio617650");
                    return true;
                // Pause and stop act only if the row is still the current track of the service's
                // playlist when chosen, since playback may have moved on after the menu opened.
                case 16:
                    if (this.audioService != null) {
                        boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null) {
                        boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                // For the current row the service seeks to 0 and the stored progress is reset. For
                // any other row only the stored progress is reset, which needs the cache service.
                // The list is redrawn only after an update.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file through the bound service, or with a DELETE intent while
                // unbound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and onActivityResult checks the outcome. The
     * negative button, any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.requestCode = type;
        this.requestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio617650.this.requestCode = -1;
                        Audio617650.this.requestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evravel.djnyaman.nofinasia"));
                        Audio617650.this.startActivityForResult(intent, Audio617650.REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        Audio617650.this.requestCode = -1;
                        Audio617650.this.requestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio617650.this.requestCode = -1;
                Audio617650.this.requestTrack = -1;
            }
        });
    }

    /**
     * Inflates the control bar, connects the buttons and the list, restores saved state, then
     * decides where the playlist comes from: a load already running, expansion by the manager, or
     * a direct build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoringTrackInfo;
        setToolbarTitle(R.string.Audio617650_activity_title);
        // With NO_ID the inflated view keeps the id declared in its own layout, so
        // onToolbarSwatchReady can find it as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The stop view is used without a null check, so the layout must contain R.id.stop.
        findViewById(R.id.stop).setOnClickListener(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelRes(this);
        }
        // A saved pendingItem means an info fetch was running before recreation, so it counts as
        // restoring track info even when the dialog was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString(LastBad7Html);
            this.pendingItem = savedInstanceState.getParcelable(GettingTrackInfo);
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            this.trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            this.trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            this.trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            this.trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            this.trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            this.trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            // The saved title is restored before the service connects, so it appears at once.
            this.statusText = savedInstanceState.getString(StatusText);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            this.needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            this.playlistIsExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        } else {
            restoringTrackInfo = false;
        }

        // An AutoPlayTrack extra of -1, or none at all, means no track is started on its own.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // When the manager is still loading, no new load starts. A fresh start only recomputes the
        // refresh flag, and the spinner comes back if an expansion is running.
        if (!Audio617650_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio617650_track_types, R.array.Audio617650_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // One day is the age limit passed for a fresh start. 0 is passed
                // instead while the track-info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays with
                // the saved modes. Its id is the class name, the same id expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_NAME;
                builder.fromResources(this, R.array.Audio617650_track_files, R.array.Audio617650_track_titles, R.array.Audio617650_track_descriptions, R.array.Audio617650_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {
            // With a saved bundle these flags were already restored above. Only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio617650_track_types, R.array.Audio617650_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio617650_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colors are used. onToolbarSwatchReady calls this again
        // with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use, with this activity as context, row listener and
     * context-menu listener, or gives the existing one the current playlist. It then restores the
     * scroll. With the service bound, it plays the requested track when the service is stopped, or
     * paused on another playlist.
     */
    final private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio617650));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            boolean isServicePlaylist;
            // autoPlayTrack is reset even when playback was skipped, because the service was busy
            // with this playlist, so the request does not fire later.
            if (this.autoPlayTrack >= 0) {
                isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending it returns early. autoPlayPending is already false on that
                // path.
                if (!this.autoPlayPending) {
                    return;
                }
                isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Builds the info dialog around trackInfoView. OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SONG_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio617650.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio617650.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel does extra work only while a task exists. Otherwise the dialog is
                        // simply dismissed.
                        if (Audio617650.this.pendingInfoTask != null) {
                            Audio617650.this.pendingInfoTask.cancel(true);
                            Audio617650.this.pendingInfoTask = null;
                            Audio617650.this.pendingItem = null;
                            Audio617650.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (artist, album, year, stream
     * data, description) is hidden when its text is null or empty. For the progress dialog, the
     * info fetch starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SONG_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        CharSequence title;
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = this.trackInfoTitle;
                        }
                        titleView.setText(title);
                    }
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the ScrollView can
                        // scroll only after layout has measured the new text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio617650.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            case DIALOG_PROGRESS:
                // Chooses the fetch by item type. A live stream uses RemoteInfoTask unless its uri
                // failed last time. An asset uses AssetInfoTask on a descriptor opened from the
                // assets. Anything else uses FileMetadataTask on the uri. With no pending item an
                // error runnable is posted.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastFailedUrl(item.uri)) {
                            this.pendingItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio617650_StreamInfoListener(this, item));
                            this.pendingInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingItem = item;
                    InfoCallback callback = new Audio617650_TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.pendingInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String rootFolder = this.playlist.folder;
                            // The folder, when set, prefixes the asset name. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3", and an empty folder
                            // gives just "a.mp3".
                            String path = rootFolder != null && !"".equals(rootFolder) ? rootFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio617650_ShowItemInfo(this, item));
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                    this.pendingInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(item.uri);
                    return;
                }
                // With no pending item, for example after state was lost, an error runnable is
                // posted instead of leaving the progress dialog open.
                if (this.handler != null) {
                    this.handler.post(new Audio617650_ShowTrackInfoError(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reads the player type, binds both services unless already bound or binding, registers the
     * three local receivers, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with its START action and player type 0. serviceBinding is
        // set first so a second onStart does not bind twice before the connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evravel.djnyaman.nofinasia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only on connection, so the cache service is bound on each onStart
        // until it connects.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so registration and unregistration stay paired.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache check, unbinds both services, unregisters
     * the receivers, drops cached view references and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while Audio617650_PlaylistManager.isSaving reports true, so a second
        // save request is not started alongside.
        if (this.playlistIsExpandable && !Audio617650_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending is released too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onStart binds the cache service each time, connected yet or not.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so that after a restart the title view and seek bar are looked up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The scroll position is saved on each pause, so restoreListScroll can return to it when the
     * list is rebound.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.configChanging = false;
    }

    /**
     * Cancels any info fetch so its callback does not try to open a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no swatch was found, so the control bar keeps its background and only the text
     * color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int adaptiveColor, int textColor) {
        if (adaptiveColor != -1) {
            this.toolbarColor = adaptiveColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the info-dialog fields and flags under the keys read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(GettingTrackInfo, this.pendingItem);
        }
        outState.putString(LastBad7Html, this.lastFailedUrl);
        outState.putBoolean(ShowingTrackInfo, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is saved as it is.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, this.trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, this.trackInfoTitle);
        outState.putString(TrackInfoAlbum, this.trackInfoAlbum);
        outState.putString(TrackInfoArtist, this.trackInfoArtist);
        outState.putString(TrackInfoYear, this.trackInfoYear);
        outState.putString(TrackInfoShoutcast, this.trackInfoShoutcast);
        outState.putString(TrackInfoDescription, this.trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, this.progressPending);
        outState.putBoolean(NeedRefreshAction, this.needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, this.playlistIsExpandable);
        outState.putString(StatusText, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The write-settings result is judged by canWriteSettings rather than resultCode. Granted
     * access resumes the stored request in the storage-permission step, and refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.requestTrack != -1) {
                    setRingtoneWithPermission(this.requestCode, this.requestTrack);
                }
            } else {
                this.requestCode = -1;
                this.requestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching ringtone type when the single permission was granted. Denial
     * does nothing. The stored request is cleared in every case, including other codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_RINGTONE:
                // Index 0 holds the single permission requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.requestTrack = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for an expandable playlist. The saved manager status decides whether to expand again
     * (EXPANDED) or reload (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            // EXPANDED reruns the expansion. SAVED reloads with the one-day age limit.
            PlaylistStatus status = Audio617650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, this, Audio617650_PlaylistManager.class);
        loadIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the modes
     * getShuffleModeOrDefault and getRepeatModeOrDefault report. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item stays only when shareMenuShown is true. Refresh stays only when
     * needRefreshAction is true, and a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set or cleared here, and startRefreshAnimation and
        // stopRefreshAnimation depend on it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A false success hands the item to the superclass. The repeat entries return false when there
     * is no playlist, and the shuffle entries after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                success = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio617650");
                break;
            // With a prepared service, the share text is its now-playing text plus the uri for a
            // remote item. Otherwise it is built from the playlist's current item. When that gives
            // nothing, the player name is used.
            case R.id.share:
                String message = "";
                String nowPlaying;
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getPlayerName(this, this.appLabelRes));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                break;
            default:
                success = false;
                break;
        }
        if (success || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, and the intent
     * carries only the file name. The playlist must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.action.SAVE", null, this, Audio617650_PlaylistManager.class);
        saveIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio617650_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Gives the manager an empty playlist with name, modes and id set, then sends EXPAND with the
     * four resource array ids and the file name. SAVE_AFTER_EXPANDING tells it to save the result.
     * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio617650_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        Audio617650_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617650_track_files);
        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617650_track_titles);
        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617650_track_descriptions);
        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617650_track_types);
        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
}
