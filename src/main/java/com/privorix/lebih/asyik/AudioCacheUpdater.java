/*
 * Runs in the foreground on the IntentService worker thread and sets an item to downloaded in one
 * cache file. If no map is registered under that name, it reads the file or starts an empty map.
 * The changed map is written back to the same file. Any I/O or JSON failure leaves the reply at
 * ERROR.
 */
package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the item KEY downloaded in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and writes that file. Replies SAVED or
 * ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT …). It is started
 * with startForegroundService, so it goes to the foreground while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * Differs from AudioCacheSaver's id 1, so the two notices are separate.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// As in AudioCacheSaver, this must run before the work is queued to meet
		// startForegroundService's deadline.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cacheFilename = intent.getStringExtra(AudioCacheService.BROADCAST_AUDIOCACHE_FILENAME_EXTRA);
		String url = intent.getStringExtra(AudioCacheService.UPDATER_KEY_EXTRA);
		String action = AudioCacheService.UPDATER_BROADCAST_ERROR;
		try {
			File file = getFileStreamPath(cacheFilename);
			AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
			// A map read or created here is not registered with the service; it exists only to be
			// written back.
			if (cache == null)
				cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getMemoryCacheSize())
						: new AudioCacheMap(AudioCacheService.getMemoryCacheSize(), null);
			// The flag is set before the state, so a StatusListener told of DOWNLOADED already
			// sees the item as downloaded.
			cache.setFlag(url, true);
			cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
			// The file is written even when the map came from the service, so the file and the
			// registered map agree afterwards.
			cache.write(file);
			action = AudioCacheService.UPDATER_BROADCAST_SAVED;
		} catch (IOException | JSONException e) {
			// replied as ERROR below
		}
		Intent outIntent = new Intent(action);
		outIntent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		// All request extras are copied so the receiver can continue, for example with autoplay,
		// using its own data.
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
