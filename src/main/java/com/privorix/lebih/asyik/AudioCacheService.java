/*
 * Keeps an in-memory map of audio items (AudioCacheMap) for one named cache file and hands the
 * slow work to helper services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches audio, and AudioCacheUpdater records a finished download in a cache file
 * that is not the current one. Those helpers report back through local broadcasts, which four
 * inner receivers handle; the service then updates its map and sends its own BROADCAST_* events.
 * The shared state is currentCache with currentFilename, pendingUrls with activeDownloads for
 * downloads in flight, savingFilename and loadingFilename to stop duplicate workers, and
 * lastChangeTime against lastSaveTime for unsaved changes. onCreate must register the receivers
 * before any command arrives, and onDestroy unregisters them and then saves if anything changed.
 */
package com.privorix.lebih.asyik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Size value passed to the constructor of each AudioCacheMap made here; getMemoryCacheSize
	 * exposes it so maps built elsewhere can match.
	 */
	private static final int MEMORY_CACHE_SIZE = 1024;

	/**
	 * Each outgoing event action is built from this prefix, and every outgoing intent adds
	 * BROADCAST_CATEGORY, so a receiver must filter on the default category to match.
	 */
	private static final String BROADCAST_PREFIX = "com.privorix.lebih.asyik.AudioCache.broadcast.";

	public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	public static final String BROADCAST_STATE_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";

	/**
	 * Extra keys shared by outgoing broadcasts and by intents sent to the helper services;
	 * BROADCAST_KEY_EXTRA carries the item's file name in each place this class uses it.
	 */
	public static final String BROADCAST_FILENAME_EXTRA = "com.privorix.lebih.asyik.extra.FILENAME";
	public static final String BROADCAST_KEY_EXTRA = "com.privorix.lebih.asyik.extra.FROM_URI";
	public static final String BROADCAST_PATH_EXTRA = "com.privorix.lebih.asyik.extra.TO_PATH";
	public static final String BROADCAST_STATE_EXTRA = "com.privorix.lebih.asyik.extra.STATUS";
	public static final String BROADCAST_ERROR_MESSAGE_EXTRA = "com.privorix.lebih.asyik.extra.ERROR_MESSAGE";
	public static final String BROADCAST_FILE_EXTRA = "com.privorix.lebih.asyik.extra.FILE";

	/**
	 * Sent with download and cancel requests and read back from downloader broadcasts;
	 * FileDownloaderReceiver compares it with currentFilename to tell whether an event belongs to
	 * the current cache.
	 */
	static final String BROADCAST_AUDIOCACHE_FILENAME_EXTRA = "com.privorix.lebih.asyik.extra.AUDIO_CACHE_FILENAME";
	private static final String BROADCAST_ACCEPT_HEADER_EXTRA = "com.privorix.lebih.asyik.extra.ACCEPT_HEADER";
	private static final String BROADCAST_AUTOPLAY_EXTRA = "com.privorix.lebih.asyik.extra.AUTOPLAY";
	private static final String BROADCAST_AUTOPLAY_INTENT_EXTRA = "com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT";
	private static final String BROADCAST_TIMESTAMP_EXTRA = "com.privorix.lebih.asyik.extra.TIMESTAMP";
	private static final String BROADCAST_OVERWRITE_EXTRA = "com.privorix.lebih.asyik.extra.OVERWRITE";
	private static final String BROADCAST_UNACCEPTABLE_MIME_TYPES_EXTRA = "com.privorix.lebih.asyik.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String BROADCAST_MERGE_AND_DELETE_EXTRA = "com.privorix.lebih.asyik.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_ONLY_IF_CHANGED_EXTRA = "com.privorix.lebih.asyik.extra.ONLY_IF_CHANGED";
	private static final String BROADCAST_PROGRESS_BYTES_EXTRA = "com.privorix.lebih.asyik.extra.PROGRESS_BYTES";
	private static final String BROADCAST_TOTAL_BYTES_EXTRA = "com.privorix.lebih.asyik.extra.TOTAL_BYTES";
	/**
	 * Key and path extras on the intent that starts AudioCacheUpdater, and read back from its
	 * SAVED, CANCELLED and ERROR broadcasts.
	 */
	static final String UPDATER_KEY_EXTRA = "com.privorix.lebih.asyik.extra.KEY";
	private static final String UPDATER_PATH_EXTRA = "com.privorix.lebih.asyik.extra.PATH";

	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted there but do nothing.
	 */
	private static final String ACTION_START = "com.privorix.lebih.asyik.AudioCache.action.START";
	private static final String ACTION_LOAD_CACHE = "com.privorix.lebih.asyik.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.privorix.lebih.asyik.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = "com.privorix.lebih.asyik.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.privorix.lebih.asyik.AudioCache.action.DELETE";

	/**
	 * Result actions sent by the saver, loader, updater and downloader; onCreate registers one
	 * receiver for each of these four groups.
	 */
	private static final String SAVER_PREFIX = "com.privorix.lebih.asyik.AudioCacheSaver.broadcast.";
	public static final String SAVER_BROADCAST_SAVED = SAVER_PREFIX + "SAVED";
	public static final String SAVER_BROADCAST_ERROR = SAVER_PREFIX + "ERROR";
	public static final String SAVER_BROADCAST_CANCELLED = SAVER_PREFIX + "CANCELLED";

	private static final String LOADER_PREFIX = "com.privorix.lebih.asyik.AudioCacheLoader.broadcast.";
	public static final String LOADER_BROADCAST_LOADED = LOADER_PREFIX + "LOADED";
	public static final String LOADER_BROADCAST_NOT_FOUND = LOADER_PREFIX + "FILE_NOT_FOUND";
	public static final String LOADER_BROADCAST_ERROR = LOADER_PREFIX + "ERROR";
	public static final String LOADER_BROADCAST_CANCELLED = LOADER_PREFIX + "CANCELLED";

	public static final String UPDATER_PREFIX = "com.privorix.lebih.asyik.AudioCacheUpdater.broadcast.";

	static final String UPDATER_BROADCAST_SAVED = UPDATER_PREFIX + "SAVED";
	public static final String UPDATER_BROADCAST_ERROR = UPDATER_PREFIX + "ERROR";
	public static final String UPDATER_BROADCAST_CANCELLED = UPDATER_PREFIX + "CANCELLED";
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.privorix.lebih.asyik.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String DOWNLOADER_PREFIX = "com.privorix.lebih.asyik.FileDownloader.broadcast.";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER_PREFIX + "DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER_PREFIX + "DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = DOWNLOADER_PREFIX + "PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER_PREFIX + "CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER_PREFIX + "ERROR";
	private static final String DOWNLOADER_ACTION_CANCEL = "com.privorix.lebih.asyik.FileDownloader.action.CANCEL";

	/**
	 * Not-found markers are booleans in this private preferences file, keyed as NOT_FOUND_PREFIX
	 * plus the cache file name, for example "notfound_" + "b.cache".
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";
	private static final String CHANNEL_ID = "audio_cache";

	/**
	 * Static name-to-map registry shared by all instances and looked up by getCache; it stays null
	 * until the first registration, so getCache returns null before then.
	 */
	private static Map<String, AudioCacheMap> sCaches;

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Downloads started through showForegroundNotification that have not yet finished; each finish
	 * decrements it and clamps it at zero, and at zero the service saves if dirty and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * File names of downloads in flight, created lazily and set back to null whenever it empties,
	 * so isPending is false for every name until something is added.
	 */
	private Set<String> pendingUrls;
	/**
	 * Time of the last status change, load or merge; isDirty compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
	 */
	private long saveStartTime;
	/**
	 * Name of the cache the saver is writing, or "" when idle; startSaver will not start a second
	 * save of the same name while this is set.
	 */
	private String savingFilename;
	private String currentFilename = "";
	/**
	 * Name of the cache being loaded, or "" when idle; startLoader will not start a second load of
	 * the same name, and loader results for other names are ignored.
	 */
	private String loadingFilename;
	/**
	 * Cache name to load once the running save ends; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String pendingFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Passes on delete results from the map: success sends a DELETED broadcast, and failure sends
	 * an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (fromUri, path, success) -> {
		if (success)
			broadcastDeleted(fromUri, path);
		else
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
	};
	/**
	 * Starts empty with the delete listener attached; onCreate replaces it if it is null or
	 * AudioCacheMap.EMPTY and then attaches statusListener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(MEMORY_CACHE_SIZE, deleteListener);
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra listener, called after the broadcast; when it is null it is skipped.
	 */
	private StatusListener listener;
	/**
	 * Installed on each current map, so every item status change marks the service dirty by moving
	 * lastChangeTime, sends STATUS_CHANGE, and then notifies the optional listener.
	 */
	private StatusListener statusListener = (fileName, status) -> {
		lastChangeTime = System.currentTimeMillis();

		broadcastStateChanged(fileName, status);

		if (listener != null)
			listener.onStatusChanged(fileName, status);
	};

	static int getMemoryCacheSize()
	{
		return MEMORY_CACHE_SIZE;
	}

	/**
	 * Adds one download to the count; because every call uses the same notification id, repeated
	 * calls replace the one foreground notification rather than adding more.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored; passing a null cache removes the entry, so that is how a
	 * caller unregisters a map.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0) {
			if (sCaches == null)
				sCaches = new ConcurrentHashMap<>();

			if (sCaches != null) {
				if (cache != null)
					sCaches.put(filename, cache);
				else
					sCaches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && sCaches != null)
			return sCaches.get(filename);
		else
			return null;
	}

	/**
	 * apply() writes asynchronously; isNotFound reads this flag so that mergeAndDeleteCache does
	 * not ask for this file again.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the name, so the map is registered first for the saver to find it by
	 * name. saveStartTime is recorded so that a later SAVED can set lastSaveTime, and
	 * ContextCompat starts it as a foreground service on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(savingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			serviceIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * With no map registered under the name, a new empty map becomes current, is registered, and a
	 * loader is started; the later LOADED broadcast calls this again and picks up whatever map is
	 * then registered under that name.
	 */
	private void switchCache(String filename, boolean mergeIfLoaded)
	{
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(MEMORY_CACHE_SIZE, deleteListener);
			currentCache.statusListener = statusListener;

			registerCache(filename, currentCache);

			startLoader(filename);
		} else {
			// Listeners are re-attached because the map may have been built elsewhere, such as by
			// the loader or an earlier instance, without them.
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;

			// With mergeIfLoaded set and a different map found, mergeFrom is called on the found
			// map with the old current map before the found map becomes current.
			if (mergeIfLoaded && currentCache != null && cache != currentCache)
				cache.mergeFrom(currentCache);
			currentCache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns false for a null or empty name, or when no marker has been stored.
	 */
	private static boolean isNotFound(Context context, String filename)
	{
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
		}
		return notFound;
	}

	/**
	 * Saves currentCache under currentFilename only when it is dirty; when currentFilename is "",
	 * startSaver ignores the call.
	 */
	private void saveCacheIfChanged()
	{
		if (isDirty()) {
			startSaver(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_KEY_EXTRA, fromUri);
		outIntent.putExtra(BROADCAST_PATH_EXTRA, toPath);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastStateChanged(String fileName, CacheItem.CacheState status)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_STATE_CHANGE);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_STATE_EXTRA, status.name());
		outIntent.putExtra(BROADCAST_FILE_EXTRA, fileName);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_DOWNLOADING);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_KEY_EXTRA, fromUri);
		outIntent.putExtra(BROADCAST_PATH_EXTRA, toPath);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastSaved(String filename)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_SAVED);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Registering first makes sure the saver finds this exact map under the old name before
	 * switchCache replaces currentCache.
	 */
	private void saveCurrentCache()
	{
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	private boolean isDirty()
	{
		// Both times start at zero, so a fresh service is not dirty. lastChangeTime moves on every
		// status change, load or merge; lastSaveTime moves only when a save this service started
		// reports SAVED, to the time that save started, so changes made while it ran stay dirty.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates change the same notification; setOnlyAlertOnce
	 * stops each update from alerting again, and setOngoing keeps the user from swiping it away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;

	}

	/**
	 * The map saved is always currentCache; the argument only sets the name it is registered under
	 * and passed to the saver.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, currentCache);
	}

	/**
	 * ArraySet ignores duplicates, so a file stays listed once however many DOWNLOADING broadcasts
	 * arrive for it.
	 */
	private void addPending(String url)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	/**
	 * A repeat request for the name already loading does nothing. Clearing pendingFilename when it
	 * names this file keeps the saver receiver from starting the same load a second time.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
			loadingFilename = filename;

			startService(serviceIntent);

			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * These setters pass straight to the current map and do nothing once onDestroy has set
	 * currentCache to null.
	 */
	@Override
	public final void setItemSize(String fileName, int size)
	{
		if (currentCache != null)
			currentCache.setSize(fileName, size);
	}

	@Override
	public final void updateItem(String fileName, int size, CacheItem.CacheState status)
	{
		if (currentCache != null)
			currentCache.update(fileName, size, status);
	}

	@Override
	public final void setItemStatus(String fileName, CacheItem.CacheState status)
	{
		if (currentCache != null)
			currentCache.setStatus(fileName, status);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_DOWNLOADED);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_KEY_EXTRA, fromUri);
		outIntent.putExtra(BROADCAST_PATH_EXTRA, toPath);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	@Override
	public final void setItemFlag(String fileName, boolean downloaded)
	{
		if (currentCache != null)
			currentCache.setFlag(fileName, downloaded);
	}

	/**
	 * Returns true in three cases: the file is already pending, so nothing new starts; it is
	 * cached with its file on disk, so the status becomes READY and ALREADY_IN_CACHE is sent; or a
	 * download was started. A cached entry whose file is missing falls through and is downloaded
	 * again.
	 */
	@Override
	public final boolean download(String fileName, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
	{
		if (isPending(fileName))
			return true;

		if (currentCache != null) {
			if (fileName != null && fileName.length() > 0) {
				if (!overwrite && currentCache.isCached(fileName)) {
					String toPath = currentCache.getPath(fileName);

					if (new File(toPath).exists()) {
						currentCache.setStatus(fileName, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fileName, toPath);

						return true;
					}
				}

				if (ConnectivityUtils.isConnected()) {
					currentCache.setStatus(fileName, CacheItem.CacheState.QUEUED);
					// Creates the cache directory before the downloader writes into it; mkdirs
					// simply returns false when it already exists.
					new File(currentCache.getDirectory()).mkdirs();

					// The temporary path is stored in the map before the downloader starts.
					String tempPath = currentCache.getTempPath(fileName);
					currentCache.setTempPath(fileName, tempPath);

					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(BROADCAST_KEY_EXTRA, fileName);
					downloadIntent.putExtra(BROADCAST_PATH_EXTRA, currentCache.getPath(fileName));
					downloadIntent.putExtra(BROADCAST_ACCEPT_HEADER_EXTRA, "audio/*");
					downloadIntent.putExtra(BROADCAST_AUTOPLAY_EXTRA, autoPlay);
					// Records the cache this download belongs to, so the result can go back to
					// that cache after a switch.
					downloadIntent.putExtra(BROADCAST_AUDIOCACHE_FILENAME_EXTRA, currentFilename);
					downloadIntent.putExtra(BROADCAST_TIMESTAMP_EXTRA, System.currentTimeMillis());
					if (playIntent != null)
						downloadIntent.putExtra(BROADCAST_AUTOPLAY_INTENT_EXTRA, playIntent);

					downloadIntent.putExtra(BROADCAST_OVERWRITE_EXTRA, false);

					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					downloadIntent.putStringArrayListExtra(BROADCAST_UNACCEPTABLE_MIME_TYPES_EXTRA, badTypes);

					// The count and notification are set up before the downloader starts, so a
					// finish broadcast cannot decrement the count before it has been incremented.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(downloadIntent);

					// Marked pending last; a repeated call for the same file now returns true at
					// the top without starting a second download.
					addPending(fileName);

					return true;
				}
			}
		}
		// Reached with no current cache, an empty file name, or no connectivity.
		return false;
	}

	@Override
	public final String getCacheDirectory()
	{
		if (currentCache != null)
			return currentCache.getDirectory();
		else
			return "";
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_DELETED);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_KEY_EXTRA, fromUri);
		outIntent.putExtra(BROADCAST_PATH_EXTRA, toPath);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Generic error with an empty file extra, sent when no message or file name is available.
	 */
	final void broadcastError()
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_FILE_EXTRA, "");

		localBroadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastError(String file)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_FILE_EXTRA, file);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Starts a loader with the merge flag for another cache file; AudioCacheLoaderReceiver then
	 * merges that map with the current one and deletes the file. Nothing happens for the current
	 * file or for a file already marked not found.
	 */
	@Override
	public final void mergeAndDeleteCache(String filename)
	{
		if (filename.length() > 0
				&& !isNotFound(this, filename)
				&& !filename.equals(currentFilename)) {
			Intent startIntent = new Intent(this, AudioCacheLoader.class);
			startIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
			startIntent.putExtra(BROADCAST_MERGE_AND_DELETE_EXTRA, true);

			startService(startIntent);
		}
	}

	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_ERROR_MESSAGE_EXTRA, errorMessage);
		outIntent.putExtra(BROADCAST_FILE_EXTRA, fileName);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * When the name equals currentFilename, nothing happens. When no file is current yet, the
	 * switch merges, so items added before any cache was chosen carry over into the named map.
	 * Otherwise the current map is saved under its old name and the switch does not merge. When
	 * currentCache is null, the service switches directly.
	 */
	@Override
	public final void switchToCache(String filename)
	{
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename))
					return;
				else if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				saveCurrentCache();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * False whenever pendingUrls has not been created or has been emptied back to null.
	 */
	final boolean isPending(String fileName)
	{
		return pendingUrls != null && fileName != null && pendingUrls.contains(fileName);
	}

	@Override
	public final boolean queueDownload(String fileName)
	{
		return download(fileName, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items and sends the downloader a CANCEL action; the
	 * status and counts change later, when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	@Override
	public final void cancelDownload(String fileName)
	{
		if (currentCache != null) {
			if (fileName != null && fileName.length() > 0) {
				CacheItem.CacheState state = currentCache.getState(fileName);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
							FileDownloader.class);
					cancelIntent.putExtra(BROADCAST_KEY_EXTRA, fileName);
					cancelIntent.putExtra(BROADCAST_TIMESTAMP_EXTRA, System.currentTimeMillis());
					cancelIntent.putExtra(BROADCAST_AUDIOCACHE_FILENAME_EXTRA, currentFilename);

					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Requires connectivity and a cached item, and then returns true even when the path is empty
	 * or the deletion later fails; the real outcome arrives through the FileDeleteTask callback.
	 * If the file is already gone, the flag is cleared and the status set to READY right away,
	 * with no DELETED broadcast.
	 */
	@Override
	public final boolean deleteCache(final String filename)
	{
		if (currentCache != null
				&& filename != null
				&& filename.length() > 0
				&& ConnectivityUtils.isConnected()
				&& currentCache.isCached(filename)) {
			final String path = currentCache.getPath(filename);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// On success the item goes back to not downloaded and READY before DELETED is
					// sent, so listeners see the updated state.
					new FileDeleteTask(success -> {
						if (success) {
							currentCache.setFlag(filename, false);
							currentCache.setStatus(filename, CacheItem.CacheState.READY);

							broadcastDeleted(filename, path);
						} else
							broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
					}).execute(path);
				} else {
					currentCache.setFlag(filename, false);
					currentCache.setStatus(filename, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no current map, this returns CacheItem.empty() rather than null.
	 */
	@Override
	public final CacheItem getItem(String fileName)
	{
		if (currentCache != null)
			return currentCache.getItem(fileName);
		else
			return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fileName)
	{
		if (currentCache != null)
			return currentCache.hasItem(fileName);
		else
			return false;
	}

	@Override
	public final boolean isDownloaded(String fileName)
	{
		if (currentCache != null)
			return currentCache.isCached(fileName);
		else
			return false;
	}

	@Override
	public final String getFilePath(String fileName)
	{
		if (currentCache != null)
			return currentCache.getPath(fileName);
		else
			return "";
	}

	@Override
	public final String getSavePath(String fileName)
	{
		if (currentCache != null)
			return currentCache.getSavePath(fileName);
		else
			return "";
	}

	final void broadcastLoaded(String filename)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_LOADED);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_CANCELLED);
		outIntent.addCategory(BROADCAST_CATEGORY);
		outIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * A new binder wrapping this service is returned for each bind.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Each receiver is registered only if its field is null. savingFilename and loadingFilename
	 * start as "" so that the first save or load is not blocked.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later, a notification needs a channel; this one uses low importance, is
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(MEMORY_CACHE_SIZE, deleteListener);
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(BROADCAST_CATEGORY);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(BROADCAST_CATEGORY);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(BROADCAST_CATEGORY);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(BROADCAST_CATEGORY);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first so no helper broadcast reaches the service while it is torn
	 * down. The dirty save comes before currentCache is nulled because saveCacheIfChanged reads
	 * it, and startSaver registers the map so the saver can still reach it afterwards.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCacheIfChanged();

		// Detaching the listeners stops a map that stays in sCaches from calling back into this
		// destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * For SAVE_CACHE and LOAD_CACHE, a missing or empty filename extra falls back to
	 * currentFilename. With ONLY_IF_CHANGED set, the save runs only if isDirty is true.
	 * START_NOT_STICKY means the system does not recreate the service just to redeliver a null
	 * intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
			;
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			if (!intent.getBooleanExtra(BROADCAST_ONLY_IF_CHANGED_EXTRA, false) || isDirty())
				saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}

			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM))
			;
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);
			download(fileName,
					intent.getBooleanExtra(BROADCAST_OVERWRITE_EXTRA, false),
					intent.getBooleanExtra(BROADCAST_AUTOPLAY_EXTRA, false),
					intent.getParcelableExtra(BROADCAST_AUTOPLAY_INTENT_EXTRA));
		} else if (action.equals(ACTION_DELETE))
			deleteCache(intent.getStringExtra(BROADCAST_KEY_EXTRA));
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads recorded in another cache file. SAVED
	 * may autoplay and always sends DOWNLOADED, and if the file was pending it also clears it and
	 * decrements the count. CANCELLED and ERROR only do that bookkeeping and send nothing outward.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				String fileName = intent.getStringExtra(UPDATER_KEY_EXTRA);
				if (fileName != null && fileName.length() > 0) {
					String path = intent.getStringExtra(UPDATER_PATH_EXTRA);

					boolean autoPlay = intent.getBooleanExtra(BROADCAST_AUTOPLAY_EXTRA, false);
					if (autoPlay) {
						PendingIntent playIntent = intent.getParcelableExtra(BROADCAST_AUTOPLAY_INTENT_EXTRA);
						if (playIntent != null) {
							try {
								// A cancelled play intent is ignored; the download still counts as
								// finished.
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(fileName)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(fileName, path);

						activeDownloads--;
						// When the last active download ends, the clamp keeps the count from going
						// negative, unsaved changes are saved, and the notification is removed
						// with the foreground state.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCacheIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(fileName, path);
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				String fileName = intent.getStringExtra(UPDATER_KEY_EXTRA);
				if (fileName != null && fileName.length() > 0) {
					if (isPending(fileName)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				String fileName = intent.getStringExtra(UPDATER_KEY_EXTRA);
				if (fileName != null && fileName.length() > 0) {
					if (isPending(fileName)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * isCurrentCache is true when the download was requested for the cache that is current now.
	 * Events for another cache are handled only if the current map also knows the item. The
	 * DOWNLOADING branch has no return, but none of the later checks match its action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String fileName;
			boolean isCurrentCache = false;
			String cacheFilename = intent.getStringExtra(BROADCAST_AUDIOCACHE_FILENAME_EXTRA);
			if (cacheFilename != null && cacheFilename.equals(currentFilename))
				isCurrentCache = true;

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);

				if (fileName != null && fileName.length() > 0
						&& (isCurrentCache
						|| currentCache.hasItem(fileName))) {
					String path = intent.getStringExtra(BROADCAST_PATH_EXTRA);

					currentCache.setStatus(fileName, CacheItem.CacheState.DOWNLOADING);
					// Marks the file pending even when this instance did not start the download,
					// so later finish broadcasts pass the isPending checks.
					addPending(fileName);

					broadcastDownloading(fileName, path);
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);

				if (fileName != null && fileName.length() > 0) {
					if (isCurrentCache || currentCache.hasItem(fileName)) {
						String path = intent.getStringExtra(BROADCAST_PATH_EXTRA);

						// The item is flagged as downloaded before the status changes, so status
						// listeners already see the flag set.
						currentCache.setFlag(fileName, true);
						currentCache.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra(BROADCAST_AUTOPLAY_EXTRA, false);
						if (autoPlay) {
							PendingIntent playIntent = intent.getParcelableExtra(BROADCAST_AUTOPLAY_INTENT_EXTRA);
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the removal below, because isPending is false for this
						// file once it has been removed from pendingUrls.
						boolean wasOurBroadcast = isCurrentCache;
						if (!isCurrentCache)
							wasOurBroadcast = isPending(fileName);

						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(fileName, path);

						if (wasOurBroadcast) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download requested by another cache, AudioCacheUpdater is started with
					// all original extras plus the cache name, key and path so that cache file
					// records it; its result comes back to AudioCacheUpdaterReceiver. This runs
					// even when the branch above has already updated the current map.
					if (!isCurrentCache) {
						String path = intent.getStringExtra(BROADCAST_PATH_EXTRA);

						if (cacheFilename != null && cacheFilename.length() > 0
								&& fileName != null && fileName.length() > 0
								&& path != null && path.length() > 0) {
							Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra(BROADCAST_AUDIOCACHE_FILENAME_EXTRA, cacheFilename);
							serviceIntent.putExtra(UPDATER_KEY_EXTRA, fileName);
							serviceIntent.putExtra(UPDATER_PATH_EXTRA, path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}

				return;
			}
			// The notification text is the part of the path after the last '/', or after the last
			// '\' if there is none; for example "/x/music/song.mp3" gives "song.mp3". A null path
			// leaves the text empty. Byte counts are cast to int for setProgress.
			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);

				if (fileName != null && fileName.length() > 0
						&& (isCurrentCache
						|| currentCache.hasItem(fileName))) {
					long progressBytes = intent.getLongExtra(BROADCAST_PROGRESS_BYTES_EXTRA, 0);
					long totalBytes = intent.getLongExtra(BROADCAST_TOTAL_BYTES_EXTRA, 0);
					String path = intent.getStringExtra(BROADCAST_PATH_EXTRA);
					String content = "";
					if (path != null) {
						int index = path.lastIndexOf('/');
						if (index < 0)
							index = path.lastIndexOf('\\');
						if (index >= 0)
							content = path.substring(index + 1);
						else
							content = path;
					}

					Notification notification = getNotificationBuilder()
							.setContentText(content)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

				return;
			}
			// Any item the current map knows is set to CANCELLED; the pending and count
			// bookkeeping runs only for current-cache or pending downloads.
			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);

				if (fileName != null && fileName.length() > 0
						&& (isCurrentCache || currentCache.hasItem(fileName))) {
					currentCache.setStatus(fileName, CacheItem.CacheState.CANCELLED);

					if (isCurrentCache
							|| isPending(fileName)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}
			// The error broadcast carries the file name and message when a message was sent;
			// otherwise it is the generic error with an empty file name.
			if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				fileName = intent.getStringExtra(BROADCAST_KEY_EXTRA);

				if (fileName != null && fileName.length() > 0
						&& (isCurrentCache
						|| currentCache.hasItem(fileName))) {
					currentCache.setStatus(fileName, CacheItem.CacheState.ERROR);

					// The downloader's error message is passed on in the error message extra
					String errorMessage = intent.getStringExtra(BROADCAST_ERROR_MESSAGE_EXTRA);
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorMessage(fileName, errorMessage);
					else
						broadcastError();

					if (isCurrentCache || isPending(fileName)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fileName);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles loader results. For a merge request, the loaded map, after mergeFrom with the
	 * current map, becomes the current map under currentFilename. Its source file is deleted and
	 * marked not found, and the map is removed from sCaches. An ordinary LOADED is acted on only
	 * if it names the current file, so a load for a cache switched away from is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String loadedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				if (loadedFileName != null && loadedFileName.length() > 0) {
					boolean merged = intent.getBooleanExtra(BROADCAST_MERGE_AND_DELETE_EXTRA, false);
					if (merged) {
						merged = false;

						// Merge the loaded cache into the current one, then delete its file
						if (loadedFileName.length() > 0) {
							if (!loadedFileName.equals(currentFilename)) {
								AudioCacheMap map = getCache(loadedFileName);

								if (map != null) {
									map.deleteListener = deleteListener;
									map.statusListener = statusListener;

									if (map != currentCache) {
										if (currentCache != null)
											map.mergeFrom(currentCache);
									}
									currentCache = map;

									registerCache(currentFilename, currentCache);

									// getFileStreamPath resolves the name inside the app's private
									// files directory; the result of the deletion is ignored.
									File file = getFileStreamPath(loadedFileName);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleteTask(success -> {
										}).execute(path);
									}

									// Marking the file not found means a later mergeAndDeleteCache
									// for it does nothing, even if the deletion failed.
									markNotFound(AudioCacheService.this, loadedFileName);

									if (sCaches != null)
										sCaches.remove(loadedFileName);

									merged = true;
								}
							}
						}

						if (merged) {
							// The merged contents count as a change, so the next dirty save writes
							// them under currentFilename.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(loadedFileName);
						}
					} else if (loadedFileName.equals(currentFilename)) {
						// switchCache takes the map now registered under this name; if it differs
						// from the current one, the current map's entries are merged into it
						// before it becomes current.
						switchCache(loadedFileName, true);

						if (loadedFileName.equals(pendingFilename))
							pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(loadedFileName);

						loadingFilename = "";
					}
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				// A result that does not name the file being loaded is ignored; clearing
				// loadingFilename lets the same file be loaded again later.
				String loadedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				if (loadedFileName != null
						&& loadedFileName.equals(loadingFilename)) {
					broadcastCancelled(loadedFileName);

					loadingFilename = "";
				}
				return;
			} else if (LOADER_BROADCAST_NOT_FOUND.equals(action)) {
				String loadedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);

				boolean mergeAndDelete = intent.getBooleanExtra(BROADCAST_MERGE_AND_DELETE_EXTRA, false);
				// A missing file from a merge request is marked not found so later merge requests
				// skip it; only an ordinary load reports an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, loadedFileName);
				} else if (loadedFileName != null
						&& loadedFileName.equals(loadingFilename)) {
					broadcastError();

					loadingFilename = "";
				}

				return;
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String loadedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);

				boolean mergeAndDelete = intent.getBooleanExtra(BROADCAST_MERGE_AND_DELETE_EXTRA, false);
				// Loader errors during a merge request are dropped without a broadcast.
				if (!mergeAndDelete) {
					if (loadedFileName != null
							&& loadedFileName.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results only for the name being saved, so a late result for another name is
	 * ignored. Every outcome clears savingFilename and starts any load waiting in pendingFilename.
	 * Example: a save starts at t=100, a status change arrives at t=150, and SAVED sets
	 * lastSaveTime to 100, so isDirty stays true because 150 > 100.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String savedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				if (savedFileName != null && savedFileName.equals(savingFilename)) {
					lastSaveTime = saveStartTime;

					broadcastSaved(savedFileName);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String savedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				if (savedFileName != null && savedFileName.equals(savingFilename)) {
					broadcastCancelled(savedFileName);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String savedFileName = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				if (savedFileName != null && savedFileName.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
}
