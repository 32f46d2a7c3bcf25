/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the action string. Each step reports its outcome as a
 * LocalBroadcastManager broadcast. Each step also writes a PlaylistStatus both to a field and to
 * SharedPreferences, so the static helpers can query progress without a service instance. The last
 * loaded or expanded playlist sits in a static field that outlives the service. EXPAND and a plain
 * SAVE read it, so a LOAD or setLoadedPlaylist must come first. A CANCEL is acted on at once in
 * onStartCommand on the main thread, which sets a flag and cancels the current file or builder.
 * When the queued CANCEL intent itself is handled later, the flag is cleared.
 */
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

public class Audio445599_PlaylistManager extends IntentService
{
    /**
     * Static, so it survives the service stopping between batches of intents. It is written only
     * after a successful load or expansion, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The file and builder in use are kept as fields so that onStartCommand and onDestroy, on the
     * main thread, can reach and cancel them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
     * covers the intents queued before the CANCEL, and is cleared when the CANCEL itself is handled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError copies this into the STATUS extra, so each error path sets it before
     * broadcasting.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;


    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Playlist playlist;
    	String filename;
    	
    	// An IntentService can be handed a null intent when it is restarted. Nothing is done for
    	// it.
    	if (intent != null)
        {
        	String action = intent.getAction();
        	
        	if ("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.LOAD".equals(action))
            {
        		status = PlaylistStatus.LOADING;
                setStatus(status);
                
                filename = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME");
                
                // Without the extra, a file older than one day is treated as stale. A value of 0
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty name fails with ERROR_LOADING before any file is touched. A
                // null name is broadcast without a FILENAME extra.
                if (filename == null || "".equals(filename))
                {
                	status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                	broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                
                // Three cancel sources are checked: the flag, the file's own state, and a builder
                // left from an earlier EXPAND. Any one of them wins even over a loaded playlist,
                // so a cancelled load never replaces loadedPlaylist.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled())
                {
                	status = PlaylistStatus.CANCELLED_LOADING;
                	setStatus(status);
                	broadcastError(filename, null);
                } else
                {
                	if (playlist != null)
                	{
                		Intent loadedIntent = new Intent();
                		loadedIntent.setAction("com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		
                		// Stored, and AudioService told, before the broadcast, so receivers that
                		// call getLoadedPlaylist see the new playlist.
                		loadedPlaylist = playlist;
                		AudioService.onPlaylistLoaded(playlist);
                		
                		loadedIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", filename);
                		loadedIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(loadedIntent);
                	}else
                	{
                		Intent notLoadedIntent = new Intent();
                		notLoadedIntent.setAction("com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Status tells receivers why the load failed: STALE, NOT_FOUND or
                		// ERROR_LOADING.
                		notLoadedIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS", status.name());
                		notLoadedIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", filename);
                		broadcastManager.sendBroadcast(notLoadedIntent);
                	}
                
                }
            } else
            if ("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.EXPAND".equals(action))
            {
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                // A local snapshot makes the whole expansion work on one playlist even if
                // setLoadedPlaylist changes the static field meanwhile.
                Playlist current = loadedPlaylist;
                if (current == null)
                {
                	status = PlaylistStatus.ERROR_EXPANDING;
                	setStatus(status);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = current.id;
                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME");
                // Saving needs the flag to be true and a filename that is not empty. A null
                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // The cancel is checked before any resource arrays are read, so a pending CANCEL
                // skips all the work.
                if (cancelled)
                {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, current.id);
                    return;
                } else
                {
                	Resources resources = getResources();
                    if (resources != null)
                    {
                    	// The builder keeps the current id, name, location, format, category and
                    	// version, so only the tracks change. It is kept in the field so that a
                    	// CANCEL or onDestroy can stop it while it builds.
                    	playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.name);
                    	if (playlistBuilder != null)
                        {
                        	String files[] = resources.getStringArray(filesResId);
                        	String titles[] = resources.getStringArray(titlesResId);
                        	String descriptions[] = resources.getStringArray(descriptionsResId);
                        	String trackTypes[] = resources.getStringArray(trackTypesResId);
                        	playlistBuilder.location = current.location;
                        	playlistBuilder.format = current.format;
                        	playlistBuilder.category = current.category;
                        	playlistBuilder.version = current.version;
                        	// The four arrays are handed to addTracks in the order files, titles,
                        	// descriptions, track types.
                        	playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                        	playlist = null;
                        }
                    } else
                    {
                    	playlist = null;
                    }
                }
                // The builder may have been cancelled from the main thread during build, so this
                // is checked before the result is used.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                {
                	status = PlaylistStatus.CANCELLED_EXPANDING;
                	setStatus(status);
                	broadcastError(null, playlistId);
                	return;
                }
                if (playlist != null)
                {
                	status = PlaylistStatus.EXPANDED;
                    setStatus(status);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE without its
                    // own playlist writes the expanded version.
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs on the same worker thread, so its SAVED or ERROR broadcast
                    // always follows EXPANDED.
                    if (saveAfterExpanding)
                    {
                    	savePlaylist(playlist, filename);
                    	return;
                    }
                } else
                {
                	status = PlaylistStatus.ERROR_EXPANDING;
                	setStatus(status);
                	broadcastError(null, playlistId);
                    return;
                }
            } else
            {
            	if ("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.SAVE".equals(action))
                {
            		status = PlaylistStatus.SAVING;
                    setStatus(status);
            		// Writes whatever loadedPlaylist holds. A null playlist or a missing filename
            		// ends in ERROR_SAVING.
            		savePlaylist(loadedPlaylist, intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME"));
            	} else
                if ("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.CANCEL".equals(action))
                {
                	// Cancellation already happened in onStartCommand. The queued intent only
                	// reaches here afterwards.
                	// The work queued before it has seen the cancel, which is cleared for later intents.
                	cancelled = false;
                	// Dropping the builder keeps its cancelled state from making the check in LOAD
                	// report later loads as cancelled.
                	playlistBuilder = null;
                	return;
                }
            }
        } 
    }
    
    
    public Audio445599_PlaylistManager()
    {
    	// The name is given to the worker thread.
    	super("Audio445599_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.LOAD", null, context, Audio445599_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so loads started through this helper
        // are never reported as STALE.
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
        // A fresh object for each load means a cancel reaches only the file being read now.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
        	return null;
        try
        {
            // The age is measured from the moment before opening. Example: start 5000 and
            // timestamp 1000 give an age of 4000, which is stale when the maximum is 3000. A
            // timestamp later than the start gives a negative age, which is also stale.
            long startTime = System.currentTimeMillis();
            playlistFile.open(this, playlistFileName);
            // If open ends cancelled, no status is set here. The status stays LOADING and the
            // caller detects the cancel itself.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
                long age = startTime - playlistFile.timestamp;
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                } else
                {
                    playlist = playlistFile.toPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                }
            }
            else if (playlistFile.hasFailed())
            {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        catch (FileNotFoundException e)
        {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so callers need only a context. The stored value is always an
     * enum name written by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.privorix.lebih.asyik.Audio445599.PlaylistManager", MODE_PRIVATE);
        
    	if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
    		playlistStatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return playlistStatus;
    }

    /**
     * The prefix shared by all the action and broadcast strings, such as action.LOAD and
     * broadcast.ERROR.
     */
    public static String getActionPrefix()
    {
        return "com.privorix.lebih.asyik.Audio445599.PlaylistManager.";
    }

