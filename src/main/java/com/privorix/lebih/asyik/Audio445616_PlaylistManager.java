package com.privorix.lebih.asyik;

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

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Progress is kept twice: in the volatile status field for this instance, and in shared
 * preferences so readStatus() can see it from elsewhere. Results are sent as local broadcasts.
 */
public class Audio445616_PlaylistManager extends IntentService {
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/*
	 * These are marked volatile since they are accessed by the handler thread and the
	 * thread that onDestroy() is called on
	 */
	
	/**
	 * Playlist file loader.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Playlist builder.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Used to signal the intent service to cancel.
	 */
	private volatile boolean cancelRequested = false;
	
	/**
	 * Used to notify other activities that the playlist has been loaded, not loaded, expanded,
	 * or saved.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Intent actions

	/**
	 * Action to pass to the intent service to initiate loading a playlist file.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action to pas to the intent service to initiate expanding the loaded file into a playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Action to pass to the intent service to initiate saving the playlist to a file.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Action to pass to the intent service to cancel the current load, expand, or save.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Broadcast actions
	
    /**
     * Action to pass to a broadcast intent to indicate that the playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Action to pass to a broadcast intent to indicate that the playlist cannot be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to pass to a broadcast intent to indicate that the load, expand, or save failed
     * or was cancelled.
     */
    public static final String BROADCAST_ERROR =
    		getActionPrefix() + "broadcast.ERROR";

    /**
     * Action to pass to a broadcast intent to indicate that the playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to pass to a broadcast intent to indicate that the playlist has been saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Extras
	
    /**
     * Used to pass the file that stores the playlist as well as to determine the
     * name to use when saving a playlist.
     */
	public static final String EXTRA_FILENAME = "com.privorix.lebih.asyik." + "PlaylistManager.extra.FILENAME";
	
	/**
	 * Used to pass the id of the playlist in broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.privorix.lebih.asyik." + "PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Used to identify the status of a load, save, or expand.
	 */
	public static final String EXTRA_STATUS = "com.privorix.lebih.asyik." + "PlaylistManager.extra.STATUS";
	
