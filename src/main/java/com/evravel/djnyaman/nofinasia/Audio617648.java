/*
 * Shows one playlist in a RecyclerView above a player bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloads for each row. The list is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio617648_PlaylistManager, whose local broadcasts hand the result back through
 * PlaylistManagerReceiver. Commands mostly reach the player as started intents, while its state
 * comes back as local broadcasts to AudioServiceReceiver and as direct calls on the bound object
 * that redraw the seek bar, times, title and buttons. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so the bind flags and receiver
 * fields must stay paired across the two. Row context menus, dialogs 2 and 3, and permission
 * requests carry track indexes and sound types between calls through pending fields.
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

/**
 * Activity that shows a playlist and allows playing items.
 */
public class Audio617648
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean debug = true;

    /**
     * Shared by all instances of the class; isParentReachable asks it whether the parent named
     * material can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Visual State
    //

    protected RecyclerView recyclerView;              // reference to the recycler view
    /**
     * Besides laying out rows, it is used by saveListPosition to read the first fully visible row
     * and by restoreListPosition to scroll back to it under the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;  // object that supports recycler view layout
    /**
     * Refresh action found by onCreateOptionsMenu. It stays null before the menu exists and when
     * the menu drops the refresh entry, and then showRefreshItem only records progressPending
     * instead of expanding it.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog (id 2) is meant to be on screen. showTrackInfo sets it, the
     * dialog's OK and cancel clear it, it is saved across recreation, and onPrepareDialog fills
     * the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track info text. onSaveInstanceState reads it from the dialog's
     * ScrollView, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it
     * to 0 for a newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's content. fillTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    //
    // Broadcast Receivers
    //

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    //
    // Track info lookup
    //

    AudioItem pendingItem;
    /**
     * Lookup running for pendingItem. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo nulls it once a result is shown.
     */
    MediaInfoTask infoTask;
    /**
     * Uri whose stream metadata lookup is recorded as bad; onPrepareDialog skips a new request for
     * it and shows empty stream info. Being volatile, a write made on another thread is seen by
     * the main thread that reads it.
     */
    volatile String lastBadUrl;

    //
    // Playlist state
    //

    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected and refreshList to run with both a list and a
     * service starts track 0 and clears it. onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private boolean retainedInstance;
    /**
     * Text last given to setTrackTitle, kept even when no view exists. Comparing it with the
     * no_track string decides whether the service's now-playing text or a blank replaces the
     * title.
     */
    private String statusText;
    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu acts on it, and it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    //
    // Data Models
    //

    private Playlist playlist;
    /**
     * The seek bar, time views, title and buttons are looked up lazily on first use. onStop nulls
     * seekBar and titleView, and playTrack nulls titleView, so a later refresh looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheCallback cacheHelper;

    //
    // Options
    //

    int appLabelRes = -1;
    /**
     * Sound type 1, 2 or 3 for ringtone, notification or alarm, or -1 when no request waits. With
     * pendingTrackIndex it survives a permission prompt or a trip to the settings screen, and it
     * is reset to -1 when the request finishes or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    //
    // Helpers
    //

    private View trackInfoView;
    /**
     * Created on first use by showToast and then reused with new text, so one Toast object serves
     * all the mode messages.
     */
    private Toast toast = null;

    //
    // Tinting
    //

    private int swatchColor;
    /**
     * Tint for play, pause, previous, next, title and times, and for a mode indicator whose mode
     * is on. applyToolbarColors replaces the default with the toolbar's foreground or theme text
     * color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for mode indicators whose mode is off; applyToolbarColors derives it from the toolbar
     * theme and activeColor, or sets it equal to activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    //
    // Service
    //

    private boolean serviceBound = false;
    /**
     * Bound AudioService, or null before the first connection and after onDestroy. Most callers
     * test it for null before use.
     */
    private AudioService audioService;
    /**
     * True from the moment a bind to AudioService is asked for, connected or not. It keeps onStart
     * from binding a second time while a bind is pending, and lets onStop unbind a pending bind
     * too.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    //
    // Feature flags
    //

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * These flags fix which entries appear. shareEnabled false keeps group 4 out of row menus and
     * ignores it in onContextItemSelected, and shareMenuEnabled false removes the share option
     * from the options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper whichever thread posts them.
     */
    private final Handler handler = new Handler();
    private int lastRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * whichever of onServiceConnected and refreshList first runs with both a playlist and a bound
     * service, and each path resets it to -1.
     */
    private int autoPlayTrack = -1;

    // //// AudioService ////

    private ServiceConnection audioConnection = new ServiceConnection() // constructs a ServiceConnection to Audio service
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The service is read through the binder's reference; the later steps test
            // audioService for null, while serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;    // we are now successfully bound!
            // Redraws the player bar before the playlists are reconciled, using the list the
            // activity holds at this moment.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                // Start the blinking if we are showing the current time
                startBlink();
            }

            // Reconciles the two lists. When the service holds the same non-empty list, the
            // activity adopts the service's object so both share one current index and order; when
            // the service holds none or an empty one, it takes the activity's list. A different
            // non-empty list in the service is left in place.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist; // update the activity playlist reference to the adapter object
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Get the service playlist updated if it is not already
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent's "AutoPlayTrack" extra wins over
                // autoPlayFirst. Both are reset so a later reconnection does not start playback
                // again. A recreated activity leaves this list's own playback alone.
                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshList, a service playing another list is interrupted here,
                    // since only isStopped and list identity are checked. Example: the service
                    // plays another playlist and autoPlayTrack is 3, so playTrack(3) switches it
                    // to this list.
                    if (audioService.isStopped() || !playlist.isSamePlaylist(servicePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // autoPlayFirst starts track 0 without checking whether the service is already
                    // playing.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Runs even without a playlist or service, so the indicators show the stored shuffle
            // and repeat modes.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared. onStop still unbinds afterwards because
            // serviceBindRequested stays set from the bind in onStart or playTrack.
            serviceBound = false;
        }
    };

    // //// CacheService ////

    private ServiceConnection cacheConnection = new ServiceConnection() // constructs a ServiceConnection to Cache service
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;    // we are now successfully bound!
            // The activity's own cache file is switched in only after mergeAndDeleteCache has
            // handled the shared name, and the sync task starts after both calls.
            cacheService.mergeAndDeleteCache("audio_cache.dat");
            cacheService.switchCacheFile("Audio617648_cache.dat");
            // A new CacheSyncTask is made on each connection and cancelled in onStop. Its activity
            // field must be set before execute, since doInBackground reaches the playlist and both
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio617648.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips the time view between visible and invisible at the timer's rate.
            // resetBlink stops the timer and forces the view visible, and nothing happens before
            // the view has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the current time, then re-posts itself on the seek bar only if isPlaying is still
     * true, so pausing or stopping ends the loop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // get current seek progress and update seek bar and time text
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives -1 while
                    // the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item through the listening_to string. Without a title the uri alone
     * is used. With a title, any non-empty album, artist and year follow in parentheses in that
     * order, comma-separated, and a remote item's uri follows after a space. Example: title Intro,
     * album Live, artist Band, no year and a local file give Intro (Live, Band). A null item, or
     * an empty title and uri, passes an empty string to the format.
     */
    private String describeItem(AudioItem audioItem)
    {
        String whatItem = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() == 0)
            {
                String src = audioItem.uri;
                if (src != null && src.length() > 0)
                {
                    whatItem = audioItem.uri;
                }
            }
            else
            {
                whatItem = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    whatItem += " (";
                    if (hasAlbum)
                    {
                        whatItem += album;
                        if (hasArtist)
                        {
                            whatItem += ", " + artist;
                        }
                        if (hasYear)
                        {
                            whatItem += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        whatItem += artist;
                        if (hasYear)
                        {
                            whatItem += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        whatItem += year;
                    }
                    whatItem += ")";
                }
                if (audioItem.isRemote())
                {
                    if (whatItem.length() > 0)
                    {
                        whatItem += " ";
                    }
                    whatItem += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, whatItem);
    }

    /*
     * Sets a ringtone, notification, or alarm sound to the specified track,
     * asking for permission to write to external storage first if needed.
     */
    private void setTrackAsSound(int type, int trackIndex)
    {
        // Save the pending state so that we can use it later if we have to prompt for permission
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission to write to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need access to the external storage and ask the user to grant it.
                String prompt = getString(R.string.file_save_permission_request);
                // OK requests the permission with the sound type as request code, so
                // onRequestPermissionsResult maps 1, 2 or 3 back to a RingtoneManager type. Cancel
                // is reported to this same listener and clears the pending state.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio617648.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                // Reset our pending status
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Reset our pending status
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(prompt, onClick, onCancel);
            }
            else
            {
                // We do not need a rationale, so just go ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Nothing is set yet; the outcome of the permission request arrives in
            // onRequestPermissionsResult, which reads pendingTrackIndex.
            return;
        }

        // If we got here we already have permission to write to external storage, so just set the ringtone
        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
        // Type codes 1, 2 and 3 are the same numbers as the ringtone, notification and alarm
        // context menu groups. Any other value sets nothing but still clears the pending state
        // below.
        switch (type)
        {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(trackIndex, ringtoneType);
                break;

            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(trackIndex, ringtoneType);
                break;

            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(trackIndex, ringtoneType);
                break;

            default:
                break;
        }

        // Reset our pending status
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio617648_PlaylistManager to load the saved JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The result comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.action.LOAD", null,
                this, Audio617648_PlaylistManager.class);
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio617648_playlist.json");
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. With stream metadata, the title gains the song title
     * after two line separators when there is one, and the stream section lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared here, so the dialog hides those sections whichever branch runs.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo metadata)
    {
        String shoutcastText;
        // An identity check against ShoutcastInfo.empty(); that value, like null, shows only the
        // item's title and description.
        if (metadata != null && metadata != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // A streamStatus of 0 selects the offline text; any other value selects online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup: infoTask and pendingItem are cleared at once, and the swap from progress
     * dialog 3 to info dialog 2 is posted to handler so the dialog work runs on the main thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog discards dialog 3 instead of merely dismissing it, so the next
                    // lookup gets a fresh progress dialog from onCreateDialog and a fresh
                    // onPrepareDialog pass that starts the task.
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    // A newly shown track starts at the top; only recreation brings back a scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Updates controls that show and allow editing the current playlist's shuffle mode.
     *
     * @param playMode The new value for the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playMode)
    {
        int modeColor;

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }
        // SHUFFLE keeps whatever icon is set and only tints it active. SEQUENTIAL and any unknown
        // value reset the icon, and tint it inactive.
        switch (playMode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeColor = inactiveColor;
                break;

            case SHUFFLE:
                modeColor = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * persists the mode name under PLAYLIST_MODE and shows the toast if one is given. Turning
     * shuffle on reorders the lists; turning it off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode playMode, String toastMessage)
    {
        Playlist servicePlaylist;
        if (playlist != null)
        {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playMode;
            // The service list is shuffled only when isSameOrder is false against the activity's
            // list. After onServiceConnected adopts the service playlist both fields point to one
            // object, which the shuffle above has already reordered.
            if (playMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameOrder;
                if (playlist != null)
                {
                    sameOrder = servicePlaylist.isSameOrder(playlist);
                }
                else
                {
                    sameOrder = false;
                }
                if (!sameOrder)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes to disk before returning, and the next getShuffleMode call reads
                // the new name.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Updates controls that show and allow editing the current playlist's repeat mode.
     *
     * @param repeatMode The new value for the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int modeColor;

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
        {
            return;
        }

        // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat
        // icon and differ in the color filter applied, inactive for OFF and active for ALL_TRACKS.
        switch (repeatMode)
        {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeColor = inactiveColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                modeColor = activeColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                modeColor = activeColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Repeat mode reaches the service through setRepeatMode rather than through its playlist, and
     * the activity's list gets the same value. The name is saved under REPEAT_MODE and read back
     * by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // Shows a message with OK and Cancel buttons; both buttons are reported to the same listener
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        // One listener serves both buttons, so callers switch on BUTTON_POSITIVE and treat the
        // other button as a refusal, while the cancel listener covers back or outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Pause shows only when the service plays this activity's list. Example: playing is true but
     * the service holds another playlist, so showPause is false, play is visible and pause is
     * gone.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the cache
     * service turns the name into a path and the file system is asked whether that file exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // True unless the url is the one whose metadata lookup last failed
    private boolean isNotLastBadUrl(String url)
    {
        // A null url counts as bad, so onPrepareDialog shows empty stream info without starting a
        // request.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Records the pending type and track, then asks before opening the system screen that grants
     * this package write-settings permission, with request code 50. onActivityResult rechecks the
     * permission and resumes through setTrackAsSound; a refusal or cancel clears the pending
     * state.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        // Save the pending state so that we can use it later when we return from the settings screen
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Explain why we need to write system settings and ask for permission.
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        // Response is handled in onActivityResult()
                        break;

                    default:
                        // Reset our pending status
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                // Reset our pending status
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, onClick, onCancel);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetSyncState();
                // When the service's content already equals the activity's current list, the index
                // search is skipped. Otherwise a service list that is a different playlist is left
                // alone, and the method returns before setPlaylist.
                if (!servicePlaylist.equalsContent(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the playing
                    // item; otherwise the playing item is looked up in the new list, first as an
                    // item, then by uri. Example: the track was at 4 but the reloaded list has it
                    // at 5, so indexOf gives 5 and that becomes the new list's current index. With
                    // no match the new list's index is left as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the new list, so rows and the playerState saved
                // by saveListPosition match the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarColor of -1 means none was given: the active color then comes from the toolbar
     * theme's text color, and stays as it was when no toolbar theme resolves. inactiveColor starts
     * equal to activeColor and takes the theme's inactive shade when a theme exists. Then play,
     * pause, previous, next, title and both times get the active tint, and the mode indicators
     * start inactive.
     */
    private void applyToolbarColors(final int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor; // default in case there is no toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order mounted storage, a playlist, a valid index, a track that is not a live
     * stream and, for ringtones, a phone; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * answers by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            // No external storage is mounted, so don't even try
            String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem;
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }
            else
            {
                audioItem = null;
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // A device without telephony can still set notification and alarm sounds; only
                    // the ringtone type is refused here.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing the given track in the currently loaded playlist.
     *
     * @param position the index of the track we want to play.
     */
    private void playTrack(int position)
    {
        // Moves the activity's list to the position, then reads the track through the adapter.
        // Only with both a track and a service does it attach the list to the service and start
        // the play action with TRACK_INDEX; otherwise only the index moves.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);    // move the current position in the playlist
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(position);
        }
        else
        {
            track = null;
        }
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Forgetting the cached title view makes refreshPlayerUi see it as null and rewrite
            // the title from the service's now-playing text.
            this.titleView = null;
            // A service object may exist while not bound, for example after a disconnect. The same
            // intent is then used to bind, and the UI refresh waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSetTypeName(int ringtoneType)
    {
        int setTypeId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                setTypeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                setTypeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                setTypeId = R.string.alarm_sound;
                break;

            default:
                String message = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(message);
        }
        return getString(setTypeId);
    }

    /**
     * Show the message in the track title line.
     *
     * @param message the message to show
     */
    private void setTrackTitle(final String message)
    {
        // statusText changes even when the view is missing, so later checks against no_track and
        // onSaveInstanceState see the intended text.
        statusText = message;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(message);
        }
    }

    /**
     * Makes a new playlist with the fixed name, AUTOMATIC load mode, the stored modes and the
     * class name as id, without calling fromResources, and sets it as the manager's current list.
     * Then EXPAND is started with the four resource arrays, the JSON file name and
     * SAVE_AFTER_EXPANDING true, and refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio617648_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio617648/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio617648_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617648_track_files);
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617648_track_titles);
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617648_track_descriptions);
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617648_track_types);
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio617648_playlist.json");
        intent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Sets up or updates the recycler view adapter for the playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as both the row click and the
        // context menu listener; later calls hand the current list to the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio617648));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored on every refresh, so a reloaded or expanded list returns
        // to the saved row.
        restoreListPosition();

        // Autoplay here needs both a list and a bound service; otherwise the request waits for
        // onServiceConnected. Unlike that path, a service playing another list is not interrupted:
        // playback starts only when the service is stopped, or paused on a different list.
        // Example: the service is paused on this same list with autoPlayTrack 2, so the request is
        // cleared without playing.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The shuffle and repeat modes are kept in this named file, while list position and player
     * state go to getPreferences, the activity's own file.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(
                "com.evravel.djnyaman.nofinasia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadRepeatMode supplies OFF when nothing is stored, so the playlist,
     * service and OFF fallbacks are reached when it returns null for lack of a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playMode = loadShuffleMode();
        if (playMode == null)
        {
            if (playlist != null)
            {
                playMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playMode = audioService.getShuffleMode();
            }
            else
            {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant, so renaming a constant breaks reading preferences saved under the old
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode playMode = null;
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as loadRepeatMode: a stored name must still be a ShuffleMode constant, or
            // valueOf throws.
            playMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return playMode;
    }

    /**
     * Scrolls to the row stored as listIndex, or to row 0 when none has been stored.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause to save the list position, player state and current track.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible the layout manager returns -1, and row 0 is stored instead.
        if (position == -1)
        {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    // The player state is stored by enum name with the current index beside it;
                    // without a list only the scroll row is written.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a service or a list; otherwise the answer is isSamePlaylist of the activity's
     * list against the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no runtime write-settings check, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Is this an Android phone capable of making phone calls?
     */
    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE is the
        // case that returns false.
        boolean result = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Shows the refresh progress, or remembers to show it once the menu item exists
    private void showRefreshItem()
    {
        // When the menu has not been created yet, progressPending is remembered instead.
        // onCreateOptionsMenu calls this again once refreshItem is found.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * bring back progress that has ended.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the player bar from the bound service, looking the seek bar up afresh and stopping
     * if it is absent. When the service is missing or plays another list, the bar is disabled and
     * zeroed, both times read 0:00, the title shows no_track, blinking stops and rows are redrawn.
     * Otherwise the bar is enabled and, once the service is prepared, sized to the duration and
     * moved to the position, with progressUpdater started while playing.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            String message = getString(R.string.no_track);
            setTrackTitle(message);
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (!audioService.isPrepared())
        {
            seekBar.setProgress(0);
        }
        else
        {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no status text exists or the line shows no_track, so an error or status set by a
            // broadcast survives a refresh.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
            {
                String message = audioService.getNowPlayingText();
                setTrackTitle(message);
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                String timeText = TimeFormatter.format(currentPosition);
                setCurrentTimeText(timeText);
            }
            else
            {
                seekBar.setProgress(0);
                String timeText = "0:00";
                setCurrentTimeText(timeText);
            }
            // A duration of -1 leaves the total time as 0:00.
            int audioLength = audioService.getDuration();
            String lengthText = "0:00";
            if (audioLength != -1)
            {
                lengthText = TimeFormatter.format(audioLength);
            }
            setTotalTimeText(lengthText);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        // A listener is installed on every refresh, replacing the previous one on this bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist()) // user seek modifies the service position only if the activity's playlist matches the service
                    {
                        audioService.seekTo(position);
                    } // show the new position with the thumb in any case
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar)
            {
            }
        });

        // Also runs when the service is not yet prepared, so the buttons follow isPlaying before
        // the bar has a duration.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /*
     * Save the current playlist. The playlist manager service writes the file
     * in response to the intent sent by the startService() call.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.action.SAVE", null,
                this, Audio617648_PlaylistManager.class); // explicit service
        playlistIntent.putExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio617648_playlist.json");
        // The list handed over is the activity's own object, set as the manager's current list
        // before the SAVE intent is started.
        Audio617648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping the timer alone could leave the time hidden in the middle of a blink, so the view
     * is made visible again.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a row of the playlist is clicked.
     *
     * @param position the positional index of the row in the recycler view that was clicked.
     */
    @Override
    public final void onRowClicked(final int position)
    {
        // Negative positions include RecyclerView's NO_POSITION value of -1.
        if (position < 0)
        {
            return; // bad position
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio617648");
    }

    /*
     * Called when a row in the recycler view is long pressed; adds the
     * context menu entries for the track.
     */
    @Override
    public final void onCreateRowContextMenu(final ContextMenu menu, final int position)
    {
        // Each entry uses the row position as its item id and a group id as its action, which
        // onContextItemSelected decodes. Example: a remote, downloadable, uncached track that is
        // not current on a phone gives track info (6), ringtone, notification and alarm (1 to 3),
        // play and download (11), download (12) and stream (15).
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Download and playback entries (groups 11 to 19) follow the row's cache state and the
        // player, as onContextItemSelected checks them.
        if (audioItem != null)
        {
            // Without a bound cache service the row is judged by CacheItem.empty().
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            // A row is current when the service holds this list and this row is its current index.
            // Pause also needs playback, stop needs a service that is not stopped, and play from
            // the beginning needs only the current row.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_remove_download);
            }
            else if (cacheItem.cached)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_play_download);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Play (14) is offered for cached or local items and stream (15) for uncached remote
            // ones; onContextItemSelected runs playTrack for both.
            if (isCurrent && audioService.isPlaying())
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            else if (cacheItem.cached || !audioItem.isRemote())
            {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            else
            {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            }
            if (isCurrent && !audioService.isStopped())
            {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (isCurrent)
            {
                menu.add(18, position, 0, R.string.audio_context_menu_beginning);
            }
        }
    }

    /**
     * Gets the resource id for the activity title used for analytics.
     *
     * @return A string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio617648_activity_title);
    }

    /**
     * Get the activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the fully qualified names of all the Activity classes that may be parents of this Activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when the user returns from the "Can modify system settings" screen.
     * Whether permission was granted is checked again here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; other codes
        // pass straight to the superclass.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // Values of -1 mean the request was already cleared. Otherwise setTrackAsSound
                    // goes on to check storage permission before setting the sound.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Reset our pending status
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play resumes the activity's list at its current index with player type 0, attaching the
        // list to the service first. An index of 0 is sent when there is no list, and nothing
        // happens without a bound service.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                audioIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio617648");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())    // if we are playing THIS playlist, just skip back in the service. Otherwise, operate ONLY on the activity list
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Only the selection moves; redrawing the rows shows the new current row
                    // without starting playback.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())    // if we are playing THIS playlist, just skip forward in the service. Otherwise, operate ONLY on the activity list
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so SEQUENTIAL turns shuffle on and any other mode
            // turns it off.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            }
            else
            {
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // the new mode.
            switch (repeatMode)
            {
                case OFF: // repeat this one track
                    String toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;

                case ONE_TRACK: // repeat all tracks
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;

                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * Handle context menu selections for playlist rows.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row index set by onCreateRowContextMenu, and the group id picks the
        // action. An id of -1 or an unknown group goes to the superclass. Group 6 shows progress
        // dialog 3, whose onPrepareDialog pass starts the lookup for pendingItem.
        int menuId = item.getItemId();
        if (menuId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6)   // track info
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null)
                {
                    this.pendingItem = audioItem;
                    showDialog(3); // get track info and then show track info
                }
            }
            return true;
        }

        boolean logPlayEvent = false;
        Intent intent = null;
        switch (groupId)
        {
            case 1: // set as ringtone
                // Sound entries first check write-settings permission. Without it
                // requestWriteSettings asks and onActivityResult resumes later; with it
                // setTrackAsSound goes on to the storage permission check.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(1, menuId);
                    }
                    else
                    {
                        requestWriteSettings(1, menuId);
                    }
                }
                break;

            case 2: // set as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(2, menuId);
                    }
                    else
                    {
                        requestWriteSettings(2, menuId);
                    }
                }
                break;

            case 3: // set as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSound(3, menuId);
                    }
                    else
                    {
                        requestWriteSettings(3, menuId);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            String listeningToDescription = describeItem(audioItem);
                            if (listeningToDescription.length() == 0)
                            {
                                String appName = AppInfo.getPlayerName(this, appLabelRes);
                                listeningToDescription = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // cache and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // IdGenerator gives the play and load PendingIntents separate request
                        // codes, since PendingIntents whose intents differ only in extras and
                        // share a request code would be reused instead of created.
                        int pendingId = IdGenerator.next();
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title when non-empty and a PendingIntent that
                        // loads the saved playlist file.
                        Intent playIntent = new Intent("com.evravel.djnyaman.nofinasia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_MANAGER_PREFIX", Audio617648_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio617648_PlaylistManager.createLoadIntent(this, "Audio617648_playlist.json");
                        playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service receives the download directly; otherwise a
                            // DOWNLOAD intent starts the cache service with autoplay set and the
                            // pending play intent attached.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            // The play event is logged once the download is queued, not when
                            // playback begins.
                            logPlayEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A plain download without autoplay, sent as an intent when the cache
                        // service is not bound.
                        if (cacheService == null)
                        {
                            intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(menuId);
                logPlayEvent = true;
                break;

            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // play from start
                if (audioService != null && playlist != null)
                {
                    // For the service's current track of this list, the service seeks to 0 and the
                    // cache service's stored progress for the row is reset; for any other row only
                    // that stored progress is reset. Rows redraw when either happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getTrackUri(menuId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getTrackUri(menuId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete from cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Logged once for play, stream and queued play-and-download choices.
        if (logPlayEvent)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio617648");
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617648_activity_title);

        // Replace the playback controls view stub with a playback controls view
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated before the button lookups below, so any buttons in the
        // music_controls layout can be found. setInflatedId(NO_ID) lets the inflated view keep the
        // id from its layout.
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            if (controlsViewStub.inflate() == null)
            {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);  // grab a reference to the recycler view widget set up in the XML file
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            this.appLabelRes = AppInfo.getLabelRes(this);
        }

        // true when track info is shown or still being fetched
        boolean trackInfoActive;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means a lookup was under
        // way, which counts as track info being active.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restored title text goes to the view at once, before any service connects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        //
        // Process intent
        //

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // autoPlayFirst is forced off here and nothing in this class sets it true, so automatic
        // playback on open comes from the AutoPlayTrack extra.
        autoPlayFirst = false;

        //
        // Set up the playlist
        //

        if (!Audio617648_PlaylistManager.isLoading(this))
        {
            // With the manager idle, an expandable list is loaded from its saved JSON, and
            // expanded if the manager reports it not loaded. Any other list is built at once from
            // the four resource arrays with the stored modes and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio617648_track_types, R.array.Audio617648_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // one day, unless track info is being shown
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else    // build the playlist directly from the resource arrays
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio617648/playlist_1";
                builder.fromResources(this, R.array.Audio617648_track_files, R.array.Audio617648_track_titles,
                        R.array.Audio617648_track_descriptions, R.array.Audio617648_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading, its broadcast will deliver the list. A fresh
            // start only works out whether the list is expandable, and an expansion in progress
            // shows refresh progress.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio617648_track_types, R.array.Audio617648_track_files);
            }
            if (Audio617648_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track window rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady passes other
        // colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Builds dialog 2, the track info view, inflated each time the dialog is created, and
        // dialog 3, an indeterminate progress dialog. Both are managed dialogs, so onPrepareDialog
        // fills or starts them whenever they are shown.
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the dialog
                        // so the next request builds a new one; with no task running, cancel only
                        // dismisses it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when needRefreshAction is set, and progress asked for
        // before the menu existed is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and drops the service reference; unbinding has already been
        // done in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // List position is saved before expansion so that refreshList can scroll back to
                // it after PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio617648");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a list; without one handled stays false and the item goes to
                // the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text is the service's now-playing text plus a remote item's uri when the
                // service is prepared, else describeItem for the list's current row, else
                // listening_to with the app's player name.
                String listeningToDescription = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningToDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningToDescription.length() > 0)
                        {
                            listeningToDescription += " ";
                        }
                        listeningToDescription += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningToDescription = describeItem(playlist.getCurrentItem());
                }
                if (listeningToDescription.length() == 0)
                {
                    String appName = AppInfo.getPlayerName(this, appLabelRes);
                    listeningToDescription = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToDescription);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices leave handled false, so the superclass result is returned after
                // the mode is set.
                Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playMode, null);
                break;

            case R.id.shuffle_mode_on:
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playMode, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The scroll row and player state are saved on every pause, so restoreListPosition finds
        // them after a reload.
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
                // Each of the five sections below shows its heading, line and text for a non-empty
                // value and hides all three otherwise; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }

                    {
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View headingView = trackInfoView.findViewById(R.id.album_heading);
                        View lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View headingView = trackInfoView.findViewById(R.id.year_heading);
                        View lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View headingView = trackInfoView.findViewById(R.id.description_heading);
                        View lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so that the scroll runs after the dialog has laid out
                                    // the new text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Chooses the lookup for the pending row. Live streams get one metadata request unless
            // their url is lastBadUrl, which shows empty stream info at once. Assets are read from
            // the APK; everything else is fetched by uri. Without a pending row the progress
            // dialog is removed and a toast shown.
            case 3: // getting track info
            {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        if (isNotLastBadUrl(trackItem.uri))
                        {
                            pendingItem = trackItem;
                            RemoteInfoTask streamTask = new RemoteInfoTask(new Audio617648_StreamInfoListener(this, trackItem));
                            infoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = trackItem;
                    InfoCallback tagListener = new Audio617648_TrackDetailsCallback(this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        infoTask = assetTask;
                        try
                        {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // Example: folder music and uri a.mp3 open music/a.mp3 from the
                            // assets; a null or empty folder opens the uri as it stands.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // show what the playlist knows about the track
                                handler.post(new Audio617648_ShowItemInfo(this, trackItem));
                            }
                            return;
                        }
                    }
                    FileMetadataTask metadataTask = new FileMetadataTask(tagListener);
                    infoTask = metadataTask;
                    metadataTask.execute(trackItem.uri);
                    return;
                }
                if (handler != null)
                {
                    handler.post(new Audio617648_ShowTrackInfoError(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the submenu entries that match the stored shuffle and
        // repeat modes; a repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkedId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types setTrackAsSound used, so each maps to its
        // RingtoneManager type; a denied or empty result sets nothing. The pending state is
        // cleared afterwards for every code.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset our pending status
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Called after onStop() when the activity is brought back; reloads or
     * re-expands an expandable playlist depending on its saved status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio617648_PlaylistManager.readStatus(this);
            // EXPANDED leads to a new expansion, SAVED reloads the saved file with a one-day
            // limit, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here must match those onCreate reads back; pendingItem is stored as a
        // Parcelable only while a lookup is pending.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll is read from the live dialog only while it shows; otherwise no value
                // is written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh progress should be shown once the menu is ready
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether or not we can refresh the playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and player type 0; the flag stops a second bind while the
        // first has not connected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.evravel.djnyaman.nofinasia.audio.action.START", null, this, AudioService.class); // explicit Intent
            bindIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers exist only between onStart and onStop, and the null checks keep a single
        // registration for each.
        if (audioServiceReceiver == null)
        {
            // Only receive broadcasts for the types of info we want from the AudioService
            IntentFilter intentFilter = new IntentFilter("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evravel.djnyaman.nofinasia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Only receive broadcasts from the SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Only receive broadcasts from the PlaylistManager
            IntentFilter intentFilter = new IntentFilter("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the bar from any service object already held, before this start's connection
        // callback arrives.
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio617648_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        // The sync task is cancelled; its loops check isCancelled between items and onPostExecute
        // skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // A bind still pending is released too. serviceBindRequested is reset with the unbind
            // so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service each time, connected yet or not.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next refresh look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor)
    {
        // A background color of -1 leaves the controls' background as it is; the foreground color,
        // -1 or not, goes to applyToolbarColors, which treats -1 as the theme default.
        if (bgColor != -1)
        {
            this.swatchColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // No feedback is shown for either result.
            if (!"com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's local broadcasts. LOADED and EXPANDED install the new list and
            // keep the service in step, NOT_LOADED starts an expansion, and ERROR can hide refresh
            // progress.
            String action = intent.getAction();
            if ("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceHasMatchingPlaylist compares against the playlist field, which the
                // assignment below replaces.
                boolean updateService = serviceHasMatchingPlaylist(); // need to check BEFORE loading

                // The stored modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist newPlaylist = Audio617648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved back at once.
                    savePlaylist();
                    // A service with no list or with this same list is given the new object, even
                    // when syncServicePlaylist returned early.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        // Start the blinking if we are showing the current time
                        startBlink();
                    }
                }
            }
            else if ("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = serviceHasMatchingPlaylist(); // need to check BEFORE loading
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist newPlaylist = Audio617648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Refresh progress ends even when no list came back.
                hideRefreshItem();
            }
            else if (!"com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, hiding refresh progress; valueOf throws for
                // a status name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.example.djnyaman.nofinasia.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // True when the service is bound and either has no playlist or has this activity's playlist
        private boolean serviceHasMatchingPlaylist()
        {
            // Example: a null service gives false, a service with no list gives true, and a
            // service holding a different playlist gives false.
            return !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts that arrive while the service plays another list are ignored, so this
            // activity's bar keeps its look.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED".equals(action))   // a track is to start/resume/pause/stop playback
            {
                String stateStr = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.STATE");
                // The state is parsed with valueOf, so the extra must carry the exact name of a
                // State constant.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows pause at once and resets the bar and time before a duration
                    // is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopped blanks the title unless it already shows no_track, which is left
                        // in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing redraws the whole bar, which also restarts progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows redraw after every state change so the current row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED".equals(action))   // sent periodically during playback
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.evravel.djnyaman.nofinasia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message =
                        intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) // when playback finishes, there is no message
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    // Text that arrives while the service is stopped is replaced by a blank unless
                    // the title already shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if (!"com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evravel.djnyaman.nofinasia.broadcast.ERROR".equals(action))
            {
                // Errors take the place of the track name in the title line; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio617648 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Nothing is checked without a list or a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null) // if the service is running
                {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() in place of a playing item.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) // if the item is in the cache
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // The cached flag stands only while storage is available and the
                                // file exists. A DOWNLOADED item without the flag becomes cached
                                // when its file is found and drops to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    // Missing storage also clears the flag, even when the file
                                    // exists.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Queued downloads need a network, and never start for live streams.
                                if (networkAvailable && state == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING status left on a row the service is
                                    // not playing becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update current item cache state
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                // The current row takes STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves it unchanged, and
                                // continue skips setting the changed flag.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else   // no service running
                {
                    // Without a service only the file checks run; play statuses and queued
                    // downloads are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.hasItem(url)) // if the item is in the cache
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached)
                            {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemCached(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemCached(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any item's cache state was written, which tells onPostExecute to redraw
            // the rows.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean booleanResult = (Boolean) result;
            // Runs on the main thread; a cancelled task, a false result or a missing RecyclerView
            // skips the redraw.
            if (!this.isCancelled() && booleanResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