    /**
     * Lets other code hand in a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	// Switching to SAVING also stops onDestroy from cancelling the file while it is
        	// written. After EXPAND, this replaces the EXPANDED status.
        	setStatus(PlaylistStatus.SAVING);
        	playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
            	try
                {
                	playlistFile.write(this, filename);
                	status = PlaylistStatus.SAVED;
                	setStatus(status);
                	broadcastPlaylistSaved(filename);
                }
                catch (IOException ioexception)
                {
                	ioexception.printStackTrace();
                	status = PlaylistStatus.ERROR_SAVING;
                	setStatus(status);
                	broadcastError(filename, null);
                	return;
                }
            }
        }else
        {
        	// Reached when the playlist is null or the filename is null or empty.
        	status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
        	broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers all read the persisted status, so they reflect the last step recorded even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
    	PlaylistStatus playlistStatus = getStatus(contextwrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextwrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The field and the preference are updated together. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
    	status = playliststatus;
    	saveStatus("STATUS", playliststatus);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILENAME and PLAYLIST_ID extras are added only when they are not null, so receivers must
     * allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish. A running read is marked cancelled, and a pending
    	// or running build is cancelled.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && playlistFile.isRunning())
        {
    		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
        	playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so the flag and the
        // cancels reach work that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent then clears the cancel for later intents.
        return super.onStartCommand(intent, flags, startId);
    }
   
   /**
    * Uses the same preferences file name as getStatus. Its only caller writes the key STATUS.
    */
   private void saveStatus(String key, PlaylistStatus playlistStatus) {
       SharedPreferences sharedpreferences = getSharedPreferences("com.privorix.lebih.asyik.Audio445599.PlaylistManager", MODE_PRIVATE);
       if (sharedpreferences != null) {
           SharedPreferences.Editor editor = sharedpreferences.edit();
           if (editor != null) {
               editor.putString(key, playlistStatus.name());
               editor.commit();
           }
       }
   }

    
}
