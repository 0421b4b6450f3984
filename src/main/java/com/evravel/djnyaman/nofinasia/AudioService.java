/*
 * Owns at most one MediaPlayer and moves through Stopped, Preparing, Playing and Paused. setState
 * reports each change as a STATE_CHANGED broadcast and copies it into the playlist. Commands
 * arrive through onStartCommand, and bound screens read state with the getters. A play request for
 * another playlist waits: it sends that playlist's load intent, listens for the manager's LOADED
 * broadcast, then takes the static loadedPlaylist. Finished tracks advance through the playlist,
 * and a network track that breaks off is prepared once more before the service gives up.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files and live streams by their URI. The screens bind to it (action START), hand it their
 * playlist and send it the actions below; it reports back through local broadcasts and runs in
 * the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Sent by name in the STATE extra and read back with valueOf, so the spelling is fixed. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts share this prefix; screens get the action names from the
     * getters because the constants are private.
     */
    private static final String PREFIX = "com.evravel.djnyaman.nofinasia.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * While a track plays, its position is broadcast once a second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The playlist a manager loaded last. The managers set it on their worker thread just before
     * their PLAYLIST_LOADED broadcast, which a waiting play request then reads on the main thread.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Where the next prepared track starts, in ms; used once. The service sets it when a
     * playing remote track breaks off, so the track goes on from there once prepared again.
     */
    public int resumePosition;
    /** True once a broken-off track was prepared again; a second failure of it then stops. */
    private boolean autoResume;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; every call that needs a ready player
     * checks it.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * This is the position from the latest update. It is kept because the player cannot be asked
     * for its position after an error.
     */
    private int lastPosition;

    // A play request that waits for its playlist to be loaded by the playlist's manager.
    private String pendingPlaylistId;
    /**
     * Index of the waiting request; it is used only when the load broadcast arrives.
     */
    private int pendingTrackIndex;
    /**
     * Non-null only while a request waits; cancelPlaylistLoadWait unregisters it.
     */
    private BroadcastReceiver playlistLoadReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once the state leaves Playing, and removeCallbacks stops
            // it at once.
            if (state == State.Playing && prepared) {
                lastPosition = player.getCurrentPosition();
                broadcastPosition(lastPosition);
                // Each run schedules the next one POSITION_INTERVAL_MILLIS later.
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by a playlist manager on its worker thread after it loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it expanded: a loaded
     * copy of that playlist is then out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a loaded copy of the same playlist is dropped; a different one stays available to a
        // waiting request.
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist from Android O on. Creating one with an existing id does not
        // add a second one, so a repeated onCreate is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT do nothing without a playlist or when the playlist cannot move.
            if (playlist != null && playlist.moveToPrevious()) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The order is: stop waiting for a load, stop position updates, release the player, then
        // drop the notification.
        cancelPlaylistLoadWait();
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playing track carries on; its state moves to the new playlist, and a different one
     * that is let go shows as stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes over the service's current state.
            playlist.playerState = state;
        }
    }

    /** The track last given to the player; null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current track comes over the network rather than from the APK or a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    /**
     * Plays TRACK_INDEX of the service's playlist (-1: its current track, else the first). A
     * request naming another playlist (PLAYLIST_ID) first has that playlist loaded through the
     * PLAYLIST_LOAD_INTENT of its manager, whose broadcasts start with PLAYLIST_MANAGER_PREFIX.
     */
    private void onPlayRequest(Intent intent) {
        // -1 is used when the extra is absent.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new request always replaces one that is still waiting.
        cancelPlaylistLoadWait();

        // A missing id, or the id of the current playlist, plays directly from the current
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Without a load intent or a prefix, the request ends here and nothing plays.
            if (loadIntent != null && managerPrefix != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
                filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistLoadReceiver = new PlaylistLoadReceiver();
                broadcastManager.registerReceiver(playlistLoadReceiver, filter);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled PendingIntent ends the wait at once.
                    cancelPlaylistLoadWait();
                }
            }
            return;
        }

        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        // -1 picks the current index. A valid index is taken as it is. For 5 tracks, an index of
        // 10 falls back to moveToNext, and nothing plays if the playlist cannot move.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
            return;
        }

        AudioItem item = playlist.getCurrentItem();
        // A track that is still preparing has prepared false, so it is prepared again from
        // scratch.
        if (prepared && AudioItem.areSame(item, currentItem)) {
            // The track in the player: a paused one goes on, a playing one is left alone.
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                // Position updates and the notification stopped at pause, so they are restarted
                // here.
                startPlaying();
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new one is made, and the retry flag is cleared so
        // each new track gets its own one retry.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        autoResume = false;
        currentItem = item;
        // The URI is shown when the title is empty.
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        // A downloaded track plays from its file.
        String file = AudioCacheService.getCachedFile(item.uri);
        // A downloaded copy plays from its file and does not count as streaming, so the error
        // retry applies only to network playback.
        streaming = file == null && item.isRemote();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Folder songs and uri a.mp3 give songs/a.mp3; a null or empty folder gives a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(file != null ? file : item.uri);
            }
        } catch (IOException e) {
            // A missing asset also lands here, because openFd throws FileNotFoundException, which
            // is an IOException.
            fail();
            return;
        }

        // TRACK_CHANGED and the new text go out before the state turns Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(State.Preparing);
        // onPrepared or onError follows on this thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The resume position is used once and then reset. 0 means start from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(State.Playing);
        startPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops when the playlist reports no next track for an automatic advance.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * A streamed track that breaks off while playing is prepared once more and goes on where it
     * was (a live stream from its start). Any other failure stops with an ERROR broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (prepared && !autoResume && streaming) {
            // A live stream restarts from 0. A file resumes from the last update, which can be up
            // to a second old: a break at 62.5 s with an update at 62.0 s resumes at 62000 ms.
            resumePosition = currentItem.type.isLiveStream() ? 0 : lastPosition;
            prepare(currentItem);
            // This is set after prepare because prepare clears the flag.
            autoResume = true;
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (prepared) {
            lastPosition = mp.getCurrentPosition();
            broadcastPosition(lastPosition);
        }
    }

    private void pause() {
        // Pause works only from Playing; a track that is still preparing ignores it.
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(State.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        setState(State.Stopped);
        // The empty text is broadcast so screens blank their display, unlike fail, which keeps it.
        nowPlayingText = "";
        broadcastNowPlayingText();
        stopForeground(true);
        // A bound service keeps running until its clients unbind, even after stopSelf.
        stopSelf();
    }

    /** Stops with an ERROR broadcast naming the track; it comes last so its text stays shown. */
    private void fail() {
        // The message is built first, from the track text that was just shown.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        setState(State.Stopped);
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        // Clearing prepared first keeps the getters from touching a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Position updates and the foreground notification, while playing. */
    private void startPlaying() {
        handler.removeCallbacks(positionUpdater);
        // Removing before posting keeps a single updater chain.
        handler.post(positionUpdater);
        // Repeated startForeground calls with the same id update the one notification.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    /** Tapping the notification opens the screen of the playlist: its id is the screen's class name. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, nowPlayingText))
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses an
            // instance already at the top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT keeps one PendingIntent and replaces its extras
            // on each rebuild.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // This keeps the playlist's copy of the state in step with the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void cancelPlaylistLoadWait() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        // pendingTrackIndex is left as it is; it is read only while a receiver is registered.
        pendingPlaylistId = null;
    }

    /** Takes the playlist a waiting play request asked for, once its manager has loaded it. */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is read before cancelPlaylistLoadWait clears it.
            String playlistId = pendingPlaylistId;
            cancelPlaylistLoadWait();
            Playlist loaded = loadedPlaylist;
            // NOT_LOADED, a missing playlist, or a playlist with another id just ends the wait,
            // and nothing plays.
            if (intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null && loaded.id != null
                    && loaded.id.equals(playlistId)) {
                setPlaylist(loaded);
                playTrack(pendingTrackIndex);
            }
        }
    }
}
