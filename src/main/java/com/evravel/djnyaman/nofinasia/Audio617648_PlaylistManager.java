/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist. Each path records a PlaylistStatus
 * both in the status field and in shared preferences, so readStatus and the isLoading, isSaving
 * and isExpanding helpers can query progress from other components. The static currentPlaylist
 * holds the last loaded or expanded playlist and is the input for expand and save. A cancel intent
 * is acted on in onStartCommand on the main thread, which flags the running store or expander.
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

public class Audio617648_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this namespace, and getPrefix exposes it to callers.
	 */
	private static final String PREFIX = "com.example.djnyaman.nofinasia.Audio617648.PlaylistManager.";
	// Extras use a prefix without the "Audio617648." part.
	private static final String EXTRA_PREFIX = "com.example.djnyaman.nofinasia.PlaylistManager.";
	
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread; each points at the most recent store or
	 * expander so that a cancel can reach work in progress.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The only assignment sets this to true, so after one cancel intent every later load or expand
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance within the process; callers reach it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
    public Audio617648_PlaylistManager() {
        super("Audio617648_PlaylistManager");
    }
    
    public static String getPrefix() {
    	return PREFIX;
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any readable stored
     * playlist is accepted; an intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent ret = new Intent(ACTION_LOAD, null, context, Audio617648_PlaylistManager.class);
    	ret.putExtra(EXTRA_FILENAME, fileName);
    	ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
    }
    
    /**
     * Reads the file, then compares its stored timestamp with the time taken before the read. For
     * example, with a timestamp 30 minutes old and a max age of one hour, 1,800,000 <= 3,600,000
     * gives FRESH; with a max age of 10 minutes it gives STALE and returns null. A timestamp in
     * the future gives a negative age, which counts as stale unless maxAge <= 0. When the read is
     * cancelled or failed, status stays LOADING and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if(loader == null) return playlist;
		PlaylistStatus playlistStatus;
    	try {
    		long now = System.currentTimeMillis();
			loader.read(this, filename);
			if(!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
	    		} else setStatus(PlaylistStatus.STALE);
			}
    	} catch(FileNotFoundException e) {
    		playlistStatus = PlaylistStatus.NOT_FOUND;
			setStatus(playlistStatus);
    	} catch(IOException e) {
    		e.printStackTrace();
    		playlistStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(playlistStatus);
    	}
    	return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager", Context.MODE_PRIVATE);
    	// valueOf throws IllegalArgumentException if the stored string is not a constant name;
    	// when the key is absent, UNKNOWN is returned.
    	if(prefs != null && prefs.contains("STATUS")) ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return ret;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * IntentService calls this on a single worker thread, so load, expand and save intents never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checks the service-wide flag and the flags on the store and on the expander;
					// the expander can be one left over from an earlier expand intent on this
					// instance.
					boolean shouldBroadcast = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
	
					if(!shouldBroadcast) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else if(playlist != null) {
	                	if(playlist != null) {
	                		Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is set before sending, so a receiver that calls
	                        // getCurrentPlaylist sees the new playlist.
	                        currentPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                	}
	                } else {
	                	Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status tells receivers why nothing was loaded, for example STALE,
	                    // NOT_FOUND or ERROR_LOADING, or still LOADING after a failed read.
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
	                }
            	}
            } else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always builds on the playlist already held in memory; without one
            	// there is nothing to extend.
            	final Playlist oldPlaylist = currentPlaylist;
            	if(oldPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	final String playlistId = oldPlaylist.id;
            	Playlist playlist = null;
        		// A missing extra yields 0, which is not a valid resource ID, so callers must
        		// supply all four arrays.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		boolean saveAfterExpanding = false;
        		// Saving is requested only for a non-empty filename; a null filename still passes
        		// this test, and savePlaylist then reports ERROR_SAVING.
        		if(!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		
        		if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, oldPlaylist.id);
            	} else if(oldPlaylist != null) {
        			Resources resources = getResources();
        			if(resources != null) {
                		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                		if(expander != null) {
                			String[] files = resources.getStringArray(filesResId);
                    		String[] titles = resources.getStringArray(titlesResId);
                    		String[] descriptions = resources.getStringArray(descriptionsResId);
                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
                    		// Carry the settings of the playlist being expanded over to the new one.
                            expander.timestamp = oldPlaylist.timestamp;
                            expander.shoutcast = oldPlaylist.shoutcast;
                            expander.baseUrl = oldPlaylist.baseUrl;
                            expander.options = oldPlaylist.options;
                            // The new playlist keeps the old id and name, with the tracks from the
                            // four arrays added.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                		}
                    }
            	}
        		boolean shouldBroadcast = expander == null || !expander.isCancelled();
            	
            	if(shouldBroadcast) {
                	if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
	                	// The audio service is told about the old playlist before currentPlaylist
	                	// is replaced by the expanded one.
	                	AudioService.onPlaylistExpanded(oldPlaylist);
	                	if(playlist != null) {
	                		Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                	}
	                	// The save runs after the EXPANDED broadcast, so receivers see that first,
	                	// then SAVED or an error.
	                	if(saveAfterExpanding) savePlaylist(playlist, filename);
                	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
        		Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent is still passed on to super and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null) loader.state = Playlist.PlaylistStore.State.CANCELLED;
    		if(expander != null) expander.cancel();
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Keeps the in-memory status, used in broadcasts, and the persisted one, used by readStatus,
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences("com.example.djnyaman.nofinasia.Audio617648.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so another component calling readStatus sees the
				// new value once setStatus returns.
				editor.commit();
			}
		}
    }
    
    /**
     * Replaces loader with a store that wraps the playlist, so a cancel or onDestroy during the
     * write targets this store. Rejected input and IOException both end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistStore(playlist);
        	if(loader == null) return;
    		try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
	    		return;
    		} catch(IOException e) {
    			e.printStackTrace();
    		}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastSaved(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the current status lets receivers tell which stage failed, such as
        // CANCELLED_LOADING or ERROR_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, because an expand intent can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * While status is SAVING, the store is left untouched; otherwise a store that is still reading
     * or writing is marked cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
        	if(loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
}
