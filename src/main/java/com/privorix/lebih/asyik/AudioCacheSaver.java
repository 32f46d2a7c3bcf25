/*
 * Runs in the foreground on the IntentService worker thread and writes the registered map out as
 * JSON. It is the counterpart of AudioCacheLoader: the same file name, the same folder and the
 * same reply form.
 */
package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder. Replies SAVED, ERROR, or CANCELLED when no map is registered, carrying FILENAME. It is
 * started with startForegroundService, so it goes to the foreground while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's id 2, so the two services show separate notices.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_cache";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notice the saver and the updater show while in the foreground, on
	 * AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context)
	{
		// The title comes from the channel's name string, and the icon comes from the platform's
		// download-done drawable.
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, before the request is queued, so
		// startForegroundService's deadline is met; the service stops itself once its queue is
		// empty.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.BROADCAST_FILENAME_EXTRA);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// No registered map means nothing to write, which is answered as CANCELLED rather than
		// ERROR.
		String action = AudioCacheService.SAVER_BROADCAST_CANCELLED;
		if (cache != null) {
			try {
				// Writing happens on this worker thread while other threads may change the map;
				// write is synchronized on the map for the whole loop.
				cache.write(getFileStreamPath(filename));
				action = AudioCacheService.SAVER_BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				action = AudioCacheService.SAVER_BROADCAST_ERROR;
			}
		}
		Intent outIntent = new Intent(action);
		outIntent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		// The request's extras are copied so the receiver can match the reply to its file name.
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
