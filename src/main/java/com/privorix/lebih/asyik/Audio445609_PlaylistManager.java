/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers. A loaded or expanded playlist becomes the static currentPlaylist,
 * which EXPAND and SAVE then read as their input, so those actions need an earlier LOAD or
 * setPlaylist call. CANCEL is caught on the main thread in onStartCommand, which flags the running
 * file or builder so the worker sees the cancellation at its next check.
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

public class Audio445609_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.privorix.lebih.asyik.Audio445609.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.privorix.lebih.asyik.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Builds an explicit LOAD intent for this service; ACTION_LOAD is private, so this
	 * package-level factory is how other classes get one. A LOAD intent built without the max-age
	 * extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString) {
		Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio445609_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, paramString);
		// a max age of 0 disables the staleness check
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Private preferences file whose only key written here is "STATUS".
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.privorix.lebih.asyik.Audio445609.PlaylistManager";
					
	public Audio445609_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio445609_PlaylistManager");
	}
		
	/**
	 * Written by the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set by onStartCommand when CANCEL arrives, checked by the LOAD and EXPAND paths, and cleared
	 * when the queued CANCEL reaches onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; static readers see only the copy persisted by putStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance within the process and is what getPlaylist
	 * and setPlaylist share.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null on any failure. If the read is cancelled, the status is left as set by the
	 * caller, which is LOADING; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(String paramPlaylistFilename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist localPlaylist = null;
		if (playlistFile == null) {
			return localPlaylist;
		}
		try {
			// Sampled before open, so the age is measured against the moment the read started.
			long now = System.currentTimeMillis();
			playlistFile.open(this, paramPlaylistFilename);
			// A cancelled or failed open returns null without touching the status; onHandleIntent
			// then checks playlistFile.isCancelled to report a cancellation.
			if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
				return localPlaylist;
			}
			long ageMillisecs = now - playlistFile.timestamp;
			// Example: with a one-day limit of 86400000 ms and a file stamped 90000000 ms ago, the
			// age exceeds the limit and gives STALE; a timestamp in the future gives a negative
			// age and is also STALE.
			if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return localPlaylist;
			}
			localPlaylist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return localPlaylist;
		} catch (FileNotFoundException localFileNotFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return localPlaylist;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return localPlaylist;
	}

	private void sendPlaylistSavedBroadcast(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, paramString);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void putStatus(String key, PlaylistStatus itsStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, itsStatus.name());
				// commit, unlike apply, blocks the worker thread until the status is written to
				// storage.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers read EXTRA_STATUS to tell failure from cancellation; the filename and playlist id
	 * are added only when known.
	 */
	private void sendErrorBroadcast(String paramFileName, String paramPlaylistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (paramFileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, paramFileName);
		}
		if (paramPlaylistId != null) {
		    localIntent.putExtra(EXTRA_PLAYLIST_ID, paramPlaylistId);
	    }
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored string naming no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return localPlaylistStatus;
	}

	/**
	 * These helpers read the persisted status, so any component with a ContextWrapper can query
	 * progress without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus status = readStatus(paramContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus status = readStatus(paramContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist paramCurrentPlaylist) {
		currentPlaylist = paramCurrentPlaylist;
	}
	
	private void setStatus(PlaylistStatus paramStatus) {
		status = paramStatus;
		putStatus("STATUS", paramStatus);
	}

	private void savePlaylist(Playlist paramPlaylist, String paramFileName) {
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING before any
		// file is created.
		if ((paramPlaylist == null) || (paramFileName == null) || ("".equals(paramFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(paramFileName, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves playlistFile alone, so the write is not
		// marked cancelled midway.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(paramPlaylist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, paramFileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(paramFileName);
			return;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(paramFileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before the worker thread delivers any intent to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent paramIntent) {
		// The platform can pass null here when the service is restarted after its process was
		// killed.
		if (paramIntent == null) {
			return;
		}
		String localAction = paramIntent.getAction();
		if (ACTION_LOAD.equals(localAction)) {
			setStatus(PlaylistStatus.LOADING);
			String localFileName = paramIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day (DateUtils.DAY_IN_MILLIS) are treated as
			// stale.
			long maxAgeMillisecs = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((localFileName == null) || ("".equals(localFileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(localFileName, null);
				return;
			}
			Playlist localPlaylist = loadPlaylistFile(localFileName, maxAgeMillisecs);
			// Checked after the read finishes, so even a successful read that raced with CANCEL is
			// reported as CANCELLED_LOADING and is not installed as currentPlaylist.
			if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(localFileName, null);
				return;
			}
			if (localPlaylist != null) {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast goes out, so a receiver calling
				// getPlaylist sees the new playlist.
				currentPlaylist = localPlaylist;
				AudioService.onPlaylistLoaded(localPlaylist);
				localIntent.putExtra(EXTRA_FILENAME, localFileName);
				localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_STATUS, status.name());
			localIntent.putExtra(EXTRA_FILENAME, localFileName);
			broadcastManager.sendBroadcast(localIntent);
			return;
		}
		if (ACTION_EXPAND.equals(localAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever currentPlaylist holds; when it is null, the branch falls through
			// to ERROR_EXPANDING with no playlist id.
			Playlist sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String id = null;
			if (sourcePlaylist != null) {
				id = sourcePlaylist.id;
				int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String localFileName = paramIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set
				// saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!("".equals(localFileName))) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				} else {
					Resources localResources = getResources();
					if (localResources != null) {
						// The builder keeps the source id and name and is stored in the field so
						// onStartCommand and onDestroy can cancel it.
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (builder != null) {
							String[] files = localResources.getStringArray(filesResId);
							String[] titles = localResources.getStringArray(titlesResId);
							String[] descriptions = localResources.getStringArray(descriptionsResId);
							String[] trackTypes = localResources.getStringArray(trackTypesResId);
							
							builder.mode = sourcePlaylist.mode;
							builder.flags = sourcePlaylist.flags;
							builder.style = sourcePlaylist.style;
							builder.options = sourcePlaylist.options;
							// The four string arrays are passed to addTracks together as per-track
							// files, titles, descriptions and track types.
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled during the build discards any result it produced.
				if ((builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
					// Saving runs only after the EXPANDED broadcast, so listeners hear about the
					// expansion before any SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, localFileName);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, id);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, null);
			return;
		}
		if (ACTION_SAVE.equals(localAction)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or no
			// filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(localAction)) {
			// The intents queued before the CANCEL have seen it; later ones start afresh.
			cancelled = false;
			builder = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING so an in-progress write is not cut off; a running or pending read
		// is marked cancelled instead.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((builder != null) && ((builder.isRunning()) || (builder.isPending()))) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread. Queued for onHandleIntent, it would wait
		// behind the running job. cancelled stays true until the queued CANCEL is handled.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Asks the system to stop the service, which leads to onDestroy cancelling any running
			// file or builder work as well.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
