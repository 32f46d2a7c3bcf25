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

// IntentService that provides background loading, expanding and saving of Playlist objects.
public class Audio445611_PlaylistManager extends IntentService
{
    // Constants.
    private static final String PREFS_NAME = "com.privorix.lebih.asyik.Audio445611.PlaylistManager";
    
    private static final String ACTION_PREFIX = "com.privorix.lebih.asyik.Audio445611.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Receivers must use these exact extra keys. Their prefix differs from the action and
     * broadcast prefixes.
     */
    private static final String EXTRA_PREFIX = "com.privorix.lebih.asyik.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String BROADCAST_PREFIX = "com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private static final String PREF_STATUS = "STATUS";
    
    // Member variables.
    private LocalBroadcastManager broadcaster;
    
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile Playlist.PlaylistFile loader;
    
    private static Playlist currentPlaylist;
    
    // Intent methods.
    // -----------------------------------------------------------------------------------------------------------------
    
    public Audio445611_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio445611_PlaylistManager");
        // status is never null, since broadcastError calls status.name().
        status = PlaylistStatus.UNKNOWN;
    }
    
    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }
    
	static Intent createLoadIntent(Context context, String filename)
	{
        // The explicit component means only this service receives the intent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio445611_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// This overrides the one-day default in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means no age limit.
		return loadIntent;
	}
    
    // Read the status pref.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in shared prefs, so other components read it through readStatus without
        // a reference to this service. It keeps the last value set, even after the service stops.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            // The stored string must be an exact PlaylistStatus name, because valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
	// Return true if expanding is in progress.
	static boolean isExpanding(ContextWrapper context)
	{
        return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
    
	// Return true if loading or expanding is currently in progress.
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
    
	// Return true if saving or expanding is currently in progress.
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
    
    // Main methods.
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Stop any loading data.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
        
		// Stop any expanding data.
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
        
        super.onDestroy();
    }
    
    // Load, expand, save or cancel a playlist.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Load the playlist on a background thread.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the
                // extra is absent.
                final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // The load is reported only if no cancel arrived and neither the loader nor
                    // the expander was cancelled. A playlist read before a cancel is dropped, and
                    // an error is broadcast instead.
                    if(!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
                    {
                        // Check if the playlist has been loaded.
                        if(playlist != null)
                        {
                            // Tell listeners that the playlist has been loaded.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            // Notify that there was no playlist. This may be because the file doesn't exist or
                            // it's out of date.
                            broadcastPlaylistNotLoaded(filename, status);
                        }
                    }
                    else
                    {
                        // Notify that the load was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Expand the playlist on a background thread.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot swap
                // the playlist mid-expand. A LOAD or setCurrentPlaylist must come before EXPAND.
                final Playlist slimPlaylist = currentPlaylist;
                if(slimPlaylist != null)
                {
                    final String oldPlaylistID = slimPlaylist.id;
                    // All four array ids must be valid resources. getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires a filename other than "". A null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this intent stops the expansion before any
                    // resources are read.
                    if(cancelled)
                    {
                        // Notify that the expand was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, slimPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // A new builder replaces the previous one, so a cancel from
                            // onStartCommand targets this expansion.
                            expander = new Playlist.PlaylistBuilder(slimPlaylist.id, slimPlaylist.name);
                            if(expander != null)
                            {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String types[] = resources.getStringArray(trackTypesResId);
                                
                                // Copy the remaining playlist details to the builder.
                                expander.description = slimPlaylist.description;
                                expander.source = slimPlaylist.source;
                                expander.artwork = slimPlaylist.artwork;
                                expander.category = slimPlaylist.category;
                                
                                // Expand the playlist.
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // Check if the expand was cancelled or whether it completed.
                    if((expander != null) && (expander.isCancelled()))
                    {
                        // Notify that the expand was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                    else if(newPlaylist != null)
                    {
                        // The expand completed successfully.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(newPlaylist);
                        
                        // Tell listeners that the playlist has been expanded.
                        broadcastPlaylistExpanded(newPlaylist);
                        
                        // If required, save to file.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Notify that the expand failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                }
                else
                {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            
            else if(ACTION_SAVE.equals(action))
            {
				setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
                // The intents queued before this one have seen it; it is cleared for the later ones.
                cancelled = false;
                expander = null;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // onStartCommand runs on the main thread while onHandleIntent runs queued on the
            // worker thread, so a cancel takes effect here at once instead of waiting behind the
            // current job. The volatile fields make the change visible to the worker. The queued
            // CANCEL resets cancelled when onHandleIntent reaches it.
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it clears the cancel.
        return super.onStartCommand(intent, flags, startid);
    }
    
    // Load a playlist from a file.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
			PlaylistStatus statusToBroadcast;
            try
            {
                // Load an existing playlist.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if((loader.isCancelled()) || (loader.hasFailed()))
                {
					return playlist;	// Leave the status as is if bad load or cancelled load.
                }
                else
                {
                    long ageMilliSec = now - loader.timestamp;
    	            // A max age of 0 or less turns the check off. A timestamp in the future
    	            // (negative age) also counts as stale. With the one-day default of 86400000
    	            // ms, a file written 90000000 ms ago is STALE.
    	            if((maxAgeMilliSec > 0L) && ((ageMilliSec < 0L) || (ageMilliSec > maxAgeMilliSec)))
                    {
                        // The file is too old to use.
						statusToBroadcast = PlaylistStatus.STALE;
                    }
                    else
                    {
                        // Otherwise create a Playlist object for the list in this file.
                        playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
                    }
                }
            }
            catch(FileNotFoundException fnfe)
            {
				statusToBroadcast = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
				statusToBroadcast = PlaylistStatus.ERROR_LOADING;
            }
			
			// Broadcast the status.
			setStatus(statusToBroadcast);
        }
        return playlist;
    }
    
    // Save a playlist to a file.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, touches no file and broadcasts
        // ERROR_SAVING with whatever filename was given.
        if((playlist == null) || (filename == null) || ("".equals(filename)))
        {
			// Send a broadcast to notify of error.
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
			setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
	
	// Set the status, saving it to the Pref file.
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	// Save the given status to the Pref file.
	private void saveStatus(String prefName, PlaylistStatus prefValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
                prefsEditor.putString(prefName, prefValue.name());
				// commit writes to disk before returning, so the stored status survives the
				// process ending right after.
				prefsEditor.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    // Broadcast that the playlist was not loaded because the file was either not found or too old.
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus loaderStatus)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, loaderStatus.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
	// Broadcast that the playlist was successfully loaded.
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced before the broadcast goes out. A later EXPAND or
        // SAVE works on this playlist.
        currentPlaylist = playlist;	// Playlist loaded from a file.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
	// Broadcast that the playlist was successfully expanded.
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // After this, a SAVE intent writes the expanded playlist rather than the slim one.
        currentPlaylist = playlist;		// Playlist expanded.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }
	
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
}
