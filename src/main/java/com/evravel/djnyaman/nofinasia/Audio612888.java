package com.evravel.djnyaman.nofinasia;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener for PlaylistAdapter. refreshPlaylistAdapter hands this instance to the adapter, so taps
 * on list rows come back into onRowClicked and long presses come back into onCreateRowContextMenu.
 */
public class Audio612888 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener  {

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is shown first and its preparation starts the fetch. showTrackInfo then
     * removes it and shows the details dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the storage permission request. Each one also serves as the value of
     * pendingPermissionType. onRequestPermissionsResult and the already-granted branch of
     * setRingtoneWithPermission both map it to a RingtoneManager type, for example 2 to
     * TYPE_NOTIFICATION.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the row context menu. Each menu item is added with one of these as its group
     * and the row position as its item id. onContextItemSelected switches on the group and reads
     * the row back from the item id, so each group must stay distinct from the others.
     */
    private static final int PLAYLIST_ROW_RINGTONE_MENU_GROUP_ID = 1;
    private static final int PLAYLIST_ROW_NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int PLAYLIST_ROW_ALARM_MENU_GROUP_ID = 3;
    private static final int PLAYLIST_ROW_SHARE_MENU_GROUP_ID = 4;
    private static final int PLAYLIST_ROW_TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int PLAYLIST_ROW_PLAY_DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int PLAYLIST_ROW_DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int PLAYLIST_ROW_REMOVE_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAYLIST_ROW_PLAY_MENU_GROUP_ID = 14;
    private static final int PLAYLIST_ROW_STREAM_MENU_GROUP_ID = 15;
    private static final int PLAYLIST_ROW_PAUSE_MENU_GROUP_ID = 16;
    private static final int PLAYLIST_ROW_STOP_MENU_GROUP_ID = 17;
    private static final int PLAYLIST_ROW_BEGINNING_MENU_GROUP_ID = 18;
    private static final int PLAYLIST_ROW_DELETE_MENU_GROUP_ID = 19;

