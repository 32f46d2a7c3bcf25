/*
 * Runs on the IntentService worker thread, one request at a time. A missing file is answered with
 * NOT_FOUND and nothing is registered. A read or JSON failure gives ERROR and also registers
 * nothing.
 */
package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder and registers its map with
 * AudioCacheService under that name. Replies LOADED, FILE_NOT_FOUND or ERROR, carrying the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.BROADCAST_FILENAME_EXTRA);
		// getFileStreamPath resolves the name inside the app's private files folder, the same
		// place AudioCacheSaver writes to.
		File file = getFileStreamPath(filename);
		String action = AudioCacheService.LOADER_BROADCAST_NOT_FOUND;
		if (file.exists()) {
			try {
				AudioCacheService.registerCache(filename,
						AudioCacheMap.read(file, AudioCacheService.getMemoryCacheSize()));
				action = AudioCacheService.LOADER_BROADCAST_LOADED;
			} catch (IOException | JSONException e) {
				action = AudioCacheService.LOADER_BROADCAST_ERROR;
			}
		}
		Intent outIntent = new Intent(action);
		outIntent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		// All request extras are copied into the reply, so a receiver can tell which file and
		// which follow-up the reply belongs to.
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
