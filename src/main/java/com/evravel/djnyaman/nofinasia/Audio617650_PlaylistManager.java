/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps it in a volatile field and also persists it to SharedPreferences, so
 * static helpers such as isLoading can query it from other components. The last loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE operate on it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL request is acted on in onStartCommand on the
 * main thread, where it flags cancellation, cancels any live store or expander, and stops the
 * service.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** IntentService to load and save a playlist (configured via an Intent).
 *  Also expands a playlist loaded with a previous call (keeping it in memory).
 */
public class Audio617650_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a destroyed service instance and stays visible to the static
	 * accessors between intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/** Used to cancel the current loading or expanding. */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at UNKNOWN for each new instance; readStatus reads the persisted copy instead, which
     * can outlive this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio617650_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Audio617650_PlaylistManager");
	}
	
    /** Create an Intent to load a Playlist.
     * @param context (caller context)
     * @param filename
     * @return the created Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent loadPlaylistIntent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio617650_PlaylistManager.class);
    	loadPlaylistIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
		// its timestamp; without this extra onHandleIntent would default to 24 hours.
		loadPlaylistIntent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return loadPlaylistIntent;
    }

	/** Load a playlist.
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return the Playlist, or null
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	long now;
    	PlaylistStatus playlistStatus;
    	
		// A new store is created on each call and replaces the field, so a cancel from
		// onStartCommand reaches only the read now in progress.
		loader = new Playlist.PlaylistStore();
    	if (loader != null) {
        	try {
    			// The time is taken before reading, so the file's age is measured from the start
    			// of the read.
    			now = System.currentTimeMillis();
				Playlist playlist = null;
				loader.read(this, filename);
				// Returning here sets no status, so LOADING stays in place; onHandleIntent then
				// tells cancellation apart from failure by checking the store.
				if (loader.isCancelled() || loader.isFailed())
					return null;
				// A negative age, meaning a timestamp in the future, also counts as stale.
				// Example: with maxAge 86400000, now 1000000000 and timestamp 900000000, the age
				// is 100000000, which exceeds maxAge, so the result is STALE and null.
				if (maxAgeMillisecs > 0 && (now - loader.timestamp < 0 || now - loader.timestamp > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					// Only this fresh path notifies AudioService; currentPlaylist itself is
					// assigned by onHandleIntent, not here.
					playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		            AudioService.onPlaylistLoaded(playlist);
		    		return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND with no stack trace, while any other I/O error
				// becomes ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
        	setStatus(playlistStatus);
    	}
    	return null;
    }
    
    /** Read the status of the PlaylistManager (from SharedPreferences). */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Same preferences file and key that saveStatus writes.
    	final SharedPreferences sp = context.getSharedPreferences("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager", MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    /** Get prefix for all action constants (for use with BroadcastReceivers). */
    public static String getActionPrefix() {
    	return "com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist p) {
		Audio617650_PlaylistManager.currentPlaylist = p;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips writing and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				// Changes status from SAVING.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and when write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for its STATUS extra, so the
		// status must be set before broadcasting.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String entry, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences("com.evravel.djnyaman.nofinasia.Audio617650.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(entry, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.STATUS", status.name());
		// Optional.
		if (filename != null) {
			intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", filename);
		}
		// Optional.
		if (playlistID != null)
			intent.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the store is left alone so a write in progress can finish; the expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 *  Intent can be:
			LOAD, filename, max age in milliseconds (optional)
			EXPAND, files Resource id, titles Resource id, descriptions Resource id, track types Resource id, 
			save after expanding flag (optional), filename (where to save)
			SAVE, filename
			CANCEL. 
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hours
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so it takes precedence even when
					// a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a failed read.
							broadcast.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
				} else {
					// EXTRA_FILENAME could NOT be found.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				// Expands the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the rest of this branch works on one
				// playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final Resources resources;
				// Missing resource ids default to 0.
				final int filesResourceId = intent.getIntExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME");
				// An empty filename forces false; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else 
					{
					if ((resources = getResources()) != null) {
						// The expander starts from the source id and name, and the metadata is
						// copied over below.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles  = resources.getStringArray(titlesResourceId);
							final String[] descriptions  = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// The build goes through a local reference, while the field stays
							// reachable for cancellation from onStartCommand and onDestroy.
							final Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.dateTime = playlist.dateTime;
							currentExpander.creator = playlist.creator;
							currentExpander.description = playlist.description;
							currentExpander.location = playlist.location;
							expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build, so an expander cancelled partway through reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
			        		// AudioService receives the pre-expansion playlist, before
			        		// currentPlaylist is replaced.
			        		AudioService.onPlaylistExpanded(playlist);
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED first and then SAVED or ERROR.
							if (saveAfterExpanding) 
								savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				// With no current playlist, savePlaylist moves this straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.evravel.djnyaman.nofinasia.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    	// effect at once instead of waiting behind a running load; the intent is still passed on
    	// and is ignored by onHandleIntent.
    	if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null)
    			loader.state = Playlist.PlaylistStore.State.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		// Stopping leads to onDestroy, which cancels the store and expander again, subject to
    		// its SAVING check.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