    /**
     * Static, so every instance of this activity shares one checker. It is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the text last passed to setTrackTitle, even when the title view could not be found. It
     * is saved in instance state, and other methods compare it with the no_track string to decide
     * whether the title should be replaced.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheTask;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when the player
     * connects, or by the manager's instance on a LOADED or EXPANDED broadcast, so other code
     * should read this field rather than keep a copy.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheObserver;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created once and reused, so rapid calls to showToast change the text of one toast rather
     * than queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Created while the activity is being constructed, so posted runnables run on the thread that
     * created the activity. The dialog code posts to it from task callbacks.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Tints for the "on" and "off" controls. applyToolbarColors replaces both initial values, once
     * from onCreate and again from onToolbarSwatchReady. The indicator update methods read
     * whatever value is current.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Switches for the context menu entries. Each one is checked both when a row menu is built and
     * again when an item is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Read only in onCreateOptionsMenu. When it is false the share action is removed from the
     * options menu.
     */
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick can come before setCurrentTimeText has looked up the view, so the view is
            // checked first. The flag starts false, so the first tick hides the time and flips the
            // flag to true. The second tick shows the time again, and the pattern repeats until
            // stopBlinking runs.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set from Playlist.isExpandable on a fresh start and restored from the bundle after
     * recreation. When it is true, the playlist comes through the manager service, onRestart may
     * reload it, and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, where -1 means none. It
     * is used once, by refreshPlaylistAdapter or by the player connection, whichever finds both
     * the playlist and the service first, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set whenever the
     * playlist is expandable and is preserved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu exists, and again whenever refresh is not offered.
     * showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call that came before the menu existed. onCreateOptionsMenu then
     * replays that call once refreshMenuItem is found.
     */
    private boolean progressWhenReady;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Contents of the details dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored so a recreated activity can rebuild the dialog with
     * the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is parcelled in onSaveInstanceState so that
     * onCreate knows a fetch was under way, and onCreate then asks the manager to reload at once,
     * using a maximum age of zero.
     */
    AudioItem pendingTrackInfoItem;
    MediaInfoTask trackInfoTask;
    private boolean retainingInstance;
    /**
     * The last stream URL whose details fetch ended with an HTTP or IO error. A live stream with
     * this same uri skips the network and gets empty details. The field is kept in instance state
     * so the skip also holds after recreation.
     */
    volatile String lastFailedUrl;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Maps the RingtoneManager types ringtone, notification and alarm to labels. Any other value,
     * including request type 3, throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        // The -1 value is never passed to getString, because the default branch throws before the
        // return is reached.
        int resId = -1;
        switch(setType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(setType));
        }

        return getString(resId);
    }

    /**
     * Stores the type and row first, because the dialog listener and onRequestPermissionsResult
     * read them later, after this method has returned. There are three paths. If the permission is
     * not granted and a rationale is due, a confirm dialog is shown and the request follows a
     * positive answer. If the permission is not granted and no rationale is due, the request is
     * made at once. If the permission is already granted, the type is mapped to a RingtoneManager
     * type and the set starts immediately. The request code is the type itself, so the result
     * callback can dispatch on it.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field at click time. If a cancel
                                // had cleared the field, the code would be -1 and the result would
                                // reach the default case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio612888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // showConfirmDialog uses this same listener for both buttons. Any
                            // answer other than the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the whole thing.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // A back press or an outside tap also drops the request, so a later
                // onActivityResult does not find a leftover type and row to resume.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the whole thing.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // Result goes to onRequestPermissionsResult callback...
            }
        } else {
            // Permission has already been granted
            switch(type) {
                // Only runs when the permission was already granted. An unknown type does nothing,
                // but the pending state is still cleared after the switch.
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks for MEDIA_MOUNTED only, so a card mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the method returns true.
     * From M onward the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Stores the pending type and row, then asks for confirmation. A positive answer opens the
     * system screen for this package's write-settings permission. The outcome returns through
     * onActivityResult, which re-enters setRingtoneWithPermission with the stored values when the
     * permission is now granted.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The action opens the system screen, and the package: URI makes that
                        // screen open on this app's own entry.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evravel.djnyaman.nofinasia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the whole thing.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the whole thing.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener);
    }

    /**
     * Checks the conditions in order: storage mounted, playlist present, row valid and non-null,
     * item not a live stream, and, for the ringtone type only, a phone service on the device. The
     * first check that fails shows a toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type. Its outcome arrives as a broadcast
     * to SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int setType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)),
                                Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone with this device.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the phone check, so a device with no
                        // phone service can still set them.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the listening_to string filled with "title (artist, album, year)". Only non-empty
     * parts are included, separated by commas, and the uri is appended for remote items. For
     * example, title "Song", empty artist, album "A" and year "1999" give "Song (A, 1999)". An
     * item with no title uses its uri instead, and a null item or an empty uri leaves the filled
     * part empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if(item != null) {
            // Format: title (artist, album, year) url
            String title = item.title;
            if(title != null && title.length() > 0) {
                // Has title.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // present, so a title alone stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                    title = s;
                }

                // A remote item gets a space and then its uri after the text, for example "Song
                // (A)" followed by the uri, so the shared text points to the stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                text = title;
            } else {
                // No title. Use filename.
                String filename = item.uri;
                if(filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always comes from the listening_to format, even when text is still empty.
        return getString(R.string.listening_to, text);

    }

    /**
     * statusText is updated before the view lookup, so saved state and later comparisons see the
     * new text even when no view exists. onStop and playTrackAt clear trackTitleView, which forces
     * a fresh lookup here.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily. The blink timer and stopBlinking use the same cached field.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seed playlist goes to the manager before the service intent starts, so the service finds
     * it. The resource arrays and the JSON file name must match those used in onCreate and
     * loadPlaylistIfStale.
     */
    private void loadExpandedPlaylist() {
        // The intent names the manager class explicitly, and the EXPAND action selects the
        // operation. The reply comes as a PLAYLIST_EXPANDED or ERROR broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio612888_PlaylistManager.class);

        // Uses the same name and id as the resource-built playlist in onCreate, and seeds the
        // builder with the saved shuffle and repeat modes, so the expanded list keeps the user's
        // choices.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio612888/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio612888_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612888_track_files);
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612888_track_titles);
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612888_track_descriptions);
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612888_track_types);
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio612888_playlist.json");
        // Asks the manager to write the result to the JSON file, so the PLAYLIST_EXPANDED handler
        // does not save it again.
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Starts the refresh indicator. The EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshItem();
    }

    /**
     * On the first call it creates the adapter; after that it only swaps the playlist into the
     * existing adapter. It then restores the scroll position and, if the service is bound, handles
     * auto-play. Auto-play starts only when the service is stopped or is paused on a different
     * playlist. For example, with autoPlayTrack 3 and the service paused on this same list,
     * nothing plays, but autoPlayTrack is still reset.
     */
    private void refreshPlaylistAdapter() {
        // Returns early if onCreate has not yet assigned the list view.
        if(recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio612888));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing was played, so a later refresh or a later service
                // connection does not start the track again.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // Leaves autoPlayPending unchanged when there is no auto-play request.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager to
     * write it to the JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.action.SAVE",
                null,
                this,
                Audio612888_PlaylistManager.class);
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio612888_playlist.json");
        Audio612888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A fixed-name preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity-private preferences that hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evravel.djnyaman.nofinasia." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist and shuffles it if the mode is SHUFFLE. It does the same
     * on the service's playlist, then updates the indicator, saves the mode name and shows the
     * toast. A null or empty toastMessage shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle tracks if shuffling.
                playlist.shuffle();
            }
        }

        // If in service, update there, too.
        Playlist servicePlaylist = null;
        // Set values on service playlist, if there is one.
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle tracks if shuffling IF not digitally identical.
                boolean isDifferent = true;
                // After onServiceConnected the two fields can hold the same instance. In that case
                // the orders already match and the list is not shuffled a second time.
                if(playlist != null) {
                    isDifferent = !servicePlaylist.isSameOrder(playlist);
                }

                if(isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously on the calling thread, so the mode is stored
                // before the toast appears.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the saved mode first. The playlist, the service and SEQUENTIAL are used, in that
     * order, only when the saved lookup returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing key reads as the name of SEQUENTIAL. valueOf throws IllegalArgumentException if
     * the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The service setter is called without checking which playlist the service holds. The local
     * playlist, the indicator and the preference are then updated, and the toast is shown only for
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors getShuffleMode: the saved value first, then the playlist, the service and OFF as
     * fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A missing key reads as OFF, and a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity-private preferences written by saveListScroll. A missing
     * key gives 0, which scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if(layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list or when one
            // row is taller than the screen. That value is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action at once if the menu item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu calls this method again once the item is found.
     */
    private void showRefreshItem() {
        boolean mustAnimate = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            mustAnimate = false;
        }

        progressWhenReady = mustAnimate;
    }

    private void hideRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so that a menu created later does not show the indicator again.
        progressWhenReady = false;
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE changes only the tint to activeColor and keeps the current drawable. Every other
     * mode restores the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Tints the shuffle indicator for the current mode.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK swaps to
     * the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorActive = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorActive);
                    repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // PERMISSION STATE DATA
    private int pendingPermissionType = -1;
    /**
     * -1 means no request is pending. Both request methods set these fields. The positive dialog
     * listener, onRequestPermissionsResult and onActivityResult read them, and every outcome sets
     * them back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument.
     * Dismissing the dialog calls the separate cancel listener instead.
     */
    @SuppressWarnings({"SameParameterValue"})
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE. If the system service is
     * missing, the device still counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tel != null && tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612888_activity_title);
    }

    /**
     * Lowercases the type and adds a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The order of steps matters. Controls are inflated and wired first, then the list and its
     * layout manager are set up. Saved state is restored next, then the auto-play row is read from
     * the intent. After that the playlist source is chosen, and the volume stream, the ad, the
     * display rotation and the colors are set last. refreshPlaylistAdapter may run inside this
     * method, so recyclerView and layoutManager must exist before the playlist branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612888_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout root rather
            // than taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached here so updatePlayPauseButtons can switch visibility without another lookup.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change its own size, which allows it to
        // skip a full layout on each notifyDataSetChanged call.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept; the share paths use it to name the player in the fallback
        // message.
        if(appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            // Restore view states.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // See if getting info.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the activity was recreated while a details fetch was under way. The
            // playlist branch below uses it.
            gettingInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags must be restored before the playlist branch and before
            // onCreateOptionsMenu, because both of them read the flags.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading, no second request is sent; the pending reply still
        // reaches PlaylistManagerReceiver after onStart registers it.
        if (!Audio612888_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio612888_track_types,
                    R.array.Audio612888_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 ms while track info is shown or being fetched, otherwise one day.
                loadPlaylistIfStale(
                        showingTrackInfo || gettingInfo ?
                                0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Expand and load playlist from array only.
                final Playlist.Builder builder =
                        new Playlist.Builder(this);

                // The non-expandable path builds the playlist synchronously, so the adapter can be
                // filled right away, and the later service connection finds the playlist already
                // set.
                builder.name = "Audio612888/playlist_0";

                builder.fromResources(this,
                                R.array.Audio612888_track_files,
                                R.array.Audio612888_track_titles,
                                R.array.Audio612888_track_descriptions,
                                R.array.Audio612888_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                // This can start auto-play only if the service is already bound; otherwise the
                // player connection does it later.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here, because a recreated activity has
            // already restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio612888_track_types,
                        R.array.Audio612888_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Keeps the refresh indicator showing after recreation while the manager is still
            // expanding. If the menu does not exist yet, the call is deferred through
            // progressWhenReady.
            if (Audio612888_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set content volume control to music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch text color is known yet, so applyToolbarColors falls back to the
        // toolbar theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds. A
     * PLAYLIST_LOADED reply adopts the result, and a PLAYLIST_NOT_LOADED reply makes the receiver
     * start an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.action.LOAD",
                null,
                this,
                Audio612888_PlaylistManager.class);

        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", "Audio612888_playlist.json");
        intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    @Override
    public void onRowClicked(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio612888");
    }

    /**
     * The menu is built only for a valid row. The info entry needs a non-null item, and the
     * ringtone entry also needs a phone service. Exactly one download group is added:
     * remove-download while queued or downloading, delete once cached, or play-and-download plus
     * download for an uncached, downloadable, non-live item. Then comes pause, play or stream,
     * followed by stop and beginning for the current row. For example, an uncached remote row that
     * is not current gets play-and-download, download and stream.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem clickedItem = playlist.getItem(position);
                if (clickedItem != null) {
                    menu.setHeaderTitle(clickedItem.title);
                    menu.add(PLAYLIST_ROW_TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(PLAYLIST_ROW_RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(PLAYLIST_ROW_NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(PLAYLIST_ROW_ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(PLAYLIST_ROW_SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }

                // Download and playback entries follow the row's cache state and the player, as
                // the handlers in onContextItemSelected check them.
                if (clickedItem != null) {
                    // Uses CacheItem.empty() when the cache service is not bound, so the download
                    // entries depend only on the item itself.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(clickedItem.uri) : CacheItem.empty();
                    // A row counts as current only when the service holds this same playlist and
                    // the row is that playlist's cursor.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                        menu.add(PLAYLIST_ROW_REMOVE_DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_remove_download);
                    } else if (cacheItem.cached) {
                        menu.add(PLAYLIST_ROW_DELETE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                    } else if (clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        menu.add(PLAYLIST_ROW_PLAY_DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_play_download);
                        menu.add(PLAYLIST_ROW_DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(PLAYLIST_ROW_PAUSE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    } else if (cacheItem.cached || !clickedItem.isRemote()) {
                        menu.add(PLAYLIST_ROW_PLAY_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                    } else {
                        menu.add(PLAYLIST_ROW_STREAM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrent && !audioService.isStopped()) {
                        menu.add(PLAYLIST_ROW_STOP_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (isCurrent) {
                        menu.add(PLAYLIST_ROW_BEGINNING_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_beginning);
                    }
                }
            }
        }
    }

    /**
     * Play starts the playlist's current row, or row 0 when there is no playlist. Pause and stop
     * are forwarded to the service's actions. Previous and next go to the service when it holds
     * this playlist; otherwise they move only the local cursor. The shuffle button toggles between
     * two modes, and the repeat button cycles through three.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // The playlist is handed over before the intent is started, so the PLAY action
                    // finds this list and the index in the intent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent actionIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    actionIntent.putExtra(
                            "com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    actionIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0 /* Audio player */);

                    startService(actionIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio612888");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if(id == R.id.prev) {
                // This check also guarantees that audioService is not null before its action is
                // read.
                if(isCurrentPlaylistPlaying()) {
                    Intent actionIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                } else {
                    // Move track cursor to previous.
                    if (playlist != null) {
                        // Only the highlighted row moves here; nothing starts playing until play
                        // is pressed.
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent actionIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                } else {
                    // Move track cursor to next.
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggle shuffle.
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so one press always moves between
                // the two modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Toggle repeat.
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step saves
                // the mode and shows its toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service is bound and holds the same playlist as this activity, whether
     * that playlist is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateRowContextMenu stored. An id of -1
        // goes to the superclass.
        int pos = item.getItemId();

        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case PLAYLIST_ROW_RINGTONE_MENU_GROUP_ID:
                    if(ringtoneEnabled) {
                        // The write-settings check comes first. The storage permission flow runs
                        // only after write-settings has been granted, either here or after a
                        // return from the settings screen.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                        }
                    }
                    break;

                case PLAYLIST_ROW_NOTIFICATION_SOUND_MENU_GROUP_ID:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
                        }
                    }
                    break;

                case PLAYLIST_ROW_ALARM_MENU_GROUP_ID:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, pos);
                        }
                    }
                    break;

                // Each handler rechecks its flag and the playlist, because the playlist can be
                // replaced between showing the menu and picking an item.
                case PLAYLIST_ROW_SHARE_MENU_GROUP_ID:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null) {
                                String message = describeItem(selectedItem);
                                if (message.length() == 0) {
                                    // No track. Use default message.
                                    message = getString(
                                            R.string.listening_to,
                                            AppInfo.getPlayerName(this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                String shareBody = message;
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
                    break;

                case PLAYLIST_ROW_TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            // The progress dialog's onPrepareDialog reads this field and starts
                            // the fetch, so it must be set before showDialog is called.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Builds a PendingIntent that starts AudioService with PLAY, the row, the player
                // type, the playlist id, the manager's action prefix, an optional title and a
                // nested PendingIntent for reloading the playlist file. This intent goes to the
                // cache service as the auto-play intent for the download, so it can start playback
                // without calling back into this activity.
                case PLAYLIST_ROW_PLAY_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download the item and play it when done.
                            int requestCode = IdGenerator.next();
                            // The request code comes from IdGenerator. PendingIntent matching
                            // ignores extras, so a shared code with flags 0 would return an
                            // earlier intent still holding another row's extras.
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent(
                                    "com.evravel.djnyaman.nofinasia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio612888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.TITLE", title);
                            }

                            // The nested load intent points at this screen's JSON file, so whoever
                            // fires the play intent can reload the matching playlist.
                            Intent loadIntent = Audio612888_PlaylistManager.createLoadIntent(this, "Audio612888_playlist.json");
                            playIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent with AUTOPLAY true starts the service and
                                // carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio612888");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case PLAYLIST_ROW_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false, so the track is only stored and not played.
                            if (audioCacheService == null) {
                                // Queue the item on the cache service via an intent
                                serviceIntent = new Intent(
                                        "com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            } else {
                                // Queue the item directly on the cache service.
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, either through a direct call or through a DELETE intent
                // when the service is not bound.
                case PLAYLIST_ROW_DELETE_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                // Use an intent.
                                Intent serviceIntent = new Intent(
                                        "com.example.audioplayer.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);

                                startService(serviceIntent);
                            } else {
                                // Directly access service.
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; there is no intent fallback
                // here.
                case PLAYLIST_ROW_REMOVE_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Play and stream both go through playTrackAt; the two entries differ only in
                // their label.
                case PLAYLIST_ROW_PLAY_MENU_GROUP_ID:
                case PLAYLIST_ROW_STREAM_MENU_GROUP_ID:
                    playTrackAt(pos);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio612888");
                    break;

                // Pause and stop act only while the row is still the service's current row, and
                // both turn off auto-resume before sending the action.
                case PLAYLIST_ROW_PAUSE_MENU_GROUP_ID:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent actionIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case PLAYLIST_ROW_STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent actionIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                // For the current row, this resets the service position to 0 and sets the cached
                // progress to 0. For any other row it only sets the cached progress to 0, which
                // needs the cache service. Rows are redrawn only when something changed. For
                // example, with the service on another list and no cache service bound, nothing
                // changes.
                case PLAYLIST_ROW_BEGINNING_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean triggerChange = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackUri(pos), 0);
                            }
                            triggerChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(pos), 0);
                            triggerChange = true;
                        }

                        if (triggerChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    // Groups that are not listed, such as those from other menus, go to the
                    // superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share item.
        if (shareMenuVisible) {
            // The share action is shown always, with its own icon, only when shareMenuVisible is
            // set.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share item.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A progress request deferred
        // by showRefreshItem is replayed now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each showing of the menu, so the submenus always mark the current shuffle and
     * repeat modes. Any shuffle mode other than SEQUENTIAL marks "on", and any repeat mode that is
     * not listed marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the details dialog, each optional field (artist, album, year, stream data, description)
     * has a heading, a divider and a text view. All three are shown when the field is non-empty
     * and hidden otherwise. An empty title becomes track_has_no_title. For the progress dialog,
     * the fetch is started by item type.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling the dialog when it is no longer meant to show or when
                // onCreateDialog has not inflated its view.
                if(!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title = trackInfoTitle;
                    if(title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // ScrollView clamps scrollTo to its content height, so an earlier
                            // scroll could land short.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    if(scrollView != null) {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingTrackInfoItem;
                // The removal and toast are posted to run after this preparation call returns,
                // rather than during it.
                if(item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio612888.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // A stream whose uri equals lastFailedUrl, or has no uri, gets empty info with no
                // network fetch.
                if(item.type.isLiveStream()) {
                    // The URL is a stream.
                    if(!differsFromLastFailedUrl(item.uri)) {
                        // Use empty info
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                        break;
                    }

                    // The field is set again because the stream callback reads it when the fetch
                    // completes.
                    pendingTrackInfoItem = item;

                    RemoteInfoTask.LoadListener shoutcastCallback = new RemoteInfoTask.LoadListener() {
                        @Override
                        public void onTrackInfoLoaded(ShoutcastInfo info) {
                            // A null result still opens the details dialog, with empty stream
                            // data, so the user is not left with the progress dialog.
                            if(info != null) {
                                showTrackInfo(pendingTrackInfoItem, info, null);
                            } else {
                                showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty(), null);
                            }

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                        }

                        @Override
                        public void onLoadStatus(String url, int status) {
                            // Only HTTP and IO errors record the URL.
                            if (status == RemoteInfoTask.STATUS_HTTP_ERROR || status == RemoteInfoTask.STATUS_IO_ERROR) {
                                // Only failures update the field. A later successful fetch does
                                // not clear it, so a stream with that uri keeps skipping the
                                // network until the value changes.
                                lastFailedUrl = url;
                            }
                        }
                    };

                    // The task's field is set before execute, so cancelling the progress dialog
                    // can reach the running task.
                    trackInfoTask = new RemoteInfoTask(shoutcastCallback);
                    trackInfoTask.execute(item.uri);
                } else if(item.isAsset()) {
                    pendingTrackInfoItem = item;

                    // The URL is an asset file.
                    InfoCallback assetCallback = new InfoCallback() {
                        @Override
                        public void onTrackDetails(TrackDetails details) {
                            if(details != null) {
                                showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty(), details);
                            }

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                        }
                    };

                    trackInfoTask = new AssetInfoTask(assetCallback);

                    AssetFileDescriptor afd = null;
                    try {
                        // The asset path is the playlist folder plus a slash plus the uri when the
                        // folder is non-empty. For example, folder "music" and uri "a.mp3" give
                        // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                        String assetName = item.uri;
                        String folder = playlist.folder;
                        if(folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }

                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which leads to the catch below.
                        afd = getAssets().openFd(assetName);
                        trackInfoTask.execute(afd);
                    } catch(IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    if (trackInfoView == null) {
                                        return;
                                    }

                                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                                    if (titleView != null) {
                                        titleView.setText(item.title);
                                        titleView.setVisibility(View.VISIBLE);
                                    }

                                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                                    if (artistHeadingView != null) {
                                        artistHeadingView.setVisibility(View.GONE);
                                    }

                                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                                    if (artistLineView != null) {
                                        artistLineView.setVisibility(View.GONE);
                                    }

                                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                    if (artistTextView != null) {
                                        artistTextView.setVisibility(View.GONE);
                                    }

                                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                                    if (albumHeadingView != null) {
                                        albumHeadingView.setVisibility(View.GONE);
                                    }

                                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                                    if (albumLineView != null) {
                                        albumLineView.setVisibility(View.GONE);
                                    }

                                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                                    if (albumTextView != null) {
                                        albumTextView.setVisibility(View.GONE);
                                    }

                                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                                    if (yearHeadingView != null) {
                                        yearHeadingView.setVisibility(View.GONE);
                                    }

                                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                                    if (yearLineView != null) {
                                        yearLineView.setVisibility(View.GONE);
                                    }

                                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                                    if (yearTextView != null) {
                                        yearTextView.setVisibility(View.GONE);
                                    }

                                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                                    if (shoutcastHeadingView != null) {
                                        shoutcastHeadingView.setVisibility(View.GONE);
                                    }

                                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                                    if (shoutcastLineView != null) {
                                        shoutcastLineView.setVisibility(View.GONE);
                                    }

                                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                    if (shoutcastTextView != null) {
                                        shoutcastTextView.setVisibility(View.GONE);
                                    }

                                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                                    if (descriptionHeadingView != null) {
                                        descriptionHeadingView.setVisibility(View.GONE);
                                    }

                                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                                    if (descriptionLineView != null) {
                                        descriptionLineView.setVisibility(View.GONE);
                                    }

                                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                                    if (descriptionTextView != null) {
                                        descriptionTextView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is treated as a file, and its metadata is read from the uri.
                    pendingTrackInfoItem = item;

                    // The URL is a file.
                    InfoCallback fileCallback = new InfoCallback() {
                        @Override
                        public void onTrackDetails(TrackDetails details) {
                            if(details != null) {
                                showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty(), details);
                            }

                            trackInfoTask = null;
                        }
                    };

                    trackInfoTask = new FileMetadataTask(fileCallback);
                    trackInfoTask.execute(item.uri);
                }
                break;
        }
    }

    /**
     * Runs once per id until removeDialog is called. The details view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it. OK or cancel clears showingTrackInfo,
     * so the dialog is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return dialogBuilder.create();

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        // Cancelling the dialog cancels a running fetch and removes the dialog, so
                        // the next showDialog call creates it again and starts a new fetch in
                        // onPrepareDialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler. The posted code
     * removes the progress dialog, fills the dialog fields from either the stream data or the file
     * details, resets the scroll, marks the dialog as showing and opens it.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackDetails details) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null) {
            // Show track info.
            handler.post(new Runnable() {
                public void run() {
                    // Removing rather than dismissing means the next details request builds a new
                    // progress dialog and runs onPrepareDialog again.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    // The check compares by identity with the object that empty() returns, so any
                    // other stream data object fills the stream fields.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = info.getSongTitle();
                        // A non-empty song title is placed under the item title with a blank line
                        // between them. For example, "Radio" and "Tune" give "Radio", a newline, a
                        // newline, then "Tune".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Five lines: online or offline status (online when streamStatus is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without stream data, the artist, album and year come from the file
                        // details, or are empty when no details were found.
                        trackInfoTitle = item.title;
                        trackInfoArtist = details != null ? details.artist : "";
                        trackInfoAlbum = details != null ? details.album : "";
                        trackInfoYear = details != null ? details.year : "";
                        trackInfoShoutcast = "";
                    }

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean differsFromLastFailedUrl(String key) {
        // Returns true if key is set and differs from lastFailedUrl.
        return (key != null && !key.equals(lastFailedUrl));
    }

    /**
     * The used flag decides between returning true and deferring to the superclass. The shuffle
     * items leave it false, so after changing the mode they still pass to super. The repeat items
     * count as used only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean used = false;
        switch (item.getItemId())
        {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                used = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                used = true;

                // Save current state
                saveListScroll();
                // The scroll position is saved before the expansion starts, so the rebuilt adapter
                // returns to the same row.
                loadExpandedPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio612888");
                break;

            // The message comes from the first source that gives one. The first is the service's
            // now-playing text while the service is prepared and the text is not the no_track
            // placeholder, with the uri appended for a remote item. The second is a description of
            // the playlist's current row. The last is the listening_to text with the player name.
            case R.id.share:
                used = true;

                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message =
                                getString(
                                        R.string.listening_to,
                                        nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    // No track. Use default message.
                    message = getString(R.string.listening_to, AppInfo.getPlayerName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareBody = message;
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(shareIntent);
                break;

            case R.id.stop:
                used = true;
                if(audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;

            // Passing null means no toast is shown, because the checked submenu item already shows
            // the choice.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    used = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    used = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    used = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
        }

        if(used) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only an expandable playlist is refreshed here. If the manager's status is EXPANDED, the list
     * is expanded again; if it is SAVED, the file is reloaded when older than a day. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.reset();

            // See if a load is still needed.
            PlaylistStatus status = Audio612888_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);}

    @Override
    public void onResume() {super.onResume();}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the details dialog is showing. Otherwise no offset is
     * written, and onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position.
        saveListScroll();

        // The flag is set in onRetainCustomNonConfigurationInstance and cleared here on every
        // pause.
        retainingInstance = false;
    }

    /**
     * Reads the player type preference, then binds the player service with a START intent unless a
     * bind is already done or pending. It then binds the cache service and registers the three
     * local receivers. Each receiver is registered only while its field is null, and onStop clears
     * the fields. Finally the playback controls are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.evravel.djnyaman.nofinasia.audio.action.START",
                    null, // No data.
                    this,
                    AudioService.class);

            bindIntent.putExtra("com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0 /* Audio player */);

            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // arrives later, so audioService is still null after this returns.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED");
            filter.addAction("com.evravel.djnyaman.nofinasia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. It also clears the cached title view
     * and seek bar, so the progress updater stops rescheduling itself once seekBar is null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio612888_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is released too. Unbinding
        // resets bindRequested so the next onStart binds again.
        if(serviceBound || bindRequested) {
            // Unbinding resets bindRequested, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service each time, connected yet or not.
        unbindService(cacheConnection);
        cacheBound = false;

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's playlist. STATE_CHANGED
     * updates the controls for the new state and redraws the rows. The other actions update the
     * seek bar, the title or the error text. valueOf needs the STATE extra to be a State constant
     * name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.evravel.djnyaman.nofinasia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.evravel.djnyaman.nofinasia.extra.PLAYER_TYPE", 0 /* assume Audio player */);
                AudioService.State playerState =
                        AudioService.State.valueOf(stateName);

                switch (playerState) {
                    // Preparing resets the seek bar and time to zero and shows the now-playing
                    // text. It also shows the pause button and stops any blinking left from a
                    // paused state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:{
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;

                    // Pausing starts the blink timer, which toggles the current time until a later
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title after a stop unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Refresh list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evravel.djnyaman.nofinasia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar has not been looked up, for
                // example after onStop has cleared it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evravel.djnyaman.nofinasia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evravel.djnyaman.nofinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is cleared when the service is
                // already stopped and the title does not show no_track, so a late update does not
                // show a stale title.
                String title = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.NOW_PLAYING_TEXT");
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Clear the text when stopped.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.evravel.djnyaman.nofinasia.broadcast.TRACK_CHANGED".equals(action)) {
                // No op.
            } else if ("com.evravel.djnyaman.nofinasia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evravel.djnyaman.nofinasia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No op.
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist, it enables
     * the bar, fills the duration, position, times and title once the service is prepared, starts
     * the one-second updater if playing and installs the seek listener. Otherwise it resets every
     * control to idle, shows no_track and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no view, no status text, or only
                    // the no_track text, so a message already showing is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String s = "0:00";

                    // A position of -1 shows "0:00". The duration below uses the same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(s);

                    pos = audioService.getDuration();

                    s = "0:00";
                    if (pos != -1) {
                        s = TimeFormatter.format(pos);
                    }

                    setTotalTimeText(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener acts only on changes made by the user. The seek goes to the service
                // only if the service still holds this playlist, while the time text follows the
                // thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    int appLabelRes = -1;

    /**
     * On connection it reads the service through the binder, refreshes the controls and starts
     * blinking if the service is paused on this playlist. It then reconciles the playlists,
     * handles auto-play and updates the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            updatePlaybackUi();

            if(audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                // If the service already holds the same playlist, use the service's copy.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance, so both share one cursor and one state.
                // A non-empty service playlist that is different is left alone. An empty or
                // missing service playlist is replaced by this one.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                    if(isSame) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play happens here when the service connects after the playlist was built;
                // refreshPlaylistAdapter covers the opposite order. An explicit AutoPlayTrack from
                // the launching intent wins over autoPlayPending. A recreated activity leaves this
                // list's own playback alone.
                if (autoPlayTrack >= 0) {
                    // The track is played when the service is stopped or holds another list. For
                    // example, with autoPlayTrack 2 and the service paused on this same list,
                    // nothing restarts.
                    if (audioService.isStopped() || !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle/repeat status.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
            // again, and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service is available, this merges and deletes audio_cache.dat,
            // switches to Audio612888_cache.dat, and starts a new CacheSyncTask each time the
            // service connects.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.switchCacheFile("Audio612888_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio612888.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. A playing state counts only while the
     * service holds this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Make sure current playlist is playing.
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Moves the local cursor, then takes the item through the adapter, so nothing plays if there
     * is no adapter or no bound service. Otherwise it hands the playlist to the service, starts
     * PLAY for the row and clears the cached title view. If the service has disconnected, it binds
     * again with the same intent; otherwise it refreshes the controls now.
     */
    private void playTrackAt(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            final Intent actionIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            actionIntent.putExtra(
                    "com.evravel.djnyaman.nofinasia.extra.TRACK_INDEX",
                    position);
            startService(actionIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                final int bindFlags = Context.BIND_AUTO_CREATE;
                bindService(actionIntent, playerConnection, bindFlags);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stops the timer and forces the time to be visible, so it is not left hidden halfway through
     * a blink. This needs the time view to have been looked up.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the main thread to reconcile each row's cache record with the files on storage and
     * with the player's current state. It returns whether any record changed, and onPostExecute
     * redraws the rows when it did. The activity field must be set before execute, because
     * doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio612888 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // The storage and network states are read once before the loop, so they stay fixed
                // for the whole pass.
                boolean fileState = NetworkChecker.isStorageAvailable();
                boolean networkState = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // and the checks below use isCurrent only together with playlistIsPlaying.
                    AudioItem currentItem =
                            !playlistIsPlaying ? AudioItem.empty() :
                            activity.audioService.getCurrentItem();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if(isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached record loses its cached flag when the file is missing,
                                // when it has no file name, or when storage is unavailable. So
                                // with storage unavailable, every cached row on the list is marked
                                // uncached.
                                if (cacheItem.cached) {
                                    // We have a restartable cache item.
                                    // Is the cached file present?
                                    boolean exists = false;
                                    if (fileState &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File dst = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (dst.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        // Restartable cache item with no files is no longer restartable.
                                        activity.audioCacheService.setItemCached(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // We have a NON-restartable cache item.
                                    // Is the cached file present?
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // A DOWNLOADED record that is not marked cached becomes
                                        // cached when its file is present; otherwise its status
                                        // goes back to NONE. Both outcomes count as a change.
                                        boolean exists = false;
                                        if (fileState &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File dst = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if (dst.exists()) {
                                                // File is on device. Reconstitute as
                                                // restartable cache item.
                                                exists = true;
                                            }
                                        }

                                        if (exists) {
                                            activity.audioCacheService.setItemCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Queued items start downloading only when the network is
                                // available, and only if they are downloadable and not live.
                                // PLAYING or STREAMING records on rows other than the current one
                                // are reset to STOPPED.
                                if (networkState && state == CacheItem.Status.QUEUED) {
                                    // See if all can be downloaded.
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        // Reset this status.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these counts as a change
                            // on every pass.
                            if (playlistIsPlaying && isCurrent) {
                                // This is the currently playing item. Update its cache state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service.
                    int size = activity.playlist.size();

                    // Without a player service only the file checks run; play states and queued
                    // downloads are left as they are.
                    for (int i = 0; i < size; ++i) {
                        if(isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // We have a restartable cache item.
                                    // Is the cached file present?
                                    boolean exists = false;
                                    if (fileState &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File dst = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (dst.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        // Restartable cache item with no files is no longer restartable.
                                        activity.audioCacheService.setItemCached(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // We have a NON-restartable cache item.
                                    // Is the cached file present?
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (fileState &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File dst = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if (dst.exists()) {
                                                // File is on device. Reconstitute as
                                                // restartable cache item.
                                                exists = true;
                                            }
                                        }

                                        if (exists) {
                                            activity.audioCacheService.setItemCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                // No cache service.
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if(!this.isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing. It stops once the service is
     * gone, the seek bar has been cleared or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No op.
            }
            else if ("com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR".equals(action)) {
                // No op.
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service. When the service already holds a playlist
     * whose content differs from the activity's field, the new list is handed over only if it is
     * the same playlist, with its cursor moved to the track the service is on and the player state
     * copied. A service with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Inside service. Sync values and current track.
                Playlist.resetSyncState();

                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's content against that new list.
                if (!servicePlaylist.equalsContent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Update the cursor to the track the service is on.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's cursor is used only if it points at the item the service is
                    // actually on. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, a track at row 4 of the old list that
                    // sits at row 6 of the new list moves the cursor to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            index = newPlaylist.indexOf(selectedItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        // Select new cursor position.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Pass current player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after the match above and when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it to the
     * service, refill the adapter and update the indicators. LOADED also saves the list, refreshes
     * the controls and restarts blinking when paused. EXPANDED hides the refresh indicator
     * instead. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It stays true when the service has no
                // playlist and becomes false only when the service is missing or holds a different
                // list.
                boolean isPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }

                // The modes are read before the new list is installed, so the saved choices
                // replace whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load playlist.
                Playlist incomingPlaylist = Audio612888_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;

                    // Set repeat and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted list back to the file, so later loads see the applied
                    // modes and cursor.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save playlist.
                loadExpandedPlaylist();
            } else if ("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Expanded playlist. Load it.
                Playlist incomingPlaylist = Audio612888_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;

                    // Set repeat and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshItem();
            }  else if ("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No op.
            } else if ("com.evravel.djnyaman.nofinasia.Audio612888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored. Any status other than ERROR_EXPANDING leaves
                // the indicator as it is.
                String statusName = intent.getStringExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background of -1 leaves the controls unpainted. The text color is always passed on, and -1
     * there makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * The active color is the given text color. When the given color is -1, it is the toolbar
     * theme's text color if a theme exists, or else the previous value. The inactive color comes
     * from the theme through getInactiveColor, or equals the active color when there is no theme.
     * Buttons and texts are then tinted, with shuffle and repeat given the inactive tint until
     * their indicators are updated.
     */
    private void applyToolbarColors(int textColor) {
        // Determine the colors for "on" and "off" images.
        if(textColor == -1) {
            // Use the toolbar theme's text color, if there is a toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The request code is the type that setRingtoneWithPermission used. A grant starts the set for
     * the stored row, while a denial or empty results, such as an interrupted request, does
     * nothing. The pending state is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Clear pending permission state.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result code is not read. The method checks canWriteSettings again instead, and resumes
     * the storage permission step only when both pending fields are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // We may have a pending type. If so, resume from there.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Clear pending permission state.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running details fetch and drops the service reference before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

}