	/**
	 * The maximum age of a playlist in milliseconds before it is considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.privorix.lebih.asyik." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used to pass the resource id containing the list of files to create playlist tracks for.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.privorix.lebih.asyik." + "PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Used to pass the resource id containing the list of track titles to set for the playlist tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.privorix.lebih.asyik." + "PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Used to pass the resource id containing the list of track descriptions to set for the playlist tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privorix.lebih.asyik." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Used to pass the resource id containing the list of track types to set for the playlist tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privorix.lebih.asyik." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Used to pass an indication of whether to save the playlist to a file
	 * after it's been expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privorix.lebih.asyik." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Encapsulated intent creators

    /**
     * Returns an intent to the PlaylistManager to initiate a load from a playlist file with the
     * specified {@code filename}.
     * 
     * @param context the application context.
     * @param filename the name of the playlist file.
     * 
     * @return an intent to the PlaylistManager to initiate a load from a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio445616_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist(), so a playlist loaded
        // through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	// Constructors
	
	public Audio445616_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent().
		super("Audio445616_PlaylistManager");
	}
	
	// Getters
	
	/**
	 * Returns the playlist loaded from the specified {@code filename}, or {@code null} on failure.
	 * 
	 * @param filename the name of the file containing the playlist.
	 * @param maxAgeMillisecs the maximum age in milliseconds that the playlist can be before it is
	 * considered stale.
	 * 
	 * @return the playlist loaded from the specified filename, or {@code null} on failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rval = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
		    	long begin = System.currentTimeMillis();			
		    	loader.open(this, filename);
		    	// If the load was cancelled or reported an error without throwing, null is
		    	// returned and the status set by the caller is left unchanged.
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
			    	// Age is measured from when this load began, not from when it finished. For
			    	// example, begin = 10,000 and timestamp = 4,000 give an age of 6,000; with a
			    	// maximum of 5,000 the playlist is stale.
			    	long age = begin - loader.timestamp;
			    	// Mark the playlist stale if max age exceeded
			    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
			    		setStatus(PlaylistStatus.STALE);
			    	}
			    	else {
			    		rval = loader.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    	}
		    	}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rval;
	}
	
	/**
	 * Reads and returns the current status of the PlaylistManager. 
	 * 
	 * @param cw the context wrapper to use.
	 * @return the current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) { 
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match those in putStatus(). The
		// stored string must be the name of a PlaylistStatus constant, or valueOf() throws
		// IllegalArgumentException.
		SharedPreferences prefs = cw.getSharedPreferences("com.privorix.lebih.asyik.Audio445616.PlaylistManager", MODE_PRIVATE);
		return (prefs != null && prefs.contains("STATUS") 
				? PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()))
				: defaultStatus);
	}
	
	/**
	 * @return the prefix common to all intent action and broadcast names of this class.
	 */
	public static String getActionPrefix() {
		// The static action names call this while the class is being initialized, so it must not
		// depend on instance state.
		return "com.privorix.lebih.asyik.Audio445616.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * @param cw the context wrapper to use.
	 * @return {@code true} if an attempt to expand a playlist is currently being
	 * attempted and {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) { return (readStatus(cw) == PlaylistStatus.EXPANDING); }
	
	/**
	 * @param cw the context wrapper to use.
	 * @return {@code true} if a playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param cw the context wrapper to use.
	 * @return {@code true} if a playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Savers
	
	/**
	 * Saves the playlist to a file with the specified {@code filename}.
	 * 
	 * @param playlist the playlist to save to a file.
	 * @param filename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or null filename is reported as ERROR_SAVING and nothing is written.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistFile(playlist);
        	if (loader != null) {
    	    	try {
    	    		loader.write(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(filename);
    	    	} catch (IOException e) {
    	    		e.printStackTrace();
    	    		setStatus(PlaylistStatus.ERROR_SAVING);
    	    		broadcastError(filename, null);    	    		
    	    	}
    		}
    	}
	}
	
	// Broadcasters
	
	/**
	 * Broadcasts that a load, expand, or save failed or was cancelled.
	 * 
	 * @param filename the filename to set as an intent extra.
	 * @param playlistid the playlist id to set as an intent extra.
	 */
	private void broadcastError(String filename, String playlistid) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// This reads the status field, so callers must call setStatus() before broadcastError()
    	// for receivers to get the matching status.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
    	if (playlistid != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistid); }
    	broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Broadcasts the playlist that was saved to a file with the specified name.
	 * 
	 * @param filename the name of the file containing the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Sets the current status of the PlaylistManager. 
	 * 
	 * @param status the current status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
			// The field serves this instance. The preference value is what readStatus() returns to
			// other components.
			this.status = status;
			putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.privorix.lebih.asyik.Audio445616.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit() writes synchronously, so the new status is stored before the next step
	    		// runs.
	    		editor.commit();
	    	}
    	}
	}
	
	// Callbacks

	@Override
	public void onCreate() {
	 super.onCreate();
	 
	 broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {	
		// Signal the handler thread to stop if it's running
		if (status != PlaylistStatus.SAVING) { // Allow file saves to finish
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The one-day default applies only when the
			    // extra is absent. createLoadIntent() always sets it to 0.
			    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			    		DateUtils.DAY_IN_MILLIS);
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    		// The cancel check runs before the null check, so a playlist that loaded fully
		    		// is still reported as CANCELLED_LOADING if a cancel arrived during the load.
		    		if (cancelRequested
							|| (loader != null 
									&& loader.isCancelled())
							|| (this.expander != null
									&& this.expander.isCancelled())) {
	    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	    	    	}
		    		else if (playlist != null) {
	    		    	// Notify other fragments/activities that the playlist was loaded
	    				AudioService.onPlaylistLoaded(playlist);
	    				broadcastPlaylistLoaded(filename, playlist);
		    		}
		    		else {
		    	    	// Signal that the playlist was not found, is stale or could not be loaded
		    	    	Intent broadcastIntent = new Intent();
		    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	    	broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    	}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
		    	Playlist playlist = null;
		    	Playlist oldPlaylist = currentPlaylist;
		    	if (oldPlaylist != null) {
			    	String id = oldPlaylist.id;
			        // Get the ids of the array resources containing track files, titles, descriptions and types
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Only an empty string blocks the save here. A null filename passes, and
			    	// savePlaylist() then reports ERROR_SAVING.
			    	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	
			    	if (cancelRequested) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldPlaylist.id);
			    		return;
			    	}
		    		else {
		    			Resources res = getResources();
		    			if (res != null) {
		    				expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		    				if (expander != null) {
		    					// Expand the basic loaded playlist file
		    		        	String files[] = res.getStringArray(filesResId);
		    		        	String titles[] = res.getStringArray(titlesResId);
		    		        	String descriptions[] = res.getStringArray(descriptionsResId);
		    		        	String types[] = res.getStringArray(trackTypesResId);
		    					
		    		        	// Inherit the old playlist's settings
		    		        	expander.creationDate = oldPlaylist.creationDate;
		    		        	expander.playOrder = oldPlaylist.playOrder;
		    		        	expander.durations = oldPlaylist.durations;
		    		        	expander.currentIndex = oldPlaylist.currentIndex;
		    		        	playlist  = expander.addTracks(files, titles, descriptions, types).build();
		    				}
		    			}
		    		}
					
		    		// Cancel was requested while expanding
					if (expander != null
							&& expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, id);
			    	} // Expanded
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
    	    			broadcastPlaylistExpanded(playlist);
	    	    		
	    	    		if (saveAfterExpanding) {
	    	    			// The status goes to EXPANDED before the save starts, then moves
	    	    			// through SAVING to SAVED or ERROR_SAVING.
	    	    			savePlaylist(playlist, filename);
	    	    		}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before reading the extras so that onDestroy() sees a save in
				// progress from the start.
				setStatus(PlaylistStatus.SAVING);
				
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand(), which sets the cancelRequested flag
				// The intents queued before this one have seen it; it is cleared for later ones.
				cancelRequested = false;
				expander = null;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread, while onHandleIntent() runs on the worker
		// thread. Setting the flags here lets a cancel reach a load or expansion that is already
		// running, instead of waiting behind it in the queue. The CANCEL intent is still passed to
		// super and then clears the flags in onHandleIntent().
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Broadcasts the playlist that has been loaded.
     * 
     * @param filename the name of the file the playlist was loaded from.
     * @param playlist the loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast is sent, so receivers calling
		// getCurrentPlaylist() get the playlist that was just loaded.
		currentPlaylist = playlist;
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(intent); 		        
    }
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist becomes the current one before the broadcast is sent, so a later
		// ACTION_SAVE saves the expanded version.
		currentPlaylist = playlist;
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(intent); 		
	}

}
